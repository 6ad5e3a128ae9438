/*
 * Loads one GlobalScriptConfig row, keyed by GlobalScriptIntID, into a script with an ID, a
 * display name and bytecode. populate(Cursor) reads the three columns by name. getScriptName
 * returns the stored display name, whereas EventScript builds its name from the numeric ID.
 */
package com.torbera.NY511.configobjects;

import android.database.Cursor;

import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

/**
 * This is the global implementation of a Script.
 *
 */
@ConfigSection (name="GlobalScriptConfig", primaryKey="GlobalScriptIntID")
public class GlobalScript extends Script {
	/**
	 * Added to allow serialization.
	 */
	private static final long serialVersionUID = -6573972195291786369L;

    private final static String globalScriptIntIDName = "GlobalScriptIntID";
    private final static String displayNameName = "DisplayName";
    private final static String bytecodeName = "Bytecode";
	
	// Set only by populate or setScriptName; null until one of them runs.
	private String scriptName;


	public GlobalScript(final int primarykeyValue) {
		super(primarykeyValue);
	}

	@Override
	public void populate(final Cursor configCursor) throws BadConfigException {
		// Exactly three columns are required. With the section name filled in, the error reads
		// "GlobalScriptConfig without 3 columns".
		if (configCursor.getColumnCount() != 3) {
			PyxisLog.e("Pyxis", "Bad config trying to populate " + this.getConfigSection());
			throw new BadConfigException(this.getConfigSection() + " without 3 columns");
		}

		this.setScriptID(Utilities.getColumnIntValue(configCursor, globalScriptIntIDName));
		this.setScriptName(Utilities.getColumnStringValue(configCursor, displayNameName));
		this.setBytecode(Utilities.getColumnBinaryValue(configCursor, bytecodeName));
	}

    @Override
    public String getScriptName() { return scriptName; }
    public void setScriptName(String scriptName) { this.scriptName = scriptName; }

    @Override
    public ScriptType getScriptType() { return ScriptType.Global; }
}
