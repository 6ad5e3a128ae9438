/*
 * Base for config rows that hold a script ID and its bytecode, with subclasses supplying the
 * script's name and type. The constructor calls populate() immediately, and populate(Cursor)
 * accepts a cursor with exactly two columns, reading both values by column name. getByteCodeStream
 * wraps whatever bytecode array is current in a new stream.
 */
package com.torbera.NY511.configobjects;

import android.database.Cursor;

import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public abstract class Script extends ConfigBase{
	
	private static final long serialVersionUID = 6549452913499682482L;
	private static final String eventScriptIntIDName = "EventScriptIntID";
	private static final String byteCodeName = "Bytecode";
	protected int scriptID;
	protected byte[] bytecode;
	
	public Script(int primarykeyValue) {
		super(primarykeyValue);
		// Runs before any subclass constructor body, so any subclass override reached from here
		// sees subclass fields still at their defaults.
		populate();
	}
	
	public static enum ScriptType{
		Global,
		Event
	}
	
	public abstract String getScriptName();
	
	public abstract ScriptType getScriptType();
	
	public int getScriptID() {
		return scriptID;
	}

	public void setScriptID(int scriptID) {
		this.scriptID = scriptID;
	}

	public byte[] getBytecode() {
		return bytecode;
	}

	public void setBytecode(byte[] bytecode) {
		this.bytecode = bytecode;
	}
	
	public InputStream getByteCodeStream(){
		// Each call gives a fresh stream positioned at the first byte, and if no bytecode has been
		// set the stream constructor throws NullPointerException.
		return new ByteArrayInputStream(getBytecode());
	}

	@Override
	public void populate(Cursor configCursor) throws BadConfigException {
		// The count must be exactly two, so a cursor with extra columns is rejected too.
		if(configCursor.getColumnCount() != 2){
			PyxisLog.e("Pyxis", "Bad config trying to populate " + getConfigSection());
			throw new BadConfigException(getConfigSection() + " without 2 columns");
		}
		
		setScriptID(Utilities.getColumnIntValue(configCursor, eventScriptIntIDName));
		setBytecode(Utilities.getColumnBinaryValue(configCursor, byteCodeName));
	}

}
