/*
 * Drives the login screen and the chain of server-response checks that follows a sign-in.
 * processResponse is the single entry point: each step either shows a managed dialog for its
 * message or calls processResponse with the next step, in the order redirect, EULA, upgrade,
 * message of the day, configuration. Dialog buttons resume the chain from where it paused, and
 * every step reuses the stored responseTable. readyToNavigateAway is cleared at the start of every
 * step and set again only in getConfiguration or when the user is already authenticated at
 * creation. finish() marks the user unauthenticated whenever that flag is still false.
 */
package com.torbera.NY511.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.torbera.NY511.common.User;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.menus.SystemMenuItem;
import com.torbera.NY511.ui.views.LoginView;
import com.torbera.NY511.util.PyxisLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LoginActivity extends BaseActivity {
    private static final String SAVED_REDIRECT_MESSAGE = "RedirectMessage";
    private static final String SAVED_REDIRECT_URL = "RedirectURL";
    private static final String SAVED_UPGRADE_MESSAGE = "UpgradeMessage";
    private static final String SAVED_UPGRADE_URL = "UpgradeURL";
    private static final String SAVED_MOTD = "MessageofTheDay";
    private static final String SAVED_EULA = "EULA";

	/**
	 * Step codes passed to processResponse; any other value matches no step and is ignored by its
	 * switch.
	 */
	public static final int PROCESS_REDIRECT = 0;
	public static final int PROCESS_EULA = 1;
	public static final int PROCESS_UPGRADE = 2;
	public static final int PROCESS_MOTD = 3;
	public static final int GET_CONFIG = 4;

	/**
	 * Static, so one crash flag is shared by every instance of this activity; the Exit menu item
	 * and a back press outside quick login reset it to false.
	 */
	private static boolean mDidCrash = false;

	private String redirectURL;
	/**
	 * Read by finish() and onRestart(); true means this screen may close without the user losing
	 * authenticated status.
	 */
	public boolean readyToNavigateAway = false;
	private String redirectMessage;
	private String upgradeURL;
	private String upgradeMessage;
	private String messageOfTheDay;
	private String eulaMessage;
	/**
	 * Last table given to processResponse; dialog callbacks pass it back in so the chain continues
	 * with the same server response.
	 */
	private DataTable responseTable;
	/**
	 * Set by processClientUpgrade; decides whether declining the upgrade dialog logs out and exits
	 * or continues to the message of the day.
	 */
	private boolean upgradeRequired;
	private String startingErrorMessage;

	/**
	 * Copies navigation extras into ScreenFlowManager, then, for an already authenticated user,
	 * either shows the dashboard or closes this screen; super.onCreate runs only after that
	 * decision.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ScreenFlowManager.getInstance().setHandlingAuthResponse(false);

		Intent intent = getIntent();

		// Cleared first so a launch without an intent or without the error extra leaves no stale
		// message.
		setStartingErrorMessage(null);

		if (intent != null) {
			setStartingErrorMessage(intent.getStringExtra("com.torbera.NY511.extra.Error"));
			ScreenFlowManager.getInstance().navigateAfterScreenID = intent.getIntExtra("ScreenID", 0);
			ScreenFlowManager.getInstance().navigateAfterViewID = intent.getIntExtra("ViewID", 0);
			ScreenFlowManager.getInstance().shouldNavigateAfter = intent.getBooleanExtra("NavigateAfterLogin", false);
			// When the launch asks to navigate after login, the push and upload-status
			// notifications are cancelled and the prefixed extras are gathered into a parameter
			// map.
			if(ScreenFlowManager.getInstance().shouldNavigateAfter){
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			    manager.cancel(Constants.NOTIFICATION_ID_PUSH);
			    manager.cancel(Constants.NOTIFICATION_ID_UPLOAD_STATUS);

			    HashMap<String, String> extraParameters = new HashMap<String, String>();
	    		Bundle bundle = intent.getExtras();
	    		if(bundle != null){
        			Set<String> keys = bundle.keySet();
        			if(keys != null){
        				Iterator<String> iter = keys.iterator();
        				if(iter != null){
        					String currentKey;
        					while(iter.hasNext()){
        						currentKey = iter.next();
        						// Keys containing the prefix are kept with the prefix removed; for
        						// example "NextToNavigationQueryStringPrefix_id" holding "42"
        						// becomes the entry id -> 42, while all other extras are skipped.
        						if(currentKey != null && currentKey.contains("NextToNavigationQueryStringPrefix_")){
        							extraParameters.put(currentKey.replace("NextToNavigationQueryStringPrefix_", ""), bundle.getString(currentKey));
        						}
        					}
        					// The map replaces any earlier parameters even when no key matched, in
        					// which case it is empty.
        					ScreenFlowManager.getInstance().navigateAfterParameters = extraParameters;
        				}
        			}
	    		}
			}
		}

		// readyToNavigateAway is set before any finish() below, so closing this screen does not
		// undo the existing authentication.
		if (User.Current().isAuthenticated()) {
			readyToNavigateAway = true;
			// The dashboard is started only on a fresh creation with no retained configuration
			// instance, and only when there is no pending post-login navigation or the back stack
			// is empty; otherwise this activity finishes and tags its intent as a redirect.
			if (	this.getLastNonConfigurationInstance() == null &&
					(!ScreenFlowManager.getInstance().shouldNavigateAfter || ScreenFlowManager.getInstance().getBackstackCount() <= 0)) {
				ScreenFlowManager.getInstance().Init(false);
			    BaseConfig.init();

			    ScreenFlowManager.getInstance().setCurrentActivity(this);
				ScreenFlowManager.getInstance().showDashboard();
			} else {
				finish();
				intent.putExtra("com.torbera.NY511.extra.Redirect", true);
			}
		}
		// Must run on every path, even after finish(), because Android throws if onCreate returns
		// without calling through to super.
		super.onCreate(savedInstanceState);

        setActivityTag("1");
        PyxisLog.setLogLevel();
	}

	/**
	 * Sets isDisposed and releases the message strings before the base disposal runs.
	 */
	public synchronized void dispose() {
		isDisposed = true;
		redirectMessage = null;
		redirectURL = null;
		messageOfTheDay = null;
		eulaMessage = null;
		upgradeURL = null;
		upgradeMessage = null;
		startingErrorMessage = null;
		super.dispose();
	}

	/**
	 * Returning to this screen after the login chain has completed closes it instead of showing
	 * the form again, and the user stays authenticated.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		PyxisLog.i("Pyxis", "restarting login activity");
		if (readyToNavigateAway) {
			finish();
		}
	}

	/**
	 * Always builds a LoginView; initialViewID is not used.
	 */
	public LoginView create(int initialViewID) {
		return new LoginView(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuController.setOptionsMenu(menu);
		return true;
	}

	/**
	 * The menu is rebuilt each time it is shown: Options is offered only outside quick login,
	 * while About and Exit are always added.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menuController.clearMenu(menu);
		if (!ScreenFlowManager.getInstance().isQuickLogin()) {
    		menuController.addMenuItem(menu, new SystemMenuItem(Enums.EMenuCommand.COMMAND_OPTIONS, getString(R.string.menu_options)) {
				public void run() {
					ScreenFlowManager.getInstance().showOptions();
				}
	    	});
		}
		menuController.addMenuItem(menu, new SystemMenuItem(Enums.EMenuCommand.COMMAND_ABOUT, getString(R.string.menu_about)) {
			public void run() {
				ScreenFlowManager.getInstance().showAbout();
			}
		});
		menuController.addMenuItem(menu, new SystemMenuItem(Enums.EMenuCommand.COMMAND_EXIT, getString(R.string.menu_exit)) {
			public void run() {
				setCrashed(false);
				LoginActivity.this.finish();
			}
		});

		return true;
	}

	public void setStartingErrorMessage(String errorMessage) {
		startingErrorMessage = errorMessage;
	}

	public String getStartingErrorMessage() {
		return startingErrorMessage;
	}

	/**
	 * Every step first clears readyToNavigateAway, so a finish() in the middle of the chain marks
	 * the user unauthenticated; only getConfiguration sets the flag back.
	 */
	public void processResponse(int step, DataTable responseTable) {
		readyToNavigateAway = false;

		this.responseTable = responseTable;

		switch (step) {
		case PROCESS_REDIRECT:
			processRedirect(responseTable);
			break;
		case PROCESS_EULA:
			processEula(responseTable);
			break;
		case PROCESS_UPGRADE:
			processClientUpgrade(responseTable);
			break;
		case PROCESS_MOTD:
			processMessageOfDay(responseTable);
			break;
		case GET_CONFIG:
			getConfiguration(responseTable);
		default:
			break;
		}
	}

	/**
	 * Android creates each managed dialog once per id and caches it, so the text for later
	 * showings is applied in onPrepareDialog. Each listener either resumes the chain at the next
	 * step or exits the application.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
    	Dialog createdDialog = null;
		switch (id) {
		case 4:
			// An empty redirect message falls back to the login_redirect string. Either button
			// leaves the application; the positive one first opens redirectURL in a browser.
			if (redirectURL != null && redirectURL.length() > 0) {
				if (redirectMessage == null || redirectMessage.length() == 0)
					redirectMessage = getString(R.string.login_redirect);

				createdDialog = PyxDialog.create(this, getString(R.string.browser_redirect),
						redirectMessage,
						0, 1,	new PyxDialog.ResultListener() {
							public void onResult(DialogInterface dialog, int result) {
								if (result == DialogInterface.BUTTON_NEGATIVE) {
									// user is exiting the application
									ScreenFlowManager.getInstance().exitApplication();
								} else if (result == DialogInterface.BUTTON_POSITIVE) {
									ScreenFlowManager.getInstance().showBrowser(redirectURL);
									ScreenFlowManager.getInstance().exitApplication();
								}
							}
				});
				break;
			}
		case 6:
			createdDialog = PyxDialog.create(this,getString(R.string.message_of_the_day), messageOfTheDay, 0, 0, new PyxDialog.ResultListener() {
				public void onResult(DialogInterface dialog, int result) {
					// user has clicked the ok button, get configuration updates.
					if (result == DialogInterface.BUTTON_POSITIVE) {
						processResponse(GET_CONFIG, responseTable);
					}
				}
			});
			break;
		case 7:
			createdDialog = PyxDialog.create(this, getString(R.string.terms_of_service),
					eulaMessage,
					0, 2, new PyxDialog.ResultListener() {
						public void onResult(DialogInterface dialog, int result) {
							if (result == DialogInterface.BUTTON_POSITIVE) {
								// The user has accepted the eula so proceed with client upgrade check.
								User.Current().setAuthenticated(true);
								User.Current().setEulaAccepted(true);
								DataServer.setSendEulaResponse(true);
								processResponse(PROCESS_UPGRADE, responseTable);
							} else if (result == DialogInterface.BUTTON_NEGATIVE) {
								// if the user does not accept the eula, the application should exit.
								ScreenFlowManager.getInstance().exitApplication();
							}
						}
			});
			break;
		case 8:
			createdDialog = PyxDialog.create(this, getString(R.string.upgrade_Required),
					upgradeMessage,
					0,
					1,
					new PyxDialog.ResultListener() {
						public void onResult(DialogInterface dialog, int result) {
							if (result == DialogInterface.BUTTON_POSITIVE) {
								// The user wishes to go to a browser to upgrade, or exit the program.
								try {
									// If launching the browser throws ActivityNotFoundException,
									// dialog 12 is shown and the application is not exited yet.
									ScreenFlowManager.getInstance().showBrowser(upgradeURL);
									ScreenFlowManager.getInstance().exitApplication();
								} catch (ActivityNotFoundException e) {
									showDialog(12);
								}
							} else if (result == DialogInterface.BUTTON_NEGATIVE) {
								// if the Upgrade is not required, then go to message of the day.
								if (upgradeRequired) {
									// log out, and close the application
									User.Current().logout();
									ScreenFlowManager.getInstance().exitApplication();
								} else {
									processResponse(PROCESS_MOTD, responseTable);
								}
							}
						}
			});
			break;
		// Dialog 12 logs and reports the unreachable upgrade URL; its positive button exits the
		// application.
		case 12:
			PyxisLog.e("Pyxis", "Unable to find requested server at upgrade URL -- " + upgradeURL);
			createdDialog = PyxDialog.create(this, getString(R.string.upgrade_url_error),  0, 0,
					new PyxDialog.ResultListener() {
						public void onResult(DialogInterface dialog, int result) {
							if (result == DialogInterface.BUTTON_POSITIVE) {
								ScreenFlowManager.getInstance().exitApplication();
							}
						}
			});
			break;
		default:
			createdDialog = super.onCreateDialog(id);
			break;
		}
		return createdDialog;
	}
	
	/**
	 * Cached dialogs are reused after their first creation, so the current message is reapplied
	 * here each time ids 4, 6, 7 or 8 are shown; every other id goes to the base class.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
       	
    	switch (id) {
    		case 4:
    			((AlertDialog)dialog).setMessage(redirectMessage);
    			break;
    		case 6:
    			((AlertDialog)dialog).setMessage(messageOfTheDay);
    			break;
    		case 7:
    			((AlertDialog)dialog).setMessage(eulaMessage);
    			break;
    		case 8:
    			((AlertDialog)dialog).setMessage(upgradeMessage);
    			break;
    		default:
    			super.onPrepareDialog(id, dialog);
    			break;
    	}
	}

	/**
	 * Marks the user authenticated, then shows the message dialog if there is text; otherwise it
	 * goes straight to the configuration step.
	 */
	private void processMessageOfDay(DataTable responseTable) {
		if (!User.Current().isAuthenticated()) {
			User.Current().setAuthenticated(true);
		}

		messageOfTheDay = responseTable.getColumnValue("MessageOfTheDay");

		if (messageOfTheDay != null && messageOfTheDay.length() > 0) {
			// runOnUiThread lets these steps be called from any thread while the dialog is shown
			// on the UI thread; the progress dialog is dismissed before the prompt appears.
			runOnUiThread(new Runnable() {
				public void run() {
					dismissProgressDialog();
					showDialog(6);
				}
			});
		} else {
			processResponse(GET_CONFIG, responseTable);
		}
	}

	private void processClientUpgrade(DataTable responseTable) {
		if (!User.Current().isAuthenticated()){
			User.Current().setAuthenticated(true);
		}

		upgradeMessage = responseTable.getColumnValue("VersionDetectionDisplayText");
		String upgradeRequiredString = responseTable.getColumnValue("UpgradeRequired");
		upgradeURL =  responseTable.getColumnValue("UpgradeURL");

        // Only the exact text "1" makes the upgrade mandatory; "0", "true", an empty string or a
        // missing column all mean optional.
        if(upgradeRequiredString != null && upgradeRequiredString.length() > 0 && upgradeRequiredString.equals("1")){
        	upgradeRequired = true;
        } else {
        	upgradeRequired = false;
        }

		// Without display text the upgrade prompt is skipped, whatever the UpgradeRequired value
		// is.
		if (upgradeMessage != null && upgradeMessage.length() > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					dismissProgressDialog();
					showDialog(8);
				}
			});
		} else {
			processResponse(PROCESS_MOTD, responseTable);
		}
	}

	/**
	 * The EULA step does not mark the user authenticated; that happens on acceptance in dialog 7
	 * or at the upgrade step reached when there is no EULA text.
	 */
	private void processEula(DataTable responseTable) {
		eulaMessage = responseTable.getColumnValue("EndUserLicenseAgreement");

		if (eulaMessage != null && eulaMessage.length() > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					dismissProgressDialog();
					showDialog(7);
				}
			});
		} else {
			processResponse(PROCESS_UPGRADE, responseTable);
		}
	}

	/**
	 * First step of the chain: a non-empty RedirectURL column stops the login at the redirect
	 * dialog; otherwise the EULA check follows.
	 */
	private void processRedirect(DataTable responseTable) {
		redirectURL = responseTable.getColumnValue("RedirectURL");

		if (redirectURL != null && redirectURL.length() > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					dismissProgressDialog();
					showDialog(4);
				}
			});
		} else {
			processResponse(PROCESS_EULA, responseTable);
		}
	}

	/**
	 * Final step: it restores the login button, marks the screen ready to leave so the user stays
	 * authenticated, and stores the group and platform IDs before choosing between the splash
	 * screen and the dashboard.
	 */
	private void getConfiguration(DataTable responseTable) {
		PyxisLog.i("Pyxis", "Checking to see if configuration updates are needed...");

		if (!User.Current().isAuthenticated()) {
			User.Current().setAuthenticated(true);
		}

		((LoginView) baseView).showLoginButton();

		dismissProgressDialog();

		readyToNavigateAway = true;

		User.Current().setUserGroupID(responseTable.getColumnValue("UserGroupID"));
		User.Current().setPlatformID(responseTable.getColumnValue("PlatformID"));

		String configNeededStr = responseTable.getColumnValue("ConfigUpdateRequired");
		boolean configNeeded = true;
		// Configuration is fetched unless the column is exactly "0"; a missing column counts as
		// needing an update, so null and "1" both lead to the splash screen.
		if (configNeededStr != null && configNeededStr.equals("0")){
			configNeeded = false;
		}
		if(configNeeded){
			ScreenFlowManager.getInstance().showSplashScreen(configNeeded);
		} else {
			// The dashboard opens only when processPushRegistration returns true.
			if (SplashActivity.processPushRegistration(this)) {
				ScreenFlowManager.getInstance().showDashboard();
			}
		}
	}

	/**
	 * In quick login the back key exits the whole application; otherwise it clears the crash flag
	 * before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		if (ScreenFlowManager.getInstance().isQuickLogin()) {
			ScreenFlowManager.getInstance().exitApplication();
			super.onBackPressed();
		} else {
			setCrashed(false);
			super.onBackPressed();
		}
	}

	/**
	 * The message fields are restored before the base restore, so a dialog re-created from saved
	 * state can read them.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		redirectMessage = savedInstanceState.getString(SAVED_REDIRECT_MESSAGE);
		redirectURL = savedInstanceState.getString(SAVED_REDIRECT_URL);
		upgradeMessage = savedInstanceState.getString(SAVED_UPGRADE_MESSAGE);
		upgradeURL = savedInstanceState.getString(SAVED_UPGRADE_URL);
        messageOfTheDay = savedInstanceState.getString(SAVED_MOTD);
        eulaMessage = savedInstanceState.getString(SAVED_EULA);

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the six message and URL strings under the SAVED_ keys that onRestoreInstanceState
	 * reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(SAVED_REDIRECT_MESSAGE, redirectMessage);
		outState.putString(SAVED_REDIRECT_URL, redirectURL);
		outState.putString(SAVED_UPGRADE_MESSAGE, upgradeMessage);
		outState.putString(SAVED_UPGRADE_URL, upgradeURL);
		outState.putString(SAVED_MOTD, messageOfTheDay);
		outState.putString(SAVED_EULA, eulaMessage);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Clears the password field each time the screen returns to the foreground.
	 */
	@Override
	protected void onResume() {
		((LoginView)baseView).clearPasswordField();

		super.onResume();
	}

	/**
	 * Any close while readyToNavigateAway is false marks the user unauthenticated, so leaving in
	 * the middle of the post-login checks undoes the login state.
	 */
	public void finish() {
		if (!readyToNavigateAway) {
			User.Current().setAuthenticated(false);
		}
		super.finish();
	}
	
	/**
	 * Static setter and getter for the crash flag shared by all instances.
	 */
	public static void setCrashed(boolean didCrash) {
		mDidCrash = didCrash;
	}
	
	public static boolean getCrashed() {
	    return mDidCrash;
	}
}
