/*
 * Shows a date and/or time picker in an alert dialog. Show builds a DateTimePickerView from the
 * stored calendar, flags and control, then opens it with Set and Cancel buttons. Set applies the
 * view's changes before closing, while Cancel only closes, so Show must run before either listener
 * can fire.
 */
package com.torbera.NY511.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.DatePickerControl;
import com.torbera.NY511.ui.views.DateTimePickerView;

import java.util.Calendar;

public class DateTimePickerDialog {
	boolean time = false;
	boolean date = false;
	BaseActivity context = null;
	AlertDialog alertBuilder = null;
	DatePickerControl control = null;
	
	DateTimePickerView view = null;

	Calendar myTime;

	/**
	 * Only stores the arguments; no view or dialog exists until Show is called.
	 */
	public DateTimePickerDialog(BaseActivity context, Calendar theTime, boolean date, boolean time, DatePickerControl control)
	{
		this.context = context;
		this.time = time;
		this.date = date;
		this.control = control;
		myTime = theTime;
	}

	public void Show()
	{
		// Each call builds a new view and dialog and overwrites the fields, so the buttons act on
		// the most recently shown dialog.
		view = new DateTimePickerView(context, this.myTime, this.time, this.date, this.control);
		alertBuilder = new AlertDialog.Builder(context)
					.setView(view)
					.setPositiveButton(R.string.datepicker_set, setListener)
					.setNeutralButton(R.string.datepicker_cancel, cancelListener).create();
		alertBuilder.show();
	}
	
	private DialogInterface.OnClickListener setListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
        	// Changes are applied through UpdateChanges only here, before dismissing.
        	view.UpdateChanges();
        	alertBuilder.dismiss();
        }
    };
    
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
        	alertBuilder.dismiss();
        }
    };



}
