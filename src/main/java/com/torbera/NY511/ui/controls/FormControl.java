/*
 * Base class for single controls in a form, where one inner view, value, serves as both the inner
 * layout and the inner control. It supplies empty defaults for init, data-response callbacks,
 * touch handling and menus, leaving subclasses to build the view and handle values. Padding and
 * layout bounds are taken from that inner view. The parent region is found in the parent data view
 * through the config's section id.
 */
package com.torbera.NY511.ui.controls;

import android.view.View;

import com.torbera.NY511.communications.ICommunicable;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.IMenuDonor;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.views.RelativeDataView;

import java.util.EnumMap;

public abstract class FormControl extends AbstractFormElement
		implements IFormElement, ICommunicable, IMenuDonor
{

	//Constructors
	public FormControl(BaseActivity activity,
			Control controlConfig, RelativeDataView parentDataView)
	{
		super(activity, controlConfig, parentDataView);
	}

	public FormControl(BaseActivity activity)
	{
		super(activity);
	}



	@Override
	public void init()
	{
	}

	public boolean sendInPostData()
	{
		// By default a control's value is left out of post data; subclasses can override to
		// include it.
		return false;
	}

	@Override
	public void onDataResponseSuccess(MessageEnvelope message)
	{
	}

	@Override
	public void onDataResponseError(MessageEnvelope message)
	{
	}


	@Override
	public void setGravity(int justification)
	{
		//not supported, this is a control
	}


	@Override
	public void setPadding(int left, int top, int right, int bottom)
	{
		// Padding goes on the inner view, not on the surrounding container.
		StyleFactory.setPadding(value, left, top, right, bottom);
	}





	@Override
	public Control getControlConfig()
	{
		return controlConfig;
	}

	//Sets the style on this control only, without overwriting the style on the config.
	public void setStyle(StyleConfig config)
	{
		styleConfig = config;
	}

	@Override
	public void setControlId(int controlId)
	{
		this.controlId = controlId;
	}



	@Override
	public View getInnerLayout()
	{
		return value;
	}

	@Override
	public View getInnerControl()
	{
		return value;
	}

	@Override
	public FormRegion getParentRegion()
	{
		//Null check for controls created without a config, such as EmptyRowControl.
		return (controlConfig != null && controlConfig.getSectionControlID() != 0) ?
				parentDataView.getFormRegionById(controlConfig.getSectionControlID()) : null;
	}

	@Override
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenus()
	{
		return null;
	}

	@Override
	public boolean shouldAlign()
	{
		// Only controls without a label view take part in alignment.
		return getLabelView() == null;
	}

	@Override
	public void onControlTouched(int controlID)
	{
	}

	@Override
	public RelativeDataView getParentDataView(){
		return parentDataView;
	}


	@Override
	public boolean isFinishedLayout()
	{
		return true;
	}

	@Override
	public boolean isConstrained()
	{
		return false;
	}

	@Override
	public int getInnerLayoutRightBound()
	{
		// The right edge of the inner view, relative to its own parent as Android's getRight
		// reports it.
		return getInnerLayout().getRight();
	}
}
