package com.torbera.NY511.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torbera.NY511.ui.PyxDialog;

/**
 * Shows a fatal error dialog and rethrows the passed error once the dialog
 * is answered.
 */
public class CrashActivity extends Activity
{
	/**
	 * Shows only a dialog over a fully transparent window, then throws the passed error as the
	 * cause of a RuntimeException once the dialog reports a result.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// make the activity itself invisible so that only the dialog is seen
		Window window = getWindow();
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams atts = new WindowManager.LayoutParams();
		atts.copyFrom(window.getAttributes());
		// Zero alpha hides this window only; the dialog has its own window and stays visible.
		atts.alpha = 0;
		window.setAttributes(atts);

		View view = new View(this);
		view.setBackgroundColor(Color.TRANSPARENT);
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The extra must hold a Throwable; without it error is null and getMessage below throws.
		final Throwable error = (Throwable) getIntent().getSerializableExtra("com.torbera.NY511.extra.Error");

		// show the user an error dialog 
		AlertDialog dialog = PyxDialog.create(this, PyxDialog.MESSAGE_ERROR, PyxDialog.DIALOG_OK, new PyxDialog.ResultListener()
		{
			public void onResult(DialogInterface dialog, int result)
			{
				// rethrow the error so the app terminates
				throw new RuntimeException("Fatal Error", error);
			}
		});

		dialog.setTitle("Fatal Error");
		dialog.setMessage(error.getMessage());
		dialog.setCancelable(true);
		dialog.show();
	}

}
