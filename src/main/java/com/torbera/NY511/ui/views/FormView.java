/*
 * Drives one form screen: it shows one FormDataView per selected view config, loads its data
 * according to the screen's data behavior, checks and uploads the user's edits, and then navigates
 * on. The initial load starts in onPrepareFinish, which calls requestData. requestData prefills
 * from context values and/or fetches, asks for GPS, and refreshes lookups and hosted sub-screens;
 * results come back through updateData, which binds them on the UI thread and runs the on-load
 * script. Saving runs saveFormData, then areFieldsValid, an optional GPS fix and a confirm dialog,
 * then the on-save script on a worker thread, then saveData and DataServer.uploadData. The upload
 * callbacks then call navigateToNextScreen, which uses the target stored earlier by
 * setNextNavigation. lockSaving, location and triedToGetLocationOnSave tie these save steps
 * together across threads.
 */
package com.torbera.NY511.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.common.GPS.DeltaLocation;
import com.torbera.NY511.common.GPS.InstantGPSListener;
import com.torbera.NY511.common.NameValuePair;
import com.torbera.NY511.communications.CommManager;
import com.torbera.NY511.communications.ILocalDataCommunicable;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Entity;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.Script;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.constant.Enums.EControlType;
import com.torbera.NY511.constant.Enums.EDataBehavior;
import com.torbera.NY511.constant.Enums.EDataDirection;
import com.torbera.NY511.constant.Enums.EEditMode;
import com.torbera.NY511.constant.Enums.EMenuCommand;
import com.torbera.NY511.constant.Enums.EScreenType;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.DataServerRequest;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.scripting.IScriptEngine;
import com.torbera.NY511.scripting.LuaScriptEngine;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.PyxisGestureListener;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.ActivityCallback;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.ContactAccessor;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.GNBActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.AssociationControl;
import com.torbera.NY511.ui.controls.DataControl;
import com.torbera.NY511.ui.controls.DatePickerControl;
import com.torbera.NY511.ui.controls.FormControl;
import com.torbera.NY511.ui.controls.ListBuilderControl;
import com.torbera.NY511.ui.controls.LookupControl;
import com.torbera.NY511.ui.controls.ScreenHostControl;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.menus.SystemMenuItem;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Acts as the local-data error listener (onLocalDataError), as a find-results view whose quick
 * find is forwarded to hosted sub-screens, and as a form view; upload callbacks reach it because
 * saveData passes this instance to DataServer.uploadData.
 */
public class FormView extends BaseView implements ILocalDataCommunicable, IFindResultsView, IFormView
{
	/**
	 * The data view for the currently selected view config: created by createContentView, swapped
	 * by onViewSelectionChanged and set to null by dispose.
	 */
	protected FormDataView dataView;
	/**
	 * Set only by the seven-argument setNextNavigation; isNavigatingBack combines it with the
	 * target screen ID.
	 */
	private boolean navigatingBack;
	
	/**
	 * Attached as the touch listener of the data view's content; its shortcut menu items are
	 * refreshed after every data bind in updateData.
	 */
	private PyxisGestureListener myDetector;

	/**
	 * Navigation target stored by setNextNavigation and read by navigateToNextScreen; a screen ID
	 * below 10 means there is no forward target and makes isNavigatingBack true.
	 */
	private int myNavTargetScreen;
	private int myNavTargetView;
	private Hashtable<String, String> myNavExtras;
	private ContextValues mNavContextValues;
	/**
	 * Whether the activity is marked for death after navigation; navigateToNextScreen forces it to
	 * true for authentication and ADD screens.
	 */
	private boolean myKillMeAfterNav = false;
	/**
	 * True when the pending navigation follows a save; it selects the afterSaveCallback and
	 * GNB-root refresh branches in navigateToNextScreen.
	 */
	private boolean myIsSave;
	/**
	 * When true, a successful upload dials the first dial-command value found in the form's
	 * context values.
	 */
	private boolean shouldWeDial; 
	/**
	 * True from init until onPostCreate; during that time every fetch started by requestData first
	 * disables the form controls on the UI thread, and updateData enables them again.
	 */
	private boolean initializing = false;
	/**
	 * Cleared while onResume runs, so any requestData(boolean) call made during super.onResume
	 * skips hosted sub-screens; it is set back to true afterwards.
	 */
	private boolean refreshSubScreens = true;
	/**
	 * Kept so requestData can forward the same query to hosted find-result sub-screens.
	 */
	private String quickFindQuery;
	/**
	 * Values passed in the "US_OriginalValues" intent extra; in local-update-server-insert mode
	 * saveData takes the primary key value from here.
	 */
	protected HashMap<String,String> originalValues = null;
	
	//True to use server data with updating local data.  This means data will try to be fetched
	//from server for display while data in local data will be updated as well.
	protected boolean isLocalUpdateServerInsert = false;
	
	//Used to force one gps attempt at save time for
	//save triggered One Touch Numbers
	private boolean triedToGetLocationOnSave = false;
	
	/**
	 * init runs after the base constructor, because it reads the intent of the activity that the
	 * base view holds.
	 */
	public FormView(BaseActivity context, Screen screenConfig, int viewID, ScreenHostControl host)
	{
		super(context, screenConfig, viewID, host);
		init();
	}

	/**
	 * Detaches the gesture listener before disposing the data view, then drops the references; the
	 * isDisposed flag is what the delayed error-response rebind checks before touching dataView.
	 */
	@Override
	public synchronized void dispose()
	{
		isDisposed = true;

		if (dataView != null)
		{
			dataView.getContentView().setOnTouchListener(null);
			dataView.dispose();
		}

		dataView = null;
		mNavContextValues = null;
		myDetector = null;

		super.dispose();
	}
	
	/**
	 * Runs once per instance; when the intent has no extras, originalValues stays null and
	 * local-update-server-insert mode stays off.
	 */
	private void init()
	{
		initializing = true;
		myDetector = new PyxisGestureListener(null);
		
		//before we init stuff, lets see if values where passed
		//from another screen.  If so, then we know this is the screen
		//after a local insert server update.
		Bundle extras = this.getActivity().getIntent().getExtras();
		if(extras != null)
		{
			// Unchecked cast of the extra; a missing key leaves originalValues null.
			originalValues = (HashMap<String,String>)extras.get("US_OriginalValues");
			// The mode is on only when extras exist and the hosting activity is an upload status
			// activity.
			isLocalUpdateServerInsert = this.getActivity().isUploadStatusActivity();
		}
	}
	
	public boolean thisIsAFormScreen()
	{
		return (screenConfig.getScreenType() == Enums.EScreenType.FORM);
	}
	
	public boolean thisIsAnAddScreen()
	{
		return (screenConfig.getScreenType() == Enums.EScreenType.ADD);
	}
	
	public FormDataView getCurrentDataView()
	{
		return dataView;
	}

	/**
	 * prepare is called before the content view is fetched, and the gesture listener is attached
	 * to that content view; each call replaces dataView with the new instance.
	 */
	public IContentView createContentView(ViewConfig viewConfig)
	{
		dataView = new FormDataView(activity, this, screenConfig, viewConfig);
		dataView.paneTypeToUse = paneType;
		dataView.setScrollable(true);
		dataView.prepare();

		dataView.getContentView().setOnTouchListener(myDetector);
		
		return dataView;
	}

	/**
	 * Looks only at the direct ScreenHostControl children; deeper nesting is covered because each
	 * hosted view answers through its own hasDynamicMaps.
	 */
	@Override
	public boolean hasDynamicMaps()
	{
		AbstractFormElement[] controls = dataView.getFormControls();
		for (AbstractFormElement control : controls)
		{
			if (control instanceof ScreenHostControl)
			{
				ScreenHostControl host = (ScreenHostControl)control;
				
				if (host.getBaseView() != null && host.getBaseView().hasDynamicMaps())
					return true;
			}
		}
		return false;
	}

	/**
	 * Merges the menus of every form control into one map; when two controls offer the same
	 * command, the later control in the array wins through putAll. The result is null without a
	 * data view or controls, and empty when no control offers menus.
	 */
	@Override
	public EnumMap<EMenuCommand, BaseMenuItem> getValidMenus()
	{
		EnumMap<EMenuCommand, BaseMenuItem> myMenus = null;
		
		if (dataView != null)
		{
			AbstractFormElement[] fcs = dataView.getFormControls();
		
			if (fcs != null)
			{
				myMenus = new EnumMap<EMenuCommand, BaseMenuItem>(EMenuCommand.class);
				for (AbstractFormElement fc : fcs)
				{
					if (fc != null)
					{
						EnumMap<EMenuCommand, BaseMenuItem> subMenus = fc.getValidMenus();
						if (subMenus != null)
							myMenus.putAll(subMenus);
					}
				}
			}
		}
		
		return myMenus;
	}
	
	@Override
	public void performFind(boolean forceRefresh)
	{
		// not needed for forms
	}

	/**
	 * Stores the query for requestData, mirrors it in the global search bar if one exists, then
	 * reloads with quick find on and sub-screen refresh forced on.
	 */
	@Override
	public void performQuickFind(String query, boolean forceRefresh)
	{
		quickFindQuery = query;
		if (globalSearchBar != null)
			globalSearchBar.setSearchText(query);
		requestData(forceRefresh, true, true);
	}

	/**
	 * Uses the refreshSubScreens field, so calls made during onResume leave hosted sub-screens
	 * alone.
	 */
	public void requestData(boolean forceRefresh)
	{
		hideRefreshAfterSnapshot();
		
		requestData(forceRefresh, false, refreshSubScreens);
	}
	
	/**
	 * Chooses prefill and/or fetch by data behavior, starts GPS if configured, then refreshes
	 * lookups, associations and hosted sub-screens. The context values for prefill come from the
	 * host's request values when a host provides them, else from the parent activity.
	 */
	public void requestData(boolean forceRefresh, boolean quickFind, boolean refreshSubScreens)
	{
		hideRefreshAfterSnapshot();
		
		boolean isAddScreen = thisIsAnAddScreen();
		boolean isUploadStatusScreen = activity.isUploadStatusActivity();
		boolean requestData = false;
		IContextValues contextValues;
		
		
		if(host != null && host.getRequestContextValues() != null)
		{
			contextValues = host.getRequestContextValues();
		}
		else
		{
			contextValues = activity.getParentContextValues();
		}
		
		// The normal path; upload status screens take the else branch, which reloads only local
		// data and marks re-uploaded fields dirty.
		if(!isUploadStatusScreen)
		{
			switch(getScreenConfig().getDataBehavior())
			{
				// Both prefill variants bind the context values at once and then fetch, except on
				// add screens. Add screens get no fetch, so updateData will never run the on-load
				// script and it is run here instead.
				case PREFILL_AND_REFRESH:
					dataView.updateData(contextValues);
					if(!isAddScreen)
					{
						super.requestData(forceRefresh);
						requestData = true;
					}
					else
						runOnLoadScript();
					break;
				case PREFILL_AND_LOCAL:
					dataView.updateData(contextValues);
					if(!isAddScreen)
					{
						super.requestData(forceRefresh);
						requestData = true;
					}
					else
						runOnLoadScript();
					break;
				// These behaviors show nothing until the fetch returns. During initialization the
				// controls are disabled on the UI thread and stay disabled until updateData calls
				// enableControlsWithLoad.
				case SHARE_VIEW_DATA:
				case SERVER:
				case LOCAL:
					if(!isAddScreen)
					{
						if(initializing)
						{
							activity.runOnUiThread(new Runnable()
							{public void run(){
								
								if(dataView != null)
								{
									PyxisLog.d("Pyxis", "Disabling form controls");
									dataView.disableControlsForLoad();
								}
							}});
						}
						super.requestData(forceRefresh);
						requestData = true;
					}
					else
						runOnLoadScript();
					break;
				case PREFILL:
					dataView.updateData(contextValues);
					runOnLoadScript();
					break;
				// Any other behavior binds null, clearing the fields, and no fetch is made.
				default:
					//this is a non-workflow screen, so clear the fields.
					dataView.updateData((IContextValues)null);
					runOnLoadScript();
					break;
			}
		}
		else
		{
			//This case handles 1) upload status screen's after a local server insert reupload 
			//mode.  2) INFORMATION_ONLY data behavior screens that want to be server refreshed on upload status screens.
			if(!isAddScreen 
				&& (getScreenConfig().getDataBehavior() == Enums.EDataBehavior.LOCAL
					|| getScreenConfig().getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL))
			{
				// Only non-add screens with LOCAL or PREFILL_AND_LOCAL behavior fetch on the
				// upload status screen; all others rebind from the parent context values.
				if(initializing)
				{
					activity.runOnUiThread(new Runnable()
					{public void run(){
						
						if(dataView != null)
						{
							PyxisLog.d("Pyxis", "Disabling form controls");
							dataView.disableControlsForLoad();
						}
					}});
				}
				// PREFILL_AND_LOCAL shows the parent values first so the form is filled while the
				// local fetch runs.
				if(getScreenConfig().getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL)
				{
					dataView.updateData(contextValues);
				}
				super.requestData(forceRefresh);
				requestData = true;
			}
			else
				dataView.updateData(contextValues);	// just pull the updated data from the main context values
			
			
			//Loop through the upload context values and set the uploadColumn guys as dirty
			//since we know the server doesn't match what we've re-uploaded.
			for(String controlName : activity.getParentContextValues().getAllColumnNames())
			{
				// Marks every form control whose name matches a column of the parent context
				// values as dirty, which keeps isDirty and isSaveShown true so the re-upload can
				// be saved.
				for(AbstractFormElement uploadControl: dataView.getFormControls())
				{
					if(TextUtils.equals(uploadControl.getControlName(), controlName))
						uploadControl.setDirty();
				}
			}
		}
		
		ViewConfig config = getCurrentViewConfig();
		if (config != null)
		{
			// Request GPS Data if configured
			if(config.isGPSEnabled())
			{
				
				// A second call that arrives while a location is awaited returns at once. This
				// return also skips the lookup and sub-screen refresh further down.
				BaseView.GPSState currGPSState = getViewGPSState(config.getID());

				if(currGPSState == GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION)
				{
					PyxisLog.d("PyxisGPS", "Request data called while waiting for location. Ignoring...");
					return;
				}
				
				// set the view state to wait for location
				setViewGPSState(config.getID(), GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION);
				
				
				// The GPS waiting message is shown only when this call actually started a fetch.
				if (requestData)
					showProgress(config.getGpsWaitingMessage());
				
				 getCurrentLocation(config, config.getID(), false, requestData);
			}
				
			
			// Walks the view config's control definitions, not the created form controls, and
			// looks each one up by ID in the data view.
			Iterator<Control> controlIter =  config.getControls().iterator();
			while(controlIter.hasNext())
			{
				Control control = controlIter.next();
			
				EControlType controlType = control.getType();
				
				// && binds tighter than ||, so this matches every ASSOCIATION control, plus
				// EDIT_FIELD controls that are lookups.
				if (controlType == EControlType.ASSOCIATION || controlType == EControlType.EDIT_FIELD && LookupControl.isLookupControl(control))
				{
					DataControl dataControl = (DataControl)dataView.getFormControlById(control.getID());
					dataControl.refreshData(forceRefresh);
				}
				else if (refreshSubScreens && controlType == EControlType.SCREEN_CONTAINER)
				{
					// Hidden or missing hosts are logged and skipped. In quick find, a hosted
					// find-results view whose config is quick find, or has a quick find child,
					// gets the query; any other hosted view is refreshed normally, except on add
					// screens.
					ScreenHostControl shc = (ScreenHostControl)dataView.getFormControlById(control.getID());
					if (shc != null && shc.getVisibility() != View.GONE && shc.getBaseView() != null)
					{
						BaseView bv = shc.getBaseView();
						if (quickFind && bv instanceof IFindResultsView && bv.getScreenConfig().isQuickFindOrHasQuickFindChild())
						{
							IFindResultsView frv = (IFindResultsView)bv;
							frv.performQuickFind(quickFindQuery, forceRefresh);
						}
						else if (!isAddScreen)
						{
							bv.requestData(forceRefresh);
						}
					}
					else
					{
						PyxisLog.w("Pyxis", "Screen host \"" + control.getControlName() + "\" was not found or was hidden; skipping refresh");
					}
				}
			}
		}
	}
	
	/**
	 * Hide-if-empty rule: a hosted form whose host config asks to hide when empty is set to GONE
	 * on a null or zero-row table, unless it has a selector view or is already GONE. Its parent is
	 * then relaid out and only the on-load script runs. Otherwise the form is made visible again
	 * if its host is visible, and the data is bound on the UI thread.
	 */
	@Override
	public synchronized void updateData(final DataTable newDataTable)
	{
		if ((newDataTable == null || newDataTable.getRowCount() == 0) 
			&& host != null
			&& this.getVisibility() != View.GONE
			&& selectorView == null
			&& host.getControlConfig().IsHideIfEmpty())
		{
			setVisibility(View.GONE);
			host.getParentDataView().relayout();
			runOnLoadScript();
		}
		else
		{
			if (host != null && this.getVisibility() != View.VISIBLE && host.isVisible())
			{
				setVisibility(View.VISIBLE);
				host.getParentDataView().relayout();
			}			
		
			setTitleOverriden(false);

			// Re-enables the controls that requestData disabled for loading, binds the table,
			// shows pending errors, runs the on-load script and rebuilds the gesture shortcut menu
			// from the new context values, in that order.
			activity.runOnUiThread(new Runnable()
			{public void run(){
			    PyxisLog.d("Pyxis", "Enabling form controls");
			    dataView.enableControlsWithLoad();
				dataView.updateData(newDataTable);
				activity.showErrorsAfterCreate();
				runOnLoadScript();
				myDetector.setMenuItems(activity.menuController.getShortcutsForScreen(screenConfig.getID(), dataView.getContextValues(), dataView.getViewConfig()));			
			}});
		}
	}
	
	/**
	 * Posted to the UI thread with a null completion callback; it uses whatever view config is
	 * current when the runnable runs.
	 */
	private void runOnLoadScript()
	{
		activity.runOnUiThread(new Runnable()
		{public void run(){
			LuaScriptEngine.getInstance().runScript(getCurrentViewConfig().getOnLoadScript(), FormView.this, null);
		}});
	}
	
	@Override
	public boolean isDirty()
	{
		if(dataView == null)
			return false;
		else
			return dataView.isDirty();
	}
	
	/**
	 * Save is offered for unsaved edits, or always when the screen config enables save
	 * unconditionally.
	 */
	public boolean isSaveShown()
	{
		return isDirty() || screenConfig.isEnableSaveUnconditionally();
	}

	/**
	 * Authentication screens never prompt, even when dirty.
	 */
	public boolean shouldPromptToSave()
	{
		return isDirty() && !screenConfig.isAuthenticationScreen();
	}
	
	/**
	 * Set when saveData starts building an upload; cleared by onDataResponseSuccess,
	 * onDataResponseError and onLocalDataError. While it is set, further saveData calls do
	 * nothing.
	 */
	private boolean lockSaving;
	
	/**
	 * Builds three maps for the upload: pairs with the operation, primary key, old key values and
	 * upload ID; idValuePairs from the data view; and the data view's upload post data. It then
	 * hands them with title, icon, location and caching info to DataServer.uploadData, with this
	 * view as the response listener.
	 */
	private void saveData()
	{
		//Store the saving state to avoid blistering fast users
		//clicks from overloading me.
		if(!lockSaving)
		{
			lockSaving = true;
			HashMap<String, String> pairs = new HashMap<String, String>();
			HashMap<String, String> idValuePairs = new HashMap<String, String>();
			boolean isAdd = false;
			if (screenConfig.getScreenType() == Enums.EScreenType.ADD)
			{
				isAdd = true;
			}
			
			// Local-update-server-insert mode holds only for ADD screens; for example, a true flag
			// on an UPDATE screen becomes false here and stays false.
			this.isLocalUpdateServerInsert = this.isLocalUpdateServerInsert && isAdd; 
			
			this.dataView.addIDValuePairs(idValuePairs);
			// "I" marks an insert, made by ADD screens, and "U" an update, made by all other
			// screen types.
			pairs.put("op", isAdd ? "I" : "U");
			
			String entityPrimaryKey = null;
			String primaryKeyValue = null;
			// A plain insert takes the key from the parent entity's primary column as held by the
			// parent activity. If that value is missing, the user sees an error and nothing is
			// uploaded.
			if(isAdd && !isLocalUpdateServerInsert)
			{
				Entity crossEntity = screenConfig.getParentEntity();
			
				if(crossEntity != null)
				{
					entityPrimaryKey = crossEntity.getPrimaryColumn();
					primaryKeyValue = activity.getValueFromParent(entityPrimaryKey);
					if (primaryKeyValue == null)
					{
						final String finalIdColumn = entityPrimaryKey;
						activity.runOnUiThread(new Runnable(){
							public void run()
							{
								activity.dismissProgressDialog();
								activity.showErrorDialog("Error", "Unable to save: missing value for parent entity primary column: " + finalIdColumn);
							}
						});
						return;
					}
				}
			}
			else
			{
				Entity entity = screenConfig.getEntity();
				entityPrimaryKey = entity.getPrimaryColumn();
				IContextValues cvs = this.dataView.getContextValues();
				this.dataView.addOldIDValuePairs(pairs); //add all the OLD pk values
				
				if (cvs != null)
					primaryKeyValue = cvs.getValue(entityPrimaryKey);
					
				
				if (primaryKeyValue == null)
				{
					primaryKeyValue = activity.getValueFromParent(entityPrimaryKey);
				}
			}
			
			// In re-insert mode the key value comes from the original values passed in the intent,
			// not from the form.
			if(!isLocalUpdateServerInsert)
			{
				if(primaryKeyValue != null) //this should ONLY be null if this is an A/E screen and no value as been entered yet
				pairs.put(entityPrimaryKey, primaryKeyValue);
			}
			else
			{
				pairs.put(entityPrimaryKey, originalValues.get(entityPrimaryKey));
			}
			
			//pass the uploadID down to the server so that our upload status stuff always works.
			pairs.put("pyxUploadID", getUniqueUploadID());
			// The upload title comes from the screen's title text and the icon from the screen,
			// falling back to the entity's client image when the screen has none.
			HashMap<String, String> pairs2 = dataView.getUploadPostData();
			String title = getTitleText();
			byte[] screenIcon = null;
			
			if (screenConfig.getScreenIcon() == null)
			{
				screenIcon = screenConfig.getEntity().getClientImage();
			}
			else
			{
				screenIcon = screenConfig.getScreenIcon();
			}
			
			boolean isAuth = screenConfig.isAuthenticationScreen();
	
			
			//Used for ADD and "Always Refresh data from server false", 
			//screen caching functionality.
			Intent activityIntent = null;
			String activityTag = null;
			// The intent and tag are passed only for screens that are not ACTION_ONLY and are ADD,
			// LOCAL or PREFILL_AND_LOCAL; otherwise both stay null.
			if(screenConfig.getEditMode() != EEditMode.ACTION_ONLY
				&& (isAdd || dataView.getScreenConfig().getDataBehavior() == EDataBehavior.LOCAL ||dataView.getScreenConfig().getDataBehavior() == EDataBehavior.PREFILL_AND_LOCAL))
				{
					activityIntent = activity.getIntent();
					activityTag = getActivity().getActivityTag();
				}
			
			//IF THIS IS THE UPLOAD STATUS SCREEN,
			//SEE IF WE CAN ALSO REMOVE THE CACHED VERSION OF THIS UPLOAD STATUS SCREEN AND JUST LET
			//THIS "INSTANCE" TAKE ITS PLACE SINCE WE KNOW THAT THE ADD that this screen represnets WAS SUCCESSFUL.
			if(activity.isUploadStatusActivity())
			{
				// A re-upload from the upload status screen first removes the cached upload entry
				// under this screen's cache key, so this save takes its place.
				String cacheKey = activity.getUploadStatusCacheKey();
				CommManager comm = DataServer.Instance().getCommManager();
				comm.removeUpload(cacheKey);
			}
			
			// The location field is whatever fix saveFormData or the location listener stored; it
			// may be null.
			DataServer.Instance().uploadData(screenConfig, getCurrentViewConfig(), title, screenIcon, activityIntent, 
											 activityTag, pairs, idValuePairs, pairs2, isAuth, location, this, activity.isUploadStatusActivity());
			// Reset so the next save may again wait once for a GPS fix.
			this.triedToGetLocationOnSave = false;
		}
	}
	
	/**
	 * Starts an asynchronous fix whose listener resumes the save. Hiding the progress goes to the
	 * activity's root view, because that view shows it. A configured GPS error message forces a
	 * fresh location. When no provider exists the listener is called at once with null.
	 */
	private void tryToGetLocationOnSave()
	{
		 
		 BaseView originalUIView = activity.getRootBaseView();
		 InstantGPSListener.LocationResult saveLocationResult = new FormViewLocationListener(originalUIView);
		
		
		ViewConfig config = getCurrentViewConfig();
		if (config != null)
		{
			showProgress(config.getGpsWaitingMessage());
			
			String gpsErrorMessage = config.getGpsErrorMessage(); 
			boolean mustGetNewLocation = gpsErrorMessage!=null && gpsErrorMessage.length()>0;
			
			boolean bFoundProvider = Device.getInstance().getLocation(saveLocationResult, config.getGpsAccuracy(), config.getGpsWaitTime(), config.getGpsStaleTime(), mustGetNewLocation);
			if(!bFoundProvider)
			{
				//No provider available, so report that no location was found.
				saveLocationResult.gotLocation(null);
			}
		}
	}
	
	/**
	 * Swaps dataView to the content view of the newly selected config. A content view flagged as
	 * needing a UI update is cleared first and its flag reset before the base class handles the
	 * change.
	 */
	@Override
	public synchronized void onViewSelectionChanged(int viewConfigID)
	{
		dataView = (FormDataView)getContentViewForConfig(viewConfigID);
		
		//we need to clear the data now
		int index = indexOfViewConfig(viewConfigID);
		if (contentViewNeedsUIUpdated[index])
		{
			clearUIData(false);
			contentViewNeedsUIUpdated[index] = false;
		}
		
		super.onViewSelectionChanged(viewConfigID);
		
	}
	
	/**
	 * Ends the initializing phase, so later fetches no longer disable the form controls.
	 */
	@Override
	public void onPostCreate()
	{
		super.onPostCreate();
		dataView.onPostCreate();
		initializing = false;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		dataView.onPause();
	}
	
	/**
	 * Hosted sub-screens are not refreshed through requestData(boolean) while the base resume
	 * runs; the flag is restored after the data view resumes.
	 */
	@Override
	public void onResume()
	{
		refreshSubScreens = false;
		
		super.onResume();
		dataView.onResume();
		
		refreshSubScreens = true;
	}
	
	/**
	 * A dirty form is never refreshed on resume, so a reload cannot overwrite unsaved edits.
	 */
	@Override
	public boolean shouldRefreshOnResume()
	{
		return isDirty() ? false : super.shouldRefreshOnResume();
	}
	
	@Override
	public void onDisplayChanged()
	{
		super.onDisplayChanged();
		dataView.onDisplayChanged();
	}

	/**
	 * preventRequest suppresses exactly one initial load. Only a top-level form, with no host,
	 * loads itself here; hosted forms are loaded by their parent's requestData. A "QuickFindQuery"
	 * intent extra turns the initial load into a forced quick find.
	 */
	@Override
	public void onPrepareFinish()
	{
		super.onPrepareFinish();
		
		if (preventRequest)
		{
			preventRequest = false;
		}
		else if (host == null)
		{
			// make initial data request (for deeplinks)
			String query = activity.getIntent().getStringExtra("QuickFindQuery");
			if (query != null)
				performQuickFind(query, true);
			else
				requestData(false);
		}
	}

	/**
	 * Screen ID followed by the current milliseconds, with no separator; for example screen 42 at
	 * 1700000000000 ms gives "421700000000000".
	 */
	private String getUniqueUploadID()
	{
		String screenID = String.valueOf(screenConfig.getID());
		return screenID + System.currentTimeMillis();
	}

	public boolean isSaveConfirmed()
	{
		return saveConfirmed;
	}
	/**
	 * When set, saveFormData starts the save without the confirm dialog.
	 */
	public void setSaveConfirmed(boolean saveConfirmed)
	{
		this.saveConfirmed = saveConfirmed;
	}
	private boolean saveConfirmed;
	
	/**
	 * Runs the checks in order, and the first failure shows an error dialog and returns false. The
	 * order is: list builder minimum rows, association ordinality, required values, required
	 * lookups still loading, parent key on ADD screens, then date ranges. With no view config, or
	 * a config without controls, it returns true straight away.
	 */
	public boolean areFieldsValid()
	{
		if (getCurrentViewConfig() == null) return true;

		if (getCurrentViewConfig().getControls() != null)
		{
			for (Control control : getCurrentViewConfig().getControls())
			{
				if (control != null)
				{
					// hidden controls should never make this check
					EControlType controlType = control.getType();
					// Collapsible and QR fields are never checked.
					if (controlType == EControlType.COLLAPSIBLE_FIELD ||
							controlType == EControlType.QR_FIELD)
						continue;
					
					AbstractFormElement formControl = dataView.getFormControlById(control.getID());
					if (formControl != null)
					{
						if (formControl instanceof ListBuilderControl)
						{
							ListBuilderControl lbc = (ListBuilderControl)formControl;
					        if (!lbc.isMinCardinalityMet())
					        {
								activity.showErrorDialog("Missing Required Field", "The minimum number of rows have not been added.  Unable to save data.");
	
								return false;
					        }
						}
						if (formControl instanceof AssociationControl)
						{
							AssociationControl aControl = (AssociationControl) formControl;
							HashMap<String, String> allCurrentSelectionsForCurrentSelectedOptions = aControl.getCurrentSelections();
				
							if (!aControl.validateOrdinality(allCurrentSelectionsForCurrentSelectedOptions))
							{
								activity.showErrorDialog("Missing Required Association", "You must make an association for: " + aControl.getLabel());
								return false;
							}
						}
						
						// An empty required lookup that is filled from the current location
						// passes; any other empty required field takes focus and fails. A
						// non-empty required lookup still waiting for data also fails.
						String value = formControl.getValue();
						if (formControl.isRequired())
						{
							if(value == null || value.equals("")) 
							{
								if (LookupControl.isLookupControl(control)
										&& ((LookupControl)formControl).isUsingLocation()) 
								{
									continue;
								}
								
								formControl.getInnerControl().requestFocus();
								activity.showErrorDialog("Missing Required Field", "You must enter a value for: " + formControl.getLabel());
								return false;
							}
							else if (LookupControl.isLookupControl(formControl.getControlConfig()) && ((LookupControl)formControl).isWaitingForData())
							{
								activity.showErrorDialog("Required Lookup in Progress", String.format("Values for %s field are not fully populated. Please wait. If there is an error, then discard your changes and re-try.", formControl.getLabel()));
								return false;
							}
						}
					}
				}
			}
		}
		else
		{
			return true;
		}
		
		// The same parent-key lookup that saveData uses for plain inserts, checked here so the
		// user gets a configuration error before any upload starts.
		if (screenConfig.getScreenType() == EScreenType.ADD)
		{
			Entity crossEntity = screenConfig.getParentEntity();
			
			if(crossEntity != null)
			{
				String entityPrimaryKey = crossEntity.getPrimaryColumn();
				String primaryKeyValue = activity.getValueFromParent(entityPrimaryKey);
				
				if (primaryKeyValue == null)
				{
					activity.showErrorDialog("Bad Configuration", String.format("The value for, %s, was not available.", entityPrimaryKey));
					return false;
				}
			}
		}
		
		// Date ranges are checked last, only after every other check has passed.
		return runDateTimeControlValidation();
	
	}

	/**
	 * Compares each date picker's current value, read as a tick count, with its configured min and
	 * max. Both bounds may hold date macros resolved against the current field values, and the raw
	 * text is used when no replacement is returned. For example, min resolving to 1000 with a
	 * field value of 900 fails with the "must be after" message.
	 */
	private boolean runDateTimeControlValidation()
	{
		//now lets see if we also have any DateTime Validation constraints to verify
		AbstractFormElement[] currentControls = getCurrentDataView().getFormControls();
		if(currentControls == null)
			return true;
		
		//this stores all the name-value pairs that are currently on the view 
		HashMap<String,String> keyValuePairs = new HashMap<String, String>();
		populateValues(keyValuePairs);
		
		for (AbstractFormElement element : currentControls)
		{
			if (element instanceof DatePickerControl)
			{
				DatePickerControl control = (DatePickerControl)element;
				String min = control.getControlConfig().getMinValue();
				String max = control.getControlConfig().getMaxValue();
				String name = control.getControlName();
				String label = control.getLabel();
				long controlfieldTicks = -1;
				
				if(min != null && !min.equals(""))
				{
					String minValueContextValues = keyValuePairs.get(name);
					controlfieldTicks = Utilities.longValue(minValueContextValues);
					//need to check macro replace first
					String minValueNoMacroPairs = FormFactory.applyDateMacroReplacement(min, keyValuePairs);
					if (minValueNoMacroPairs == null)
					{
						minValueNoMacroPairs = min;
					}
					
					long minTicks = Utilities.longValue(minValueNoMacroPairs);
					if(minTicks > controlfieldTicks)
					{
						String ticksAsFormattedDateTimeString = control.getTicksAsFormattedString(minTicks);
						Context context = AppController.getAppContext();
						String errorMessage = context.getString(R.string.must_be_after, label, ticksAsFormattedDateTimeString);
						String errorTitle = context.getString(R.string.invalid_date_title);
						activity.showErrorDialog(errorTitle, errorMessage);
						return false;
					}
				}
				if(max != null && !max.equals(""))
				{
					// The field value is parsed here only if the min branch did not already parse
					// it.
					if(controlfieldTicks == -1)
					{
						String maxValueContextValues = keyValuePairs.get(name);
						controlfieldTicks = Utilities.longValue(maxValueContextValues);
					}
					
					//need to check macro replace first
					String maxValueNoMacroPairs = FormFactory.applyDateMacroReplacement(max, keyValuePairs);
					if (maxValueNoMacroPairs == null)
					{
						maxValueNoMacroPairs = max;
					}
					
					long maxTicks = Utilities.longValue(maxValueNoMacroPairs);
					
					if(maxTicks < controlfieldTicks)
					{
						String ticksAsFormattedDateTimeString = control.getTicksAsFormattedString(maxTicks);
						Context context = AppController.getAppContext();
						String errorMessage = context.getString(R.string.must_be_before, label, ticksAsFormattedDateTimeString);
						String errorTitle = context.getString(R.string.invalid_date_title);
						activity.showErrorDialog(errorTitle, errorMessage);
						return false;
					}		
				}
			}
		}
		return true;
	}

	/**
	 * Snapshot of every form control's current value by control name; controls with a null value
	 * are left out.
	 */
	private void populateValues(HashMap<String, String> keyValuePairs)
	{
		AbstractFormElement[] allCurrentControls = getCurrentDataView().getFormControls();
		for (AbstractFormElement control : allCurrentControls)
		{
			String value = control.getValue();
			if(value != null)
				keyValuePairs.put(control.getControlName(), value);
		}
	}

	/**
	 * Each phone entry is a string array: element 1 is stored as the value, and the displayed text
	 * is element 2, a tab, then element 0. Picking an entry resumes the save with that array;
	 * backing out only dismisses the dialog and does not save.
	 */
	private void showPhoneNumberSelectionDialog(final HashMap<String, String> contactInfo, final ArrayList<String[]> phoneNumbers) {
		
		ArrayList<NameValuePair> adapterList = new ArrayList<NameValuePair>(phoneNumbers.size());
		
		for (int i = 0; i < phoneNumbers.size(); i++) 
		{
			String[] phoneNumberSet = phoneNumbers.get(i);
			NameValuePair pair = new NameValuePair();
			
			pair.setValue(phoneNumberSet[1]);
			
			String displayText = String.format("%s:\t%s", phoneNumberSet[2], phoneNumberSet[0]);
			pair.setName(displayText);
					
			adapterList.add(pair);
		}
		
		// The rows are forced to opaque white with black text, whatever the theme.
		ArrayAdapter<NameValuePair> adapter = new ArrayAdapter<NameValuePair>(
				activity, android.R.layout.simple_list_item_single_choice, adapterList) {
					@Override
					public View getView(
							int position,
							View convertView,
							ViewGroup parent) {
						
						View result = super.getView(position, convertView, parent);
						if (result instanceof TextView)
						{
							TextView text = (TextView)result;
							text.setBackgroundColor(0xFFFFFFFF); // opaque white
							text.setTextColor(0xFF000000);    // opaque black
						}
							
						return result;
					}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.select_a_number);
		// -1 starts the dialog with no row selected.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    
		        FormView.this.saveFormData(contactInfo, phoneNumbers.get(item));		    
		        dialog.dismiss();
		    
		    }
		
		});
		AlertDialog alert = builder.create();
		
		// handle when the user cancels by hitting the back button
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog){
				
				dialog.dismiss();
				
			}
			
		});
		
		alert.show();
		
	}
	
	public void saveFormData()
	{
		saveFormData(null, null);
	}
	
	/**
	 * On contact screens the first call, without contact info, launches the contact picker or the
	 * add-contact intent and returns; PickContactCallback calls back in with the contact. That
	 * second call stores the phone number, copies contact values into controls with matching
	 * names, marks them dirty, and continues into the normal save.
	 */
	private void saveFormData(final HashMap<String, String> contactInfo, final String[] phoneNumberSet) {
	
		if (screenConfig.isContactScreen())
		{
			if (contactInfo != null && phoneNumberSet != null)
			{
				ContactAccessor.getInstance().setPhoneNumber(phoneNumberSet, contactInfo);
				
				for (Control control : getCurrentViewConfig().getControls()) {
					
					String value = contactInfo.get(control.getControlName());
					if (value != null) 
					{
						FormControl formControl = dataView.getFormControlById(control.getID());
						if (formControl == null)
							continue;
						
						formControl.setValue(value);
						formControl.setDirty();
					}
				}
			}
			else
			{
				Intent intent;
				if (screenConfig.isContactPicker())
					intent = ContactAccessor.getInstance().getPickContactIntent();
				else
					intent = ContactAccessor.getInstance().getAddContactIntent();
				
				activity.startActivityForResult(intent, new PickContactCallback());
				return;
			}
		}
		
		if (areFieldsValid())
		{
			//try to get a position fix here for any entities that need it.
			ViewConfig config = getCurrentViewConfig();
			if(config != null)
			{
				// Uses a cached fix within the configured accuracy and staleness if there is one.
				// Otherwise, on the first attempt, it starts an asynchronous fix and returns; the
				// listener calls saveFormData again with triedToGetLocationOnSave set, so that
				// second pass saves even without a new fix.
				if(config.isGPSEnabled())
				{
					DeltaLocation loc = Device.getInstance().getLocation(config.getGpsAccuracy(), config.getGpsStaleTime());
					if (loc == null && !triedToGetLocationOnSave)
					{
						//We don't have a quick fix
						tryToGetLocationOnSave();
						//There is a thread waiting to complete the save;
						//so just return.
						
						//One Touch Numbers use the save() method and is sensitive to
						//this behavior.
						return;
					}
					else if (loc != null)
					{
						// The upload sends the fix got for this save.
						location = loc;
					}
				}
			}
			
			//This is used for the thread that is going to setup the save 
			//after we go thru on save script processing.  We do a little behavior with cancelling
			//and this stuff, so we need to thread it.
			FormView view = this;
			
			// Runs on the SaveFormThread: it runs the on-save script with a completion runnable.
			// That runnable shows the waiting dialog and calls saveData unless the script
			// cancelled the save. When the engine does not take the script, the runnable is run
			// directly.
			Runnable r = new Runnable() {
				public void run() {
					Script onSaveScript = getCurrentViewConfig().getOnSaveScript();
					Runnable afterOnSave = new Runnable() 
					{
						public void run() 
						{
							if (LuaScriptEngine.getInstance().getStatus() != IScriptEngine.ScriptStatus.SaveCancelled)
							{
								activity.showProgressDialog(getCurrentViewConfig().getWaitingText());
								saveData();
							}
						}
					};
					
					boolean scriptAdded =  LuaScriptEngine.getInstance().runScript(onSaveScript, view, afterOnSave);
					
					if (!scriptAdded)
						afterOnSave.run();
				}
			};
	
			// The confirm dialog is skipped when the save is already confirmed or no confirm text
			// is set. Otherwise the unstarted save thread goes to the dialog. Macros are replaced
			// only when a '#' appears after the first character, since indexOf must be greater
			// than 0.
			String confirmTitle = "";
			String confirmMessage = getCurrentViewConfig().getConfirmText();
			Thread callThread = new Thread(r, "SaveFormThread");
						
			if (saveConfirmed || confirmMessage == null || "".equals(confirmMessage))
			{
				callThread.start();
			}
			else
			{
				String messageToShow = confirmMessage;
				
				if(messageToShow.indexOf("#") > 0)
					messageToShow = Utilities.replaceMacros(confirmMessage, dataView.getContextValues(), 0, null );
				
				if (messageToShow != null && !"".equals(messageToShow))
					activity.showConfirmDialog( confirmTitle, messageToShow, callThread, null, null, null);
			}
		}
	}
	
	/**
	 * Same as the full overload with navigatingBack false.
	 */
	public void setNextNavigation(int targetScreenID, int targetViewID, Hashtable<String, String> extras, ContextValues contextValues,
								  boolean markMeForDeath, boolean isSave)
	{
		setNextNavigation(targetScreenID, targetViewID, extras, contextValues, markMeForDeath, isSave, false);
	}
	
	public void setNextNavigation(int targetScreenID, int targetViewID, Hashtable<String, String> extras, ContextValues contextValues,
								  boolean markMeForDeath, boolean isSave, boolean navigatingBack)
	{
		myNavTargetScreen = targetScreenID;
		myNavTargetView = targetViewID;
		mNavContextValues = contextValues;
		myNavExtras = extras;
		myKillMeAfterNav = markMeForDeath;
		myIsSave = isSave;
		this.navigatingBack = navigatingBack;
	}
	
	/**
	 * Decides how to leave the form after a successful save or a navigation request, using the
	 * stored target, kill flag and save flag.
	 */
	public void navigateToNextScreen()
	{
		// this is called from the UI thread handler in the activity
		dataView.cleanFields();
		ScreenFlowManager sfm = ScreenFlowManager.getInstance(); 
		EEditMode editMode = screenConfig.getEditMode();

		// heuristics to determine how we are navigating
		if (myIsSave && isNavigatingBack() && !screenConfig.isAuthenticationScreen())
		{
			//We must call the finish callback so if this form is the direct GNB
			//parent, we correctly jump back into the GNB view and not an older
			//instance of that screen.
			sfm.afterSaveCallback();
		}
		else if (myIsSave && !isNavigatingBack())
		{
			GNBActivity gnbActivity = ScreenFlowManager.getInstance().getGNBActivity();
			if (gnbActivity != null)
			{
				ArrayList<String> roots = gnbActivity.getGNBRoots();
				String navigationTag = GNBActivity.createGNBTag(myNavTargetScreen, myNavTargetView, 0);
				
				if (roots != null && roots.contains(navigationTag))
					sfm.setRefreshForGNBRoot(true);
			}
		}

		//Authentication screens always kill themselves when authentication succeeds
		if (screenConfig.isAuthenticationScreen())
		{
			// Zeroing the target makes the later screen-ID check fail, so an authentication screen
			// never navigates forward from here.
			myNavTargetScreen = 0;
			myNavTargetView = 0;
		}

		//Authentication screens or any add screen needs try killing themselves.
		if (screenConfig.isAuthenticationScreen() || screenConfig.getScreenType() == EScreenType.ADD)
		{
			myKillMeAfterNav = true;
		}
		
		// ACTION_ONLY screens are never marked for death and never finished here.
		if (editMode != EEditMode.ACTION_ONLY)
			activity.markForDeath(myKillMeAfterNav);

		//finishing the activity will change the last screen down the stack...
		//so wait to navigate/slide right
		if (screenConfig.isAuthenticationScreen() && !ScreenFlowManager.getInstance().isHandlingUnAuthResponse())
		{
			// Ordering matters: authentication success is finished through the flow manager,
			// unless it is handling an unauthenticated response. Otherwise a target ID of 10 or
			// more navigates forward, and the remaining screens that are not ACTION_ONLY simply
			// finish.
			sfm.finishContentAuthSuccess(screenConfig.getID());
		}
		else if (myNavTargetScreen >= 10)
		{
			sfm.navigateToNextScreen(myNavTargetScreen, myNavTargetView, myNavExtras, mNavContextValues, true, null);
		}
		else if (editMode != EEditMode.ACTION_ONLY)
		{
			activity.finish();
		}
	}
	
	/**
	 * Clears the save lock for every response. Upload (UP) results are handled here on the UI
	 * thread; download results go to the base view.
	 */
	@Override
	public void onDataResponseSuccess(MessageEnvelope envelope)
	{
		lockSaving = false;
		
		if ( envelope.getDataServerRequest().getDirection() == EDataDirection.UP)
		{
			final DataServerRequest request = envelope.getDataServerRequest();
			
			synchronized(request)
			{
				activity.runOnUiThread(new Runnable()
				{public void run() {
					Enums.EUploadMode mode = getCurrentViewConfig().getUploadMode();
					// The success toast is shown for every upload mode except BEST_AVAILABLE and
					// SYNCHRONOUS.
					if (mode != Enums.EUploadMode.BEST_AVAILABLE && mode != Enums.EUploadMode.SYNCHRONOUS)
					{
						showUploadSuccessToast(envelope.getDataServerResponse().getParsedResponse());
					}
					
					//Determine whether or not we have a contact to call while we still have a quick reference
					//to the context values with contact info in them.
					String phoneNum = null;
					// The dial number is read before cleanFields runs. ACTION_ONLY screens read
					// the form's current values, other screens its context values.
					if (shouldWeDial)
					{
						IContextValues contextValuesToUse;
						if (screenConfig.getEditMode() == EEditMode.ACTION_ONLY)
							contextValuesToUse = dataView.getCurrentValues();
						else 
							contextValuesToUse = dataView.getContextValues();
						
						ArrayList<SystemMenuItem> menuItems = activity.menuController.getValidClickToItems(EMenuCommand.COMMAND_DIAL, contextValuesToUse, getCurrentViewConfig(), true);
						if (menuItems != null && menuItems.size() > 0)
							phoneNum = menuItems.get(0).getFieldValue();
					}
					
					//cleanup fields
					dataView.cleanFields();
					activity.dismissProgressDialog();
					// Recording success makes any later error callback for this same request skip
					// its dialog.
					request.setLiveRequestCompletedSuccessfully(true);
					
					//there was data from the server we maybe need to deal with
					DataServerResponse response = envelope.getDataServerResponse();
					// Conditional navigation from the server response always marks this activity
					// for death. It then navigates to the screen and view the response names, with
					// context values built from the response's first row.
					if (response.containsConditionalNavigation())
					{
						if (screenConfig.isAuthenticationScreen())
							ScreenFlowManager.getInstance().setCurrentAuthScreen(screenConfig.getID());
							
						DataTable resp = response.getParsedResponse();
						ArrayList<DataTableRow> rows = resp.getAllRows();
						
						// we always mark for death first here
						activity.markForDeath(true);
						
						// build context values with the parsed response
						ContextValues contextValues = new ContextValues(rows.get(0), null, null, null, null);
						// do navigation with the new context values
						ScreenFlowManager.getInstance().navigateToNextScreen(response.getConditionalNavScreenId(), 
								response.getConditionalNavViewId(), 
								null, 
								contextValues, 
								false, 
								null);
					}
					else
					{
						//if there is no conditional nav, then complete the normal save and try to navigate if 
						//we need to
						if(ScreenFlowManager.getInstance().getCurrentAuthScreen() > 0)
						{
							//since we are authenticating, mark for death since 1) if successful, we don't need it
							//anymore and 2) if not successful, we don't want it hanging.
							activity.markForDeath(true);
							ScreenFlowManager.getInstance().finishContentAuthSuccess(ScreenFlowManager.getInstance().getCurrentAuthScreen());
						}
						else
						{
							navigateToNextScreen();
							if (shouldWeDial && phoneNum != null && phoneNum.length() > 0)
								activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum)));
						}
					}
				}});
			}
		}
		else
		{
			super.onDataResponseSuccess(envelope);
		}
		
	}
	
	/**
	 * The toast text is the first column of the response's first row, or the queued-upload text
	 * when there is no response table. The progress dialog is dismissed either way, and an empty
	 * text shows no toast.
	 */
	private void showUploadSuccessToast(DataTable dt)
	{		
		String uploadMessage = "";
		
		if (dt != null)
		{
			IContextValues row = dt.getRow(0);
			if (row != null)
				uploadMessage = row.getValue(0);
		}
		else
		{	
			uploadMessage = getCurrentViewConfig().getQueueUploadText();
		}
		activity.dismissProgressDialog();
		
		if (uploadMessage != null && uploadMessage.length() > 0)
			activity.showToast(uploadMessage);
	}
	
	/**
	 * Clears the save lock. An upload error is reported only if the same request has not already
	 * been recorded as successful. A download error is passed to the base view, then the form is
	 * rebound to its existing context values unless the view was disposed in the meantime.
	 */
	@Override
	public void onDataResponseError(MessageEnvelope envelope)
	{
		lockSaving = false;
		
		//Check to see if the DIRECTIONS
		//on the data server thread
		//was UP or DOWN;
		//we need to notify the user
		//now that an error has occurred.
		if ( envelope.getDataServerRequest().getDirection() == EDataDirection.UP)
		{
			final DataServerRequest request = envelope.getDataServerRequest();
			
			synchronized(request)
			{
				//If our request is NOT YET COMPLETED,
				//Then we want notify the user and update status
				//if we have the option to do so.  Otherwise, we have ALREADY NOTIFIED
				//THE USER. SO DO NOTHING.
				if(!request.isLiveRequestCompletedSuccessfully())
				{
					activity.dismissProgressDialog();
					activity.showErrorDialog(envelope.getDataServerResponse().getError());
					
					request.setLiveRequestCompletedSuccessfully(false);	
				}
			}
		}
		else
		{
			super.onDataResponseError(envelope);
			activity.runOnUiThread(new Runnable()
			{public void run(){
				if (!isDisposed())
					dataView.updateData(dataView.getContextValues());
			}});
		}	
	}
	
	/**
	 * Clears the save lock and reports the local insert/update failure, using the generic resource
	 * message when the given text is null or blank.
	 */
	@Override
	public void onLocalDataError(String errorMessage)
	{
		lockSaving = false;
		
		activity.dismissProgressDialog();
		ErrorMessage errorMsg = null;
		if(errorMessage == null || errorMessage.trim().length() < 1)
		{
			errorMsg = new ErrorMessage(AppController.getAppContext().getString(R.string.localdata_error_insertupdate));
		}
		else
		{
			errorMsg = new ErrorMessage(errorMessage);
		}
		activity.showErrorDialog(errorMsg);
	}
	
	/**
	 * When the form has unsaved edits that must be confirmed, it shows the save dialog and returns
	 * true so the caller does not switch views yet. Otherwise it returns false and the switch goes
	 * ahead.
	 */
	@Override
	public boolean onPreNavigate(final int index, final View tabControl)
	{
		boolean handled = false;
		FormActivity activity = (FormActivity)this.activity;
		if (shouldPromptToSave())
		{
			PyxDialog.ResultListener formSaveListener = new PyxDialog.ResultListener()
			{
				public void onResult(DialogInterface dialog, int result)
				{
					FormActivity activity = (FormActivity)FormView.this.activity;
					
					// Negative answer: a drop-down selector is set back to the current view, and
					// the switch is abandoned.
					if (result == DialogInterface.BUTTON_NEGATIVE)
					{
						if (tabControl instanceof DropDownView)
							((DropDownView)tabControl).setSelection(((DropDownView)tabControl).getCurrentViewID(), false);
					}
					else if (result == DialogInterface.BUTTON_POSITIVE)
					{
						FormView formView = FormView.this;
						ViewConfig targetViewConfig;
						// Positive answer: dynamic tab hosts count one position more than the view
						// config list, hence index - 1. The form targets the chosen view on this
						// same screen, marks itself for death and saves; navigation happens after
						// the upload succeeds.
						if (tabControl instanceof SelectorView.DynamicTabHost)
							targetViewConfig = formView.getViewConfigAt(index - 1);
						else
							targetViewConfig = formView.getViewConfigAt(index);
						String primaryKey = activity.getEntityPrimaryKey();
						String primaryKeyValue = activity.getCurrentViewEntityPrimaryKeyValue();
						IContextValues formContextValues = formView.getCurrentDataView().getContextValues();
						ContextValues contextValues = null;
						if(formContextValues != null)
							contextValues = formContextValues.getContextValuesObject(formView.getCurrentDataView().getViewConfig().getDefaultValues(), primaryKey, primaryKeyValue, activity.getScreenConfig());
						formView.setNextNavigation(activity.getScreenConfig().getID(), targetViewConfig.getID(), null, contextValues, true, true);
						formView.saveFormData();
					}
					else
					{
						// Any other answer completes the switch without saving.
						if (tabControl instanceof SelectorView.DynamicTabHost)
							((SelectorView.DynamicTabHost)tabControl).setSuperCurrentTab(index);
						else if (tabControl instanceof DropDownView)
							((DropDownView)tabControl).finishOnSelectorChanged(index, true);
					}
				}
			};
			activity.createSaveDialog(formSaveListener).show();
			handled = true;
		}
		
		return handled;
	}

	/**
	 * A dirty form, on an activity without save-and-dial, shows the save-on-refresh dialog only
	 * when save prompt text is configured. Every other case reloads straight away.
	 */
	@Override
	protected void reloadAfterSnapshot()
	{
		FormActivity activity = (FormActivity)this.activity;
		if (shouldPromptToSave() && !activity.isSaveAndDialConfigured())
		{
			if (getCurrentViewConfig().getSavePromptText() != null && getCurrentViewConfig().getSavePromptText().length() > 0)
				activity.showDialog(PyxDialog.SAVE_ON_REFRESH_DIALOG);
			else
				super.reloadAfterSnapshot();
		}
		else
		{
			super.reloadAfterSnapshot();
		}
	}
	
	public void setIsSave(boolean isSave)
	{
		myIsSave = isSave;
	}
	
	
	/**
	 * True for an explicit back navigation, or when no forward target is set; for example a target
	 * screen of 0 counts as back.
	 */
	public boolean isNavigatingBack()
	{
		return navigatingBack || myNavTargetScreen < 10;
	}
	
	/**
	 * Finds the control whose name equals the activity's primary key column. Control IDs below 10
	 * count as not found, giving null. It returns that control's value when the control exists,
	 * else the data view's context value for the key.
	 */
	@Override
	public String getCurrentViewEntityPrimaryKeyValue()
	{
		String result = null;
		
		ViewConfig viewConfig = getCurrentViewConfig();
		if (viewConfig != null)
		{
			String primaryKey = activity.getEntityPrimaryKey();
			int controlID = -1;
			
			for (int i=0; i < viewConfig.getControls().size(); i++)
			{
				Control controlConfig = (Control)viewConfig.getControls().getItemAt(i);
				if (TextUtils.equals(controlConfig.getControlName(), primaryKey))
				{
					controlID = controlConfig.getID();
					break;
				}
			}
			
			if (controlID >= 10)
			{
				FormControl control = dataView.getFormControlById(controlID);
				
				if (control != null)
				{
					return control.getValue();
				}
				else
				{
					IContextValues contextValues = dataView.getContextValues();
					if (contextValues != null)
						return contextValues.getValue(primaryKey);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Add screens get no search view.
	 */
	@Override
	protected void addSearchView()
	{
		// not needed for Add screens
		if (!thisIsAnAddScreen())
			super.addSearchView();
	}
	
	/**
	 * Handles the contact picker or add-contact result; any result other than RESULT_OK is
	 * ignored.
	 */
	private class PickContactCallback implements ActivityCallback
	{
		public void onActivityResult(BaseActivity source, int resultCode, Intent data)
		{	
			if (resultCode == Activity.RESULT_OK)
			{
				Uri contactUri;
				
				// When the result has no intent, the newest contact on the device is used.
				if (data != null)
					contactUri = data.getData();
				else
					contactUri = Utilities.getNewestContactUri();
				
				ArrayList<String> controlNames = new ArrayList<String>();
				
				for (Control control : getCurrentViewConfig().getControls()) 
					controlNames.add(control.getControlName());
				
				
				// With no URI, or one that matches no contact, there is nothing to fill the form from.
				final HashMap<String, String> contactInfo = contactUri == null ? null : ContactAccessor.getInstance().loadContact(activity.getContentResolver(), 
						contactUri, 
						controlNames);
				if (contactInfo == null)
				{
					Toast.makeText(activity.getApplicationContext(), R.string.contact_does_not_exist, Toast.LENGTH_LONG).show();
					return;
				}
				// The contact's ID column selects its phone numbers. Exactly one number saves at
				// once, several open the chooser, and none shows a toast without saving.
				long contactId = Long.valueOf(contactInfo.get("DEVICE_INTEGRATION_CONTACT_ID_COLUMN"));
				final ArrayList<String[]> phoneNumbers = ContactAccessor.getInstance().loadPhoneNumbers(contactId, activity);
				
				if (phoneNumbers.size() == 1)
				{
					saveFormData(contactInfo, phoneNumbers.get(0));
				}
				else if (phoneNumbers.size() > 1)
				{
					showPhoneNumberSelectionDialog(contactInfo, phoneNumbers);
				}
				else 
				{
					Toast.makeText(activity.getApplicationContext(), R.string.contact_has_no_phone_numbers, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	
	/**
	 * Resumes a save that waited for a GPS fix, after first storing the fix (or null) in the
	 * view's location field.
	 */
	private class FormViewLocationListener extends InstantGPSListener.LocationResult {

		private final BaseView _originalView;
		
		public FormViewLocationListener(final BaseView originalView)
		{
			super();
			_originalView = originalView;
		}
				
		
		@Override
		public synchronized void gotLocation(DeltaLocation location)
		{
					FormView.this.location = location;
		        	//Hide the progress indicator
					_originalView.hideProgress();

					
		        	//Did we Get the location result because we are waiting for the save to
		        	//snapshot location, or was this the result of this view being requested?
		        	boolean hasErrorMessage = false;
		        	int viewID = 0;
		        	String gpsErrorMessage = null;
		        	ViewConfig config = getCurrentViewConfig();
		        	
	        		if(config != null)
        			{
	        			viewID = config.getID();
        				gpsErrorMessage = config.getGpsErrorMessage(); 
        				
        				hasErrorMessage = (gpsErrorMessage!=null && gpsErrorMessage.length()>0);
        			}
		        	
		        	//If we did not get a location and if we have an error message, then display it.
		        	if(location == null && hasErrorMessage)
		        	{
		        		PyxisLog.d("PyxisGPS", "Failed to get location on save. Show toast.");
		        		//Show the error message in the toast. Don't proceed.
		        		//GPS state remains in Make Request mode.		        		
		        		_originalView.activity.showToast(gpsErrorMessage);
		        	}
		        	else
		        	{
			        	if(location == null)
						{
							PyxisLog.d("PyxisGPS", "Failed to get location on save.  Proceed with save.");
						}
						else 
						{
			        		
			        		Calendar locationTime = Calendar.getInstance();
			            	locationTime.setTimeInMillis(location.getTime());
			            	// This formatting only builds the debug log line.
			            	SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			            	String fixTimeString = formatter.format(locationTime.getTime());
			            	String msg = "Got a new location: Now at [" + location.getLatitude() + "] by [" + location.getLongitude() + "] at " + fixTimeString;
			        		PyxisLog.d("PyxisGPS", msg);
			        		
			        		// A received fix moves this view's GPS state to LOCATION_RECEIVED.
			        		setViewGPSState(viewID, GPSState.LOCATION_RECEIVED);
						}
		        	
			        	//Proceed with the save.
						triedToGetLocationOnSave = true;
						// With the flag set, this second saveFormData pass no longer waits for a
						// fix.
						saveFormData();
					}
		}
	};



	public void setShouldDial(boolean b)
	{
		shouldWeDial = b;
	}
	
	/**
	 * Binds an empty table first, which may hide a hide-if-empty hosted form, then clears every
	 * hosted sub-screen with the same flag before the base class clears its own state.
	 */
	@Override
	public void clearUIData(boolean setInitialContentFlags)
	{
		PyxisLog.d("Pyxis", "Removing FormView's UI data.");
		updateData(new DataTable());
		
		if(dataView != null)
		{
			ArrayList<ScreenHostControl> screenHosts = dataView.getHosts();
			if(screenHosts != null)
			{
				for(ScreenHostControl currentSH: screenHosts)
				{
					BaseView shView;
					
					if(currentSH == null)
						continue;
					
					shView = currentSH.getBaseView();
					if(shView == null)
						continue;
					
					shView.clearUIData(setInitialContentFlags);
				}
			}
		}
		super.clearUIData(setInitialContentFlags);
	}
	/**
	 * Focus goes to the inner control of the first form control; null when there is no data view
	 * or it has no controls.
	 */
	@Override
	public View getFocusChild()
	{
		return dataView != null && dataView.formControls != null && dataView.formControls.length > 0 ? dataView.formControls[0].getInnerControl() : null;
	}
}
