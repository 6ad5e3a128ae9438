/*
 * Draws a dark gray rule across the full width of the form, as thick as the shared border size. It
 * carries no value and ignores the required and editable settings. When a style config exists,
 * applyStyle recolors the line with the style's font color.
 */
package com.torbera.NY511.ui.controls;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.RelativeDataView;

public class SeparatorControl extends FormControl
{
	public SeparatorControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}
	
	public SeparatorControl(BaseActivity activity) {
		super(activity);
	}

	@Override
	protected View createInnerField() {
		View separator = new View(this.activity);
		StyleFactory.setBackgroundStyle(separator, Color.DKGRAY, Color.DKGRAY, 0, false);
		return separator;
	}

	@Override
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Height is fixed to the border size, so the configured height has no effect on this
		// control.
		params.height = StyleFactory.getBorderSize();
	}

	@Override
	public void setRequired(boolean isrequired) {}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public void setValue(String data) {}

	@Override
	public void applyStyle() {
		// Without a style config the dark gray background set at creation stays.
		if(styleConfig != null) {
			value.setBackgroundColor(styleConfig.getFontColor());
		}
	}
	
	@Override
	public void setEditable(boolean iseditable) {}
}
