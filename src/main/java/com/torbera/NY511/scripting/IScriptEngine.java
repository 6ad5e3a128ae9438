/*
 * Contract the scripting wrappers use: it runs a script against a view, optionally with a form
 * element, taking a Runnable callback; runs a collection of global scripts; holds a success,
 * failure or save-cancelled status; and executes UI changes on behalf of a source view.
 */
package com.torbera.NY511.scripting;

import com.torbera.NY511.configobjects.ConfigCollection;
import com.torbera.NY511.configobjects.GlobalScript;
import com.torbera.NY511.configobjects.Script;
import com.torbera.NY511.ui.controls.IFormElement;
import com.torbera.NY511.ui.views.BaseView;

public interface IScriptEngine
{
	public enum ScriptStatus
	{
		Success,
		Failure,
		SaveCancelled;
	}
	
	public void initialize();
	
	public ScriptStatus getStatus();
	public void setStatus(ScriptStatus status);
	
	public boolean runScript(Script script, BaseView view, Runnable successCallback);
	public boolean runScript(Script script, BaseView view, IFormElement formElement, Runnable successCallback);
	
	public void executeScriptsInCollection(ConfigCollection<GlobalScript> globalScripts);
	public void runUiOperation(Runnable uiOperation, BaseView source);
}
