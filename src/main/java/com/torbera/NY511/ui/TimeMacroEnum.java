/*
 * Identifies time macros by the String hashCode of their names, so new
 * TimeMacroEnum("CURRENT_DATE").getValue() equals CURRENT_DATE. Any other string gets its own
 * hash, and NONE is 0.
 */
package com.torbera.NY511.ui;

public class TimeMacroEnum {
	int value;
	public static final int NONE = 0;
	public static final int BEGINNING_OF_QUARTER = "BEGINNING_OF_QUARTER".hashCode();
	public static final int BEGINNING_OF_MONTH = "BEGINNING_OF_MONTH".hashCode();
	public static final int BEGINNING_OF_WEEK = "BEGINNING_OF_WEEK".hashCode();
	public static final int CURRENT_DATE = "CURRENT_DATE".hashCode();
	public static final int BEGINNING_OF_YEAR = "BEGINNING_OF_YEAR".hashCode();
	public static final int CURRENT_TIME = "CURRENT_TIME".hashCode();
	public static final int CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP".hashCode();
	
	public TimeMacroEnum(String value){
		this.value=value.hashCode();
	}
	
	public int getValue(){
		return value;
	}

}
