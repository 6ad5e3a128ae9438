/*
 * Form control that shows a URL or an HTML string in an embedded PyxisWebView. createInnerField
 * builds the view with JavaScript, zoom, a client that keeps link navigation inside it, and a
 * "pyx" JavaScript object whose FinishContentAuth reports content-auth success for the enclosing
 * screen to ScreenFlowManager. setValue loads either a URL or raw HTML, getValue always returns
 * null, and the editable and required settings are ignored.
 */
package com.torbera.NY511.ui.controls;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.PyxisWebView;
import com.torbera.NY511.ui.views.RelativeDataView;

/**
 * Displays an HTML page in an embedded web view.
 */
public class WebViewControl extends FormControlContainer {

	/**
	 * The name of the injected JavaScript interface
	 */
	private static String PYX_INTERFACE = "pyx";

	
	public WebViewControl(BaseActivity activity, Control controlConfig, RelativeDataView  parentDataView) {
		super(activity, controlConfig, parentDataView);
	}
	
	/**
	 * Class to host the WebViewClient for the WebViewContorl control
	 */
	private class WebViewClientControl extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The link loads in this same view, and returning true marks the navigation as
			// handled, so it does not leave the control.
			if (value != null) { ((WebView)value).loadUrl(url); }
			return true;
		}
	}

	@Override
	protected View createInnerField() {
		PyxisWebView localWebView = new PyxisWebView(activity);
		localWebView.setWebViewClient(new WebViewClientControl());
		localWebView.getSettings().setJavaScriptEnabled(true);
		// Page scripts can call pyx.FinishContentAuth(); only the @JavascriptInterface method is
		// reachable from them.
		localWebView.addJavascriptInterface(new PyxisContentAuthCompleteFunction(), PYX_INTERFACE);
		// zoom controls
		localWebView.getSettings().setSupportZoom(true);
		localWebView.getSettings().setBuiltInZoomControls(true);
		localWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		// Registered so long presses on the page can open the activity's context menu.
		activity.registerForContextMenu(localWebView);
		return localWebView;
	}

	@Override
	public String getValue() {
		return null;
	}
	@Override
	public void setValue(String data) {
		// Values starting with "http" in any case, which includes "https", load as URLs; other
		// non-null strings render as UTF-8 HTML with no base URL; null leaves the page unchanged.
		if (data != null && data.toLowerCase().startsWith("http")) {
			((WebView)value).loadUrl(data);
		} else if (data != null) {
			((WebView)value).loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		}
		
	}
	/**
	 * Sets up the properties for the web view
	 */
	@Override
	protected RelativeLayout.LayoutParams createInnerControlParams() {
		// Both dimensions start as wrap-content; the configured size is applied through
		// setWidthAndHeightParams.
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return viewParams;
	}

	@Override
	public void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
		params.height = getConfigHeight(activity, baseConfigHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	@Override
	protected View createRightImage() {
		return null;
	}
	/**
	 *  Dummy function as this is not supported
	 */
	public void setRequired(boolean isrequired){
	}
	
	/**
	 *  Dummy function as this is not supported
	 */
	public void setEditable(boolean iseditable){
		
	}
	/**
	 * Remove the on click listener after creation finishes
	 */
	@Override
	public void onCreationFinished(){
		// Any click listener is dropped, while the page stays clickable and focusable so touches
		// and keys reach its content.
		value.setOnClickListener(null);
		value.setClickable(true);
		value.setFocusable(true);
		value.setFocusableInTouchMode(true);
	}
	
	public class PyxisContentAuthCompleteFunction {
		@JavascriptInterface
		public void FinishContentAuth() {
			// Success is reported for the screen ID of the base view that holds this control.
			ScreenFlowManager.getInstance().finishContentAuthSuccess(parentDataView.getBaseView().getScreenConfig().getID());
		}
	}
	
}
