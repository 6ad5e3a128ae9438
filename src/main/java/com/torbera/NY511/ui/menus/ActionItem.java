/*
 * Turns a configured command, with its target screen, view, transition and data source, into a
 * concrete menu item and runs it. The constructors only store state through setup; update must
 * then be called to build myMenu from the command. After that, isValid, getBackingData,
 * getColumnIndex and run read that item, and invoke adds screen-host targeting before running it.
 * setCommand and setTransitionStyle rebuild the item at once, while the other setters take effect
 * on the next update. Items come from the activity's menuController or its valid-item map, or are
 * built directly for snapshot and QR scan.
 */
package com.torbera.NY511.ui.menus;

import android.graphics.Bitmap;

import com.google.android.c2dm.C2DMessaging;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.constant.Enums.EMenuCommand;
import com.torbera.NY511.constant.Enums.ETransitionStyle;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.ImageControl;
import com.torbera.NY511.ui.controls.ScreenHostControl;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.PyxisLog;

import java.util.EnumMap;
import java.util.Hashtable;

public class ActionItem {
	private IContextValues mContextValues;
	private final int INVALID_DATA_INDEX = -1;
	/**
	 * Stays -1 unless setDataControl is given a column index, and is passed to the click-to items
	 * that update builds.
	 */
	private int mDataIndex = INVALID_DATA_INDEX;
	private EMenuCommand action;
	private AbstractFormElement dataControl;
	private int targetView;
	private ETransitionStyle transitionStyle;
	private int targetScreen;
	private BaseMenuItem myMenu;
	private BaseActivity activity;
	/**
	 * Null for the two command-based constructors, so invoke's screen-host branch for navigation
	 * is reached only by items built from a Control.
	 */
	private Control config;
	/**
	 * Used only by the find command, both when update builds the item and in invoke; only the
	 * Control-based constructor sets it.
	 */
	private AbstractFormElement control;

	/**
	 * Command, launch screen, launch view and transition are read from the Control; ctl supplies
	 * the data value, while formControl is stored separately for find.
	 */
	public ActionItem(Control cfg, IContextValues contextValues, AbstractFormElement ctl, BaseActivity act, AbstractFormElement formControl) {
		config = cfg;
		setup(cfg.getOnClickBehavior(), cfg.getLaunchScreenID(), cfg.getLaunchViewID(), cfg.getTransitionStyle(), contextValues, ctl, act);
		control = formControl;
	}
	
	public ActionItem(EMenuCommand theaction, int theTargetScreen, int theTargetView,
			ETransitionStyle thetransitionStyle, IContextValues values, BaseActivity act) {
		setup(theaction, theTargetScreen, theTargetView, thetransitionStyle, values, null, act);
	}
	
	public ActionItem(EMenuCommand theaction, int theTargetScreen, int theTargetView,
			ETransitionStyle thetransitionStyle, AbstractFormElement ctl, BaseActivity act) {
		setup(theaction, theTargetScreen, theTargetView, thetransitionStyle, null, ctl, act);
	}

	private void setup(EMenuCommand theaction, int theTargetScreen, int theTargetView,
			ETransitionStyle thetransitionStyle, IContextValues values, AbstractFormElement ctl, BaseActivity act) {
		action = theaction;
		targetScreen = theTargetScreen;
		targetView = theTargetView;
		transitionStyle = thetransitionStyle;
		mContextValues = values;
		dataControl = ctl;
		activity = act;
	}
	
	public void setContextValues(IContextValues values){
		mContextValues = values;
	}
	
	public void setDataControl(AbstractFormElement ctl){
		// Resetting the index means a later update passes -1 to click-to items.
		mDataIndex = INVALID_DATA_INDEX;
		dataControl = ctl;
	}

	public void setDataControl(AbstractFormElement ctl, int columnIndex){
		mDataIndex = columnIndex;
		dataControl = ctl;
	}

	public void run()
	{
		// Does nothing until update has built an item, or when update found none for the command.
		if ( myMenu != null )
			myMenu.run();
	}

	public void update()
	{
		// Clearing first means that any branch building nothing leaves run as a no-op.
		myMenu = null;
		
		if ( action == EMenuCommand.COMMAND_NAVIGATION)
		{
			String value = null;
			if ( dataControl != null )
				value = dataControl.getValue();
			// value is null when there is no data control.
			myMenu = activity.menuController.getNavigationItem( mContextValues, "", targetScreen, targetView, value);

			// Only a positive screen ID is looked up for an icon; 0 or a negative ID skips it.
			if ( targetScreen > 0 )
			{
				Bitmap image = DBConfig.getInstance().getScreenConfig(targetScreen).getScreenIconBitmap();
				myMenu.setMenuItemImageBitmap(image);
			}
			
			// A non-empty value travels as the single extra PYXIS_OVERRIDE_KEY; the cast expects
			// getNavigationItem to return a NavigationMenuItem.
			if ( (value != null) && (!value.equals("")) )
			{
				Hashtable<String, String> extras = new Hashtable<String, String>(1);
				extras.put( "PYXIS_OVERRIDE_KEY", value);
				((NavigationMenuItem) myMenu).setExtras(extras);
			}
			else
			{
				// A null or empty value marks navigation invalid, except when there is no data
				// control or the data control is an image.
				if ( ( dataControl != null ) && !(dataControl instanceof ImageControl) )
				{
					myMenu.setNavigationInvalid();
				}
			}
			
			if ( !myMenu.isNavigationValid())
				PyxisLog.d("Pyxis", "Action is not valid");
		}
		else if ( EMenuCommand.isClickTo(action) )  
		{
			// A non-null control value, even an empty one, builds the item and is stored as its
			// control data.
			if ( ( dataControl != null ) && ( dataControl.getValue() != null ) )
			{
				myMenu = activity.menuController.getClickToItem(action, "", mContextValues, mDataIndex, dataControl.getValue() );
				if ( myMenu != null )
					myMenu.setControlData(dataControl.getValue());
			}
			else if ( action == EMenuCommand.COMMAND_EMAIL) // We aren't referring to a form element, just the main Email button
			{
				// Email still gets an item when there is no data value, built with an empty
				// string.
				myMenu = activity.menuController.getClickToItem(action, "", mContextValues, mDataIndex, "" );
			}
			else
			{
				myMenu = null;
				PyxisLog.w("Pyxis", "No valid click-tos for configured action");
			}
		}
		else if ( action == EMenuCommand.COMMAND_CONTENT_AUTH_LOGOUT)
		{
			myMenu = activity.menuController.getContentAuthLogoutItem(activity);
			// Target screen and view replace the item's own only when a positive screen ID was
			// configured; the find branch and the final branch do the same.
			if ( targetScreen > 0 ) {
				myMenu.setTargetScreenID(targetScreen);
				myMenu.setTargetViewID(targetView);
			}
		}
		else if ( action == EMenuCommand.COMMAND_FIND)
		{
			myMenu = activity.menuController.getFindItem(activity, control);
			if ( targetScreen > 0 ) {
				myMenu.setTargetScreenID(targetScreen);
				myMenu.setTargetViewID(targetView);
			}
		}
		else if ( ( action == EMenuCommand.COMMAND_PUSH_REGISTER ) | ( action == EMenuCommand.COMMAND_PUSH_UNREGISTER ))
		{
			myMenu = activity.menuController.getPushItem(action, activity);
		}
		else
		{
			if ( action == EMenuCommand.COMMAND_SNAPSHOT )
			{
				myMenu = new SnapshotMenuItem(null, mContextValues, activity);
			}
			else if ( action == EMenuCommand.COMMAND_QRCODE_SCAN )
			{
				myMenu = new QRCodeScan(EMenuCommand.COMMAND_QRCODE_SCAN, null, activity);
			}
			else
			{
				// Other commands take the item that the activity currently lists as valid, so a
				// command missing from that map yields null and only a warning.
				EnumMap<EMenuCommand, BaseMenuItem> menu = activity.getValidMenuItems();
				myMenu = menu.get(action);
			}
			if ( myMenu == null )
			{
				PyxisLog.w("Pyxis", "No menu items found for action: " + action);
			}
			else
			{
				if ( targetScreen > 0 )
				{
					myMenu.setTargetScreenID(targetScreen);
					myMenu.setTargetViewID(targetView);
				}
				if ( dataControl != null  )
					myMenu.setControlData(dataControl.getValue());
				// setupMenuItem runs last, after the target and control data have been applied.
				myMenu.setupMenuItem(mContextValues);
			}
		}
	}
	
	public String getBackingData(){
		// Returns an empty string rather than null when no item was built.
		return myMenu != null ? myMenu.getFieldValue() : "";
	}

	public boolean isValid()
	{
		// Commands outside the navigation, click-to and push groups count as valid, even when
		// update found no item.
		boolean retval = true;
		if ( isNavigation() ) // do you have a valid, pointed-to screen to navigate to?
		{
			// COMMAND_NEXT and COMMAND_PREVIOUS count as navigation too, but update builds them
			// from the valid-item map, so they pass only if that item reports navigation as valid.
			if ( ( myMenu == null ) || ( !myMenu.isNavigationValid()) )
				retval = false;
		}
		else if ( isClickTo() ) // can you build a valid click-to? do you have form data to operate on? the COMMAND_EMAIL is always valid
		{
			retval = isValidForClickTo();
		}
		else if ( isPush() ) // if you're either registered and sending a de-reg or unregistered and sending a reg
		{
			retval = isValidForPush();
		}
		return retval;
	}
	
	private boolean isValidForClickTo()
	{
		boolean retval = false;
		if ( action != null ) 
		{
			// Email is valid even without an item; other click-tos need a non-empty field value on
			// the built item.
			if ( action == EMenuCommand.COMMAND_EMAIL )
				retval = true;
			else if ( myMenu != null )
			{
				String data = myMenu.getFieldValue();
				if ( ( data != null ) && ( data.length() > 0 ) )
					retval = true;
				else
					retval = false;
			}
		}
		return retval;
	}
	
	public boolean isClickTo()
	{
		boolean retval = false;
		
		if ( action != null )
		{
			// update picks its branch through EMenuCommand.isClickTo rather than this switch, so a
			// change to one list is not seen by the other.
			switch ( action)
			{
			case COMMAND_DIAL:
			case COMMAND_EMAIL:
			case COMMAND_MMS:
			case COMMAND_MAP:
			case COMMAND_MY_LOCATION:
			case COMMAND_SMS:
			case COMMAND_BROWSE:
			case COMMAND_OUT_OF_APP_BROWSE:
				
				retval = true;
				break;
			default:
				break;
			}
		}
		return retval;
	}
	
	public boolean isNavigation()
	{
		boolean retval = false;
		if ( action != null )
		{
			switch ( action)
			{
			case COMMAND_NAVIGATION:
			case COMMAND_NEXT:
			case COMMAND_PREVIOUS:
				retval = true;
				break;
			default:
				break;
			}
		}
		return retval;
	}
	
	private boolean isPush()
	{
		boolean retval = false;
		if ( action != null )
		{
			switch ( action)
			{
			case COMMAND_PUSH_REGISTER:
			case COMMAND_PUSH_UNREGISTER:
				retval = true;
				break;
			default:
				break;
			}
		}
		return retval;
	}
	
	private boolean isValidForPush()
	{
		boolean retval = false;
		if ( action != null )
		{
			// Register is valid only while not registered, and unregister only while registered,
			// as C2DMessaging reports.
			if ( ( ( action == EMenuCommand.COMMAND_PUSH_REGISTER ) &&  !C2DMessaging.alreadyRegisteredForPush()) ||  
					( ( action == EMenuCommand.COMMAND_PUSH_UNREGISTER) && C2DMessaging.alreadyRegisteredForPush()) )
				retval = true;	
		}
		return retval;
	}
	
	public int getColumnIndex(){
		// When an item exists, this returns the item's own column index rather than mDataIndex.
		return myMenu != null ? myMenu.getColumnIndex() : INVALID_DATA_INDEX;
	}
	
	public EMenuCommand getCommand()
	{
		return action;
	}
	
	public void setCommand( EMenuCommand value )
	{
		// Rebuilds the item at once, unlike setTargetScreen and setTargetView, which wait for the
		// next update.
		action = value;
		update();
	}
	
	public ETransitionStyle getTransition()
	{
		return transitionStyle;
	}
	
	public void setTransitionStyle( ETransitionStyle value )
	{
		transitionStyle = value;
		update();
	}
	
	public boolean invoke(RelativeDataView view)
	{
		boolean success = true;
		// Find reports failure and does not run when the view or its parent base view is missing.
		if ( action == EMenuCommand.COMMAND_FIND && control != null)
		{
			//The find item needs the parent screen host id so that it can update
			//the parent screen host. It needs to know which host to target.
			if(view != null){
				BaseView baseView = view.getParentBaseView();
				if(baseView != null){
					ScreenHostControl screenHostControl = baseView.getParentScreenHost();
					
					// With no parent screen host, the find item runs with its target host left
					// unchanged.
					if(screenHostControl != null){
						myMenu.targetScreenHostID = screenHostControl.getControlConfig().getTargetScreenHostID();
						run();
					}
					else{
						run();
					}
				}
				else{
					success = false;
				}
			}
			else{
				success = false;
			}	
		}
		else if( action == EMenuCommand.COMMAND_NAVIGATION && config != null)
		{
			int targetScreenHostId = config.getTargetScreenHostID();
			
			//Check to see if this menu item should target a screen host.
			if(targetScreenHostId > 0){
				// view must be non-null here whenever a positive host ID is configured.
				AbstractFormElement element = view.getFormControlById(targetScreenHostId);	
				ScreenHostControl shc = null;
				if(element instanceof ScreenHostControl){
					shc = (ScreenHostControl) element;
				}
				
				// If the ID does not name a ScreenHostControl, nothing is reloaded, but run still
				// follows.
				if(shc != null){
					myMenu.targetScreenHostID = targetScreenHostId;
					
					shc.setLaunchScreenID(myMenu.getTargetScreenID());
					shc.setLaunchViewID(myMenu.getTargetViewID());
					shc.reloadScreenHostTarget();
				}
			}
			
			run();
		}
		else{
			// All other commands ignore the view and always report success.
			run();
		}
		
		return success;
	}
	
	public boolean isContentAuthLoggedIn()
	{
		boolean retval = false;
		if ( action == EMenuCommand.COMMAND_CONTENT_AUTH_LOGOUT)
		{
			// The cast relies on update having built this item through getContentAuthLogoutItem
			// for this command.
			retval = ((ContentAuthLogoutMenuItem) myMenu).isContentAuthLoggedIn();
		}
		return retval;
	}

	public void setTargetScreen(int targetScreenID) {
		// Takes effect only at the next update, where a value of 0 or less leaves the item's own
		// target screen and view in place.
		targetScreen = targetScreenID;
		
	}

	public void setTargetView(int targetViewID) {
		targetView = targetViewID;
	}
}
