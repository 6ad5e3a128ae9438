/*
 * Launch screen that holds back the dashboard until two things are done: an optional minimum
 * display time and, when the launching intent asks for it, a fresh configuration download. The two
 * conditions are kept in static flags that the timer task, configDownloaded and
 * processPushRegistration set and read, partly under the SplashActivity class lock. Whichever path
 * finds both flags set shows the dashboard. processPushRegistration can also hold the dashboard
 * back by clearing the download flag while it asks the user about push notifications, then setting
 * it again when the user answers.
 */
package com.torbera.NY511.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;

import com.google.android.c2dm.C2DMessaging;
import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.communications.ConfigCommunicable;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.views.SplashView;
import com.torbera.NY511.util.Utilities;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity is shown at launch time. It waits for a minimum number of seconds (as defined
 * in the config) before redirecting to the dashboard.
 */
public class SplashActivity extends BaseActivity {

	private SplashView splashView;
	private Timer timer;
		
	@Override
	protected SplashView create(int initialViewID) {
		
		splashView = new SplashView(this);
		return splashView;
	
	}

	/**
	 * Static so the timer thread, the configuration callback and the static push method share one
	 * state; onCreate resets the timer and download flags each time this screen is created.
	 */
	private static boolean hasTimerFinished = false;
	private static boolean hasConfigDownloaded = false;
	/**
	 * Tells the push dialog callbacks whether a splash screen was created; when it was not, they
	 * show the dashboard without waiting for the timer.
	 */
	private static boolean splashScreenCreated = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		splashScreenCreated = true;
		hasTimerFinished = false;
		hasConfigDownloaded = false;
		this.markForDeath(true);
		this.setActivityTag("4");
		
		// Without this extra the configuration counts as already downloaded, so only the timer
		// gates the dashboard.
		boolean configNeeded = getIntent().getBooleanExtra("com.torbera.NY511.extra.NeedsConfig", false);
		if (configNeeded) {
			// The cache is cleared only while the packaged config is in use; in either case a new
			// configuration is then requested with this activity wrapped as the listener.
			if (DBConfig.getInstance().isPackagedConfig()) {
				// The packaged config is in use: clear it and the cache before requesting a fresh config.
				AppController.getInstance().clearCacheAfterConfigRefresh();
				DBConfig.getInstance().removeConfigAndClearCache();
			}
			
			DataServer.Instance().getConfiguration(false, new ConfigCommunicable(this));
		}
		else {
			hasConfigDownloaded = true;
		}
		
        // The property is in seconds: a value of 3 schedules the task after 3000 ms, and a value
        // of 0 skips the timer and counts it as finished at once.
        int minimumWaitTime = DBConfig.getInstance().getAppPropertyInt(AppProperty.SPLASH_SCREEN_MINIMUM_TIME);
        
        if (minimumWaitTime != 0) {
        	
            timer = new Timer();
            
            timer.schedule(new TimerTask() {
        		
                @Override
                public void run() {
                	// A disposed splash screen does nothing when the delay runs out.
                	if (isDisposed) {
                		return;
                	}
                    boolean showNow;
                    // Setting the timer flag and reading the download flag in one locked step
                    // pairs with the locked block in configDownloaded, so whichever of the two
                    // runs second sees both conditions met.
                    synchronized (SplashActivity.class) {
                        hasTimerFinished = true;
                        showNow = hasConfigDownloaded;
                    }
                    if (showNow) {
                    	ScreenFlowManager.getInstance().showDashboard();
                    }
                }
                
            }, minimumWaitTime*1000);
        
        }
        else {
        	hasTimerFinished = true;
        }
        
        // Both flags are already true only when no config was needed and the minimum time is 0;
        // the dashboard then waits solely on the push check.
        if (hasConfigDownloaded && hasTimerFinished) {
        	if (this.processPushRegistration(this)) {
        		ScreenFlowManager.getInstance().showDashboard();
        	}
        }
	}

	@Override
	public synchronized void dispose() {
		
		this.isDisposed = true;
		this.splashView = null;
		this.timer = null;
		super.dispose();
	
	}
	
	@Override
	public void onBackPressed() {
    	// Back is ignored on the splash screen
	}
	
	@Override
   	public boolean onCreateOptionsMenu(Menu menu) {
		
		// No options menu on the splash screen
		return false;
	
	}
	
	/**
	 * This is called when the configuration download finishes.
	 */
	public void configDownloaded() {
		
		boolean timerDone;
		// Under the lock, the download flag is set only while the timer is still running, so the
		// timer task finds it and shows the dashboard itself.
		synchronized (SplashActivity.class) {
			timerDone = hasTimerFinished;
			if (!timerDone) {
				hasConfigDownloaded = true;
			}
		}
		// The timer has already run out, so the dashboard is shown here unless the push check has
		// opened its prompt and returned false.
		if (timerDone) {
			if (this.processPushRegistration(this)) {
				ScreenFlowManager.getInstance().showDashboard();
			}
        } else {
		
			
			this.runOnUiThread(new Runnable(){
	
				public void run() {
					
					splashView.setStatusText(getString(R.string.splash_loading));
					
				}
			});
			
			// The result is ignored: if the prompt opens, it clears the download flag set above,
			// so the timer task will not show the dashboard and the dialog callbacks do it
			// instead.
			this.processPushRegistration(this);
        }
	}
	
	/**
	 * Returns false only when it has opened the push prompt and the dashboard must wait for the
	 * answer. With push on, a stored choice of true registers with the configured sender, a stored
	 * false does nothing, and no stored choice raises the prompt; with push off it unregisters.
	 */
	public final static boolean processPushRegistration(final BaseActivity activity) {
		
		boolean result = true;
		final AppPreferences prefStore = AppPreferences.getInstance("AuthPreference");

		String pushChoice = prefStore.getPreference("RegisterPushChoice", null);
		int pushMode = Utilities.IntValue(DBConfig.getInstance().getAppPropertyString(AppProperty.PUSH_MODE));
		
		// PUSH_MODE is read as an integer of bit flags: the AllDisabled bit must be clear and the
		// Android bit set for push to count as on.
		if ((Enums.EPushMode.AllDisabled.getCode() & pushMode) == 0
			&& (Enums.EPushMode.Android.getCode() & pushMode) != 0
		) {
			if (pushChoice == null) {
				// Clearing the flag keeps the timer task from showing the dashboard while the
				// prompt is open.
				hasConfigDownloaded = false;
			
				Runnable successRun = new Runnable(){

					public void run() {
						// The answer is stored under RegisterPushChoice, so later runs take the
						// stored branch below and do not prompt again.
						prefStore.setPreference(new Pair<String, String>("RegisterPushChoice", Utilities.getBooleanString(true)));
						final String senderID = DBConfig.getInstance().getAppPropertyString(AppProperty.PUSH_REGISTRATION_ACCOUNT);
						final Context context = activity.getBaseContext();
						C2DMessaging.register(context, senderID);
						hasConfigDownloaded = true;
						// Each answer sets the download flag again and shows the dashboard if the
						// timer is done, or straight away when no splash screen was created.
						if (hasTimerFinished || !splashScreenCreated) {
							ScreenFlowManager.getInstance().showDashboard();
						}
					}
				};
			
				Runnable failureRun = new Runnable(){

					public void run() {
						prefStore.setPreference(new Pair<String, String>("RegisterPushChoice", Utilities.getBooleanString(false)));
						hasConfigDownloaded = true;
						if (hasTimerFinished || !splashScreenCreated) {
							ScreenFlowManager.getInstance().showDashboard();
						}
						
					}	
				};
						
				activity.runOnUiThread(new Runnable() {
										
					@Override
					public void run() {
						
						// The prompt is opened on the UI thread after any progress dialog is
						// dismissed.
						activity.dismissProgressDialog();
						activity.showConfirmDialog("", activity.getString(R.string.push_description), successRun, failureRun);
						
					}
					
				});

				// the user's choice is still pending
				result = false;
			}
			else if (Utilities.BooleanValue(pushChoice)) {
				String senderID= DBConfig.getInstance().getAppPropertyString(AppProperty.PUSH_REGISTRATION_ACCOUNT);
				C2DMessaging.register(activity.getBaseContext(), senderID);
			}
		}
		else {
			C2DMessaging.unregister(activity.getBaseContext());
		}
		
		return result;
		
	}
	
}
