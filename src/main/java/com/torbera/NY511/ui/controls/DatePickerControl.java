/*
 * Shows a date/time value as formatted text and lets the user change it through a picker dialog.
 * The value is held in a Calendar. setValue parses ticks or a date string into it, and the picker
 * is handed this control and the same calendar. updateTime stores a new calendar and reformats the
 * text with the mask. getValue turns the calendar back into ticks, while mData records whether a
 * real value was ever set, which decides whether the control hides when configured to hide if
 * empty. Letters found in the mask decide whether the picker offers a date part, a time part or
 * both.
 */
package com.torbera.NY511.ui.controls;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.ui.DateTimePickerDialog;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.Utilities;
import com.torbera.NY511.util.mpTime;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatePickerControl extends FormControlContainer implements
		TextWatcher {
	/**
	 * Used when there is no config or the config gives no mask string.
	 */
	private static final String DEFAULT_MASK = "MMM dd, yyyy h:mm tt";
	StyledTextView mTextView;
	boolean isDate = false;
	boolean isTime = false;
	AlertDialog alertBuilder = null;


	// mask used by the datepicker dialog and for formatting the result
	private String mask;

	// backing value of the control
	private String mData = null;


	//Store the time internally as a Calendar
	Calendar cal = new GregorianCalendar();

	public DatePickerControl(BaseActivity context,
			Control controlConfig, RelativeDataView parentDataView) {
		super(context, controlConfig, parentDataView);

		cal.setTimeZone(TimeZone.getDefault());
		mask = getDateInputMask(controlConfig);
		// Any of h, H, m, t, k or K turns on the time part. The default mask contains h and M, so
		// both isTime and isDate end up true.
		Pattern timepattern = Pattern.compile("[hHmtkK]");
		Matcher timematcher = timepattern.matcher(mask);
		isTime = timematcher.find();
		Pattern datepattern = Pattern.compile("[yMdDF]");
		Matcher datematcher = datepattern.matcher(mask);
		isDate = datematcher.find();
	}

	public static String getDateInputMask(Control controlConfig) {
		String result;
		if (controlConfig != null) {
			result = controlConfig.getInputMaskString();
			if (result == null) {
				result = DEFAULT_MASK;
			}

		} else {
			result = DEFAULT_MASK;
		}
		return result;
	}

	@Override
	public synchronized void dispose() {
		// After this, cal and mTextView are null, so getValue, updateText or setGravity must not
		// be called on a disposed control.
		isDisposed = true;

		if(mDecorator instanceof ImageView) {
			((ImageView)mDecorator).setImageDrawable(null);
		}

		mTextView = null;
		alertBuilder = null;

		cal = null;
		mask = null;
		mData = null;

		super.dispose();
	}

	@Override
	protected void onClickAction() {
		// In a header a tap does nothing. Editable controls open the picker, and read-only ones
		// fall back to the parent's click handling.
		boolean isInHeader = isInHeader();
		if (isEditable() && !isInHeader)
		{

			// The live calendar is passed rather than a copy, and this control is the dialog's
			// callback target.
			DateTimePickerDialog dialog =  new DateTimePickerDialog(activity, cal, isDate, isTime, this);
			dialog.Show();
		} else if (!isInHeader)
		{
			super.onClickAction();
		}
	}

	@Override
	protected View createInnerField() {
		mTextView = null;
		mTextView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);

		// The text view takes no focus or clicks, so the user cannot type a date and changes come
		// only through the picker or setValue.
		mTextView.setFocusable(false);
		mTextView.setClickable(false);
		return mTextView;
	}


	//Special case, this control uses its own date button as the right image
	@Override
	protected View createRightImage() {
		ImageButton dateImage = new ImageButton(activity);
		dateImage.setBackgroundDrawable(null);
		dateImage.setImageResource(R.drawable.btn_date);
		dateImage.setPadding(0, 0, 0, 0);
		return dateImage;
	}


	@Override
	public void setChangeListener() {
		// The TextWatcher methods below are empty, so registering here makes text changes trigger
		// nothing in this class.
		mTextView.addTextChangedListener(this);
	}

	@Override
	public String getValue() {
		// This reflects the calendar even when hasValue is false, for example the current time
		// after setValue(null).
		return Long.toString(mpTime.getTimeInTicks(cal));
	}

	/**
	 * Return whether or not the DateTime control has a backing value.
	 * This is NOT whether or not it is the empty string, but whether there
	 * is a backing time value independent of the input mask.
	 */
	public boolean hasValue()
	{
		return mData != null;
	}

	@Override
	public String getDisplayValue() {
		return mTextView.getText().toString();
	}






	/**
	 * A numeric string is read as ticks and converted to milliseconds, and any other string goes
	 * through Utilities.timeFromString. Null stores null in mData but shows the current time.
	 * Passing fromUI false keeps the change script from running for programmatic sets.
	 */
	@Override
	public void setValue(String data) {
		//First set the backing value
		mData = data;

		long timeInMillisInGMT;
		if(data == null)
		{
			//No value, so use the current time instead.
			timeInMillisInGMT = System.currentTimeMillis();
		}
		else
		{
			if (Utilities.isInt(data))
			{
				timeInMillisInGMT = mpTime.convertTicksToMillisecondsGMT(Long.parseLong(data));

			} else
			{
				timeInMillisInGMT = Utilities.timeFromString(data) ;
			}
		}
		cal.setTimeInMillis(timeInMillisInGMT);


		updateTime(cal, false);
	}

	@Override
	public void updateRules()
	{
		//hide when empty and configured to hide, otherwise show again
		if(isDateControlHidden())
		{
			if(getInnerLayout().getVisibility() != View.GONE)
			{
				setVisibility(View.GONE);
				hideIfEmptyHidden = true;
			}
		}
		else
		{
			if(isVisible() && getInnerLayout().getVisibility() != View.VISIBLE)
			{
				setVisibility(View.VISIBLE);
				hideIfEmptyHidden = false;
			}
		}
	}

	private boolean isDateControlHidden()
	{
		// An empty string counts as empty as well as null.
		return controlConfig.IsHideIfEmpty() && (mData == null || mData.length() == 0);
	}


	private void updateText() {
		String date = getText(mask, cal);
		mTextView.setText(date);
	}

	/**
	 * Static so other code can format any calendar with a mask. The formatter comes from mpTime
	 * with the calendar passed in.
	 */
	public static String getText(String mask, Calendar cal) {
		DateFormat formatter = mpTime.getDisplayDateFormat(mask, cal);

		return formatter.format(cal.getTime());
	}


	// TextWatcher implementation
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void setGravity(int justification) {
		mTextView.setGravity(justification);
	}

	public void updateTime(Calendar myTime, boolean fromUI) {
		// The field now refers to the caller's calendar object. From the UI, mData takes the new
		// tick value so hasValue becomes true, and the change script is allowed once and run.
		cal = myTime;
		if (fromUI) {
			mData = getValue();
			allowOnChangeOnce();
			runOnChangeScript();
		}
		updateText();
	}

	/**
	 * Formats a tick count with this control's mask using a local calendar, which shadows the
	 * field, so the control's own value is left untouched.
	 */
	public String getTicksAsFormattedString(long t)
	{
		long gmt = mpTime.convertTicksToMillisecondsGMT(t);
		new GregorianCalendar();
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(gmt);
		cal.setTimeZone(TimeZone.getDefault());
		return DatePickerControl.getText(mask, cal);
	}

	@Override
	public boolean hasConfigWidth()
	{
		return true;
	}
}
