package com.torbera.NY511.ui.menus;

import android.graphics.Bitmap;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.Entity;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.IFindResultsView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

/**
 * Base for menu entries. setupMenuItem works out navValid and dataNeeded from the target screen
 * config and the context row, and subclasses supply run().
 */
public abstract class BaseMenuItem {

    protected final Enums.EMenuCommand mCommand;
    protected final BaseActivity mActivity;
    protected String mControlData;
    protected String mTitle = "";
    protected String mMenuAlias;
    protected String mFieldValue;
    protected int mColumnIndex;
    protected IContextValues mContextValues;
    protected Screen targetScreenConfig;
    protected int targetScreenID = 0;
    protected int targetViewID = 0;
    protected int targetScreenHostID = 0;
    protected boolean shouldNavigate = true;
    protected char hotKey = '\0';
    protected Enums.EGestureType gesture = Enums.EGestureType.NONE;
    protected boolean navValid = false;
    protected boolean dataNeeded = false;
    protected Bitmap menuItemImageBitmap;
    
    public BaseMenuItem(Enums.EMenuCommand command, String title ) {
    	mActivity = null;
    	mCommand = command;
    	mTitle = title;
    }
    
    public BaseMenuItem(Enums.EMenuCommand command, String title, BaseActivity activity) {
    	mActivity = activity;
    	mCommand = command;
    	mTitle = title;
    }
    
    /**
     * Runs setupMenuItem during construction, while targetScreenID still holds its initial 0 and
     * subclass fields are not yet assigned.
     */
    public BaseMenuItem(Enums.EMenuCommand command, String title,
    		BaseActivity activity, IContextValues contextValue) {
    	mActivity = activity;
		mCommand = command;
		setTitle(title);
		setupMenuItem(contextValue);
	}

	public abstract void run();
    
    public Enums.EMenuCommand getCommand() {
		return mCommand;
	}
    
    public String getTitle() {
		return mTitle;
	}
    
	public void setTitle(String title) {
		this.mTitle = title;
	}
    
    public String getControlData() {
		return mControlData;
	}
	
	public void setControlData(String controlData) {
		this.mControlData = controlData;    
	}
	
	public int getColumnIndex() {
		return mColumnIndex;
	}
	
	public void setColumnIndex(int columnIndex) {
		this.mColumnIndex = columnIndex;
	}
	
	public String getAlias() {
		return mMenuAlias;
	}
	
	public String getFieldValue() {
		return mFieldValue;
	}
	
	/**
	 * Loads the config on first use and caches it. IDs of 0 or below leave it null, and a later
	 * setTargetScreenID does not refresh a config that is already cached.
	 */
	public Screen getTargetScreenConfig() {
		if (targetScreenConfig == null ) {
			if (getTargetScreenID() > 0) {
				targetScreenConfig = DBConfig.getInstance().getScreenConfig(getTargetScreenID());
			}
		}
		return targetScreenConfig;
	}
	
	public int getTargetScreenID() {
		return targetScreenID;
	}
	
	public void setTargetScreenID(int targetScreenID) {
		this.targetScreenID = targetScreenID;
	}
	
	public int getTargetViewID() {
		return targetViewID;
	}
	
	public void setTargetViewID(int targetViewID) {
		this.targetViewID = targetViewID;
	}
	
	public char getHotKey() {
		return hotKey;
	}
	
	public void setHotKey(char hotKey) {
		this.hotKey = hotKey;
	}
	
	public Enums.EGestureType getGesture() {
		return gesture;
	}
	
	public void setGesture(Enums.EGestureType gesture) {
		this.gesture = gesture;
	}
	
	public boolean isNavigationValid() {
		return navValid;
	}
	
	public boolean isDataNeeded() {
		return dataNeeded;
	}
	
	/**
	 * Clears both flags, then returns with navValid false at the first unmet requirement. An early
	 * return also skips the three assignments at the end, so mContextValues keeps its earlier
	 * value.
	 */
	public void setupMenuItem(IContextValues contextValues) {
		dataNeeded = false;
		navValid = false;
		if (FormFactory.isSupportedScreen(getTargetScreenID())) {
			Screen targetScreen = getTargetScreenConfig();
			if (targetScreen != null) {
				// Are we a find screen? Then we require that
				// a find must have just occured
				if (targetScreen.getFindBehavior() && targetScreen.getScreenType() == Enums.EScreenType.ADD) {
					// We require data, but it is OK not to have any data
					// IFF Find Behavior is enabled and we've just found to this screen.
					if (mActivity == null) {
						navValid = false;
						return;
					} else {
						// Since we need a find, we should be subclass of IFindResultsView
						// and it should do the work for us.
						// Lets grab the result screen config
						if (!(mActivity.getRootBaseView() instanceof IFindResultsView)) {
							navValid = false;
							return;
						}
						IFindResultsView findRes = (IFindResultsView)mActivity.getRootBaseView();
						Screen currScreen = mActivity.getScreenConfig();
						int viewId = currScreen.getSearchResultViewID();
						// Falls back to the root view's current view when the screen config names
						// no search result view (ID 0 or below).
						if (viewId <= 0) viewId = mActivity.getRootBaseView().getCurrentViewID();
						if (!findRes.wasFindPerformed(viewId)) {
							navValid = false;
							return;
						}
					}
				}
				// Should have a primary key, but normally does not for Add Screens
				String primaryKey = null;
				Entity targetEnt = targetScreen.getEntity();
				Entity parentEnt = targetScreen.getParentEntity();
				if (contextValues != null) {
					// Non-FORM screens with a parent are keyed by the parent's primary column.
					// FORM screens, and screens without a parent, use the target entity's own
					// column.
					if (parentEnt != null && targetScreen.getScreenType() != Enums.EScreenType.FORM) {
						primaryKey = contextValues.getValue(parentEnt.getPrimaryColumn());
					} else {
						if (targetEnt != null) {
							primaryKey = contextValues.getValue(targetEnt.getPrimaryColumn());						
						}
					}
				} else {
					// We may have a valid primary key from the ScreenFlowManager
					// using it on our parent screen as our navigation aid.
					if (targetScreen.getScreenType() == Enums.EScreenType.ADD &&
						parentEnt != null) {
						String idColumn = parentEnt.getPrimaryColumn();
						// The parent key is wrapped in a one-row table so the filter check and
						// alias macros below read it as the context.
						primaryKey = ScreenFlowManager.getInstance().getCurrentActivity().getValueFromParent(idColumn);
						if (primaryKey != null) {
							// Create a Data Table for our Navigation Parameters
							DataTable dt = new DataTable();
							DataTableColumn pkColumn = dt.newColumn();
							pkColumn.setName(idColumn);
							DataTableRow row = dt.newRow();
							row.setValue(idColumn, primaryKey);
							contextValues = row;
						}
					}
				}
				// Non-empty control data overrides any key found above.
				if (mControlData != null && mControlData.length() > 0) {
					primaryKey = mControlData;
				}
				if (primaryKey == null || primaryKey.length() == 0) {
					// Its allowed to not have a primary key IFF we're
					// adding a screen and that screen is root (ie. no parent)
					if (targetScreen.getScreenType() == Enums.EScreenType.FORM) {
						// If its a FORM and there's a PK then we require data
						// HOWEVER: If its a FIND we might not have a PK but we
						// require data before we use this.
						String targetPK = targetEnt.getPrimaryColumn();
						// A FORM whose entity declares a primary column needs a key, except for
						// the find command.
						if (targetPK != null && targetPK.length() > 0 &&
							mCommand != Enums.EMenuCommand.COMMAND_FIND) {
							PyxisLog.d("PyxisMenus",
								"Does not have required primary key: " + primaryKey +
								" for item: " + this);	
							dataNeeded = true;
							navValid = false;
							return;
						}
					}
					// We require data if we're not root.
					if (parentEnt != null) {
						if (targetScreen.getScreenType() != Enums.EScreenType.ADD) {
							PyxisLog.d("PyxisMenus",
								"Does not have required primary key: " + primaryKey +
								" for item: " + this);	
							dataNeeded = true;
							navValid = false;
							return;
						}
					}
					if (targetScreen.getScreenType() == Enums.EScreenType.ADD &&
						parentEnt != null) {
						PyxisLog.d("PyxisMenus",
							"Does not have required primary key: " + primaryKey +
							" for item: " + this);	
						dataNeeded = true;
						navValid = false;
						return;
					}
				} else {
					// We have a primary key
					dataNeeded = true;
				}

				// Do we need to make sure we have a valid filter field
				// to query the target screen Dataset with?
				String[] filterFields = targetScreen.getAdditionalColumnID();
				// Any filter column marks the item as needing data. A context row is required, or
				// control data when there is exactly one filter.
				if (filterFields != null && filterFields.length > 0) {
					dataNeeded = true;
					boolean canNavigate = false;
					if (contextValues != null) {
						canNavigate = true;
					} else if (filterFields.length == 1) {
						// If there is a single request column and this
						// menu item points to it, we do not need a context
						if (mControlData != null) {
							canNavigate = true;
						}
					}
					if (!canNavigate) {
						PyxisLog.d("PyxisMenus", "Does not have any data for the required filter fields for item: " + this);
						navValid = false;
						return;
					}				
					for (int i=0; i<filterFields.length; i++) {
						String data;
						// The first filter takes control data when present, so with one filter and
						// no context, contextValues is never read. An empty control string still
						// fails.
						if (i == 0 && mControlData != null) {
							data = mControlData;
						} else {
							data = contextValues.getValue(filterFields[i]);
						}
						if (data == null || data.length() == 0) {
							PyxisLog.d("PyxisMenus",
								"Does not have required filter field: " + filterFields[i] +
								" for item: " + this);	
							navValid = false;
							return;
						}
					}			
				}

				// huzzah! We made it!
				navValid = true;
			} else {
				// ERROR
				dataNeeded = false;
				navValid = false;
			}
			mContextValues = contextValues;
			setFieldValue(contextValues);
			setMenuAlias(contextValues);
		}
	}
	
	/**
	 * Priority is control data, then the context value at mColumnIndex, then the root view's
	 * default for that column. The index must be 0 to count-1, so index 3 with 3 values keeps the
	 * control data.
	 */
	protected void setFieldValue(IContextValues contextValues) {
		// First check for ControlData which overrides all
		mFieldValue = mControlData;
		// Then check if the column index is valid
		if ((mFieldValue == null || mFieldValue.length() < 1)			
			&& contextValues != null
			&& mColumnIndex > -1
			&& mColumnIndex < contextValues.getValueCount()) {
			
			// We have valid column from which to read the data
			mFieldValue = contextValues.getValue(mColumnIndex);
			// Check DefaultValues as well
			if ((mFieldValue == null || mFieldValue.length() < 1) && mActivity != null) {
				String columnName = contextValues.getColumnName(mColumnIndex);
				mFieldValue = mActivity.getRootBaseView().getDefaultValues().get(columnName);
			}
		}
	}
	
	// Set MenuAlias (Context Sensitive Item Name)
	protected void setMenuAlias(IContextValues contextValues) {
		// Clearing first forces setupAlias to recompute. The macro pass then expands the alias
		// setupAlias returned.
		mMenuAlias = null;
		String menuTitle = setupAlias();
		if (menuTitle != null && menuTitle.length() > 0) {
			mMenuAlias = Utilities.replaceMacros(menuTitle, contextValues, mColumnIndex, mControlData);			
		}
	}

	/**
	 * Fills mMenuAlias only when it is empty. The title wins, then the view's display name for
	 * navigation with a view ID, then the screen's menu alias. It is empty when there is no screen
	 * config.
	 */
	public String setupAlias() {
		if (mMenuAlias == null || mMenuAlias.length() <= 0) {
			if (mTitle != null) {
				mMenuAlias = mTitle;
			} else {
				Screen screenConfig = getTargetScreenConfig();
				if (screenConfig != null) {
					if (targetViewID != 0 &&
						getCommand() == Enums.EMenuCommand.COMMAND_NAVIGATION) {
						// We were asked to navigate to a particular VIEW.
						// Grab the View Title, if available:
						ViewConfig viewConfig = screenConfig.getView(getTargetViewID());
						if (viewConfig != null) {
							mMenuAlias = viewConfig.getDisplayName();
						}
					} else {
						// Else we're going with the menu alias of the Screen.
						mMenuAlias = screenConfig.getMenuAlias();						
					}
				} else {
					mMenuAlias = "";
				}
			}
		}

		return mMenuAlias;
	}

	/**
	 * Can be null before setMenuAlias runs; the log lines in setupMenuItem run before it.
	 */
	@Override
	public String toString() {
		return mMenuAlias;
	}

	public void setNavigationInvalid() {
		navValid = false;
	}
	

    /**
     * A null bitmap is ignored and the previous image is kept.
     */
    public void setMenuItemImageBitmap(Bitmap gNBMenuIcon) {
		if(gNBMenuIcon != null)
		{
			menuItemImageBitmap = gNBMenuIcon;
		}		
	}

	public Bitmap getMenuItemImageBitmap() {
			
		return menuItemImageBitmap;
	}
	
	public void setupMenuIcon() {
	}

	public void setTargetScreenHostID(int targetScreenHostID) {
		this.targetScreenHostID = targetScreenHostID;
	}

	public void setShouldNavigate(boolean shouldNavigate) {
		this.shouldNavigate = shouldNavigate;		
	}

}
