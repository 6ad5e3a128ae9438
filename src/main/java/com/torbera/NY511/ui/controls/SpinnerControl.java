package com.torbera.NY511.ui.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.torbera.NY511.adapter.ChoiceFieldAdapter;
import com.torbera.NY511.common.NameValuePair;
import com.torbera.NY511.configobjects.Choice;
import com.torbera.NY511.configobjects.ChoiceList;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.ListExplodingRowView;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This is a control for choice lists
 * There are two states - editable (a wrapper for Android Spinner) and uneditable (an embedded TextView)
 * @see Spinner
 *
 */
public class SpinnerControl extends FormControlContainer implements IListControl, AdapterView.OnItemSelectedListener{

	protected ChoiceFieldAdapter choiceAdapter;
	/**
	 * Each row is {value, display name, child choice list ID}. The array is empty until a choice
	 * list is loaded, and populateAdapterWithChoiceList replaces it with 3-column rows.
	 */
	protected String[][] mChoices = new String[0][2];	//list of choice options
	protected HashMap<Integer, ChoiceList> mChoiceListConfigs;	//list of available choice lists (in case this one changes based on a parent)

	protected Spinner spin;	//Android spinner widget
	protected StyledTextView mTextView;	//TextView (uneditable mode)
	protected boolean showDefault = true;
	/**
	 * Position of the placeholder row. While showDefault is true, this position counts as "nothing
	 * chosen", so getValue and getDisplayValue return null for it.
	 */
	protected int DEFAULT_VALUE = 0;

	public SpinnerControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}
	
	/**
	 * dispose all, so it can be gc'd 
	 */
	@Override
	public synchronized void dispose() {
		isDisposed = true;
		
		choiceAdapter = null;
		if (spin != null) {
			// Detach the listener first, so a late selection event cannot reach onItemSelected
			// after mTextView and the adapter have been nulled.
			spin.setOnItemSelectedListener(null);
		}
		spin = null;
		mTextView = null;
		mChoices = null;
		
		if (mChoiceListConfigs != null) {
			mChoiceListConfigs.clear();
		}
		mChoiceListConfigs = null;
		
		super.dispose();
	}
	
	/**
	 * Constructor
	 * @param activity Base Activity
	 */
	public SpinnerControl(BaseActivity activity) {
		super(activity);
	}
	
	/**
	 * @return the String[][] {value, display name} for the spinner
	 */
	public String[][] getChoices() {
		return mChoices;
	}
	
	/**
	 * Sets the choices for the Spinner
	 * @param choices A two dimensional array of Strings. {[value, display name], [value, display name], ...}
	 */
	public void setChoices(String[][] choices) {
		mChoices = choices;
	}
	
	public boolean isShowDefault() {
		return showDefault;
	}

	public void setShowDefault(boolean showDefault) {
		this.showDefault = showDefault;
	}

	/**
	 * Creates both an Android Spinner and a StyledTextView and returns the one matching the editable state
	 * @see StyledTextView
	 * @see Spinner
	 *
	 */
	@Override
	protected View createInnerField() {
		mTextView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
		mTextView.setFocusable(false);
		mTextView.setClickable(false);
		
		spin = new Spinner(activity);
		// The spinner never takes clicks or focus itself. onClickAction opens it with
		// performClick, and its pressed/selected look follows the parent.
		spin.setDuplicateParentStateEnabled(true);
		spin.setFocusable(false);
		spin.setClickable(false);

		if (controlConfig != null) {
			String label = controlConfig.getLabel();
			if (label != null && label.length() > 0) {
				spin.setPrompt(label);
			}
		}
		
		// Both views are always built so setEditable can swap them later without rebuilding. Only
		// the returned one is attached at first.
		return isEditable() ? spin : mTextView;
	}
	
	/**
	 * Handles edit/no edit mode transitions.
	 * Either removes the TextView and adds the spinner or removes the spinner and adds the TextView
	 */
	@Override
	public void setEditable(boolean iseditable) {
		boolean wasEditable = editable;
		super.setEditable(iseditable);
		
		// Before createInnerField runs there is nothing to swap, so only the flag changes.
		if (mTextView == null) return;
		
		// Views are swapped only on a real transition. Setting the same state again leaves the
		// layout alone.
		if (wasEditable && !iseditable) {
			mInnerLayout.removeView(spin);
			value = mTextView;
			addValueView();
			mInnerLayout.requestLayout();
		} else if (!wasEditable && iseditable) {
			mInnerLayout.removeView(mTextView);
			value = spin;
			addValueView();
			mInnerLayout.requestLayout();
		}
	}
	
	@Override
	public void setLabel(String label) {
		super.setLabel(label);
		spin.setPrompt(label);
	}

	/**
	 * Applies styles to the text view, spinner and then adjusts the padding to match the rest of the default views
	 */
	@Override
	protected void applyValueStyle() {
		
		if (styleConfig == null) return;
		
		applyStyleToView(styleConfig, rolloverStyleConfig, mTextView, normalImage, rollOverImage);
		FormFactory.setTextStyle(spin, styleConfig, rolloverStyleConfig);
		
        int totalVerticalPadding = spin.getPaddingTop() + spin.getPaddingBottom();
        // Split the spinner's combined vertical padding evenly, with the odd pixel going to the
        // bottom: 7 gives top 3, bottom 4.
        int newTop = (int)Math.floor(totalVerticalPadding / 2.0);
        int newBottom = (int)Math.ceil(totalVerticalPadding / 2.0);
		
		int left = Math.max(styleConfig.getPaddingLeft(), spin.getPaddingLeft());
		int top = Math.max(styleConfig.getPaddingTop(), newTop);
		int right = Math.max(styleConfig.getPaddingRight(), spin.getPaddingRight());
		int bottom = Math.max(styleConfig.getPaddingBottom(), newBottom);
		
		// When both sides are positive, one pixel moves from top to bottom: top 3, bottom 4
		// becomes 2 and 5.
		if (bottom > 0 && top > 0) {
			bottom++;
			top--;
		}
		
		StyleFactory.setPadding(spin, left, top, right, bottom);
	}
	
	/**
	 * After the views have been created, get the choicelist and set the adapter for this spinner
	 * @see ChoiceFieldAdapter
	 */
	@Override
	public void onCreationFinished() {
		super.onCreationFinished();
		
		if (controlConfig != null) {
			//populate the adapter with either the default choice list or the first available in the dependent list
			int choiceListID = 0;
			// A dependent list starts with choice list 0 until its parent selects something. Other
			// lists use the input mask as their choice list ID.
			if (!isDependantChoiceList()) {
				choiceListID = controlConfig.getInputMask();
			}
			populateAdapterWithChoiceList(choiceListID);
		}
		
		if (spin != null) {
			
			
			choiceAdapter = new ChoiceFieldAdapter(activity, mChoices, styleConfig, rolloverStyleConfig, showDefault, true);
			spin.setAdapter(choiceAdapter);
			spin.setSelection(DEFAULT_VALUE, false);
		}
	}
	
	/**
	 * When in edit mode, gets the selected item ID from the spinner
	 * @see Spinner
	 * When in no edit mode, uses getValueByDisplayName(displayName) to get the ID associated with the current display name in the TextView
	 * @return a String representing the ID of either the currently selected item or of the display name in the TextView
	 */
	@Override
	public String getValue() {

		String itemValue;
		if (isEditable()) {
			int pos = spin.getSelectedItemPosition();
			NameValuePair nvp = choiceAdapter.getItem(pos);
			// Null both for the placeholder row and when the adapter has no item at the selected
			// position.
			if (nvp == null || (showDefault && pos == DEFAULT_VALUE)) {
				itemValue = null;
			} else {
				itemValue = nvp.getValue();
			} 
		} else {
			// In read-only mode the shown text is mapped back to a value. The first row with that
			// display name wins, and unknown text gives null.
			String itemName = mTextView.getText().toString();
			itemValue = getValueByDisplayName(itemName);
		}
		return itemValue;
		
	}
	
	/**
	 * gets the displayed value, not the real value that is associated with the display value
	 */
	/* (non-Javadoc)
	 * @see com.torbera.NY511.ui.controls.AbstractFormElement#getDisplayValue()
	 */
	@Override
	public String getDisplayValue() {
		String displayValue;
		if (isEditable()) {
			int pos = spin.getSelectedItemPosition();
			NameValuePair nvp = choiceAdapter.getItem(pos);
			if (nvp == null || (showDefault && pos == DEFAULT_VALUE)) {
				displayValue = null;
			} else {
				displayValue = nvp.getName();
			} 
		} else {
			displayValue = mTextView.getText().toString();
		}
		return displayValue;
	}
	
	/**
	 * sets the currently selected position
	 * @param position
	 */
	public void setSelection(int position) {
		if (isEditable()) {
			spin.setSelection(position, true);
		}
	}

	/**
	 * Sets the value by its saved ID
	 */
	@Override
	public void setValue(String itemValue) {
		setValue(itemValue, false);
	}
	
	/**
	 * Sets the value using the saved ID or by the actual name in the choice list
	 * If the value supposed to be selected is not available in the choice list, the upload default is selected, or else the first item
	 * @param itemValue either the saved ID or the displayed name
	 * @param isName if true, getPositionByName is used
	 */
	@Override
	public void setValue(String itemValue, boolean isName) {
		if (spin != null) {
			int position = -1;
			if (isName) {
				position = ((ChoiceFieldAdapter) spin.getAdapter()).getPositionByName(itemValue);
			} else {
				position = ((ChoiceFieldAdapter) spin.getAdapter()).getPosition(itemValue);
			}
			// Fallback order is the requested item, then the upload default looked up by display
			// name, then position 0.
			if (position < 0) {
				if (controlConfig != null) {
					position = ((ChoiceFieldAdapter) spin.getAdapter()).getPositionByName(controlConfig.getUploadDefault());
				}
				if (position < 0) {
					position = 0;
				}
			}
			// This does nothing while not editable, but the text view below is still updated.
			setSelection(position);
		}
		if (mTextView != null) {
			if (isName) {
				mTextView.setText(itemValue);
			} else {
				// A value not in mChoices sets the text to null.
				mTextView.setText(getDisplayNameByValue(itemValue));
			}
		}
		
		// Children are repopulated even when the value did not change.
		updateChildren();
		
	}
	
	/**
	 * adds this as an onchangelistener, so we update the control from this class
	 */
	@Override
	public void setChangeListener() {
		spin.setOnItemSelectedListener(this);
	}
	
	/**
	 * When the selected item is changed, we set the spinner name text in an associated textview
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selection events are ignored entirely while not editable.
		if (isEditable()) {
			setDirty();
			if (mTextView != null) {
				NameValuePair itemValue = (NameValuePair) parent.getItemAtPosition(position);
				mTextView.setText(getDisplayNameByValue(itemValue.getValue()));
			}
			updateChildren();
			runOnChangeScript();
			if (parentDataView != null && parentDataView instanceof ListExplodingRowView && !stopUpdateAdapter) {
				((ListExplodingRowView) parentDataView).updateAdapterValues();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	/**
	 * if had choice lists that are dependent on this list, fill those lists
	 */
	private void updateChildren() {
		if (controlConfig != null) {
			ArrayList<Control> childControls = parentDataView.getViewConfig().getChildControls(controlConfig.getID());
			if (childControls != null && childControls.size() > 0) {
				for (int i = 0; i < childControls.size(); i++) {
					Control childControlConfig = childControls.get(i);
					AbstractFormElement childControl = parentDataView.getFormControlById(childControlConfig.getID());
					if (childControl instanceof SpinnerControl) {
						if (((SpinnerControl)childControl).isDependantChoiceList()) {
							String itemValue = getValue();
							int childChoiceListID = 0;
							// With nothing selected (null value), children are switched to choice
							// list 0.
							if (itemValue != null) {
								childChoiceListID = Utilities.IntValue(getChildChoiceListIDByValue(itemValue));
							}
							((SpinnerControl)childControl).parentChanged(childChoiceListID);
						}
					}
				}
			}
		}
	}
	
	/**
	 * A parentControlID of 10 or more marks a data dependancy relationship.
	 * @return if the view/data make up a data dependancy
	 */
	public boolean isDependantChoiceList() {
		// Only parent IDs of 10 or more mark a data dependency. Lower IDs never repopulate this
		// list from a parent.
		return (controlConfig.getParentControlID() >= 10);
	}
	
	public void parentChanged(int childChoiceListID) {
		// Read the current value before the choices are replaced, then reselect it in the new
		// list. If it is missing there, setValue falls back to the upload default or the first
		// item.
		String currentValue = (choiceAdapter != null) ? getValue() : null;
		populateAdapterWithChoiceList(childChoiceListID);
		// Before onCreationFinished creates the adapter, only mChoices is replaced.
		if (choiceAdapter != null) {
			choiceAdapter.setChoices(mChoices);
			setValue(currentValue);
		}
	}
	
	/**
	 * gets the the specified choice lists choices for the spinner
	 * @param choiceListID
	 */
	private void populateAdapterWithChoiceList(int choiceListID) {
		if (mChoiceListConfigs == null) {
			mChoiceListConfigs = new HashMap<Integer, ChoiceList>();
		}
		
		// Choice lists are cached per ID, so switching a parent back and forth does not rebuild
		// them.
		ChoiceList choiceListConfig = mChoiceListConfigs.get(choiceListID);
		if (choiceListConfig == null) {
			choiceListConfig = new ChoiceList(choiceListID);
			if (choiceListConfig != null) {
				mChoiceListConfigs.put(new Integer(choiceListID), choiceListConfig);
			}
		}
		
		if (choiceListConfig != null) {
			Iterator<Choice> it = choiceListConfig.iterator();
			mChoices = new String[choiceListConfig.size()][3];
			int i = 0;
			while (it.hasNext()) {
				Choice c = it.next();
				// A choice without a display name shows its value instead.
				String displayName = (c.getDisplayName() == null) ? c.getChoiceValue() : c.getDisplayName();
				mChoices[i][0] = c.getChoiceValue();
				mChoices[i][1] = displayName;
				mChoices[i][2] = String.valueOf(c.getChildChoiceListID());
				i++;
			}
		} else {
			mChoices = new String[0][3];
		}
	}
	
	/**
	 * gets the choice display name for the choice value
	 * @param itemValue
	 * @return the display name for that choice value
	 */
	private String getDisplayNameByValue(String itemValue) {
		String result = null;
		if ((mChoices != null) && (itemValue != null)) {
			for (int i = 0; i < mChoices.length; i++) {
				if (itemValue.equals(mChoices[i][0])) {
					return mChoices[i][1];
				}
			}
		}
		return result;
	}
	
	/**
	 * Reverse the lookup of mChoices
	 * @param itemName
	 * @return the value for the choice display name
	 */
	private String getValueByDisplayName(String itemName) {
		String result = null;
		if ((mChoices != null) && (itemName != null)) {
			for (int i = 0; i < mChoices.length; i++) {
				if (itemName.equals(mChoices[i][1])) {
					return mChoices[i][0];
				}
			}
		}
		return result;
	}
	
	
	/**
	 * gets the ID of the choice list assigned to it's children (for data dependancy)
	 * @param itemValue choice value
	 * @return the childChoiceListID that belongs to the choice value
	 */
	private String getChildChoiceListIDByValue(String itemValue) {
		String result = null;
		if ((mChoices != null) && (itemValue != null)) {
			for (int i = 0; i < mChoices.length; i++) {
				if (itemValue.equals(mChoices[i][0])) {
					return mChoices[i][2];
				}
			}
		}
		return result;
	}
	
	/**
	 * show the focus
	 */
	@Override
	public void setPyxisFocused(boolean hasFocus) {
		if (mDecorator != null) {
			mDecorator.setSelected(hasFocus);
		}
		if (mTextView != null) {
			mTextView.setStyle(hasFocus);
		}
		if (spin != null) {
			spin.setSelected(hasFocus);
		}
		
		super.setPyxisFocused(hasFocus);
	}
	
	/**
	 * no image should be applied to the lists 
	 */
	@Override
	protected View createRightImage() {
		return null;
	}
	
	/**
	 * When clicked while there is an editable list (we're on the edit list), display the list
	 * In other conditions, use the base onclick listener 
	 */
	@Override
	protected void onClickAction() {
		boolean isInHeader = isInHeader();
		// Clicks on a control in a header do nothing in either mode.
		if (isEditable() && !isInHeader) {
			allowOnChangeOnce();
			spin.performClick();
		} else if (!isInHeader) {
			super.onClickAction();
		}
	}

	@Override
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
		params.height = getConfigHeight(activity, baseConfigHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, ViewGroup.LayoutParams.FILL_PARENT);
	}

}
