/*
 * Declares what a form-style view exposes: title, screen and status text with their styles as
 * getter-setter pairs, plus its activity.
 */
package com.torbera.NY511.ui.views;

import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.ui.activity.BaseActivity;

public interface IFormView 
{
	public String getTitleText();
	public void setTitleText(String title);
	public StyleConfig getTitleStyle();
	public void setTitleStyle(StyleConfig style);
	public StyleConfig getScreenStyle();
	public void setScreenStyle(StyleConfig style);
	public String getStatusText();
	public void setStatusText(String status);
	public StyleConfig getStatusStyle();
	public void setStatusStyle(StyleConfig style);
	/**
	 * FindView answers this with its current FindDataView.
	 */
	public RelativeDataView getCurrentDataView();
	public BaseActivity getActivity();
}
