/*
 * Shows a scrolling vertical layout holding a DatePicker, a TimePicker or both, seeded from a
 * Calendar at construction. UpdateChanges copies the picker values back into that same Calendar,
 * hands it to the DatePickerControl and marks the control dirty.
 */
package com.torbera.NY511.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.DatePickerControl;
import com.torbera.NY511.ui.layouts.ScrollableVerticalLayout;

import java.util.Calendar;

public class DateTimePickerView extends ScrollableVerticalLayout {

	
	boolean isTime = false;
	boolean isDate = false;
	Context context = null;
	DatePicker datepicker = null;
	TimePicker timepicker = null;
	DatePickerControl control = null;
	Calendar myTime;
	View.OnClickListener setListener;
	View.OnClickListener cancelListener;
	
	public DateTimePickerView(BaseActivity activity, Calendar calendarTime, boolean isTime, boolean isDate, DatePickerControl control) {
		super(activity);

		this.isTime = isTime;
		this.isDate = isDate;
		this.context = activity;
		this.control = control;
		this.myTime = calendarTime;
		
		addControls();
		
	}
	public void addControls()
	{
		if (isDate == true)
		{
			datepicker = new DatePicker(context);
			// Calendar.MONTH and DatePicker months are both zero-based, so March passes through as
			// 2.
			datepicker.updateDate(myTime.get(Calendar.YEAR), myTime.get(Calendar.MONTH), myTime.get(Calendar.DAY_OF_MONTH));
			addView(datepicker);
		}
		if (isTime == true)
		{
			timepicker = new TimePicker(context);
			
			// HOUR_OF_DAY is the 24-hour value, so 3 PM seeds the picker with 15.
			timepicker.setCurrentHour(myTime.get(Calendar.HOUR_OF_DAY));
			timepicker.setCurrentMinute(myTime.get(Calendar.MINUTE));
			addView(timepicker);
		}
	}
	
	public void UpdateChanges()
	{
		if (isDate == true)
		{
			// Setting the date leaves the hour and minute already in myTime untouched.
			myTime.set(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth());
		}
		if (isTime == true)
		{
			myTime.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());
			myTime.set(Calendar.MINUTE, timepicker.getCurrentMinute());
		}
		
		control.updateTime(myTime, true);
		control.setDirty();
	}
}
