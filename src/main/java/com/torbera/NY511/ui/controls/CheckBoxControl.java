/*
 * Shows a check box whose value is kept in mData as the string "1" or "0", updated by the box's
 * change listener and by setValue. The box itself is neither clickable nor focusable. Instead,
 * onClickAction on the container toggles it with performClick, marks the control dirty and runs
 * the on-change script. For CHECKBOX_FIELD_LEFT without a top label, the box is pinned to the
 * parent's top-left and the label is placed to its right.
 */
package com.torbera.NY511.ui.controls;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.Utilities;

/**
 * Represents a check box CtlType.CHECKBOX_FIELD or CtlType.CHECKBOX_FIELD_LEFT.
 */
public class CheckBoxControl extends FormControlContainer {

	protected CheckBox mCheckBox;
	
	/**
	 * Data format: 1/0
	 */
	protected String mData = null;
	protected boolean isLeft;

	public CheckBoxControl( BaseActivity activity )
	{
	    super(activity);
	}
	
	public CheckBoxControl(BaseActivity activity, Control controlConfig,
			RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
		// This constructor dereferences controlConfig, so it needs a non-null config.
		this.isLeft = controlConfig.getType() == Enums.EControlType.CHECKBOX_FIELD_LEFT;
                
		labelMode = controlConfig.getShowLabel();
	}
	
	@Override
	public synchronized void dispose() {
		isDisposed = true;
		
		if (mCheckBox != null)
		{
			mCheckBox.setOnCheckedChangeListener(null);
		}
		
		mCheckBox = null;
		
		super.dispose();
	}

	/**
	 * Is the label on the left
	 * 
	 * @return
	 */
	public boolean isLeftAligned() {
		return isLeft;
	}

	public void setLeftAligned(boolean isLeft) {
		this.isLeft = isLeft;
	}

	@Override
	protected View createInnerField() {
		mCheckBox = new CheckBox(activity);
		
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mData = isChecked ? "1" : "0";
            }
        });
		// The box mirrors the container's pressed state. Clicks reach it only through
		// onClickAction, because it is not clickable itself.
		mCheckBox.setDuplicateParentStateEnabled(true);
		mCheckBox.setEnabled(isEditable());
		mCheckBox.setFocusable(false);
	        mCheckBox.setClickable(false);
		mCheckBox.setOnFocusChangeListener(new View.OnFocusChangeListener(){

		    @Override
		    public void onFocusChange( View v, boolean hasFocus )
		    {
		        runFocusScript(hasFocus);
		    }
		      
		});

		return mCheckBox;
	}
	
	@Override
	public void setEditable(boolean iseditable) {
        if( controlConfig == null )
        {
            super.setEditable(iseditable);
            if (value != null){value.setEnabled(iseditable);}
        }
        else if( value != null )
        {
			// With a config, the value view is detached and re-added through addValueView, so the
			// layout is rebuilt for the new editable state.
			mInnerLayout.removeView(value);
			value.setEnabled(iseditable);
			super.setEditable(iseditable);
			addValueView();
			mInnerLayout.requestLayout();
        }
        else
        {
            super.setEditable(iseditable);
        }
	}

	/**
	 * Builds the label suffix from the required, editable and default
	 * separators. The editable separator is left out for vertical labels and
	 * left aligned check boxes.
	 */
	@Override
	protected String labelSuffix() {
		// Recomputes isLeft from the config, shadowing the field, so setLeftAligned does not
		// change the suffix. For example, a required, editable, horizontal, right-side box gets
		// the required separator followed by the editable separator; a box that is neither
		// required nor editable gets only the default separator.
		boolean isLeft = controlConfig != null
				&& controlConfig.getType() == Enums.EControlType.CHECKBOX_FIELD_LEFT;
		boolean isVertical = controlConfig != null
				&& controlConfig.getShowLabel() == Enums.EShowLabelMode.SHOWVERTICAL;
		String suffix = "";
		if (isRequired()) {
			String reqSeparator = DBConfig.getInstance().getAppPropertyString(AppProperty.REQUIRED_FIELD_SEPARATOR);
			suffix = suffix + reqSeparator;
		}
		if (isEditable()) {
			String editSeparator = DBConfig.getInstance().getAppPropertyString(AppProperty.EDITABLE_FIELD_SEPARATOR);
			if (!isVertical && !isLeft) {
				suffix = suffix + editSeparator;
			}
		}
		if (!isRequired() && !isEditable()) {
			String defaultSeparator = DBConfig.getInstance().getAppPropertyString(AppProperty.DEFAULT_FIELD_SEPARATOR);
			suffix = suffix + defaultSeparator;
		}
		return suffix;
	}

	@Override
	public String getValue() {
		// value code 0/1
		String result = null;
		if (mData != null) {
			// Normalises the stored value: any string that BooleanValue reads as true gives "1",
			// and every other string gives "0".
			boolean isOn = Utilities.BooleanValue(mData);
			result = isOn ? "1" : "0";
		}
		return result;
	}
	  
        @Override
        public String getDisplayValue()
        {
            return mData != null ? mData : "0";
        }

	@Override
	public void setValue(String data) {
            // Stores the raw string, but sets the box from BooleanValue. When the checked state
            // actually changes, the change listener then overwrites mData with "1" or "0"; when it
            // does not change, the raw string stays.
            mData = data;
            
            // value is always code 0/1 and never human friendly
            boolean b = Utilities.BooleanValue(data);
            mCheckBox.setChecked(b);
	}

	/**
	 * Create fields using the configured settings
	 */
	@Override
	protected void createFieldsFromConfig() {
		super.createFieldsFromConfig();
		applyLeftLayoutParams(isLeft, isTopLabel());
	}
	
	/**
	 * Create fields based on current instance variables
	 */
	@Override
	protected void createFields() {
		super.createFields();
		applyLeftLayoutParams(isLeft, isTopLabel());
	}

	/**
	 * Applies layout changes to the control
	 * 
	 * @param isLeft
	 * @param makeVertical
	 */
	private void applyLeftLayoutParams(boolean isLeft, boolean makeVertical) {
		// Applies only to left-aligned boxes with a horizontal label that has been created;
		// otherwise the parent layout is left as is.
		if (isLeft && !makeVertical && label != null) {
			RelativeLayout.LayoutParams labelP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams valueP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			valueP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			valueP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// The label sits right of the box and, when a decorator exists, stops at the
			// decorator's left edge.
			labelP.addRule(RelativeLayout.RIGHT_OF, controlId);
			labelP.addRule(RelativeLayout.CENTER_VERTICAL);

			if (mDecorator != null)
				labelP.addRule(RelativeLayout.LEFT_OF, decoratorId);

			this.label.setLayoutParams(labelP);
			this.value.setLayoutParams(valueP);
		}
	}

	@Override
	public void setGravity(int justification) {
		mCheckBox.setGravity(justification);

	}

	@Override
	protected View createRightImage() {
		return null;
	}
    
    @Override
    protected void onClickAction() {
        // Clicks on header rows are ignored. Otherwise the box is toggled and the control marked
        // dirty, and the on-change allowance is granted just before the script runs.
        if (!isInHeader())
        {
            mCheckBox.performClick();
            this.setDirty();
            this.allowOnChangeOnce();
            this.runOnChangeScript();
        }
    }
}
