package com.torbera.NY511.ui.views;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.GPS.DeltaLocation;
import com.torbera.NY511.common.User;
import com.torbera.NY511.communications.ConfigCommunicable;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.SeparatorControl;
import com.torbera.NY511.ui.controls.TextControl;
import com.torbera.NY511.ui.layouts.VerticalLayout;
import com.torbera.NY511.util.Utilities;

import java.util.Date;

public class AboutView extends BaseView {

    protected static final int LATITUDE = 0;
    protected static final int LONGITUDE = 1; 
    protected static final int TIME = 2; 
    
    protected VerticalLayout layout;
    protected ScrollView scrollView;
    /**
     * Running id counter shared by every control this view builds; each control takes two values,
     * one for the control and one for its inner layout. With a header, the header gets 0x04000000
     * and 0x04000001 and the URL row 0x04000002 and 0x04000003; without one, the URL row starts at
     * 0x04000000. The field is never reset, so a second addControls call continues from the last
     * value.
     */
    protected int baseId = 0x04000000;

    public AboutView(final BaseActivity context) {
        super(context);
    }
    
    
    @Override
    public synchronized void dispose() {
        // The disposed flag is raised before any references are cleared, and the base dispose runs
        // last, once this class's own views are released.
        isDisposed = true;
        scrollView = null;
        if ( layout != null ) {
            // Detaching every control's inner layout from the vertical layout before dropping the
            // reference leaves no row still parented to it.
            layout.removeAllViews();
        }
        layout = null;
        super.dispose();
    }

   
    @Override
    public void prepare() {
        addAboutImage();
        addCopyrightView( Utilities.getScaledPixels(5));
        super.prepare();
    }    
    
    @Override
    protected IContentView createContentView(final ViewConfig viewConfig) {
        // The vertical layout is wrapped in a ScrollView so a list of rows taller than the screen
        // can scroll; the returned wrapper holds the scroll view, not the layout.
        layout = new VerticalLayout(activity);
        scrollView = new ScrollView(activity);
        scrollView.setScrollContainer(true);
        scrollView.addView(layout);
                
        // addControls adds straight to layout, so it must run only after layout has been created
        // just above; otherwise layout would still be null.
        addControls();
        final IContentView wrapper = new ContentViewWrapper(scrollView);
        return wrapper;
    }
    
    
    protected void addControls() {
        
        // indent and spacing are passed to setPadding as left padding and as top and bottom
        // padding, with no right padding. textEnhancement and textReduction are pixel amounts
        // (COMPLEX_UNIT_PX). Each label grows and each value shrinks by them: a 16 px label
        // becomes 20 px and a 16 px value becomes 14 px.
        final int indent = 15;
        final int spacing = 10;
        final int textEnhancement = 4;
        final int textReduction = 2;
        
        // Height of every separator line added between rows.
        final int borderSize = StyleFactory.getBorderSize();
        final String header = DBConfig.getInstance().getAppPropertyString(AppProperty.ABOUT_SCREEN_HEADER);
        // only add this if a header exist in the collector (prevents spacing if no header)
        if (header != null && header.length() > 0) {
            final TextControl headerControl = new TextControl(activity);
            headerControl.setLabelString("");
            headerControl.setEditable(false);
            // Label, editability and both ids are set before prepare(), and the inner layout and
            // text views are only fetched after it; the other rows keep the same order.
            headerControl.setControlId(baseId++);
            headerControl.setInnerLayoutId(baseId++);
            headerControl.prepare();
            // Linkify is turned on for the header and footer text, while most info rows set it off
            // or leave the control's default.
            headerControl.setIsLinkifyEnabled(true);
            layout.addView(headerControl.getInnerLayout());
           
            headerControl.setPadding(indent, spacing, 0, spacing);
            // The header's text size is taken from the label view's size plus 4 px, not from its
            // own text view, even though the label is then hidden.
            headerControl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, headerControl.getLabelView().getTextSize() + textEnhancement );
            headerControl.getLabelView().setVisibility(View.GONE);
            headerControl.setValue(header);
            // A width of -1 is MATCH_PARENT, so each separator spans the full width and is
            // borderSize pixels tall.
            layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
        }
        
        
        // The base URI row; like the rows below, the label is in vertical mode and the value is
        // set only after padding and text sizes have been applied.
        final TextControl textUrl = new TextControl(activity);
        textUrl.setLabelString(activity.getString(R.string.options_lbl_url));
        textUrl.setEditable(false);        
        textUrl.setLabelModeVertical();
        textUrl.setControlId(baseId++);
        textUrl.setInnerLayoutId(baseId++);
        textUrl.prepare();
        textUrl.setIsLinkifyEnabled(false);
        layout.addView(textUrl.getInnerLayout());
        textUrl.setPadding(indent, spacing, 0, spacing);
        textUrl.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, textUrl.getLabelView().getTextSize() + textEnhancement );
        textUrl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, textUrl.getTextView().getTextSize() - textReduction );
        textUrl.setValue(BaseConfig.getBaseURI());
        layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));

        // getAuthType() and getAuthMode() must return non-null here, since name() is called on
        // them with no check; the row shows the enum constant's name.
        final TextControl textAuthType = new TextControl(activity);
        textAuthType.setLabelString(activity.getString(R.string.options_lbl_authtype));
        textAuthType.setEditable(false);
        textAuthType.setLabelModeVertical();
        textAuthType.setControlId(baseId++);
        textAuthType.setInnerLayoutId(baseId++);        
        textAuthType.prepare();
        // The auth type, auth mode, app ID, model, last auth type and last server response rows
        // never call setIsLinkifyEnabled, so they keep whatever the control defaults to.
        layout.addView(textAuthType.getInnerLayout());
        textAuthType.setPadding(indent, spacing, 0, spacing);
        textAuthType.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, textAuthType.getLabelView().getTextSize() + textEnhancement );
        textAuthType.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, textAuthType.getTextView().getTextSize() - textReduction );
        textAuthType.setValue(BaseConfig.getAuthType().name());
        layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
         
        final TextControl textAuthMode = new TextControl(activity);
        textAuthMode.setLabelString(activity.getString(R.string.options_lbl_authmode));
        textAuthMode.setEditable(false);
        textAuthMode.setLabelModeVertical();        
        textAuthMode.setControlId(baseId++);
        textAuthMode.setInnerLayoutId(baseId++);
        textAuthMode.prepare();
        layout.addView(textAuthMode.getInnerLayout());
        textAuthMode.setPadding(indent, spacing, 0, spacing);
        textAuthMode.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, textAuthMode.getLabelView().getTextSize() + textEnhancement );
        textAuthMode.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, textAuthMode.getTextView().getTextSize() - textReduction );
        textAuthMode.setValue(BaseConfig.getAuthMode().name());
        layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
        
        final TextControl appID = new TextControl(activity);
        appID.setLabelString(activity.getString(R.string.options_lbl_applicationid));
        appID.setEditable(false);
        appID.setLabelModeVertical();
        appID.setControlId(baseId++);
        appID.setInnerLayoutId(baseId++);
        appID.prepare();
        layout.addView(appID.getInnerLayout());
        appID.setPadding(indent, spacing, 0, spacing);
        appID.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, appID.getLabelView().getTextSize() + textEnhancement );
        appID.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, appID.getTextView().getTextSize() - textReduction );
        appID.setValue(BaseConfig.getAppID());
        layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
        
        // The user ID row appears only when there is a current user and that user's ID is non-null
        // and non-empty; User.Current() is read again for the value.
        if (User.Current() != null) {
            final String userIDtxt = User.Current().getUserID();
            if (userIDtxt == null || userIDtxt.length() <= 0) {
                // this value isn't set. we'll move on with life...
            } else {
                final TextControl userID = new TextControl(activity);
                userID.setLabelString(activity.getString(R.string.options_lbl_userid));
                userID.setEditable(false);
                userID.setLabelModeVertical();
                userID.setControlId(baseId++);
                userID.setInnerLayoutId(baseId++);
                userID.prepare();
                userID.setIsLinkifyEnabled(false);
                layout.addView(userID.getInnerLayout());
                userID.setPadding(indent, spacing, 0, spacing);
                userID.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, userID.getLabelView().getTextSize() + textEnhancement );
                userID.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, userID.getTextView().getTextSize() - textReduction );
                userID.setValue(User.Current().getUserID());            
                layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
            }
        }
        
        final String clientVersiontxt = BaseConfig.getClientVersion();
        // Client version is skipped when null or empty. Server version, database, last auth type
        // and last server response below are checked only for null, so an empty string still
        // produces a labelled row with no value.
        if (clientVersiontxt == null || clientVersiontxt.length() <= 0) {
            // this value isn't set. we'll move on with life...
        } else {
            final TextControl clientVersion = new TextControl(activity);
            clientVersion.setLabelString(activity.getString(R.string.options_lbl_clientversion));
            clientVersion.setEditable(false);
            clientVersion.setLabelModeVertical();
            clientVersion.setControlId(baseId++);
            clientVersion.setInnerLayoutId(baseId++);
            clientVersion.prepare();
            clientVersion.setIsLinkifyEnabled(false);
            layout.addView(clientVersion.getInnerLayout());
            clientVersion.setPadding(indent, spacing, 0, spacing);
            clientVersion.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, clientVersion.getLabelView().getTextSize() + textEnhancement );
            clientVersion.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, clientVersion.getTextView().getTextSize() - textReduction );
            clientVersion.setValue(clientVersiontxt);
            layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
        }

        if (BaseConfig.getServerVersion() != null) {
            final TextControl serverVersion = new TextControl(activity);
            serverVersion.setLabelString(activity.getString(R.string.options_lbl_serverversion));
            serverVersion.setEditable(false);
            serverVersion.setLabelModeVertical();
            serverVersion.setControlId(baseId++);
            serverVersion.setInnerLayoutId(baseId++);
            serverVersion.prepare();
            serverVersion.setIsLinkifyEnabled(false);
            layout.addView(serverVersion.getInnerLayout());
            serverVersion.setPadding(indent, spacing, 0, spacing);
            serverVersion.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, serverVersion.getLabelView().getTextSize() + textEnhancement );
            serverVersion.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, serverVersion.getTextView().getTextSize() - textReduction );
            serverVersion.setValue(BaseConfig.getServerVersion());
            layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
        }

        if (BaseConfig.getDatabase() != null) {
            final TextControl database = new TextControl(activity);
            database.setLabelString(activity.getString(R.string.options_lbl_database));
            database.setEditable(false);
            database.setLabelModeVertical();
            database.setControlId(baseId++);
            database.setInnerLayoutId(baseId++);
            database.prepare();
            database.setIsLinkifyEnabled(false);
            layout.addView(database.getInnerLayout());
            database.setPadding(indent, spacing, 0, spacing);
            database.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, database.getLabelView().getTextSize() + textEnhancement );
            database.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, database.getTextView().getTextSize() - textReduction );
            database.setValue(BaseConfig.getDatabase());
            layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
        }
        
        final TextControl osVersion = new TextControl(activity);
        osVersion.setLabelString(activity.getString(R.string.options_lbl_osversion));        
        osVersion.setEditable(false);
        osVersion.setLabelModeVertical();
        osVersion.setControlId(baseId++);
        osVersion.setInnerLayoutId(baseId++);
        osVersion.prepare();
        osVersion.setIsLinkifyEnabled(false);
        layout.addView(osVersion.getInnerLayout());
        osVersion.setPadding(indent, spacing, 0, spacing);
        osVersion.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, osVersion.getLabelView().getTextSize() + textEnhancement );
        osVersion.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, osVersion.getTextView().getTextSize() - textReduction );
        // The platform's user-visible release string for the running OS.
        osVersion.setValue(Build.VERSION.RELEASE);
        layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
              
        
        final TextControl model = new TextControl(activity);
        model.setLabelString(activity.getString(R.string.options_lbl_model));
        model.setEditable(false);
        model.setLabelModeVertical();
        model.setControlId(baseId++);
        model.setInnerLayoutId(baseId++);
        model.prepare();
        layout.addView(model.getInnerLayout());
        model.setPadding(indent, spacing, 0, spacing);
        model.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, model.getLabelView().getTextSize() + textEnhancement );
        model.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, model.getTextView().getTextSize() - textReduction );
        // The device model string reported by the platform.
        model.setValue(android.os.Build.MODEL);
        layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));

        
        if (BaseConfig.getLastAuthType() != null) {
        final TextControl lastAuthType = new TextControl(activity);
        lastAuthType.setLabelString(activity.getString(R.string.options_lbl_lastauthtype));
        lastAuthType.setEditable(false);
        lastAuthType.setLabelModeVertical();
        lastAuthType.setControlId(baseId++);
        lastAuthType.setInnerLayoutId(baseId++);
        lastAuthType.prepare();
        layout.addView(lastAuthType.getInnerLayout());
        lastAuthType.setPadding(indent, spacing, 0, spacing);        
        lastAuthType.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, lastAuthType.getLabelView().getTextSize() + textEnhancement );
        lastAuthType.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, lastAuthType.getTextView().getTextSize() - textReduction );
        lastAuthType.setValue(BaseConfig.getLastAuthType());
        layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
        }

        if (BaseConfig.getLastServerResponse() != null) {
        final TextControl lastServerResponse = new TextControl(activity);
        lastServerResponse.setLabelString(activity.getString(R.string.options_lbl_lastserverresponse));
        lastServerResponse.setEditable(false);
        lastServerResponse.setLabelModeVertical();
        lastServerResponse.setControlId(baseId++);
        lastServerResponse.setInnerLayoutId(baseId++);
        lastServerResponse.prepare();
        layout.addView(lastServerResponse.getInnerLayout());
        lastServerResponse.setPadding(indent, spacing, 0, spacing);
        lastServerResponse.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, lastServerResponse.getLabelView().getTextSize() + textEnhancement );
        lastServerResponse.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, lastServerResponse.getTextView().getTextSize() - textReduction );
        lastServerResponse.setValue(BaseConfig.getLastServerResponse());
        layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
        }
        
        // The GPS row is shown only when the device uses global GPS. Even then it appears with a
        // no-fix message when there is no recent location.
        if ( Device.getInstance().isUsingGlobalGPS() ) {
            String gpsMessage = null;
            final DeltaLocation location = Device.getInstance().getMostRecentLocation(); 
            if ( location != null ) {
                // The location's time is treated as milliseconds since the epoch; Date.toString
                // renders it in the device's default time zone.
                final String time = new Date(Long.valueOf( location.getTime()) ).toString();
                // Latitude and longitude are joined by a comma with no space, and the time goes on
                // a second line. A fix at 40.75, -73.99 reads "40.75,-73.99", then a newline, then
                // the time text.
                gpsMessage = String.format("%s,%s\n%s", location.getLatitude(), location.getLongitude(), time);
            } else {
                gpsMessage = activity.getString( R.string.no_gps_fix);
            }
            final TextControl globalGPS = new TextControl(activity);
            globalGPS.setLabelString(activity.getString(R.string.about_lbl_gps));
            globalGPS.setEditable(false);
            globalGPS.setLabelModeVertical();
            globalGPS.setControlId(baseId++);
            globalGPS.setInnerLayoutId(baseId++);
            globalGPS.prepare();
            globalGPS.setIsLinkifyEnabled(false);
            layout.addView(globalGPS.getInnerLayout());
            globalGPS.setPadding(indent, spacing, 0, spacing);
            globalGPS.getLabelView().setTextSize(TypedValue.COMPLEX_UNIT_PX, globalGPS.getLabelView().getTextSize() + textEnhancement );
            globalGPS.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, globalGPS.getTextView().getTextSize() - textReduction );
            globalGPS.setValue(gpsMessage);
            layout.addView(new SeparatorControl(activity).prepare(), new RelativeLayout.LayoutParams(-1, borderSize));
        }
        
        // The footer mirrors the header, but no separator is added after it, so it is the last
        // view in the list.
        final String footer = DBConfig.getInstance().getAppPropertyString(AppProperty.ABOUT_SCREEN_FOOTER);
        // only add this if a footer exist in the collector (prevents spacing if no footer)
        if (footer != null && footer.length() > 0) {
            final TextControl footerControl = new TextControl(activity);
            footerControl.setLabelString("");
            footerControl.setEditable(false);
            footerControl.setControlId(baseId++);
            footerControl.setInnerLayoutId(baseId++);
            footerControl.prepare();
            footerControl.setIsLinkifyEnabled(true);
            layout.addView(footerControl.getInnerLayout());
            
            footerControl.setPadding(indent, spacing, 0, spacing);
            // As with the header, the footer's text size comes from the hidden label view's size
            // plus 4 px.
            footerControl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, footerControl.getLabelView().getTextSize() + textEnhancement );
            footerControl.getLabelView().setVisibility(View.GONE);
            footerControl.setValue(footer);
        }
    }

      
    /**
     * Overridden with an empty body and no call to the base implementation, so this view performs
     * no background or style step here.
     */
    @Override
    protected void setBackgroundAndStyle() {
    }

    
    @Override
    public String getTitleText() {
        return activity.getString(R.string.about_title);
    }

    
    /**
     * The screen never reports unsaved changes; every control it builds is created with
     * setEditable(false).
     */
    @Override
    public boolean isDirty() {
        return false;
    }

    
    public void cleanFields() {
    }


    @Override
    public void onPrepareFinish() {
    }
    
    
    /**
     * Loaded data tables are ignored; the content is read only from configuration and device state
     * when the controls are built.
     */
    @Override
    public void updateData(final DataTable loadedDataTable) {
    }

    
    
    /**
     * The progress message is shown before the request starts. The true flag and a
     * ConfigCommunicable bound to this view's activity are passed to the data server's
     * configuration request.
     */
    public void newConfiguration() {
        showProgress(activity.getString(R.string.updating_config));
        DataServer.Instance().getConfiguration(true, new ConfigCommunicable(getActivity()));
    }

      
    @Override
    public View getFocusChild() {
        // No child is returned, so this view has no specific view to focus.
        return null;
    }
}
