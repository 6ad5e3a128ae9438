package com.torbera.NY511.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;

import com.torbera.NY511.configobjects.ConfigCollection;
import com.torbera.NY511.configobjects.MenuConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums.EMenuCommand;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.PyxDialog.ResultListener;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.menus.SystemMenuItem;
import com.torbera.NY511.ui.views.FormDataView;
import com.torbera.NY511.ui.views.FormView;
import com.torbera.NY511.ui.views.IListRow;
import com.torbera.NY511.util.Utilities;

import java.util.EnumMap;
import java.util.Hashtable;

/**
 * Derived BaseActivity that houses a FormView.
 *
 */
public class FormActivity extends BaseActivity implements IFormActivity
{
		
	/**
	 * Set by create() and cleared by dispose(); most methods below dereference it without a null
	 * check, so they assume create() has run and dispose() has not.
	 */
	protected FormView formView = null;
	
	/** The master list of DataableRows computed from the ancestor screen.*/
	protected IDataTableRow[] mCallingScreenListData;
	
	/** The last state that the menu was updated, so we can test it for changes to things
	 * where the menu might need updating.*/
	protected String mLastMenuUpdateState;
	
	/** The menu items computed for the last menu update state. */
	private EnumMap<EMenuCommand, BaseMenuItem> menuItems;
	
	
	/**
	 * @see com.torbera.NY511.ui.activity.BaseActivity#loadDataFromPreviousActivity()
	 */
	protected void loadDataFromPreviousActivity()
	{
		// The ancestor's row list is only taken for screens that support next/previous; without it
		// getAdjacentRow finds nothing and no Next/Previous items are offered.
		if (screenConfig.supportsNextPrevious()) {
			mCallingScreenListData = ScreenFlowManager.getCallingViewsData();	
			// Cleared right after reading, so the list is handed over once and a later screen does
			// not pick up stale rows.
			ScreenFlowManager.setCallingViewsData(null);
		}
		super.loadDataFromPreviousActivity();
	}
	
	
	
	/**
	 * isDisposed is set under the same lock that onCreateContextMenu checks, so a context menu
	 * requested after disposal returns without touching the cleared fields.
	 */
	public synchronized void dispose()
	{
		isDisposed = true;
		if (formView != null)
			formView = null;
		mLastMenuUpdateState = null;
		if (menuItems != null) {
			menuItems.clear();
			menuItems = null;
		}
		mCallingScreenListData = null;
		super.dispose();
	}
	
	/**
	 * Builds the FormView and, if the launching Intent carries a non-empty error extra, shows it
	 * at once; a null or empty extra shows nothing.
	 */
	public FormView create(int initialViewID)
	{
		formView = new FormView(this, screenConfig, initialViewID, null);
		
		Intent prevIntent = getIntent();
		if (prevIntent != null) {
			String errorMsg = prevIntent.getStringExtra("com.torbera.NY511.extra.Error");
			if (errorMsg != null && !"".equals(errorMsg))
				showErrorDialog("", errorMsg);
		}
		
		return formView;
	}
	
	
	/**
	 * Return the FormView instance currently being rendered to the screen.
	 * @return FormView instance.
	 */
	public FormView getFormView()
	{
		return formView;
	}
	
	
	
	/**
	 * Requires a current data view. The recorded state string lets the base class detect when the
	 * menu must be rebuilt.
	 */
	protected void initOptionsMenu(Menu menu)
	{
		menuController.setOptionsMenu(menu);
	
		menuController.clearMenu(menu);
		
		menuController.populateMenuForScreen(
				screenConfig.getID(),
				menu,
				formView.getCurrentDataView().getContextValues(),
				formView.getCurrentViewConfig(),
				true);
		
		lastOptionsMenuState = createCurrentStateString();
	}
	
	
	
	/**
	 * Dialog 2 confirms saving before leaving and dialog 11 before a refresh. In both, the
	 * negative button does nothing and the positive button saves with confirmation set. Any other
	 * button skips the save: dialog 2 navigates on, dialog 11 refreshes.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		// confirm saving before leaving the screen
		if (id == PyxDialog.SAVE_DIALOG) {
			PyxDialog.ResultListener formSaveListener = new PyxDialog.ResultListener() {
				public void onResult(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					case DialogInterface.BUTTON_POSITIVE:
						formView.setSaveConfirmed(true);
						formView.saveFormData();
						break;
					default:
						formView.setIsSave(false);
						formView.navigateToNextScreen();
						break;
					}
				}
			};
			dialog = createSaveDialog(formSaveListener);
		}
		
		// confirm saving before a refresh
		else if (id == PyxDialog.SAVE_ON_REFRESH_DIALOG) {
			PyxDialog.ResultListener formRefreshListener = new PyxDialog.ResultListener() {
				public void onResult(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					case DialogInterface.BUTTON_POSITIVE:
						formView.setSaveConfirmed(true);
						formView.saveFormData();
						break;
					default:
						refreshScreen();
					}
				}
			};
			dialog = createSaveDialog(formRefreshListener);
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Convenience method that checks to see if the formview associated with this activity is dirty.
	 * @return true if the form has changed data.
	 * @see IFormView#isDirty()
	 */
	public boolean isDirty()
	{
		return formView.isDirty();
	}
	
	
	/**
	 * Returns false before create() or after dispose(), when formView is null.
	 */
	public boolean shouldPromptToSave()
	{
		return (formView == null) ? false : formView.shouldPromptToSave();
	}

	
	public boolean isSaveShown()
	{
		return formView.isSaveShown();
	}
	
	
	/**
	 * 
	 * <P>
	 * If the form should prompt to save and no "Save & Dial" action is configured, the formview is told that
	 * the next navigation is a save.  If the current view has save prompt text, a confirm alert is shown;
	 * otherwise the formview proceeds to the next screen directly.
	 * <P>
	 * In all other cases the base class handles the back press.
	 * 
	 * @see com.torbera.NY511.ui.activity.BaseActivity#onBackPressed()
	 */
	public void onBackPressed()
	{
		// A configured Save & Dial action suppresses the save prompt, because the user can save
		// through that menu entry instead.
		if (formView.shouldPromptToSave() && (!isSaveAndDialConfigured())) {
			// just set that we want to save
			formView.setNextNavigation(0, 0, null, null, false, true);
			
			// The confirm dialog appears only when the view has non-empty prompt text; otherwise
			// navigation proceeds at once with the save flag already set.
			if (formView.getCurrentViewConfig().getSavePromptText() != null && formView.getCurrentViewConfig().getSavePromptText().length() > 0)
				showDialog(PyxDialog.SAVE_DIALOG);
			else
				formView.navigateToNextScreen();
		}
		else
			super.onBackPressed();
	}
	
	
	/**
	 * A Screen may define its own option menu entry for "Save & Dial".  If this happens, we want to just show the reset of the
	 * option menu without prompting the user to save the form.  The user should have their chance at saving via the option
	 * menu entry.  In this case, we don't bother checking for whether or not the form is dirty.
	 * 
	 * @return true if a "Save & Dial" action is configured for the screen or the current data view.
	 */
	public boolean isSaveAndDialConfigured()
	{
		// Screen-level menus are checked first; the current data view is consulted only when none
		// of them is Save & Dial.
		ConfigCollection<MenuConfig> menus = screenConfig.getMenus();
		for (MenuConfig menuConfig : menus)
			if (menuConfig.getCommandID() == EMenuCommand.COMMAND_SAVE_AND_DIAL)
				return true;
		return formView.getCurrentDataView().isSaveAndDialActionConfigured();
	}	

	
	/**
	 * Some screens enable a friendly "are you sure" prompt for navigating away (usually this is saving a form).
	 * Create and return a classic PyxDialog which is ready to show a confirm alert.
	 * @param formSaveListener the ResultListener to listen for callback events on.
	 * @return an instance of an alert which is prepared to show the user a confirm alert for leaving a Screen.
	 */
	public Dialog createSaveDialog(ResultListener formSaveListener)
	{
		// If the view config has text to be displayed in the alert, use it.
		String messageToShow = formView.getCurrentViewConfig().getSavePromptText();
		
		// Macros are replaced only when a '#' appears after the first character; a prompt whose
		// only '#' is at index 0 is shown unchanged.
		if (messageToShow != null && messageToShow.indexOf("#")>0) {
			messageToShow = Utilities.replaceMacros(messageToShow, formView.getCurrentDataView().getContextValues(), 0, null);
		}
		
		// A null prompt becomes empty so that the default save text resource is used below.
		if (messageToShow == null)
			messageToShow = "";
		
		return PyxDialog.create(
			this,
			getString(R.string.alert_save_title),
			(messageToShow.length() > 0) ? messageToShow : getString(R.string.alert_save_text),
			PyxDialog.MESSAGE_ALERT,
			PyxDialog.DIALOG_YES_NO_CANCEL,
			formSaveListener);
	}
	
	
	/**
	 * Manually activating a navigation operation to come after the current save is completed.
	 * @param screenID set the screen to navigate to
	 * @param viewID set the view to navigate to
	 * @param contextValues The context values that define the context for the ScreenActivity that will be navigated to.
	 * @param markForDeath a flag that indicates the departing view should be destroyed and removed from the ScreenFlowManager.
	 * @param isSave set a boolean flag so we know if the navigation needs to initiate a save action.
	 */
	public void setNextNavigation(int screenID, int viewID, Hashtable<String, String> displayValues, ContextValues contextValues, boolean markForDeath, boolean isSave)
	{
		formView.setNextNavigation(screenID, viewID, displayValues, contextValues, markForDeath, isSave);
	}	
	
	
	
	/**
	 * Overriding base-class method so the form can add its own Save, Next/Previous and Save & Dial
	 * menu items, plus any items supplied by the FormView.  Upload status screens only get a Save item.
	 * 
	 * @see com.torbera.NY511.ui.activity.BaseActivity#getValidMenuItems()
	 */
	public EnumMap<EMenuCommand, BaseMenuItem> getValidMenuItems()
	{
		// The menu set is rebuilt only when the state string changes. The first call always
		// rebuilds, because mLastMenuUpdateState starts null and the new string never is.
		String newState = createCurrentStateString();
		if (!newState.equals(mLastMenuUpdateState)) {

			boolean isUploadStatusActivity = isUploadStatusActivity();
			
			mLastMenuUpdateState = newState;
			EnumMap<EMenuCommand, BaseMenuItem> workingSet;
			// Upload status screens start from an empty map, so none of the base class items
			// appear there.
			if (isUploadStatusActivity)
				workingSet = new EnumMap<EMenuCommand, BaseMenuItem>(EMenuCommand.class);
			else
				workingSet = super.getValidMenuItems();

			IContextValues contextValues = null;
			FormDataView fdv = formView.getCurrentDataView();
			if (fdv != null)
				contextValues = fdv.getContextValues();
				
	        if (isUploadStatusActivity) {
				// only a Save menu item
				SaveMenuItem item1 = new SaveMenuItem(this, contextValues);
				workingSet.put(item1.getCommand(), item1);
	        }
			// exclude these options for the upload status screens
	        else {
				// so we can explicitly provide a save menu entry.
				SaveMenuItem item1 = new SaveMenuItem(this, contextValues);
				// EnumMap holds one item per command, so later puts replace earlier ones.
				// Form-supplied items added last therefore override Save, Next/Previous and Save &
				// Dial.
				workingSet.put(item1.getCommand(), item1);
				
				addNextPrevItems(workingSet);
				
				SaveAndDialMenuItem workingItem = new SaveAndDialMenuItem(this, contextValues);
				workingSet.put(workingItem.getCommand(), workingItem);

				// the form might additionally want to supply their own menu items.
				EnumMap<EMenuCommand, BaseMenuItem> formItems = formView.getValidMenus();	
				if (formItems != null)
					workingSet.putAll(formItems);
	        }
			menuItems = workingSet;
		}
		return menuItems;
	}
	
	/** Store the last "state" of the context values which were applied to the menu at creation time.
	 * If the state changes (due to Dial or whatever) we can force the menu to recreate itself again.
	 * <P>Also watch current screen status, just like BaseActivity.
	 * <P><code>BaseActivity</code>'s lastOptionsMenuState contains any 
	 * values from the activity that might make us need to recreate the options menu.
	 */
	protected String createCurrentStateString()
	{
		String s = super.createCurrentStateString();
		StringBuilder sb = new StringBuilder();
		// -4 marks "no data view or no context values". A row whose values hash to 12345 gives the
		// base string followed by ":12345".
		int dataRowCode = -4;
		FormDataView fdv = formView.getCurrentDataView();
		if (fdv != null) {
			IContextValues row = fdv.getContextValues();
			if (row != null)
				dataRowCode = row.hashCode();
		}
		sb.append(s);
		sb.append(":");
		sb.append(dataRowCode);
		return sb.toString();
	}
	
	
	protected void addNextPrevItems(EnumMap<EMenuCommand, BaseMenuItem> menuitems)
	{
		// Next/Previous needs the parent context's row index; without parent context values
		// neither item is added.
		if (mParentContextValues != null) {
			IDataTableRow nextContext = getAdjacentRow(1, mParentContextValues.getRowIndex());
			IDataTableRow prevContext = getAdjacentRow(-1, mParentContextValues.getRowIndex());
			addNextPreviousIfValid(menuitems, nextContext, EMenuCommand.COMMAND_NEXT);
			addNextPreviousIfValid(menuitems, prevContext, EMenuCommand.COMMAND_PREVIOUS);
		}
	}
	
	
	/**
	 * Return the DataTableRow that is the offset neighbor of whatever CallingScreenList contains at the given index.
	 * <P>If the caller wants to move "forward" in the table, it will pass a positive number for offset, and
	 * obviously "negative" if we want to advance backwards.
	 * @param offset The basic offset (+ or -) from "index" that we want to find data for.
	 * @param index The zero-based index of the row that matches the current form's ContextValues.LastRowIndex value.  
	 * @return null, or an IDataTableRow object copied from the master list.
	 */
	protected IDataTableRow getAdjacentRow(int offset, int index)
	{
		// Returns the array element itself, or null when there is no list or the neighbour falls
		// outside 0..length-1. Rows whose PyxFreezeRow column is "1" are skipped in the same
		// direction, recursively. Example: index 2, offset +1, row 3 frozen and row 4 not, gives
		// row 4. This relies on a non-zero offset; callers pass only +1 and -1.
		IDataTableRow row = null;
		if (mCallingScreenListData != null) {
			// Get the nominal neighbor
			int newIndex = index + offset;
			// Test for the data fitting within range
			if (newIndex > -1 && newIndex < mCallingScreenListData.length) {
				IDataTableRow freezeRow = mCallingScreenListData[newIndex];
				// Rows flagged as frozen are skipped
				if (freezeRow != null && freezeRow.getTable() != null && freezeRow.getTable().hasColumn("PyxFreezeRow")) {
					String freezeIt = freezeRow.getValue("PyxFreezeRow");
					if (freezeIt != null && freezeIt.equals("1")) {
						row = getAdjacentRow(offset, newIndex);
						return row;
					} 
				}
				row = mCallingScreenListData[newIndex];
				
			}
		}
		return row;
	}
	

	
	private void addNextPreviousIfValid(
			EnumMap<EMenuCommand, BaseMenuItem> menuitems, 
			IContextValues contextValues,
			EMenuCommand commandType)
	{
		// No item is added for a missing neighbour or when the item reports navigation as invalid.
		if (contextValues != null) {
			// The target is the current screen and view, which is reloaded with the neighbouring
			// row.
			NextPrevMenuItem npmi = new NextPrevMenuItem(commandType, this, contextValues, screenID, formView.getCurrentViewID());
			if (npmi.isNavigationValid())
				menuitems.put(npmi.getCommand(), npmi);
		}
	}
	
	
	
	

	/**
	 *
	 * <P>Many views derived from FormView have ListRow objects (TableLayout rows that contain data
	 * fields) that want to put something relevant onto context menus.<br>  That logic goes here
	 * since the lower-level ListRow object doesn't have the ability to manipulate this menu.
	 * <P>Calling populateMenuForScreen() will let the MenuController make a menu to its liking.
	 * 
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		// Exits early once dispose() has run; the lock matches the synchronized dispose().
		synchronized (this) {
			if (isDisposed)
				return;
		}
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		
		// Only list rows supply a context menu. The header shows the entity's name-column value
		// when it is non-empty.
		if (info != null && info.targetView != null && info.targetView instanceof IListRow) {
			IListRow listRow = (IListRow) info.targetView;
			IDataTableRow contextValues = listRow.getDataRow();
			Screen config = listRow.getScreenConfig();
			ViewConfig viewConfig = listRow.getViewConfig();
			
			String nameColumn = config.getEntity().getNameColumn();
			if (nameColumn != null) {
				String nameTag = contextValues.valueAtColumn(nameColumn);
				if (nameTag != null && nameTag.length() > 0)
					menu.setHeaderTitle(nameTag);
			}
			
			menuController.populateMenuForScreen(config.getID(), menu, contextValues, viewConfig, true);
		}
	}
	
	
	
	protected final class NextPrevMenuItem extends SystemMenuItem
	{
		protected final IContextValues mContextValues;
		
		
		public NextPrevMenuItem(EMenuCommand command, BaseActivity activity, IContextValues contextValues, int targetScreenID, int targetViewID)
		{
			// Created with no shortcut and an empty title; setupMenuItem derives the rest from the
			// context values.
			super(command, (char)0, "", activity);
			mContextValues = contextValues;
			this.targetScreenID = targetScreenID;
			this.targetViewID = targetViewID;
			setupMenuItem(contextValues);
		}

		
		
		public void run()
		{
			// Moving to a neighbour always marks the departing view for death.
			boolean markMeForDeath = true;
			
			String entityPrimaryKey = mActivity.getEntityPrimaryKey();
			String entityKeyValue = mActivity.getCurrentViewEntityPrimaryKeyValue();
			ContextValues liveRow = null;
			if (mContextValues != null)
				liveRow = mContextValues.getContextValuesObject(mActivity.getRootBaseView().getDefaultValues(), entityPrimaryKey, entityKeyValue, getTargetScreenConfig());
			// Hands the row list back so the next form instance can offer Next/Previous again
			// through loadDataFromPreviousActivity.
			ScreenFlowManager.setCallingViewsData(mCallingScreenListData);
			formView.setNextNavigation(FormActivity.this.screenConfig.getID(), formView.getCurrentViewID(), null, liveRow, markMeForDeath, false);
			
			// This little block forces menu/next to prompt for a save before we outta here.
			if (formView.getCurrentDataView().isDirty())
				FormActivity.this.showDialog(PyxDialog.SAVE_DIALOG);
			else
				formView.navigateToNextScreen();
		}
		
	}
	
	
	
	
	
	
	
	/** 
	 * Very simple class for launching the Save & Dial menu option.  It flags the form to dial,
	 * then saves the form data.
	 */
	protected final class SaveAndDialMenuItem extends SystemMenuItem
	{
		protected final IContextValues mContextValues;
		
		/**
		 * Tiny preliminary setup to let us manually add this menu item to the collection without any trips to
		 * the underlying database.
		 * @param parentActivity
		 */
		public SaveAndDialMenuItem(BaseActivity parentActivity, IContextValues contextValues)
		{
			super(EMenuCommand.COMMAND_SAVE_AND_DIAL, (char)0, "", parentActivity);
			mContextValues = contextValues;
			setupMenuItem(contextValues);
		}



		public void run()
		{
			int targetScreen = 0;
			int targetView = 0;
			// Without valid navigation the targets stay 0.
			if (navValid) {
				targetScreen = getTargetScreenID();
				targetView = getTargetViewID();
			}

			// authentication screens are marked for death when navigating away
			boolean markMeForDeath = false;
			if (FormActivity.this.screenConfig != null && FormActivity.this.screenConfig.isAuthenticationScreen())
				markMeForDeath = true;
			
			
			String entityPrimaryKey = mActivity.getEntityPrimaryKey();
			String entityKeyValue = mActivity.getCurrentViewEntityPrimaryKeyValue();
			ContextValues liveRow = null;
			if (mContextValues != null)
				liveRow = mContextValues.getContextValuesObject(mActivity.getRootBaseView().getDefaultValues(), entityPrimaryKey, entityKeyValue, getTargetScreenConfig());
			
			// The dial flag and next navigation are set before the save starts, so they are in
			// place when it completes.
			formView.setShouldDial(true);
			formView.setNextNavigation(targetScreen, targetView, null, liveRow, markMeForDeath, true);
			formView.saveFormData();

		}
	}





	/** 
	 * Very simple class for launching the Save menu option.  We have this here so we can control
	 * whether or not the menu item shows up.
	 */
	protected final class SaveMenuItem extends SystemMenuItem
	{
		protected final IContextValues mContextValues;
		
		/**
		 * Tiny preliminary setup to let us manually add this menu item to the collection without any trips to
		 * the underlying database.
		 * @param parentActivity
		 */
		public SaveMenuItem(BaseActivity parentActivity, IContextValues contextValues)
		{
			super(EMenuCommand.COMMAND_SAVE, (char)0, "", parentActivity);
			mContextValues = contextValues;
			setupMenuItem(contextValues);
		}



		public void run()
		{
			int targetScreen = 0;
			int targetView = 0;
			if (navValid) {
				targetScreen = getTargetScreenID();
				targetView = getTargetViewID();
			}

			// authentication screens are marked for death when navigating away
			boolean markMeForDeath = false;
			if (FormActivity.this.screenConfig != null && FormActivity.this.screenConfig.isAuthenticationScreen())
				markMeForDeath = true;
			
			
			String entityPrimaryKey = mActivity.getEntityPrimaryKey();
			String entityKeyValue = mActivity.getCurrentViewEntityPrimaryKeyValue();
			ContextValues liveRow = null;
			if (mContextValues != null)
				liveRow = mContextValues.getContextValuesObject(mActivity.getRootBaseView().getDefaultValues(), entityPrimaryKey, entityKeyValue, getTargetScreenConfig());
			

			// Same as Save & Dial but without the dial flag; navigation follows the save.
			formView.setNextNavigation(targetScreen, targetView, null, liveRow, markMeForDeath, true);
			formView.saveFormData();

		}
	}


	
	
	
	@Override
	public AbstractFormElement getFormControlByID(int controlID)
	{
		// Search order: the current data view's own controls, then its screen hosts, then the
		// activity's lookup control. Returns null when there is no current data view.
		FormDataView currentFormDataView = formView.getCurrentDataView();
		AbstractFormElement rc;
		if (currentFormDataView == null)
			rc = null;
		else {
			rc = currentFormDataView.getFormControlById(controlID);
			if (rc == null) {
				rc = currentFormDataView.findFormControlWithinScreenHosts(controlID);
			}
			if (rc == null)
				rc = (AbstractFormElement) getLookupControl();
		}
		return rc;
	}

	
}
