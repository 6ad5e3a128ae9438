/*
 * Records the user's push-notification choice and registers or unregisters the device with C2DM,
 * then refreshes the screen so it reflects the change. The choice is written to the
 * "AuthPreference" store under "RegisterPushChoice" before the C2DM call, and registration uses
 * the account from the PUSH_REGISTRATION_ACCOUNT app property. Any other command skips both steps
 * but still triggers the menu and control refresh.
 */
package com.torbera.NY511.ui.menus;

import android.util.Pair;

import com.google.android.c2dm.C2DMessaging;
import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.IContentView;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.Utilities;

public class PushRegistrationMenuItem extends SystemMenuItem
{
    public PushRegistrationMenuItem(Enums.EMenuCommand command, String title, BaseActivity activity)
    {
        // No context values, column or control data: the SystemMenuItem constructor runs
        // setupMenuItem with null context.
        super(command, title, activity, null, 0, null);
    }

    @Override
    public void run()
    {
        AppPreferences prefStore = AppPreferences.getInstance("AuthPreference");
        
        if (mCommand == Enums.EMenuCommand.COMMAND_PUSH_REGISTER)
        {   
            prefStore.setPreference(new Pair<String,String>("RegisterPushChoice", Utilities.getBooleanString(true)));
            C2DMessaging.register(mActivity.getBaseContext(), DBConfig.getInstance().getAppPropertyString(AppProperty.PUSH_REGISTRATION_ACCOUNT));
        }
        else if (mCommand == Enums.EMenuCommand.COMMAND_PUSH_UNREGISTER)
        {   
            prefStore.setPreference(new Pair<String,String>("RegisterPushChoice", Utilities.getBooleanString(false)));
            C2DMessaging.unregister(mActivity.getBaseContext());
        }
        
        mActivity.updateOptionsMenu = true; //the activity will set itself to update the menu on its next show
        
        BaseView view = mActivity.getRootBaseView();
        if (view != null)
        {
            IContentView contextView = view.getCurrentContentView();
            //force the push button value to update
            if (contextView != null && contextView instanceof RelativeDataView)
            {
                RelativeDataView relativeView = (RelativeDataView)contextView;
                // Recomputes all controls of the current view config on the RelativeDataView, then
                // relayout lets any changed sizes take effect; other content view types are left
                // untouched.
                FormFactory.refreshAllControls(view.getCurrentViewConfig().getControls(), relativeView);
                relativeView.relayout();
            }
        }
    }
}
