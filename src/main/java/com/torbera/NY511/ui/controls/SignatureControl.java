/*
 * Lets the user draw a signature and carries it as a Base64 PNG string. The SignatureView takes
 * its pen color and size from the style's font color and point size. onCreationFinished adds a
 * clear button at the top right of the inner layout, and setEditable adds or removes that button
 * when editability flips. getValue encodes the drawing only once the control is dirty, and
 * setValue decodes a string back into the view.
 */
package com.torbera.NY511.ui.controls;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.ui.views.SignatureView;
import com.torbera.NY511.util.Utilities;

import java.io.ByteArrayOutputStream;

public class SignatureControl extends FormControlContainer
{
	public SignatureControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}

	private SignatureView signatureView;
	@Override
	protected View createInnerField() {
		// styleConfig must already be set when this runs, because its font color and point size
		// are read here.
		signatureView = new SignatureView(this.activity, styleConfig.getFontColor(), styleConfig.getFontPoint(), this);
		return signatureView;
	}

	@Override
	public void setEditable(boolean iseditable) {
		// The old state is read before super changes it, so the button is touched only on a
		// change. For example, false to true adds the button, while true to true does nothing.
		boolean waseditable = isEditable();
		super.setEditable(iseditable);
		this.signatureView.setClickable(iseditable);

		if(iseditable && !waseditable) {
			// The parent check keeps the button from being added twice, because addView rejects a
			// child that already has a parent.
			if(clearButton.getParent() == null) {
				addClearButton();
				this.mInnerLayout.requestLayout();
			}
		} else if(!iseditable && waseditable) {
			this.mInnerLayout.removeView(clearButton);
		}
	}
	
	@Override
	public String getValue() {
		String s = null;

		// Returns null when nothing changed, an empty string when the control is dirty but has no
		// bitmap, and otherwise a Base64 PNG. PNG is lossless, so the quality of 100 has no
		// effect.
		if(!isDirty())
			return s;
		
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		Bitmap bitmap = signatureView.getBitmap();
		s = "";
		if(bitmap != null) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
			s = Utilities.toBase64String(ostream.toByteArray());
		}
		return s;
	}

	@Override
	public void setValue(String data) {
		// A null or empty string clears the view's bitmap.
		signatureView.setBitmap(data == null || data.length() == 0 ? null : Utilities.decodeImageFromBase64(data));
	}
	
	@Override
	protected View createRightImage() {
		return null;
	}
	
	@Override
	protected RelativeLayout.LayoutParams createInnerControlParams(){
		return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void setWidthAndHeightParams(ViewGroup.LayoutParams params){
		params.height = getConfigHeight(activity, baseConfigHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onCreationFinished() {
		value.setClickable(true);

		this.addClearButton();
	}
	
	/**
	 * Five scaled pixels of margin from the top and right edges, computed once for the class.
	 */
	private static final int buttonPadding = Utilities.getScaledPixels(5.0F);
	private ImageView clearButton;
	private void addClearButton() {
		// The ImageView and its listener are created once and reused. Every call adds the button
		// to the inner layout again, so a caller must make sure it has no parent.
		if(clearButton == null) {
			clearButton = new ImageView(activity);
			clearButton.setImageResource(R.drawable.signature_clear);
			clearButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Clicks clear the drawing only while the control is editable.
					if(isEditable())
						signatureView.clear();
				}
			});
		}
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.setMargins(0, buttonPadding, buttonPadding, 0);

		this.mInnerLayout.addView(clearButton, layoutParams);
	}
}
