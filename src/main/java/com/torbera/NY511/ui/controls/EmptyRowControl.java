/*
 * A spacer row in a form with a blank, non-focusable view that carries no value. It is never
 * editable and ignores required and editable settings. Its height defaults to 15 units scaled by
 * the activity, and its width defaults to filling the parent, unless the config gives sizes.
 */
package com.torbera.NY511.ui.controls;

import android.view.View;
import android.view.ViewGroup;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.RelativeDataView;

public class EmptyRowControl extends FormControl
{

	/**
	 * In unscaled units, converted through activity.getScaledPixels during layout.
	 */
	public static final int DEFAULT_EMPTY_ROW_HEIGHT = 15;
	
	private int height = DEFAULT_EMPTY_ROW_HEIGHT;
	
	
	/**
	 * Builds a row without a config; FormControl.getParentRegion returns null for such controls.
	 */
	public EmptyRowControl(BaseActivity activity)
	{
		super(activity);
	}
	
	public EmptyRowControl(BaseActivity activity,
			Control controlConfig, RelativeDataView parentDataView)
	{
		super(activity, controlConfig, parentDataView);
	}
	
	public int getHeight()
	{
		return height;
	}



	/**
	 * Takes effect only when setWidthAndHeightParams runs after the change.
	 */
	public void setHeight(int height)
	{
		this.height = height;
	}



	@Override
	protected View createInnerField()
	{
		View emptyView = new View(activity);
		emptyView.setFocusable(false);
		emptyView.setClickable(false);
		return emptyView;
	}
  
	
	@Override
	public boolean isEditable()
	{
		return false;
	}
	
	@Override
	public void setRequired(boolean isrequired)
	{
		//NO REQUIRED
	}

	
	@Override
	public void setEditable(boolean iseditable)
	{
	}


	@Override
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params)
	{
		//Height falls back to the scaled row height, width to filling the parent
		params.height = getConfigHeight(activity, baseConfigHeight, activity.getScaledPixels(height));
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, ViewGroup.LayoutParams.FILL_PARENT);
	}
	

	@Override
	public String getValue()
	{
		return null;
	}

	@Override
	public void setValue(String data)
	{
		//empty row, no data here
	}
	
}
