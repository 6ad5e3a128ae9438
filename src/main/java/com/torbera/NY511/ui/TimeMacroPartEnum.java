/*
 * Identifies date and time units by the String hashCode of their names. The String constructor
 * hashes the name, and the int constructor stores a code directly. Note that "min" and "minute"
 * give different values.
 */
package com.torbera.NY511.ui;

public class TimeMacroPartEnum {
	int value;
	public static final int day = "day".hashCode();
	public static final int week = "week".hashCode();
	public static final int month = "month".hashCode();
	public static final int quarter = "quarter".hashCode();
	public static final int year = "year".hashCode();

	public static final int hour = "hour".hashCode();
	public static final int min = "min".hashCode();
	public static final int minute = "minute".hashCode();
	public static final int sec = "sec".hashCode();
	public static final int second = "second".hashCode();
	
	public TimeMacroPartEnum(int value){
		this.value=value;
	}
	
	public TimeMacroPartEnum(String value){
		this.value=value.hashCode();
	}
	
	public int getValue(){
		return value;
	}

}
