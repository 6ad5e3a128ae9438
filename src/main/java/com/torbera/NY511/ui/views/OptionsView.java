/*
 * Builds an options screen for editing the service base URI, the authorization type and the
 * application ID, plus a log level, a device ID override and a database-copy button that stay
 * hidden until a gesture reveals them. prepare loads the gesture library and pins a save button at
 * the bottom, and createContentView stacks a gesture overlay and a scroll view of controls. Each
 * control is given its current stored value as a clean baseline, which isDirty and
 * shouldClearConfig compare against. saveData writes the edits to BaseConfig and the
 * "DevicePreference" store, then the save button restarts LoginActivity.
 */
package com.torbera.NY511.ui.views;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.ButtonControl;
import com.torbera.NY511.ui.controls.SpinnerControl;
import com.torbera.NY511.ui.controls.StyledButton;
import com.torbera.NY511.ui.controls.TextControl;
import com.torbera.NY511.ui.layouts.VerticalLayout;

import java.util.ArrayList;

public class OptionsView extends BaseView implements
		GestureOverlayView.OnGesturePerformedListener {
	/**
	 * Fixed IDs for the save bar, the save button, and each control with its inner layout; every
	 * value here is distinct.
	 */
	public static final int BTN_BG_ID = 67108865;
	public static final int BTN_ID = 67108866;
	public static final int TEXT_URL_ID = 67108867;
	public static final int TEXT_URL_LAYOUT_ID = 67108868;
	public static final int SPINNER_ID = 67108869;
	public static final int SPINNER_LAYOUT_ID = 67108870;
	public static final int TEXT_APP_ID = 67108871;
	public static final int TEXT_APP_LAYOUT_ID = 67108872;
	public static final int SPINNER_LOGLEVEL_ID = 67108873;
	public static final int SPINNER_LOGLEVEL_LAYOUT_ID = 67108874;
	public static final int DEVICEID_OVERRIDE_ID = 67108875;
	public static final int DEVICEID_OVERRIDE_LAYOUT_ID = 67108876;
	public static final int DEBUG_DATABASE_ID = 67108877;
	public static final int DEBUG_DATABASE_LAYOUT_ID = 67108878;

	protected ScrollView scrollView;

	protected VerticalLayout layout;

	/**
	 * Created in addControls and set to null in dispose; isDirty, cleanFields, saveData and
	 * onGesturePerformed dereference them, so those calls only work between content creation and
	 * disposal.
	 */
	private TextControl textUrl;
	private SpinnerControl spinnerAuthType;
	private TextControl textAppID;
	private SpinnerControl spinnerLogLevel;
	private TextControl deviceID;
	private ButtonControl debugDBButton;

	/**
	 * The overlay is created in createContentView and the library is loaded in prepare;
	 * onGesturePerformed needs both.
	 */
	private GestureOverlayView gestures;
	private GestureLibrary gestureLibrary;

	public OptionsView(BaseActivity c) {
		super(c);
	}

	/**
	 * Sets isDisposed first and detaches this listener from the overlay, so a late gesture cannot
	 * reach the nulled controls; the base class is disposed last.
	 */
	@Override
	public synchronized void dispose() {
		isDisposed = true;

		scrollView = null;
		layout = null;
		textUrl = null;
		spinnerAuthType = null;
		textAppID = null;
		spinnerLogLevel = null;
		deviceID = null;
		debugDBButton = null;

		gestureLibrary = null;
		if (gestures != null) {
			gestures.removeAllOnGestureListeners();
		}
		gestures = null;

		super.dispose();
	}

	@Override
	public void prepare() {
		// Load up gestures and listen for them
		gestureLibrary = GestureLibraries.fromRawResource(activity,
				R.raw.optiongestures);
		// The library must be loaded before any gesture arrives, because onGesturePerformed calls
		// recognize on it.
		gestureLibrary.load();

		BaseViewChildLinearLayout btnBackground = new BaseViewChildLinearLayout(activity);
		btnBackground.setId(BTN_BG_ID);
		btnBackground.setGravity(Gravity.CENTER);
		btnBackground.setBackgroundColor(Color.DKGRAY);
		btnBackground.setPadding(0, 7, 0, 4);

		StyledButton btn = new StyledButton(activity);
		btn.setId(BTN_ID);
		btnBackground.addView(btn);

		btn.setText(activity.getString(R.string.save_button));

		// Widens only the horizontal padding to 30 and keeps the button's own top and bottom
		// padding.
		btn.setPadding(30, btn.getPaddingTop(), 30, btn.getPaddingBottom());

		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves first, then starts LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, which
				// removes the activities above an existing LoginActivity instance, so the app
				// re-enters at login with the new settings.
				saveData();

				Intent i = new Intent(activity, LoginActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(i);
			}
		});

		addPinnedBottomView(btnBackground);

		// Called after the save bar is pinned, so the base preparation runs with it already in
		// place.
		super.prepare();
	}

	@Override
	protected IContentView createContentView(ViewConfig viewConfig) {
		// An inner layout
		layout = new VerticalLayout(activity);
		// A scrollview to allow access to every data element.
		scrollView = new ScrollView(activity);
		scrollView.setScrollContainer(true);
		scrollView.setFillViewport(true);
		scrollView.addView(layout);
		// A relative layour which can accept the gesture overlay and a
		// scrollview.
		RelativeLayout relativeLayout = new RelativeLayout(activity);

		// Gestures go relative
		gestures = new GestureOverlayView(activity);
		gestures.addOnGesturePerformedListener(this);
		gestures.setGestureVisible(false);
		relativeLayout.addView(gestures, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		relativeLayout.addView(scrollView);

		// Runs after layout exists, because every control's inner layout is added to it.
		addControls();

		ContentViewWrapper wrapper = new ContentViewWrapper(relativeLayout);

		return wrapper;
	}

	/**
	 * Each block configures a control, calls prepare, and only after that reads its inner layout,
	 * label and text views and adds the layout to the vertical list.
	 */
	protected void addControls() {
		// Labels grow by 4 and input text shrinks by 2 from each control's current size.
		int textEnhancement = 4;
		int textReduction = 2;
		int padding = 5;
		//================================
		// URL textbox
		//
		textUrl = new TextControl(activity);
		textUrl.setLabelString(activity.getString(R.string.options_lbl_url));
		textUrl.setEditable(true);
		textUrl.setLabelModeVertical();
		textUrl.setControlId(TEXT_URL_ID);
		textUrl.setInnerLayoutId(TEXT_URL_LAYOUT_ID);
		textUrl.prepare();

		textUrl.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_URI);
		layout.addView(textUrl.getInnerLayout());
		// Sizes are in pixels and are based on the view's current size. For example, a 14px label
		// becomes 18px and a 14px input becomes 12px.
		textUrl.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
				textUrl.getLabelView().getTextSize() + textEnhancement);
		textUrl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
				textUrl.getTextView().getTextSize() - textReduction);
		// Loads the stored base URI as the baseline, so isDirty stays false until the user edits
		// the text.
		textUrl.setCleanValue(BaseConfig.getBaseURI());
		textUrl.setPadding(0, padding, 0, 0);
		StyleFactory.setFontColor(textUrl.getTextView(), 0xFF00FF,
				0xFF00FF);

		//================================
		// Authorization spinner
		//
		String[][] authTypeChoices = { { "0", "None" },
				{ "1", "Integrated" }, { "2", "Proprietary" },
				{ "3", "DeviceID" } };
		// The spinner is set from the current auth type's ordinal as a string, so ordinal 2
		// selects the entry keyed "2". saveData passes the selected key string back to
		// setAuthType.
		spinnerAuthType = new SpinnerControl(activity);
		spinnerAuthType.setLabelString(activity.getString(
				R.string.options_lbl_authtype));
		spinnerAuthType.setEditable(true);
		spinnerAuthType.setLabelModeVertical();
		spinnerAuthType.setShowDefault(false);
		spinnerAuthType.setChoices(authTypeChoices);
		spinnerAuthType.setControlId(SPINNER_ID);
		spinnerAuthType.setInnerLayoutId(SPINNER_LAYOUT_ID);
		spinnerAuthType.prepare();
		layout.addView(spinnerAuthType.getInnerLayout());
		spinnerAuthType.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
				spinnerAuthType.getLabelView().getTextSize() + textEnhancement);
		spinnerAuthType.setValue(String.valueOf(BaseConfig.getAuthType()
				.ordinal()), false);
		// Makes the loaded value the baseline, so only a user selection counts as dirty.
		spinnerAuthType.setClean();
		spinnerAuthType.setPadding(0, padding, 0, 0);

		//================================
		// AppID textbox
		//
		textAppID = new TextControl(activity);
		textAppID.setLabelString(activity.getString(R.string.options_lbl_applicationid));
		textAppID.setEditable(true);
		textAppID.setLabelModeVertical();
		textAppID.setControlId(TEXT_APP_ID);
		textAppID.setInnerLayoutId(TEXT_APP_LAYOUT_ID);
		textAppID.prepare();

		// Numeric keyboard that also allows a sign and a decimal point. The length filter below
		// stops input at 4 characters, so "1234" fits and a fifth character is refused.
		textAppID.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		layout.addView(textAppID.getInnerLayout());
		textAppID.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
				textAppID.getLabelView().getTextSize() + textEnhancement);
		textAppID.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
				textAppID.getTextView().getTextSize() - textReduction);
		textAppID.setCleanValue(BaseConfig.getAppID());
		textAppID.setPadding(0, padding, 0, 0);
		textAppID.setMaxLengthFilter(4);
		StyleFactory.setFontColor(textAppID.getTextView(), 0xFF00FF,
				0xFF00FF);

		//================================
		// LogLevel spinner (hidden)
		//
		String[][] logLevelChoices = { { Integer.toString(Log.VERBOSE), "Verbose" },
				{ Integer.toString(Log.DEBUG), "Debug" }, { Integer.toString(Log.INFO), "Info" },
				{ Integer.toString(Log.WARN), "Warn" }, { Integer.toString(Log.ERROR), "Error" }};
		// Choice keys are the android.util.Log priority constants as strings. The current level
		// from BaseConfig selects the matching entry, and saveData writes the selection back. GONE
		// visibility takes no layout space until an "L" gesture shows it.
		spinnerLogLevel = new SpinnerControl(activity);
		spinnerLogLevel.setLabelString(activity.getString(
				R.string.options_lbl_loglevel));
		spinnerLogLevel.setEditable(true);
		spinnerLogLevel.setLabelModeVertical();
		spinnerLogLevel.setShowDefault(false);
		spinnerLogLevel.setChoices(logLevelChoices);
		spinnerLogLevel.setControlId(SPINNER_LOGLEVEL_ID);
		spinnerLogLevel.setInnerLayoutId(SPINNER_LOGLEVEL_LAYOUT_ID);
		spinnerLogLevel.prepare();
		layout.addView(spinnerLogLevel.getInnerLayout());
		spinnerLogLevel.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
				spinnerLogLevel.getLabelView().getTextSize() + textEnhancement);
		spinnerLogLevel.setValue(Integer.toString(BaseConfig.getLogLevel()));
		spinnerLogLevel.setClean();
		spinnerLogLevel.setPadding(0, padding, 0, 0);
		// and hide it.
		spinnerLogLevel.setVisibility(View.GONE);

		//================================
		// DeviceID override textbox (hidden)
		//
		deviceID = new TextControl(activity);
		deviceID.setLabelString(activity.getString(
				R.string.options_lbl_deviceID_override));
		deviceID.setEditable(true);
		deviceID.setLabelModeVertical();
		deviceID.setControlId(DEVICEID_OVERRIDE_ID);
		deviceID.setInnerLayoutId(DEVICEID_OVERRIDE_LAYOUT_ID);
		deviceID.prepare();

		deviceID.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
		layout.addView(deviceID.getInnerLayout());
		deviceID.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
				deviceID.getLabelView().getTextSize() + textEnhancement);
		deviceID.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
				deviceID.getTextView().getTextSize() - textReduction);
		deviceID.setPadding(0, padding, 0, 0);
		deviceID.setMaxLengthFilter(32);
		StyleFactory.setFontColor(deviceID.getTextView(), 0xFF00FF,
				0xFF00FF);
		// and hide it.
		deviceID.setVisibility(View.GONE);

		// Reads the stored override from the "DevicePreference" store under "DeviceIDOverride". If
		// nothing is stored, the default is null.
		String deviceIdFromStore = AppPreferences.getInstance("DevicePreference").getPreference(
				"DeviceIDOverride", null);
		deviceID.setCleanValue(deviceIdFromStore);

		//================================
		// Button to copy database to sdcard (hidden)
		//
		debugDBButton = new ButtonControl(activity, Enums.EMenuCommand.COMMAND_NONE);
		debugDBButton.setLabelString(activity.getString(R.string.options_lbl_debug_database));
		debugDBButton.setEditable(true);
		debugDBButton.setLabelMode(Enums.EShowLabelMode.HIDE);
		debugDBButton.setControlId(DEBUG_DATABASE_ID);
		debugDBButton.setInnerLayoutId(DEBUG_DATABASE_LAYOUT_ID);
		debugDBButton.prepare();
		// Make the inner layout stretch as far as possible to allow the button to match
		debugDBButton.getInnerLayout().getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
		debugDBButton.getButtonView().getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;

		layout.addView(debugDBButton.getInnerLayout());
		debugDBButton.setPadding(0, padding, 0, 0);
		// Hide
		debugDBButton.setVisibility(View.GONE);

		// Copies the SQLite database files to the SD card and shows a success or failure toast. It
		// does not change any setting or dirty state.
		debugDBButton.getButtonView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean success = SQLiteHelper.copyAllSQLiteDatabaseFilesToSDCard();
				if (success) {
					activity.showToast(activity.getString(R.string.options_message_debug_database_success));
				} else {
					activity.showToast(activity.getString(R.string.options_message_debug_database_failure));
				}
			}
		});
	}

	/**
	 * Nothing extra is needed after preparation.
	 */
	@Override
	public void onPrepareFinish() {
	}

	@Override
	protected void setBackgroundAndStyle() {
		// No custom background
	}

	@Override
	public String getTitleText() {
		// Title comes from string resources.
		return activity.getString(R.string.options_title);
	}

	/**
	 * Ignores the data table, because every field is filled from BaseConfig or the preference
	 * store.
	 */
	@Override
	public void updateData(DataTable currentDataTable) {
		// No data necessary
	}

	@Override
	public boolean isDirty() {
		// True when any listed control differs from its baseline. The device ID box is not
		// consulted.
		return textUrl.isDirty() || spinnerAuthType.isDirty()
				|| textAppID.isDirty() || spinnerLogLevel.isDirty() || debugDBButton.isDirty();
	}

	/**
	 * Limited to the connection settings. A change to the log level alone does not clear cached
	 * records.
	 */
	public boolean shouldClearConfig() {
		return textUrl.isDirty() || spinnerAuthType.isDirty()
				|| textAppID.isDirty();
	}

	public void cleanFields() {
		textUrl.setClean();
		spinnerAuthType.setClean();
		textAppID.setClean();
		spinnerLogLevel.setClean();
		debugDBButton.setClean();
	}

	/**
	 * The cache is cleared with ALL_RECORDS before any new value is written. The URL and app ID
	 * are written only when dirty, while the auth type and log level are written every time.
	 */
	public void saveData() {
		if (shouldClearConfig()) {
			AppController.getInstance().clearSystemCache(Enums.EClearDataPolicy.ALL_RECORDS);
		}
		if (textUrl.isDirty()) {
			String url = textUrl.getValue();
			// Ensures a trailing slash, so a value ending in "api" becomes "api/". A value that
			// already ends in "/" is left unchanged.
			if (!url.endsWith("/")) {
				url = url + "/";
			}
			BaseConfig.setBaseURI(url);
		}
		BaseConfig.setAuthType(spinnerAuthType.getValue());
		if (textAppID.isDirty()) {
			BaseConfig.setAppID(textAppID.getValue());
		}

		BaseConfig.setLogLevel(String.valueOf(spinnerLogLevel.getValue()));

		String deviceIDOverride = deviceID.getValue();
		// A non-empty override is stored and applied to Device. A null or empty value stores null
		// and resets the override, so clearing the box undoes an earlier override.
		if (deviceIDOverride != null && deviceIDOverride.length() > 0) {
			AppPreferences devicePreferenceStore = AppPreferences.getInstance("DevicePreference");
			devicePreferenceStore.setPreference(new Pair<String, String>("DeviceIDOverride",
					deviceIDOverride));
			Device.getInstance().overrideDeviceIDValue(deviceIDOverride);
		} else {
			AppPreferences devicePreferenceStore = AppPreferences.getInstance("DevicePreference");
			devicePreferenceStore.setPreference(new Pair<String, String>("DeviceIDOverride",
					null));
			Device.getInstance().overrideDeviceIDValue(null);
		}
		
		// Runs last, so the new baselines equal the values just saved and isDirty becomes false.
		cleanFields();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Only the top-ranked prediction is used, and an empty list does nothing. The prediction
		// must score above 1.0 and be named "L", "D" or "DD" to reveal the log level spinner, the
		// device ID box or the debug button. The code here only makes these controls visible and
		// never hides them again.
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		if (predictions.size() > 0) {
			Prediction prediction = predictions.get(0);
			if (prediction.score > 1.0 && prediction.name.equals("L")) {
				spinnerLogLevel.setVisibility(View.VISIBLE);
			} else if (prediction.score > 1.0 && prediction.name.equals("D")) {
				deviceID.setVisibility(View.VISIBLE);
			} else if (prediction.score > 1.0 && prediction.name.equals("DD")) {
				debugDBButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View getFocusChild() {
		// No child is designated to take focus on this screen.
		return null;
	}
}
