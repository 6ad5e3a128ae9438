package com.torbera.NY511.ui.views;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.FindActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.DatePickerControl;
import com.torbera.NY511.ui.controls.FormControl;
import com.torbera.NY511.ui.controls.LookupControl;
import com.torbera.NY511.ui.controls.StyledEditText;
import com.torbera.NY511.ui.controls.TextControl;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 
 * Display of a {@link RelativeDataView} used for the filtering of data.
 * 
 */
public class FindDataView extends RelativeDataView {

	//need this to be a String that won't exist as a control name on other screens
	public static final String LOOKUP_HACK = "_2094387543198571";
		
	/**
	 * Constructor
	 * @param threadActivity
	 * @param host
	 * @param screenConfig
	 * @param viewConfig
	 */
	public FindDataView(BaseActivity threadActivity, BaseView host, Screen screenConfig, ViewConfig viewConfig) {
		// Java runs super first, so the superclass constructor already receives the configs before
		// these null checks throw.
		super(threadActivity, host, screenConfig, viewConfig);
		if (screenConfig == null)
			throw new NullPointerException("Screen config is null");
		if (viewConfig == null)
			throw new NullPointerException("View config is null");
	}

	/** sets listener for the return key */
	protected void onPrepareFinish() {

		// Runs after the form controls exist. Only text controls backed by a StyledEditText get
		// the search key.
		for (AbstractFormElement sdc: formControls) {
			if (sdc instanceof TextControl) {
				TextView v = ((TextControl) sdc).getTextView();
				if (v instanceof StyledEditText) {
					StyledEditText editText = (StyledEditText) v;
					// ORs the flag in so the existing input type bits are kept.
					int inputType = editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
					editText.setInputType(inputType);
					// The listener reacts to any editor action once (on key down for hardware keys)
					// and always returns true, consuming it.
					editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

					editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
								return true;
							
							//check if our parent Activity is FindActivity, otherwise just get all of our menu commands and invoke one
							if (activity instanceof FindActivity)
								((FindActivity)activity).performFind();
							else if (formControls != null) {
								// Invokes only the first control whose action is COMMAND_FIND.
								for (int i=0; i < formControls.length; i++){
									if (formControls[i].getAction() == Enums.EMenuCommand.COMMAND_FIND) {
										formControls[i].invokeConfiguredAction();
										break; 
									}
								}
							}  
							
							//hide the keyboard once we perform the find so that the resulting list can be seen
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  

							return true;
						}
					});
				}
			}
		}	

		// Fields are filled after the listeners are attached.
		initializeFields();
	}

	/**
	 * Method which populates all the edittext fields with their default values
	 */
	protected void initializeFields() {

		// The three behaviours: prefill from the parent's context values, restore the last search
		// parameters, or update with no data.
		if (screenConfig.getDataBehavior().ordinal() == Enums.EFindDataBehavior.PREFILL_FROM_PREVIOUS.ordinal()) {
			PyxisLog.d("Pyxis", "Prefilling find screen from previous screen.");
			IContextValues contextValues = activity.getParentContextValues();
			updateData(contextValues);
		}
		else if (screenConfig.getDataBehavior().ordinal() == Enums.EFindDataBehavior.USE_PREVIOUS_SEARCH.ordinal())
			setFindParams(activity.getFindParams());  //get the previous search parameters and prefill them
		else {
			// The cast selects the IContextValues overload of updateData.
			updateData((IContextValues)null);  //don't prefill data from the previous find screen
		}
		
	}

	/** helper method that clears all form fields */
	public void clearAllFields() {

		//get rid of the updated and pending values since we are resetting the data
		for (FormControl fc : formControls) {
			fc.setValue(null);
		}
	}

	/**
	 * Gets the first required field value that is not set
	 * @return localized error message, or null
	 */
	public String validate() {
		
		for (AbstractFormElement con : formControls) {
			// Skips non-input types. Required lookups that use the current location may stay
			// blank. Returns the message for the first missing field only, as the enter_a_value
			// text, a space, then the label.
			if ((!notIncluded(con) && con.isRequired())) {
				//controls that don't use MyLocation can't be left blank
				if (LookupControl.isLookupControl(con.getControlConfig()) && ((LookupControl)con).isUsingLocation())
					continue;
				
				String value = con.getValue();
	
				// A value of only whitespace counts as empty.
				if (value == null || value.trim().length() == 0)
					return activity.getString(R.string.enter_a_value) + " " + con.getLabel();
			}
		}
		
		return null;
		
	}

	/** collects the non-empty control values, keyed by control ID */
	public HashMap<String,String> getFindParams() {

		// Keys are control IDs as decimal strings. For example, control 12 with " Main " gives
		// "12" -> "Main". setFindParams reads this format back.
		HashMap<String,String> params = new HashMap<String,String>();
		
		for (AbstractFormElement con : formControls) {
			//two things
			//1. don't include special controls like images
			//2. don't include date controls without a value
			if (!notIncluded(con)) {
				String value = null;
				if (con instanceof DatePickerControl) {
						DatePickerControl dtCon = (DatePickerControl)con;
						// Date controls contribute only when hasValue, so an unset picker's
						// displayed date is not sent.
						value =  (dtCon != null && dtCon.hasValue()) ? con.getValue() : null; 
				}
				else
					value = con.getValue();
				if (value != null) {
					String controlID = String.valueOf(con.getID());
					
					value = value.trim();
					// A value that is empty after trimming is not stored, but a lookup's display
					// text is still considered below.
					if (value.length() > 0)
						params.put(controlID, value);

					//special case for lookup editbox
					if (con instanceof LookupControl) {
						LookupControl lookupCon = (LookupControl) con;										
						
						//use the display text for the internal editbox
						controlID = controlID + FindDataView.LOOKUP_HACK;
						value = lookupCon.getDisplayValue();
						if (value.length() > 0)
							params.put(controlID, value);
					}
				}
			}
		}

		return params;
	}
	/**
	 * sets the value of the current controls using the provided data
	 */
	public void setFindParams(HashMap<String,String> findParams) {
		if (findParams != null) {			
			ArrayList<Integer> postProcessDependantControlIDs = new ArrayList<Integer>();
			
			//parse the named params, and set the current values of the controls based on ID
			for (Map.Entry<String,String> entry : findParams.entrySet()) {

				String key = entry.getKey();
				
				//check for the lookup-text hack
				if (key.endsWith(LOOKUP_HACK)) {
					// Removes the suffix to recover the control ID. Only positive IDs are applied.
					int idx = Utilities.IntValue(key.substring(0, key.length()-LOOKUP_HACK.length())); //chop off the LOOKUP_HACK
					if (idx > 0) {
						AbstractFormElement matchingControl = getFormControlById(idx);
						if (matchingControl instanceof LookupControl) {
							//only search-only lookups should retain their displays between find screens
							//non-search fields require a selection from the user, and displays shouldn't be persisted
							//since the lookup "values" cannot be persisted
							LookupControl lookupControl = (LookupControl) matchingControl;
							// Only SEARCH_ONLY lookups get their display text restored; others
							// need a fresh user selection.
							if (lookupControl.getLookupMode() == Enums.ELookupMode.SEARCH_ONLY)
								lookupControl.setValue(entry.getValue());
						}
						else
							PyxisLog.d("Pyxis", "Could not find control #" + idx + " on view #" + viewConfig.getID());
					}
				}
				else {
					int idx = Utilities.IntValue(key);

					if (idx > 0) {
						// SEARCH_ONLY lookups skip the plain value key; their state comes only
						// from the suffixed display key.
						AbstractFormElement matchingControl = getFormControlById(idx);
						//only search-only lookups should retain their displays between find screens
						//non-search fields require a selection from the user, and displays shouldn't be persisted
						//since the lookup "values" cannot be persisted
						if (matchingControl instanceof LookupControl && ((LookupControl)matchingControl).getLookupMode() == Enums.ELookupMode.SEARCH_ONLY)
							continue;
							
						// HashMap iteration order is unspecified, so a dependent choice field may
						// come before its parent. It is set after all other controls.
						if (matchingControl != null && matchingControl.getType() == Enums.EControlType.DEPENDENT_CHOICE_FIELD)
							postProcessDependantControlIDs.add(idx);
						else if(matchingControl != null){
							matchingControl.setValue(entry.getValue());
						}
						else
							PyxisLog.d("Pyxis", "Could not find control #" + idx + " on view #" + viewConfig.getID());
					}
				}
			}
			
			//dependent choice controls need to be post processed, since most likely
			//the values in the parent controls are set after it's value is set
			if(postProcessDependantControlIDs.size() > 0){
				for(Integer currentID: postProcessDependantControlIDs){
					// Reads the value again from the plain ID key, since only IDs were collected
					// above.
					String value = findParams.get(currentID.toString());
					AbstractFormElement matchingControl = getFormControlById(currentID);
					if(matchingControl != null){
						matchingControl.setValue(value);
					}
					else
						PyxisLog.d("Pyxis", "Could not find control #" + currentID + " on view #" + viewConfig.getID());
				}
			}
		}
	}
	
    /**
     * Returns true if the control should not be included in the search parameters
     * @param con - form control
     * @return boolean
     */
    private static final boolean notIncluded(AbstractFormElement con) {
    	
    	// Layout and action types carry no search value and are excluded from both validation and
    	// parameters.
    	Enums.EControlType type = con.getType();
    	return 
    			type == Enums.EControlType.COLLAPSIBLE_FIELD  ||
    			type == Enums.EControlType.QR_FIELD           ||
    			type == Enums.EControlType.SCREEN_CONTAINER   ||
    			type == Enums.EControlType.EMPTY_ROW          ||
    			type == Enums.EControlType.SEPARATOR          ||
    			type == Enums.EControlType.TITLE              ||
    			type == Enums.EControlType.IMAGE			    ||
    			type == Enums.EControlType.BUTTON             ;
    }
}
