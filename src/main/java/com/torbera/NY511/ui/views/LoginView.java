/*
 * Builds and runs the login screen. createContentView wraps a RelativeLayout in a ScrollView, and
 * addControls stacks the configured rows, each anchored BELOW the id of the row before it. The
 * rows are user ID, password, remember-password, the login button, messages and an optional guest
 * section. Enter keys and both buttons call loginUser, which checks input, stores credential state
 * in the "AuthPreference" preferences and sends the request to DataServer with this view as the
 * ICommunicable callback. onDataResponseSuccess or onDataResponseError then update User, caches
 * and navigation, using the hasError and isNewUserLogin flags set during the attempt.
 */
package com.torbera.NY511.ui.views;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.common.User;
import com.torbera.NY511.communications.ICommunicable;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.ui.ImageProperty;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.CheckBoxControl;
import com.torbera.NY511.ui.controls.EmptyRowControl;
import com.torbera.NY511.ui.controls.StyledButton;
import com.torbera.NY511.ui.controls.StyledTextView;
import com.torbera.NY511.ui.controls.TextControl;
import com.torbera.NY511.ui.layouts.VerticalLayout;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;

public class LoginView extends BaseView implements ICommunicable
{
	/**
	 * Fixed, distinct view ids, so RelativeLayout BELOW rules can point at a given row and the
	 * activity can find views by id.
	 */
	public static final int USER_ID = 0x02000001;
	public static final int USER_LAYOUT_ID = 0x02000002;
	public static final int PASSWORD_ID = 0x02000003;
	public static final int PASSWORD_LAYOUT_ID = 0x02000004;
	public static final int CHECKBOX_ID = 0x02000005;
	public static final int CHECKBOX_LAYOUT_ID = 0x02000006;
	public static final int BTN_ID = 0x02000007;
	public static final int LOGIN_MSG_ID = 0x02000008;
	public static final int ERROR_MSG_ID = 0x02000009;
	public static final int GUEST_BTN_ID = 0x0200000A;
	public static final int GUEST_DETAILS_ID = 0x0200000B;
	public static final int EMPTY_ROW_ID = 0x0200000C;
	/**
	 * 5dp converted to pixels once, when the view is built, and shared as padding by most rows.
	 */
	private final int padding = Utilities.getScaledPixels(5.0f);//5dp

	protected TextControl userIDField;
	protected TextControl passwordField;
	protected CheckBoxControl savePasswordField;
	protected StyledButton btnLogin;
	protected StyledButton btnGuestLogin;
	protected StyledTextView loginMessage;
	protected StyledTextView errorMessage;
	protected StyledTextView guestLoginMessage;
	protected ScrollView scrollView;
	protected RelativeLayout layout;
	protected VerticalLayout bottomView;
	/**
	 * Read once when the view is created; besides triggering auto login it also suppresses the
	 * missing-field dialogs in loginUser.
	 */
	protected boolean isAutoLogin = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.AUTO_LOGIN);
	/**
	 * Set by onDataResponseError and cleared on success; while true, willAutoLogin returns false,
	 * so a failed automatic attempt is not repeated by itself.
	 */
	protected boolean hasError;
	/**
	 * Computed in saveCurrentState before each request and read by onDataResponseSuccess to decide
	 * whether caches must be wiped for a different user.
	 */
	private boolean isNewUserLogin;

	public LoginView(LoginActivity fa)
	{
		super(fa);
		if (isAutoLogin)
		{
			PyxisLog.d("Pyxis", "Auto login enabled.");
		}
		hasError = false;
		isNewUserLogin = false;
	}

	/**
	 * Marks the view disposed and drops widget references before base disposal; the null checks in
	 * the show/hide Runnables rely on btnLogin possibly being null afterwards.
	 */
	public synchronized void dispose()
	{
		isDisposed = true;
		scrollView = null;
		layout = null;
		userIDField = null;
		passwordField = null;
		savePasswordField = null;
		btnLogin = null;
		loginMessage = null;
		errorMessage = null;
		btnGuestLogin = null;
		guestLoginMessage = null;
		super.dispose();
	}

	public void prepare()
	{
		boolean addImage = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.SHOW_ABOUT_IMAGE_ON_LOGIN_SCREEN);
		if (addImage)
		{
			addAboutImage();
		}
		addCopyrightView(padding);
		super.prepare();
	}

	@Override
	protected IContentView createContentView(ViewConfig init)
	{
		// layout must exist before addControls runs, because every row is added to it.
		layout = new RelativeLayout(activity);
		scrollView = new ScrollView(activity);
		scrollView.setScrollContainer(true);
		scrollView.addView(layout, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Fill-viewport stretches the content to at least the screen height, which lets the
		// ALIGN_PARENT_BOTTOM guest section sit at the bottom when the form is short.
		scrollView.setFillViewport(true);
		addControls();
		IContentView cv = new ContentViewWrapper(scrollView);
		return cv;
	}

	protected void addControls()
	{
		RelativeLayout.LayoutParams lp;
		// Empty line at top of screen
		EmptyRowControl erc = new EmptyRowControl(activity);
		erc.setHeight(10);
		View v = erc.prepare();
		v.setId(EMPTY_ROW_ID);
		lp = erc.createLayoutParams();
		// This empty row anchors the chain; lastViewID always holds the id of the last row added,
		// so the next row is placed BELOW it.
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(v, lp);
		// Create controls for userid and password based on configuration
		int lastViewID = v.getId();
		int loginColor = DBConfig.getInstance().getAppPropertyInt(AppProperty.LOGIN_SCREEN_TEXT_COLOR);
		// NONE builds only the user ID field. PROPRIETARY falls through to INTEGRATED, which
		// builds user ID and password. Any other auth type, such as DEVICEID, builds neither, so
		// both fields stay null and the later blocks skip them.
		switch (BaseConfig.getAuthType())
		{
		case NONE:

			userIDField = new TextControl(activity);
			userIDField.setLabelString(activity.getString(R.string.login_lbl_userid));
			userIDField.setEditable(true);
			userIDField.setLabelModeVertical();
			userIDField.setControlId(USER_ID);
			userIDField.setInnerLayoutId(USER_LAYOUT_ID);
			userIDField.prepare();
			// Only the no-suggestions flag is set for the user ID, with no input class.
			userIDField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			userIDField.setPadding(padding, padding, padding, 0);
			StyleFactory.setFontColor(userIDField.getLabelView(), loginColor, loginColor);
			StyleFactory.setFontColor(userIDField.getTextView(), 0x00FF00FF, 0x00FF00FF);
			break;

		case PROPRIETARY:

		case INTEGRATED:

			userIDField = new TextControl(activity);
			userIDField.setLabelString(activity.getString(R.string.login_lbl_userid));
			userIDField.setEditable(true);
			userIDField.setLabelModeVertical();
			userIDField.setControlId(USER_ID);
			userIDField.setInnerLayoutId(USER_LAYOUT_ID);
			userIDField.prepare();
			userIDField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			userIDField.setPadding(padding, padding, padding, 0);
			StyleFactory.setFontColor(userIDField.getLabelView(), loginColor, loginColor);
			StyleFactory.setFontColor(userIDField.getTextView(), 0x00FF00FF, 0x00FF00FF);
			passwordField = new TextControl(activity);
			passwordField.setLabelString(activity.getString(R.string.login_lbl_password));
			passwordField.setEditable(true);
			passwordField.setLabelModeVertical();
			passwordField.setControlId(PASSWORD_ID);
			passwordField.setInnerLayoutId(PASSWORD_LAYOUT_ID);
			passwordField.prepare();
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// The transformation method masks typed characters on screen, in addition to the
			// password input type.
			passwordField.setTransformationMethod(new PasswordTransformationMethod());
			passwordField.setPadding(padding, padding, padding, padding);
			StyleFactory.setFontColor(passwordField.getLabelView(), loginColor, loginColor);
			StyleFactory.setFontColor(passwordField.getTextView(), 0x00FF00FF, 0x00FF00FF);
		// Reached by fall-through from INTEGRATED as well as by unlisted auth types; it does
		// nothing.
		default:
		}
		// add userid if we are not authenticating based on the device
		if (userIDField != null)
		{

			// Consumes only ACTION_DOWN of Enter. Passing true as calledFromKeyListener lets
			// loginUser skip the password-missing dialog while focus is still in the user ID
			// field.
			userIDField.setValueOnKeyListener(new View.OnKeyListener()
			{ // Listen for "Enter" key event to trigger Login
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// If the event is a key-down event on the "enter" button
					boolean result = false;
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
					{
						result = true;
						loginUser(true, false);
					}
					return result;
				}
			});

			lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, lastViewID);
			layout.addView(userIDField.getInnerLayout(), lp);
			// The inner layout, which carries the id set through setInnerLayoutId, becomes the
			// anchor for the next row.
			lastViewID = userIDField.getInnerLayout().getId();
		}
		// add password if the auth type uses one
		if (passwordField != null)
		{
			passwordField.setValueOnKeyListener(new View.OnKeyListener()
			{ // Listen for "enter"
				// key event trigger
				// Login
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					// If event is keydown & user presses the "enter" button
					boolean result = false;
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
					{
						result = true;
						loginUser(true, false);
					}
					return result;
				}
			});

			lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, lastViewID);
			layout.addView(passwordField.getInnerLayout(), lp);
			lastViewID = passwordField.getInnerLayout().getId();
		}
		AppPreferences credCache = AppPreferences.getInstance("AuthPreference");
		boolean prefillUserID = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.PREFILL_USER_ID);
		// Read even when the field is absent; the user ID is prefilled only when PREFILL_USER_ID
		// is on.
		String userID = credCache.getPreference("UserID", "", true);
		if (userIDField != null && userID != null && prefillUserID)
			userIDField.setCleanValue(userID);
		if (passwordField != null)
		{
			// Prefilled whenever a value is stored; saveCurrentState writes "Password" only when
			// the remember box is checked and removes it when the box is unchecked.
			String pw = credCache.getPreference("Password", "", true);
			if (pw != null)
			{
				passwordField.setCleanValue(pw);
			}
		}
		// Save password field only when we have a password field
		if (passwordField != null && DBConfig.getInstance().getAppPropertyBoolean(AppProperty.SAVE_PASSWORD))
		{
			savePasswordField = new CheckBoxControl(activity);
			savePasswordField.setLabelString(activity.getString(R.string.login_remember_password));
			savePasswordField.setEditable(true);
			savePasswordField.setLeftAligned(true);
			savePasswordField.setControlId(CHECKBOX_ID);
			savePasswordField.setInnerLayoutId(CHECKBOX_LAYOUT_ID);
			savePasswordField.prepare();
			StyleFactory.setFontColor(savePasswordField.getLabelView(), loginColor, loginColor);
			// With no stored choice, the checkbox starts from BaseConfig's default.
			String savePwVal = credCache.getPreference("RememberPassword",
					BaseConfig.getRememberPasswordDefaultValue(), true);
			savePasswordField.setCleanValue(savePwVal);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, lastViewID);
			layout.addView(savePasswordField.getInnerLayout(), lp);
			lastViewID = savePasswordField.getInnerLayout().getId();
		}
		// Login button
		btnLogin = new StyledButton(activity);
		btnLogin.setId(BTN_ID);
		btnLogin.setText(activity.getString(R.string.login_button));
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		boolean isGuestAccessEnabled = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.GUEST_ACCESS_ENABLED);
		// With guest access, the login button is 80% of the activity width and centred; for
		// example, a 1000 px wide activity gives 800 px. reloadResources recomputes this width.
		if (isGuestAccessEnabled)
		{
			lp.width = (int) (activity.getWidth() * 0.8f);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			btnLogin.setBackgroundResource(R.drawable.btn_login);
			btnLogin.setTextColor(Color.WHITE);
			btnLogin.setTypeface(btnLogin.getTypeface(), Typeface.BOLD);
		}
		else
		{
			// Device-ID auth has no input rows, so the button is centred with a 50dp top gap;
			// otherwise it is right-aligned under the fields and widened by 20dp side padding.
			if (BaseConfig.getAuthType() == Enums.EAuthType.DEVICEID)
			{
				lp.topMargin = Utilities.getScaledPixels(50.0f);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			else
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btnLogin.setPadding(Utilities.getScaledPixels(20.0f), btnLogin.getPaddingTop(),
					Utilities.getScaledPixels(20.0f), btnLogin.getPaddingBottom());
		}

		btnLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loginUser(false, false);
			}
		});
		// Added after the branches so the button sits below the last row in every case.
		lp.addRule(RelativeLayout.BELOW, lastViewID);
		layout.addView(btnLogin, lp);
		lastViewID = btnLogin.getId();
		// Add error message if exists
		if (activity != null && activity instanceof LoginActivity)
		{
			// A message passed in by LoginActivity, such as from a prior failure, is shown only
			// when non-null.
			String errMsg = ((LoginActivity) activity).getStartingErrorMessage();
			if (errMsg != null)
			{
				errorMessage = new StyledTextView(activity);
				errorMessage.setId(ERROR_MSG_ID);
				errorMessage.setText(errMsg);
				errorMessage.setPadding(0, Utilities.getScaledPixels(13.0f), 0, 0);
				errorMessage.setStyle(false);
				StyleFactory.setFontTypeFace(errorMessage, true, false, false);
				StyleFactory.setFontColor(errorMessage, loginColor, loginColor);
				StyleFactory.setFontSizeOffset(errorMessage, 1);
				lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, lastViewID);
				layout.addView(errorMessage, lp);
				lastViewID = errorMessage.getId();
			}
		}
		// add login message if necessary
		loginMessage = new StyledTextView(activity, DBConfig.getInstance().getSpecialFieldStyleConfig(), null);
		loginMessage.setId(LOGIN_MSG_ID);
		String loginTxt = DBConfig.getInstance().getAppPropertyString(AppProperty.LOGIN_MESSAGE);
		if (loginTxt != null && loginTxt.length() > 0)
		{
			loginMessage.setText(loginTxt);
			Linkify.addLinks(loginMessage, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
			// A second Linkify pass turns matches of TextControl.PHONE_PATTERN into tel: links, in
			// addition to the built-in web, email and map patterns.
			Linkify.addLinks(loginMessage, TextControl.PHONE_PATTERN, "tel:", TextControl.phoneNumberMatchFilter,
					null);
			loginMessage.setPadding(padding, padding, padding, 0);
			loginMessage.setStyle(false);
			StyleFactory.setFontColor(loginMessage, loginColor, loginColor);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, lastViewID);
			layout.addView(loginMessage, lp);
			lastViewID = loginMessage.getId();
		}
		// add guest login vertical layout
		// and size components respectively
		if (isGuestAccessEnabled)
		{
			// Holds the guest button and optional details text, stacked vertically and pushed to
			// the bottom.
			bottomView = new VerticalLayout(activity);
			bottomView.setGravity(Gravity.BOTTOM);
			bottomView.setPadding(0, Utilities.getScaledPixels(10.0f), 0, 0);

			btnGuestLogin = new StyledButton(activity);
			btnGuestLogin.setId(GUEST_BTN_ID);
			btnGuestLogin.setTextColor(Color.WHITE);
			btnGuestLogin.setTypeface(btnGuestLogin.getTypeface(), Typeface.BOLD);
			String guestLoginTxt = DBConfig.getInstance().getAppPropertyString(AppProperty.GUEST_ACCESS_BUTTON_TEXT);
			btnGuestLogin.setText(guestLoginTxt);
			btnGuestLogin.setPadding(padding, padding, padding, 0);
			// Same 80% width rule as the login button, and also refreshed in reloadResources.
			LinearLayout.LayoutParams lpGuestBtn = new LinearLayout.LayoutParams((int) (activity.getWidth() * 0.8f),
					LayoutParams.WRAP_CONTENT);
			lpGuestBtn.gravity = Gravity.CENTER_HORIZONTAL;
			btnGuestLogin.setBackgroundResource(R.drawable.btn_guest);
			btnGuestLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Guest login skips the user ID and password checks and sends empty
					// credentials.
					loginUser(false, true);
				}
			});
			bottomView.addView(btnGuestLogin, lpGuestBtn);

			guestLoginMessage = new StyledTextView(activity, null, null);
			guestLoginMessage.setId(GUEST_DETAILS_ID);
			String guestLoginDetailTxt = DBConfig.getInstance().getAppPropertyString(AppProperty.GUEST_ACCESS_BUTTON_DETAILS);
			if (guestLoginDetailTxt != null && guestLoginDetailTxt.length() > 0)
			{
				guestLoginMessage.setText(guestLoginDetailTxt);
				Linkify.addLinks(guestLoginMessage, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
				Linkify.addLinks(guestLoginMessage, TextControl.PHONE_PATTERN, "tel:", TextControl.phoneNumberMatchFilter,
						null);
				guestLoginMessage.setPadding(padding, padding, padding, 0);
				guestLoginMessage.setStyle(false);
				// The params variable is reused for the details text, which spans the full width.
				lpGuestBtn = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				bottomView.addView(guestLoginMessage, lpGuestBtn);
			}

			lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Both rules together keep the section at the bottom of a tall viewport but never
			// overlapping the rows above it.
			lp.addRule(RelativeLayout.BELOW, lastViewID);
			layout.addView(bottomView, lp);
		}
		// Auto login is attempted here, after every control exists and has been prefilled, so
		// loginUser reads the cached values.
		if (willAutoLogin())
			loginUser(false, false);
	}

	/**
	 * Reapplies the 80% widths from the current activity width when resources reload; without
	 * guest access both buttons keep their own sizes.
	 */
	public void reloadResources()
	{
		super.reloadResources();
		boolean isGuestAccessEnabled = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.GUEST_ACCESS_ENABLED);
		if (isGuestAccessEnabled)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnLogin.getLayoutParams();
			lp.width = (int) (activity.getWidth() * 0.8f);

			LinearLayout.LayoutParams lpGuestBtn = (LinearLayout.LayoutParams) btnGuestLogin.getLayoutParams();
			lpGuestBtn.width = (int) (activity.getWidth() * 0.8f);
		}
	}

	/**
	 * Get whether or not we can auto login to skip the login screen
	 */
	protected boolean willAutoLogin()
	{
		// All of these must hold: auto login is configured, no failed response since the last
		// success, the user is not yet authenticated, no crash flag, and no quick-login flow.
		return this.isAutoLogin && !hasError && !User.Current().isAuthenticated() && !LoginActivity.getCrashed()
				&& !ScreenFlowManager.getInstance().isQuickLogin();
	}

	@Override
	protected void setBackgroundAndStyle()
	{
		// set the background
		int rid = ImageProperty.getImageProperty(Enums.EImagePropertyType.LOGIN_BACKGROUND);
		// A value above 0 is taken as a valid resource. The background goes on the scroll view's
		// parent once attached, otherwise on the scroll view; it is cleared to 0 first, then set.
		if (rid > 0)
		{
			ViewParent parent = scrollView.getParent();
			if (parent != null)
			{
				((View) parent).setBackgroundResource(0);
				((View) parent).setBackgroundResource(rid);
			}
			else
			{
				scrollView.setBackgroundResource(0);
				scrollView.setBackgroundResource(rid);
			}
		}
	}

	public void loginUser(boolean calledFromKeyListener, boolean isGuestAccess)
	{
		// The first branch is entered when there is no user ID field, the user ID is empty, or it
		// is a guest login. Only the empty-user-ID case returns early; device-ID and guest logins
		// fall through with empty credentials.
		if ((userIDField == null) || ((userIDField.getValue().equals("")) || isGuestAccess))
		{
			// If they can't autologin, show the warning
			if (userIDField != null && !isGuestAccess)
			{
				if (!isAutoLogin)
				{ // If this is not an auto login
					userIDField.getTextView().requestFocus();
					AlertDialog ad = PyxDialog.create(activity, null,
							activity.getString(R.string.userid_missing));
					ad.setOwnerActivity(activity);
					ad.show();
				}
				return;
			}
		}
		else if ((passwordField != null))
		{
			if (passwordField.getValue().equals(""))
			{
				// If they can't autologin, show the warning
				if (!isAutoLogin)
				{ // If this is not an auto login
					// The dialog is skipped when Enter was pressed in the user ID field, so Enter
					// there with an empty password does not raise a warning, but the method still
					// returns without logging in.
					if (!calledFromKeyListener || !userIDField.getTextView().hasFocus())
					{
						passwordField.getTextView().requestFocus();
						AlertDialog ad = PyxDialog.create(activity, null,
								activity.getString(R.string.password_missing));
						ad.setOwnerActivity(activity);
						ad.show();
					}
				}
				return;
			}
		}
		String pw = "";
		String uid = "";
		// For guests, anything typed in the fields is ignored and "" is sent for both.
		if (!isGuestAccess)
		{
			pw = (passwordField == null) ? "" : passwordField.getValue();
			uid = (userIDField == null) ? "" : userIDField.getValue();
		}
		// validate certain cases that require force local auth mode to accept local auth credential
		Enums.ELocalAuthMode authMode = Enums.ELocalAuthMode.convert(DBConfig.getInstance().getAppPropertyString(
				AppProperty.LOCAL_AUTH_MODE));
		// ALWAYS or OFFLINE local auth with no connection and no cached credentials cannot
		// succeed, so an error dialog is shown and no request is sent.
		if ((authMode == Enums.ELocalAuthMode.ALWAYS || authMode == Enums.ELocalAuthMode.OFFLINE)
				&& !Device.getInstance().isCommAvailable() && !User.IsCachedForLocalAuth())
		{
			activity.showErrorDialog(this.activity.getString(R.string.login_failed),
					this.activity.getString(R.string.local_auth_cache_expired));
		}
		else
		{
			String login_progress_message = DBConfig.getInstance().getAppPropertyString(
					AppProperty.LOGIN_PROGRESS_MESSAGE);
			// Falls back to the built-in auth message when LOGIN_PROGRESS_MESSAGE is null or
			// empty.
			if (login_progress_message == null || login_progress_message.length() == 0)
				login_progress_message = activity.getString(R.string.auth_message);
			// The button is hidden only for automatic device-ID logins and never for guest logins;
			// the failure path shows it again.
			if (willAutoLogin() && BaseConfig.getAuthType() == Enums.EAuthType.DEVICEID) {
				if (!isGuestAccess) {
					hideLoginButton();
				}
			}
			activity.showProgressDialog(login_progress_message);
			// Only the user ID is trimmed, after the empty check; the password is sent as typed.
			uid = uid.trim();
			// Saved before the request so isNewUserLogin is already set when the response callback
			// arrives.
			saveCurrentState(uid, pw);
			DataServer.Instance().loginUser(uid, pw, this, isGuestAccess);
		}
	}

	public void hideLoginButton()
	{
		// Visibility changes are posted through runOnUiThread so the method can be called from any
		// thread; the null check covers a disposed view.
		this.activity.runOnUiThread(new Runnable() {
			public void run()
			{
				if (btnLogin != null && btnLogin.getVisibility() == View.VISIBLE)
				{
					btnLogin.setVisibility(View.GONE);
				}
			}
		});
	}

	public void showLoginButton()
	{
		this.activity.runOnUiThread(new Runnable() {
			public void run()
			{
				if (btnLogin != null && btnLogin.getVisibility() != View.VISIBLE)
				{
					btnLogin.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void saveCurrentState(String uid, String pw)
	{
		// isNewUserLogin is true only when a non-empty user ID was stored and it differs from the
		// new one. For example, stored "u1" and new "u2" give true, while stored "" gives false.
		ArrayList<String> removables = new ArrayList<String>();
		ArrayList<Pair<String, String>> savables = new ArrayList<Pair<String, String>>();
		AppPreferences credcache = AppPreferences.getInstance("AuthPreference");
		String lastGoodUserName = credcache.getPreference("UserID", "", true);
		isNewUserLogin = !Utilities.equals(lastGoodUserName, uid) && !lastGoodUserName.equals("");
		savables.add(new Pair<String, String>("UserID", uid));
		// The else binds to the inner if: with a checkbox, the password is saved when it reads "1"
		// and removed otherwise; without a checkbox, the stored password is left untouched.
		if (savePasswordField != null)
			if (savePasswordField.getValue().equals("1"))
				savables.add(new Pair<String, String>("Password", pw));
			else
				removables.add("Password");
		if (savePasswordField != null)
		{
			String saveChecked = savePasswordField.getValue();
			savables.add(new Pair<String, String>("RememberPassword", saveChecked));
		}
		// Removals run before the writes, so "Password" is never both removed and set in one call.
		credcache.removePreference(removables);
		credcache.setPreference(savables, true);
	}

	@Override
	public void onDataResponseError(MessageEnvelope envelope)
	{
		// Every error response marks the failure, which blocks auto login, clears the crash flag,
		// unauthenticates the user and counts one more failed login.
		hasError = true;
		LoginActivity.setCrashed(false);
		User.Current().setAuthenticated(false);
		User.Current().incrementFailedLoginCount();
		DataServerResponse response = envelope.getDataServerResponse();
		ErrorMessage ex = response.getError();
		if (ex == null)
		{
			// With no error object, only this warning is logged; the rest of the handling below is
			// skipped.
			PyxisLog.w("Pyxis", "Error called without an error response!");
		}
		else
		{
			activity.dismissProgressDialog();
			if (envelope.isResponseFromCache())
			{ // validate count for clearing
				// auth cache after invalid login
				// attempts
				int allowed_invalid_attempts = DBConfig.getInstance().getAppPropertyInt(
						AppProperty.LOCAL_AUTH_FAILURE_ATTEMPTS);
				// For cached local auth, reaching the configured number of failures wipes the
				// local auth cache; with a limit of 3, the third failure clears it.
				if (User.Current().getFailedLoginCount() >= allowed_invalid_attempts)
				{
					DSResponseCacheManager.Instance().clearLocalAuthCache();
					PyxisLog.w("Pyxis", "Cleared local auth credentials after max invalid attempts");
				}
				// null check on ex.getErrorMessage()
				if (ex != null && ex.getErrorMessage() != null)
					PyxisLog.w("Pyxis", ex.getErrorMessage());
				activity.showErrorDialog(activity.getString(R.string.login_failed),
						activity.getString(R.string.invalid_local_auth_credential));
			}
			else
			{
				int erCode = ex.getErrorCode();
				switch (erCode)
				{
				// Error code 111 clears the data cache and the local auth cache, then retries with
				// the current field values; the return skips showLoginButton.
				case 111:
					DataServer.Instance().clearDataCache();
					DSResponseCacheManager.Instance().clearLocalAuthCache();
					loginUser(false, false); // we invalidated cache, reauth
					return;
				default:
					// Any other server error also drops the local auth cache and shows the
					// server's message.
					DSResponseCacheManager.Instance().clearLocalAuthCache();
					this.activity.showErrorDialog(activity.getString(R.string.login_failed), response.getError()
							.getErrorMessage());
					break;
				}
			}
			// Reached for cached failures and for server errors other than 111.
			this.showLoginButton();
		}
	}

	@Override
	public void onDataResponseSuccess(MessageEnvelope envelope)
	{
		User.Current().resetFailedLoginCount();
		
		// The stored last-success ID comes from User.Current(), not from the typed value.
		String userID = User.Current().getUserID();
		hasError = false;
		LoginActivity.setCrashed(false);
		AppPreferences credCache = AppPreferences.getInstance("AuthPreference");
		// Read before being overwritten, so the comparison below uses the previous successful
		// user.
		String lastSuccessUserID = credCache.getPreference("LastSuccessfulUserID", "", true);
		credCache.setPreference(new Pair<String, String>("LastSuccessfulUserID", userID), true);
		
		// try to clear the cache
		// if this is a new user, if this is packaged config, then remove cache and properties and
		// reload the configuration
		// else just remove cache
		if (isNewUserLogin && !userID.equals(lastSuccessUserID))
		{
			if (DBConfig.getInstance().isPackagedConfig())
			{
				AppController.getInstance().clearSystemCache(Enums.EClearDataPolicy.LOCAL_DATA);
				DBConfig.getInstance().clearMemoryObjects();
				AppController.getInstance().deleteLocalPropetiesDb();
				AppController.getInstance().reintializeApplication(true);
			}
			else {
				AppController.getInstance().clearSystemCache(Enums.EClearDataPolicy.ALL_RECORDS);
				AppController.getInstance().reintializeApplication(true);
			}
			isNewUserLogin = false;
		}
		
		// A cached response authenticates locally here and goes straight to the dashboard. A
		// server response only sets SERVER mode and hands the parsed table to
		// LoginActivity.processResponse, and this method does not set the authenticated flag for
		// it.
		if (envelope.isResponseFromCache())
		{ // coming from local auth cache
			activity.dismissProgressDialog();
			showLoginButton();
			// set indication a cached response was used for login
			BaseConfig.setAuthMode(Enums.EAuthMode.LOCAL);
			User.Current().setAuthenticated(true); // login for
			// local auth mode,
			// basically skipping
			// the server
			// responding
			((LoginActivity) this.activity).readyToNavigateAway = true;
			ScreenFlowManager.getInstance().showDashboard();
		}
		else
		{
			DataTable responseTable = envelope.getDataServerResponse().getParsedResponse();
			BaseConfig.setAuthMode(Enums.EAuthMode.SERVER);// indication
			// that login was
			// done against
			// server
			((LoginActivity) this.activity).processResponse(0, responseTable);
		}
	}

	@Override
	public void onPrepareFinish() {}

	@Override
	public void updateData(DataTable currentDataTable) {}

	@Override
	public void onRestart() {
		this.showLoginButton();
	}

	@Override
	public View getFocusChild() {
		return null;
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldW, int oldH)
	{
		super.onSizeChanged(w, h, oldW, oldH);
		// assume notification bar thickness
		int notificationBarHeight = this.activity.getHeight() - h;
		if (notificationBarHeight <= 0)
		{
			PyxisLog.e("Pyxis", "Notification bar height calculation yeilded:" + notificationBarHeight + "using default");
			notificationBarHeight = Utilities.getScaledPixels(28.5f);
		}
		AppController.setNotificationBarHeight(notificationBarHeight);
	}
	
	/**
	 * needed for screen returning after logout view has already been created. 
	 */
	public void clearPasswordField()
	{
		AppPreferences credCache = AppPreferences.getInstance("AuthPreference");
		boolean showSavePasswordField = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.SAVE_PASSWORD);
		String savePwVal = credCache.getPreference("RememberPassword",
				BaseConfig.getRememberPasswordDefaultValue(), true);
		if (passwordField != null 
				&& (!showSavePasswordField || !savePwVal.equals("1")) )
		{
			passwordField.setCleanValue("");
		}
	}
}
