package com.torbera.NY511.ui.menus;

import android.content.Intent;

import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.MenuConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;

/**
 * Logs out of a content-authentication screen. It drops that screen's cached responses and
 * protected history, then may navigate elsewhere.
 */
public class ContentAuthLogoutMenuItem extends SystemMenuItem{

	public ContentAuthLogoutMenuItem(Enums.EMenuCommand command, String title,
			BaseActivity activity) {
		
		// The command argument is ignored. The item is always COMMAND_CONTENT_AUTH_LOGOUT, with no
		// context, column 0 and no control data.
		super(Enums.EMenuCommand.COMMAND_CONTENT_AUTH_LOGOUT, title, activity, null/*IContextValues*/, 0 /*clickToColumnIndex*/, null);	
	}

	@Override
	public void run() {
		// There are two setups. Either the current screen names an auth screen (ID above 0), or
		// the target is an ACTION_ONLY screen whose first menu points at the auth screen.
		int authScreenID = mActivity.getScreenConfig().getAuthenticationScreenID();

		if (authScreenID > 0) {
			//Since this is ContentAuth (and not AdminAuth) there could be a very
			//specific and per target Screen re-navigation request.
			Screen screenConfig = null;
			int navScreenID = 0;
			int navViewID = 0;
			
			if (targetScreenID > 0) {
				screenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
				// A target that is itself an auth screen becomes the one to log out of. There is
				// no re-navigation target, and no view supplies confirm text.
				if (screenConfig.isAuthenticationScreen()) {
					//screenConfig = Auth Screen Config
					screenConfig = null;
					authScreenID = targetScreenID;
				} else {
					//else "screenConfig" is the target screen of the menu
					if (screenConfig.getEditMode() == Enums.EEditMode.ACTION_ONLY) {
						//We can not ask for User Credentials on ACTION_ONLY screen,
						//grab it's first menu item and point to the auth screen
						ArrayConfigCollection<MenuConfig> menuConfigs = screenConfig.getMenus();
						if (menuConfigs.size() > 0) {
							MenuConfig menuConfig = menuConfigs.getItemAt(0);
							int targetScreenID = menuConfig.getTargetScreenID();
							Screen targetScreenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
							if (targetScreenConfig.isAuthenticationScreen()) {
								//Found it!
								authScreenID = targetScreenID;
							} else  {
								//Not an auth screen: use the menu's target as the re-nav target.
								navScreenID = targetScreenID;
								navViewID = menuConfig.getTargetViewID();
							}
						}
					}  else {
						//"screenConfig" is valid, use a view as the re-nav target.
						navScreenID = targetScreenID;
						// Without an explicit view, the screen's view from getViewOrDefault(0) is
						// used.
						if (targetViewID > 0) {
							navViewID = targetViewID;
						} else {
							navViewID = screenConfig.getViewOrDefault(0).getID();
						}
					}
				}
			}
			
			logoutAuthScreen(authScreenID,
					screenConfig, //Screen config of a target screen of the menu.
					false,
					true,
					navScreenID,
					navViewID);
		} else {
			/* handle auth screen config where target screen points to
			 * an ACTION_ONLY Screen with a first menu item to auth screen
			 */
			//Get config of target screen of menu.
			Screen actionOnlyScreenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
			ArrayConfigCollection<MenuConfig> menuConfigs = actionOnlyScreenConfig.getMenus();					
			//We are ACTION_ONLY and have at least one menu item
			if (actionOnlyScreenConfig.getEditMode() == Enums.EEditMode.ACTION_ONLY &&
				menuConfigs.size() > 0) {
				MenuConfig contentAuthMenuConfig = menuConfigs.getItemAt(0);
				
				logoutAuthScreen(contentAuthMenuConfig.getTargetScreenID(),
						actionOnlyScreenConfig,
						true,
						false,
						0,
						0);
			}
		}
	}
	
	public void logoutAuthScreen(final int authScreenID, 
			final Screen screenConfig, final boolean requestData,
			final boolean shouldNavigate, final int navScreenID, final int navViewID) {
		
		// Confirm and toast texts come from the first view of the target screen.
		final ViewConfig viewConfig;
		if (screenConfig != null) {
			viewConfig = screenConfig.getViewAt(0);
		} else {
			viewConfig = null;
		}
		boolean handledByConfirmDialogue = false;
		if (viewConfig != null) {
			String confirmText = viewConfig.getConfirmText();
			if (confirmText != null && confirmText.length() > 0) {
				// With confirm text, the logout runs only inside the callback handed to
				// showConfirmDialog. There, logout comes before the data request.
				handledByConfirmDialogue = true;
				//Show user's confirm dialogue
				Runnable callback = new Runnable() {

					@Override
					public void run() {
					    
						//Logout of current Authentication Screen on Affirmative.
						logoutAuthScreenHelper(authScreenID,
								viewConfig,
								shouldNavigate,
								navScreenID,
								navViewID);
					
						//Apply Menu's Config Request Data BizRule.
						if (requestData) {
							mActivity.getRootBaseView().requestData(true);
						}
					}
				};
				String confirmTitle = "";
				String myname = "ContentAuthLogoutThread";
				Thread callThread = new Thread(callback, myname);
				mActivity.showConfirmDialog(confirmTitle, confirmText, callThread);													
			}
		}

		if (!handledByConfirmDialogue) {
			//Apply Menu's Config Request Data BizRule.
			if (requestData) {
				mActivity.getRootBaseView().requestData(true);
			}

			logoutAuthScreenHelper(authScreenID,
					viewConfig,
					shouldNavigate,
					navScreenID,
					navViewID);
		}	
	
	}
	
	public void logoutAuthScreenHelper(final int authScreenID, final ViewConfig viewConfig,
			final boolean shouldNavigate, final int navScreenID, final int navViewID) {
		
		//Remove Cached Responses from appropriate target screen.
		DSResponseCacheManager.Instance().removeAuthScreen(authScreenID);
		
		//Remove Screen Flow Manager History for that Screen
		ScreenFlowManager.getInstance().removeProtectedScreens(authScreenID);
		
		//Clear the UI Data on Screen Resume So Segregated Responses
		//Are Not referenced in the old UI
		Intent intent = mActivity.getIntent();    	
		if( intent != null ){
			intent.putExtra( "CLEAR_UI_DATA_ON_RESUME", true);
		}
		if (ScreenFlowManager.getInstance() != null &&
			ScreenFlowManager.getInstance().getGNBActivity() != null) {
			ScreenFlowManager.getInstance().getGNBActivity().setClearUIExtraOnAllProtectedRoots();
		}
		
		if (viewConfig != null) {
			String uploadText = viewConfig.getQueueUploadText();
			if (uploadText != null && uploadText.length() > 0) {
				mActivity.showToast(uploadText);
			}
		}
		
		// With a target, this activity is marked for death after navigating away. Without one, the
		// current activity is rebuilt only when the same auth screen protects it. It is then
		// marked and reopened at its screen's default view.
		if (shouldNavigate) {
			if (navScreenID > 0) {
				ScreenFlowManager.getInstance().navigateToNextScreen(navScreenID,
																	navViewID,
																	null,
																	null,
																	true,
																	null);
				//The activity is dying, dont care about the views
				if( mActivity != null )
				{
					mActivity.markForDeath(true);
				}
			} else {
				//If the tab we are done with is the current activity, kill
				//it and reset the screen to it's default view.
				if (mActivity != null && mActivity.getScreenConfig() != null &&
					authScreenID == mActivity.getScreenConfig().getAuthenticationScreenID()) {
					
					// If this activity is (was) protected, clear it
					mActivity.markForDeath(true);
					int screenID = mActivity.getScreenConfig().getID();
					ScreenFlowManager.getInstance().navigateToNextScreen(
							screenID,
							DBConfig.getInstance().getScreenDefaultViewID(screenID),
							null, null, true, null);
				}
			}		
		}
		
		// Runs last, after any navigation, and only when app property 247 is true.
		if( DBConfig.getInstance().getAppPropertyBoolean( AppProperty.CLEAR_CACHE_AUTH_LOGOUT ) )
		{
			AppController.getInstance().clearSystemCache( Enums.EClearDataPolicy.CACHE );
		}
	}
	
	//See state of either target or target screen of menu
	public boolean isContentAuthLoggedIn() {
		// Resolves the auth screen the same way run does and reports whether its responses are
		// cached. It returns false when nothing resolves or the menu list is empty.
		boolean ret = false;
		
		int authScreenID = mActivity.getScreenConfig().getAuthenticationScreenID();
		if (authScreenID > 0) {
			if (targetScreenID > 0) {
				Screen screenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
				if (screenConfig.isAuthenticationScreen()) {
					authScreenID = targetScreenID;
				} else {
					if (screenConfig.getEditMode() == Enums.EEditMode.ACTION_ONLY) {
						//Grab it's first menu item and see the auth screen it points towards
						ArrayConfigCollection<MenuConfig> menuConfigs = screenConfig.getMenus();
						if (menuConfigs.size() > 0) {
							MenuConfig menuConfig = menuConfigs.getItemAt(0);
							int targetScreenID = menuConfig.getTargetScreenID();
							Screen targetScreenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
							if (targetScreenConfig.isAuthenticationScreen()) {
								authScreenID = targetScreenID;
							}
						}
					}
				}
			} 
			ret = DSResponseCacheManager.Instance().containsAuthScreen(authScreenID);
		} else {
			//See if this is the actionOnly auth config
			if (targetScreenID > 0) {
		    	Screen actionOnlyScreenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
		    	if (actionOnlyScreenConfig != null &&
		    		actionOnlyScreenConfig.getEditMode() == Enums.EEditMode.ACTION_ONLY){
		    		ArrayConfigCollection<MenuConfig> menuConfigs = actionOnlyScreenConfig.getMenus();					
		    		if (menuConfigs.size() > 0) {
		    			MenuConfig contentAuthMenuConfig = menuConfigs.getItemAt(0);
		    			ret = DSResponseCacheManager.Instance().containsAuthScreen(contentAuthMenuConfig.getTargetScreenID());
		    		}						
		    	}
			}
		}
		
		return ret;
	}

	
}
