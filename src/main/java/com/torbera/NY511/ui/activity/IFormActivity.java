package com.torbera.NY511.ui.activity;

import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.views.IFormView;

public interface IFormActivity
{
	
	/**
	 * Return the FormView instance currently being rendered to the screen.
	 * @return FormView instance.
	 */
	public IFormView getFormView();
	
	
	/**
	 * FormActivity's version returns null when the form has no current data view.
	 */
	public AbstractFormElement getFormControlByID(int controlID);
	
}
