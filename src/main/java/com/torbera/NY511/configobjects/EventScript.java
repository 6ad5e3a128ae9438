package com.torbera.NY511.configobjects;

import android.database.Cursor;

import com.torbera.NY511.configobjects.annotations.ConfigSection;

/**
 * This is the context specific implementation of a Script.
 * It will be returned from a collection of EventScript.
 *
 */
@ConfigSection (name="EventScriptConfig", primaryKey="EventScriptIntID")
public class EventScript extends Script {
    /**
	 * Added to allow serialization.
	 */
    private static final long serialVersionUID = 7203810849956075994L;

    public EventScript(final int primarykeyValue) {
        super(primarykeyValue);
    }

    @Override
    public void populate(final Cursor configCursor) throws BadConfigException {
        super.populate(configCursor);
    }

    // The name is the script id as text, e.g. id 42 gives "42".
    @Override
    public String getScriptName()
    {
        return Integer.toString(this.getScriptID());
    }

    @Override
    public ScriptType getScriptType() { return ScriptType.Event; }
}
