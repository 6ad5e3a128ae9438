package com.torbera.NY511.ui.controls;

import android.content.Context;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;

import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;

/**
 * A custom EditText that sets the styles and fonts for a widget <br>
 * It should be noted that fonts should always be scaled relative to 160dpi<br>
 * See {@link StyleFactory#setBaseLineFontSize(TextView)} for force setting this to 160dpi
 *
 */
public class StyledEditText extends EditText {

	private StyleConfig styleConfig;
	private StyleConfig rolloverConfig;
	
	/**
	 * setup the view with the styling, call setStyle to apply them
	 * @param context
	 * @param styleConfig
	 * @param rollover
	 * @see StyledEditText#setStyle()
	 */
	public StyledEditText(Context context, StyleConfig styleConfig, StyleConfig rollover) {
		super(context);
		this.styleConfig = styleConfig;
		this.rolloverConfig = rollover;
		// Both constructors apply the baseline font size, so text scales the same whichever one is
		// used.
		StyleFactory.setBaseLineFontSize(this);
	}

	/**
	 * This sets the basic style for a StyledEditText
	 * @param context
	 * @see StyledEditText#setStyle()
	 */
	public StyledEditText(Context context) {
		super(context);
		StyleFactory.setBaseLineFontSize(this);
	}

	/**
	 * call this to set the actual style, after the config is passed and this view is setup
	 */
	public void setStyle() {
		// Without a style config this does nothing; only the baseline font size from the
		// constructor applies.
		if (styleConfig != null) {
			FormFactory.setTextStyle(this, styleConfig, rolloverConfig);
		}
	}
	


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// multi-line fields keep the parent from intercepting the touch so they can scroll
		boolean isMultiLine = (getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
		if (isMultiLine) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only ACTION_DOWN needs the request, since it lasts for the rest of that gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;	
			}
		}
		return super.onTouchEvent(ev);
	}
	
	
}
