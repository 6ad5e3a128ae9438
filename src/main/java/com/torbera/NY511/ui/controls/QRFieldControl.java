package com.torbera.NY511.ui.controls;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.zxing.encode.EncodeBitmap;

/**
 * QRFieldControl : show QRCode for specified field.
 * The code bitmap use field's raw text encoded to.
 *
 */
public class QRFieldControl extends ImageControl {

	private String codeRawText;

	
	public QRFieldControl(BaseActivity activity, Control controlObject, RelativeDataView parentRelativeDataView) {
		super(activity, controlObject, parentRelativeDataView);

	}

	
	// only falls back to the default image when there is no text to encode
	@Override
	public void setDefault() {

		// The default image is used only when there is no text to encode, so a set code is not
		// replaced.
		if (null == codeRawText || codeRawText.length() <= 0) { 
			super.setDefault();
		}		
	}
	
	@Override
	public void setContextValues(IContextValues contextValuesObject) {
		
		// only stores the context values; the superclass handling is skipped
		mContextValues = contextValuesObject;
		
	}

	
	// use to encode QRCode bitmap
	public void setValue(String data) {

		codeRawText = data;
	
		if(null != data && data.length() > 0) {

			int cx = getPrescribedSize()[0];
			// The code is square, so one side is enough. On a 720x1280 screen, 70% of the smaller
			// side gives 504 pixels.
			if(cx == 0) { // if cx = 0, mean that prescribed size not set. use 70% of the smaller screen side instead
				if( activity.getWidth() < activity.getHeight()){ //portrait
					cx = (int) (activity.getWidth() * 70 * 0.01);
				}else{
					cx = (int) (activity.getHeight() * 70 * 0.01);
				}
			}
						
			try {
				Bitmap b = EncodeBitmap.encodeAsBitmap(codeRawText, BarcodeFormat.QR_CODE, cx, cx);
				if(null != b) {
					mImageView.setImageBitmap(b);
					mImageView.invalidate();
					mImageView.requestLayout();
				}

			} catch (Exception e) {

				PyxisLog.e("Pyxis", "Exception encountered when encoding QRCode bitmap: " + e.toString());
				// While controls are still being added, the error dialog is deferred until
				// creation finishes.
				if(!parentDataView.isFinishedAddingControls())
					activity.showErrorDialogAfterCreate("", AppController.getAppContext().getString(R.string.qrcode_fail_generate));
				else
					activity.showErrorDialog("", AppController.getAppContext().getString(R.string.qrcode_fail_generate));
				
			}
		} else {
			
			// no text to encode, use the regular image handling
			super.setValue(data);
		}

	}

	
	// returns the raw text encoded in the QR code
	public String getValue() {
		
		return codeRawText;

	}
	
}
