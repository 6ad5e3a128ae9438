/*
 * Backs a spinner with name/value pairs built from a two-column string table, where each row gives
 * the value in column 0 and the display name in column 1. An optional prompt item with a sentinel
 * value goes first. getView restyles the closed spinner's text from the two style configs.
 * Positions can be looked up by value, or by name with value as a fallback, and setChoices can be
 * called again to replace the whole list.
 */
package com.torbera.NY511.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torbera.NY511.common.NameValuePair;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.R;

public class ChoiceFieldAdapter extends ArrayAdapter<NameValuePair>
{
	private final StyleConfig styleConfig;
	private final StyleConfig rolloverStyleConfig;
	private final boolean includeDefault;
	private boolean textMultipleLines;
	
	/**
	 * The short form always adds the prompt and lets the closed text wrap onto several lines.
	 */
	public ChoiceFieldAdapter(Context context, String[][] choices, StyleConfig styleConfig, StyleConfig rolloverStyleConfig)
	{
		this(context, choices, styleConfig, rolloverStyleConfig, true, true);
	}
	
	public ChoiceFieldAdapter(Context activity, String[][] choices, StyleConfig styleConfig, StyleConfig rolloverStyleConfig, boolean includePrompt, boolean textMultipleLines)
	{
		// simple_spinner_item is the layout for the closed view; the drop-down row layout is set
		// separately just below.
		super(activity, android.R.layout.simple_spinner_item);
		this.styleConfig = styleConfig;
		this.rolloverStyleConfig = rolloverStyleConfig;
		this.includeDefault = includePrompt;
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.textMultipleLines = textMultipleLines;
		// A null array leaves the adapter empty. setChoices itself needs a non-null array whose
		// rows each have at least two entries.
		if(choices != null)
			setChoices(choices);
	}
	
	public void setChoices(String[][] choices)
	{
		this.clear();
		// The prompt takes position 0, so with it on the first real choice is position 1; e.g.
		// choices {{"A","Alpha"}} give the prompt at 0 and Alpha, with value "A", at 1.
		if(includeDefault)
		{
			NameValuePair nullChoice = new NameValuePair();
			nullChoice.setName(AppController.getString(R.string.spinner_prompt));
			nullChoice.setValue("NULL_CHOICE_VALUE");
			this.add(nullChoice);
		}
		for(int rowIndex = 0; rowIndex < choices.length; rowIndex++)
		{
			NameValuePair item = new NameValuePair();
			item.setName(choices[rowIndex][1]);
			item.setValue(choices[rowIndex][0]);
			this.add(item);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Only the closed spinner view is restyled here; getDropDownView is not overridden, so
		// drop-down rows keep the base adapter's look.
		View spinnerView = super.getView(position, convertView, parent);
		if(spinnerView instanceof TextView)
		{
			TextView textView = (TextView) spinnerView;
			if(this.textMultipleLines)
				textView.setSingleLine(false);
			StyleFactory.setBaseLineFontSize(textView);
			FormFactory.setStyle(textView, this.styleConfig, this.rolloverStyleConfig, null, null, false);
			FormFactory.setTextStyle(textView, this.styleConfig, this.rolloverStyleConfig);
		}
		return spinnerView;
	}
	
	/**
	 * Returns the first item whose value equals data, or -1. The prompt's sentinel value can match
	 * like any other value.
	 */
	public int getPosition(String data)
	{
		int pos = -1;
		for(int rowIndex = 0; rowIndex < this.getCount(); rowIndex++)
		{
			NameValuePair item = this.getItem(rowIndex);
			if (item.getValue().equals(data))
			{
				pos = rowIndex;
				break;
			}
		}
		return pos;
	}
	
	/**
	 * Names are checked across all items first. Values are compared only when no name matches, so
	 * a name that equals another item's value wins.
	 */
	public int getPositionByName(String data)
	{
		int pos = -1;
		for (int rowIndex = 0; rowIndex < this.getCount(); rowIndex++)
		{
			NameValuePair item = this.getItem(rowIndex);
			if(item.getName().equals(data))
			{
				pos = rowIndex;
				break;
			}
		}
		if(pos < 0)
		{
			for(int rowIndex = 0; rowIndex < this.getCount(); rowIndex++)
			{
				NameValuePair item = this.getItem(rowIndex);
				if(item.getValue().equals(data))
				{
					pos = rowIndex;
					break;
				}
			}
		}
		return pos;
	}
}
