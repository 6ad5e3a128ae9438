/*
 * Reads one view's configuration row from a database cursor into typed fields and holds the view's
 * controls, loaded in ViewID then ControlOrder order. The constructor fills the fields through
 * populate, then loads the controls, then resolves date macros in their upload defaults; that
 * order matters because the macro pass reads the loaded controls. Lookups by control name, by
 * parent control and for a header pane are built on first use and cached in fields. Text settings
 * stored as "0" are swapped for application-wide defaults from DBConfig when read. Script IDs are
 * turned into EventScript objects on demand.
 */
package com.torbera.NY511.configobjects;

import android.database.Cursor;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.constant.Enums.ECacheType;
import com.torbera.NY511.constant.Enums.EControlType;
import com.torbera.NY511.constant.Enums.EDrilldownBehavior;
import com.torbera.NY511.constant.Enums.EExtendedDataMode;
import com.torbera.NY511.constant.Enums.EGpsAccuracy;
import com.torbera.NY511.constant.Enums.EGraphType;
import com.torbera.NY511.constant.Enums.EPane;
import com.torbera.NY511.constant.Enums.EUploadMode;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class interprets the view configuration data into more usable types.
 */
@ConfigSection(name = "ViewConfig", primaryKey = "ViewID")
public class ViewConfig extends ConfigBase
{

    /**
     * Column names that populate(Cursor) passes to the Utilities column readers; each must match a
     * column of the view configuration table exactly, or that setting is read from the wrong
     * column.
     */
    private final static String savePromptTextName = "SavePromptText";
    private final static String viewIDName = "ViewID";
    private final static String screenIDName = "ScreenID";
    private final static String viewNameName = "ViewName";
    private final static String displayNameName = "DisplayName";
    private final static String queryFirstName = "QueryFirst";
    private final static String cacheTypeName = "CacheType";
    private final static String pollingIntervalName = "PollingInterval";
    private final static String shortNameName = "ShortName";
    private final static String isPredCachingName = "IsPredCaching";
    private final static String hasAggregateFormulaName = "HasAggregateFormula";
    private final static String frozenColumnCountName = "FrozenColumnCount";
    private final static String changeDetectionName = "ChangeDetection";
    private final static String labelWidthName = "LabelWidth";
    private final static String autoDrilldownName = "AutoDrilldown";
    private final static String numberOfRowsOnViewName = "NumberOfRowsOnView";
    private final static String columnPaddingName = "ColumnPadding";
    private final static String rowPaddingName = "RowPadding";
    private final static String showHeaderRowName = "ShowHeaderRow";
    private final static String extendedDataModeName = "ExtendedDataMode";
    private final static String showExtendedDataOnlyName = "ShowExtendedDataOnly";
    private final static String searchResultName = "SearchResult";
    private final static String onLoadScriptIDName = "OnLoadScriptID";
    private final static String onSaveScriptIDName = "OnSaveScriptID";
    private final static String graphTypeName = "GraphType";
    private final static String uploadModeName = "UploadMode";
    private final static String waitingTextName = "WaitingText";
    private final static String queueUploadTextName = "QueueUploadText";
    private final static String displayListViewsName = "DisplayListViews";
    private final static String confirmTextName = "ConfirmText";
    private final static String extendedDataModeRotatedName = "ExtendedDataModeRotated";
    private final static String touchExtendedDataModeName = "TouchExtendedDataMode";
    private final static String forcedFieldCountName = "ForcedFieldCount";
    private final static String alternateViewIDName = "AlternateViewID";
    private final static String alternateScreenIDName = "AlternateScreenID";
    private final static String drilldownBehaviorName = "DrilldownBehavior";
    private final static String groupByFirstSortName = "GroupByFirstSort";
    private final static String moreMenuStyleIDName = "MoreMenuStyleID";
    private final static String emptyDataTextName = "EmptyDataText";
    private final static String rowSeparatorColorName = "RowSeparatorColor";
    private final static String recentlyViewedItemListName = "RecentlyViewedItemList";
    private final static String enableGpsName = "EnableGps";
    private final static String gpsWaitMessageName = "GpsWaitMessage";
    private final static String gpsErrorMessageName = "GpsErrorMessage";
    private final static String gpsWaitTimeName = "GpsWaitTime";
    private final static String gpsStaleTimeName = "GpsStaleTime";
    private final static String clientSideSQLName = "ClientSideSQL";
    private final static String viewOrderName = "ViewOrder";
    private final static String onRowWillAddScriptIDName = "OnRowWillAddScriptID";
    private final static String onRowWasAddedScriptIDName = "OnRowWasAddedScriptID";
    private final static String onRowWillDeleteScriptIDName = "OnRowWillDeleteScriptID";
    private final static String onRowWasDeletedScriptIDName = "OnRowWasDeletedScriptID";
    private static final long serialVersionUID = 6030666398333739074L;
    /**
     * Fallback returned by getGpsWaitTime whenever the stored wait time is below 1, for example a
     * column holding 0 or a negative number.
     */
    public static final int DEFAULT_GPS_WAIT_TIME = 60;

    /**
     * A stored text setting equal to this marker means "use the application default"; each text
     * getter compares against it and then reads the matching AppProperty from DBConfig instead.
     */
    private final static String USE_DEFAULT_TEXT = "0";

    private String displayName;
    private boolean queryFirst;
    private ECacheType cacheType;
    private int pollingInterval;
    private String shortName;
    private boolean predictiveCaching;
    private boolean aggregateFormula;
    private int frozenColumnCount;
    private boolean changeDetection;
    private int labelWidth;
    private boolean autoDrilldown;
    private int numberOfRowsOnView;
    private int columnPadding;
    private int rowPadding;
    private boolean showHeaderRow;
    private EExtendedDataMode extendedDataMode;
    private boolean showExtendedDataOnly;
    private boolean searchResult;
    private int onLoadScriptID;
    private int onSaveScriptID;
    private EGraphType graphType;
    private EUploadMode uploadMode;
    private String waitingText;
    private String queueUploadText;
    private String confirmText;
    /**
     * Filled from the DisplayListViews column; the field name and the column name differ.
     */
    private boolean displayListViewsOnFind;
    private EExtendedDataMode extendedDataModeRotated;
    private EExtendedDataMode touchExtendedDataMode;
    private int forcedFieldCount;
    private String alternateViewID;
    private String alternateScreenID;
    private String savePromptText;
    private EDrilldownBehavior drillDownBehavior;
    private boolean groupByFirstSort;
    /**
     * Filled from the MoreMenuStyleID column.
     */
    private int moreStyleID;
    private String emptyDataText;
    private int rowSeparatorColor;
    /**
     * Filled from the RecentlyViewedItemList column.
     */
    private boolean isRecentItemList;
    /**
     * Filled from the EnableGps column; isGPSEnabled compares this against DISABLE_GPS.
     */
    private EGpsAccuracy gpsAccuracy;
    private String gpsWaitingMessage;
    private String gpsErrorMessage;
    /**
     * Both hold the raw column values; getGpsWaitTime applies DEFAULT_GPS_WAIT_TIME, while
     * getGpsStaleTime returns its value unchanged.
     */
    private long gpsWaitTime, gpsStaleTime;
    private String viewName;
    private String clientSideSQL;
    private int viewOrder;
    /**
     * The four row event script IDs are set only by populate(Cursor) through private setters;
     * callers can read them but cannot change them.
     */
    private int onRowWillAdd;
    private int onRowWasAdded;
    private int onRowWillDelete;
    private int onRowWasDeleted;

    // memory structures
    private ArrayConfigCollection<Control> controls;
    /**
     * Boxed so that null can mean "not computed yet"; controlsContainHeader fills it on its first
     * call and returns the stored value afterwards.
     */
    private Boolean headerConfigured;
    /**
     * Built on the first getControlByName call from the controls present at that time; later calls
     * reuse it.
     */
    private HashMap<String, Control> mControlsByName = null;
    /**
     * Maps a parent control ID to its child controls in control order; built on the first
     * getChildControls call and set back to null by populate(Cursor) so that it is rebuilt.
     */
    private HashMap<Integer, ArrayList<Control>> mParentChildControls;

    //this constant need to be set to 49 to deal with null (configured) values in all configured fields
    private final Integer maxNumberOfColumnsFor73 = 49;
    /**
     * Column-count thresholds checked in ascending order by populate(Cursor); each gate must pass
     * before the next group of columns is read.
     */
    private final Integer maxNumberOfColumnsFor72 = 46;
    private final Integer maxNumberOfColumnsFor71 = 38;
    private final Integer maxNumberOfColumnsFor70 = 33;

    /**
     * Builds a view by its ID. The fields are filled first, the controls are loaded second, and
     * the default macros are resolved last, because resolveDefaultMacros walks the controls
     * collection.
     */
    public ViewConfig(int viewID)
    {
        super(viewID);

        //do this manually, so we can handle errors
        populate();
        //load controls
        String orderBy = viewIDName + ", ControlOrder";
        // Loads the controls whose ViewID equals this view's ID, sorted by ViewID and then
        // ControlOrder. That order defines the indexes used by getItemAt, getClickToCommands and
        // every first-match search below.
        controls = new ArrayConfigCollection(viewID, ViewConfig.viewIDName, Control.class, orderBy);
        try
        {
            controls.populate();
        }
        catch (BadConfigException be)
        {
            // A failed control load is only printed. Construction carries on, so
            // resolveDefaultMacros still runs over whatever the collection holds.
            be.printStackTrace(); //TODO: toast here?
        }
        // Must come after controls.populate(), because it reads and rewrites each control's upload
        // default.
        resolveDefaultMacros();
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public boolean isQueryFirst()
    {
        return queryFirst;
    }

    public void setQueryFirst(boolean queryFirst)
    {
        this.queryFirst = queryFirst;
    }

    public ECacheType getCacheType()
    {
        return cacheType;
    }

    /**
     * The raw column text is turned into an ECacheType by ECacheType.convert; callers only ever
     * see the enum.
     */
    public void setCacheType(String cacheType)
    {
        // Convert database value to enum here
        this.cacheType = ECacheType.convert(cacheType);
    }

    public int getPollingInterval()
    {
        return pollingInterval;
    }

    public void setPollingInterval(int pollingInterval)
    {
        this.pollingInterval = pollingInterval;
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }

    public boolean isPredictiveCaching()
    {
        return predictiveCaching;
    }

    public void setIsPredCaching(boolean predictiveCaching)
    {
        this.predictiveCaching = predictiveCaching;
    }

    public boolean isAggregateFormula()
    {
        return aggregateFormula;
    }

    public void setHasAggregateFormula(boolean aggregateFormula)
    {
        this.aggregateFormula = aggregateFormula;
    }

    public int getFrozenColumnCount()
    {
        return frozenColumnCount;
    }

    public void setFrozenColumnCount(int frozenColumnCount)
    {
        this.frozenColumnCount = frozenColumnCount;
    }

    public boolean isChangeDetection()
    {
        return changeDetection;
    }

    public void setChangeDetection(boolean changeDetection)
    {
        this.changeDetection = changeDetection;
    }

    public int getLabelWidth()
    {
        return labelWidth;
    }

    public void setLabelWidth(int labelWidth)
    {
        this.labelWidth = labelWidth;
    }

    public boolean isAutoDrilldown()
    {
        return autoDrilldown;
    }

    public void setAutoDrilldown(boolean autoDrilldown)
    {
        this.autoDrilldown = autoDrilldown;
    }

    public int getNumberOfRowsOnView()
    {
        return numberOfRowsOnView;
    }

    public void setNumberOfRowsOnView(int numberOfRowsOnView)
    {
        this.numberOfRowsOnView = numberOfRowsOnView;
    }

    public int getColumnPadding()
    {
        return columnPadding;
    }

    public void setColumnPadding(int columnPadding)
    {
        this.columnPadding = columnPadding;
    }

    public int getRowPadding()
    {
        return rowPadding;
    }

    public void setRowPadding(int rowPadding)
    {
        this.rowPadding = rowPadding;
    }

    public boolean showHeaderRow()
    {
        return showHeaderRow;
    }

    public void setShowHeaderRow(boolean showHeaderRow)
    {
        this.showHeaderRow = showHeaderRow;
    }

    public EExtendedDataMode getExtendedDataMode()
    {
        return extendedDataMode;
    }

    /**
     * A DEFAULT result is replaced by LIST, so getExtendedDataMode never returns DEFAULT once this
     * setter has run. populate(Cursor) calls this before the rotated and touch setters, because
     * those fall back to the value set here.
     */
    public void setExtendedDataMode(String extendedDataMode)
    {
        this.extendedDataMode = EExtendedDataMode.convert(extendedDataMode);
        if (this.extendedDataMode == EExtendedDataMode.DEFAULT)
        {
            this.extendedDataMode = EExtendedDataMode.LIST;
        }
    }

    public boolean isShowExtendedDataOnly()
    {
        return showExtendedDataOnly;
    }

    public void setShowExtendedDataOnly(boolean showExtendedDataOnly)
    {
        this.showExtendedDataOnly = showExtendedDataOnly;
    }

    public boolean isSearchResult()
    {
        return searchResult;
    }

    public void setSearchResult(boolean searchResult)
    {
        this.searchResult = searchResult;
    }

    public int getOnLoadScriptID()
    {
        return onLoadScriptID;
    }

    public void setOnLoadScriptID(int onLoadScriptID)
    {
        this.onLoadScriptID = onLoadScriptID;
    }

    public int getOnSaveScriptID()
    {
        return onSaveScriptID;
    }

    public void setOnSaveScriptID(int onSaveScriptID)
    {
        this.onSaveScriptID = onSaveScriptID;
    }

    /**
     * Script IDs below 10 give null without asking DBConfig; any other ID is looked up. For
     * example, an ID of 0 gives null and an ID of 12 gives getEventScript(12).
     */
    public EventScript getOnLoadScript()
    {
        return (getOnLoadScriptID() < 10) ? null : DBConfig.getInstance().getEventScript(getOnLoadScriptID());
    }

    /**
     * Same rule as getOnLoadScript: an on-save ID below 10 gives null, otherwise DBConfig looks up
     * the script by that ID.
     */
    public EventScript getOnSaveScript()
    {
        return (getOnSaveScriptID() < 10) ? null : DBConfig.getInstance().getEventScript(getOnSaveScriptID());
    }

    public EGraphType getGraphType()
    {
        return graphType;
    }

    public void setGraphType(String graphType)
    {
        this.graphType = EGraphType.convert(graphType);
    }

    public void setUploadMode(String uploadMode)
    {
        this.uploadMode = EUploadMode.convert(uploadMode);
    }

    public EUploadMode getUploadMode()
    {
        return uploadMode;
    }

    /**
     * A stored value of "0" returns the DEFAULT_WAITING_TEXT application property. A null value
     * returns null, and any other text is returned as stored.
     */
    public String getWaitingText()
    {
        //TODO: refactor with a general-use form for resolveAppProperty(String propText, int defaultPropNumber);
        return (waitingText != null && waitingText.equals(USE_DEFAULT_TEXT)) ? DBConfig.getInstance().getAppPropertyString(AppProperty.DEFAULT_WAITING_TEXT) : waitingText;
    }

    public void setWaitingText(String waitingText)
    {
        this.waitingText = waitingText;
    }

    /**
     * Same rule as getWaitingText: "0" maps to DEFAULT_QUEUE_UPLOAD_TEXT, and null or any other
     * text is returned unchanged.
     */
    public String getQueueUploadText()
    {
        //TODO: refactor with a general-use form for resolveAppProperty(String propText, int defaultPropNumber);
        return (queueUploadText != null && queueUploadText.equals(USE_DEFAULT_TEXT)) ? DBConfig.getInstance().getAppPropertyString(AppProperty.DEFAULT_QUEUE_UPLOAD_TEXT) : queueUploadText;
    }

    public void setQueueUploadText(String queueUploadText)
    {
        this.queueUploadText = queueUploadText;
    }

    /**
     * "0" maps to the DEFAULT_CONFIRM_TEXT application property; null or any other text is
     * returned as stored.
     */
    public String getConfirmText()
    {
        //TODO: refactor with a general-use form for resolveAppProperty(String propText, int defaultPropNumber);
        return (confirmText != null && confirmText.equals(USE_DEFAULT_TEXT)) ? DBConfig.getInstance().getAppPropertyString(AppProperty.DEFAULT_CONFIRM_TEXT) : confirmText;
    }

    public void setConfirmText(String confirmText)
    {
        this.confirmText = confirmText;
    }

    public void setSavePromptText(String savePromptText)
    {
        this.savePromptText = savePromptText;
    }

    /**
     * "0" maps to the DEFAULT_SAVE_PROMPT_TEXT application property; null or any other text is
     * returned as stored.
     */
    public String getSavePromptText()
    {
        //TODO: refactor with a general-use form for resolveAppProperty(String propText, int defaultPropNumber);
        return (savePromptText != null && savePromptText.equals(USE_DEFAULT_TEXT)) ? DBConfig.getInstance().getAppPropertyString(AppProperty.DEFAULT_SAVE_PROMPT_TEXT) : savePromptText;
    }

    public boolean isDisplayListViewsOnFind()
    {
        return displayListViewsOnFind;
    }

    public void setDisplayListViewsOnFind(boolean displayListViewsOnFind)
    {
        this.displayListViewsOnFind = displayListViewsOnFind;
    }

    public EExtendedDataMode getExtendedDataModeRotated()
    {
        return extendedDataModeRotated;
    }

    /**
     * A DEFAULT result copies the current extendedDataMode. That field has already had DEFAULT
     * turned into LIST, so if both columns hold the default, the rotated mode becomes LIST as
     * well.
     */
    public void setExtendedDataModeRotated(String extendedDataModeRotated)
    {
        this.extendedDataModeRotated = EExtendedDataMode.convert(extendedDataModeRotated);
        if (this.extendedDataModeRotated == EExtendedDataMode.DEFAULT)
        {
            this.extendedDataModeRotated = this.extendedDataMode;
        }
    }

    public EExtendedDataMode getTouchExtendedDataMode()
    {
        return touchExtendedDataMode;
    }

    /**
     * Both DEFAULT and ALTERNATE_VIEW fall back to extendedDataMode, so the touch mode never ends
     * up as either of those two values.
     */
    public void setTouchExtendedDataMode(String touchExtendedDataMode)
    {
        this.touchExtendedDataMode = EExtendedDataMode.convert(touchExtendedDataMode);
        if (this.touchExtendedDataMode == EExtendedDataMode.DEFAULT || this.touchExtendedDataMode == EExtendedDataMode.ALTERNATE_VIEW)
        {
            this.touchExtendedDataMode = this.extendedDataMode;
        }
    }

    public int getForcedFieldCount()
    {
        return forcedFieldCount;
    }

    public void setForcedFieldCount(int forcedFieldCount)
    {
        this.forcedFieldCount = forcedFieldCount;
    }

    public void setMoreStyleID(int moreStyle)
    {
        this.moreStyleID = moreStyle;
    }

    public int getMoreStyleID()
    {
        return this.moreStyleID;
    }

    public String getAlternateViewID()
    {
        return alternateViewID;
    }

    public void setAlternateViewID(String alternateViewID)
    {
        this.alternateViewID = alternateViewID;
    }

    public String getAlternateScreenID()
    {
        return alternateScreenID;
    }

    public void setAlternateScreenID(String alternateScreenID)
    {
        this.alternateScreenID = alternateScreenID;
    }

    public void setDrillDownBehavior(String drillDownBehavior)
    {
        this.drillDownBehavior = EDrilldownBehavior.convert(drillDownBehavior);
    }

    public EDrilldownBehavior getDrillDownBehavior()
    {
        return this.drillDownBehavior;
    }

    public void setGroupByFirstSort(boolean groupByFirstSort)
    {
        this.groupByFirstSort = groupByFirstSort;
    }

    public boolean isGroupByFirstSort()
    {
        return this.groupByFirstSort;
    }

    public void setEmptyDataText(String emptyDataText)
    {
        this.emptyDataText = emptyDataText;
    }

    /**
     * There are three cases. Null or empty text gives the app's empty_response string resource,
     * "0" gives the DEFAULT_EMPTY_DATA_TEXT application property, and any other text is returned
     * as stored.
     */
    public String getEmptyDataText()
    {
        return this.emptyDataText != null && this.emptyDataText.length() > 0 ?
                //TODO: refactor with a general-use form for resolveAppProperty(String propText, int defaultPropNumber);
                (this.emptyDataText.equals(USE_DEFAULT_TEXT) ?
                        DBConfig.getInstance().getAppPropertyString(AppProperty.DEFAULT_EMPTY_DATA_TEXT)
                        : this.emptyDataText)
                : AppController.getString(R.string.empty_response);
    }

    public ArrayConfigCollection<Control> getControls()
    {
        return controls;
    }

    /**
     * Scans the controls for one whose pane is HEADER, stopping at the first match. The answer is
     * stored in headerConfigured, so controls added later are not seen.
     */
    public boolean controlsContainHeader()
    {
        if (headerConfigured == null)
        {
            // If it has not been defined, calculate it once and use the value from now on
            for (int ii = 0; ii < controls.size(); ++ii)
            {
                if (controls.getItemAt(ii).getPane() == EPane.HEADER)
                {
                    headerConfigured = true;
                    return headerConfigured;
                }
            }
            headerConfigured = false;
            return headerConfigured;
        }
        else
        {
            // Reuse previous result
            return headerConfigured;
        }
    }

    /**
     * On the first call, the name map is built in control order. Null entries are skipped, and
     * when two controls share a name, only the first one is kept. Returns null for a name that no
     * control has.
     */
    public Control getControlByName(final String controlName)
    {
        if (mControlsByName == null)
        {
            mControlsByName = new HashMap<String, Control>(controls.size());
            for (int i = 0; i < controls.size(); i++)
            {
                Control control = controls.getItemAt(i);
                if (control != null && !mControlsByName.containsKey(control.getControlName()))
                    mControlsByName.put(control.getControlName(), control);
            }
        }
        return mControlsByName.get(controlName);
    }

    /**
     * Groups controls by parent control ID on the first call. Controls whose parent ID is below 10
     * are left out of every group. Returns null rather than an empty list when a parent has no
     * children.
     */
    public ArrayList<Control> getChildControls(int parentControlID)
    {
        if (mParentChildControls == null)
        {
            mParentChildControls = new HashMap<Integer, ArrayList<Control>>();
            for (int i = 0; i < controls.size(); i++)
            {
                Control control = controls.getItemAt(i);
                // Parent IDs below 10 are not grouped, so asking for such a parent, for example 0,
                // always returns null.
                if (control.getParentControlID() >= 10)
                {
                    Integer currentparentControlIntID = control.getParentControlID();
                    ArrayList<Control> childControls = mParentChildControls.get(currentparentControlIntID);
                    if (childControls == null)
                    {
                        childControls = new ArrayList<Control>();
                        mParentChildControls.put(currentparentControlIntID, childControls);
                    }
                    childControls.add(control);
                }
            }
        }

        return mParentChildControls.get(parentControlID);
    }

    public void setRowSeparatorColor(int rowSeparatorColor)
    {
        this.rowSeparatorColor = rowSeparatorColor;
    }

    public int getRowSeparatorColor()
    {
        return rowSeparatorColor;
    }

    /**
     * Builds a fresh map of control name to upload default on each call. Controls with a null
     * default are left out, but an empty default is kept. HTML controls have their macros replaced
     * by Utilities.replaceAllMacros on every call. When two controls share a name, the later one
     * in control order overwrites the earlier one.
     */
    public HashMap<String, String> getDefaultValues()
    {
        HashMap<String, String> result = new HashMap<String, String>(controls.size());
        Iterator<Control> iterator = controls.iterator();
        while (iterator.hasNext())
        {
            Control control = iterator.next();
            if (control.getUploadDefault() != null)
            {
                if (control.getType() == EControlType.HTML)
                {
                    result.put(control.getControlName(), Utilities.replaceAllMacros(control.getUploadDefault()));
                }
                else
                {
                    result.put(control.getControlName(), control.getUploadDefault());
                }
            }
        }

        return result;
    }

    /**
     * Returns an array that runs parallel to the controls: entry i holds the ID of the click
     * behavior of the control at index i. An empty collection gives an array of length 0.
     */
    public int[] getClickToCommands()
    {
        int iControlIndex;
        int[] clickToCommands = new int[controls.size()];

        for (iControlIndex = 0; iControlIndex < controls.size(); iControlIndex++)
        {
            clickToCommands[iControlIndex] = controls.getItemAt(iControlIndex).getOnClickBehavior().getID();
        }

        return clickToCommands;
    }

    /**
     * True as soon as any control has type VIDEO; false for an empty collection.
     */
    public boolean isVideoView()
    {
        for (Control control : controls)
        {
            if (control.getType() == EControlType.VIDEO)
            {
                return true;
            }
        }
        return false;
    }

    public boolean isRecentItemList()
    {
        return this.isRecentItemList;
    }

    public void setRecentItemList(boolean isRecentItemList)
    {
        this.isRecentItemList = isRecentItemList;
    }

    /**
     * Returns the first VIDEO control in control order, or null if there is none.
     */
    public Control getVideoControlConfig()
    {
        for (Control control : controls)
        {
            if (control.getType() == EControlType.VIDEO)
            {
                return control;
            }
        }
        return null;
    }

    /**
     * Returns the first EDIT_FIELD control in control order, or null if the view has no edit
     * field.
     */
    public Control getFirstTextControlConfig()
    {
        for (Control control : controls)
        {
            if (control.getType() == EControlType.EDIT_FIELD)
            {
                return control;
            }
        }
        return null;
    }

    /**
     * Only DISABLE_GPS turns GPS off. Every other accuracy value counts as enabled, and so does a
     * null accuracy.
     */
    public boolean isGPSEnabled()
    {
        return gpsAccuracy != EGpsAccuracy.DISABLE_GPS;
    }

    public EGpsAccuracy getGpsAccuracy()
    {
        return gpsAccuracy;
    }

    public void setGpsAccuracy(String gpsAccuracyStr)
    {
        gpsAccuracy = EGpsAccuracy.convert(gpsAccuracyStr);
    }

    /**
     * "0" maps to the DEFAULT_GPS_WAIT_TEXT application property; null or any other text is
     * returned as stored.
     */
    public String getGpsWaitingMessage()
    {
        //TODO: refactor with a general-use form for resolveAppProperty(String propText, int defaultPropNumber);
        return (gpsWaitingMessage != null && gpsWaitingMessage.equals(USE_DEFAULT_TEXT)) ? DBConfig.getInstance().getAppPropertyString(AppProperty.DEFAULT_GPS_WAIT_TEXT) : gpsWaitingMessage;
    }

    public void setGpsWaitingMessage(String gpsWaitingMessage)
    {
        this.gpsWaitingMessage = gpsWaitingMessage;
    }

    /**
     * "0" maps to the DEFAULT_GPS_ERROR_TEXT application property; null or any other text is
     * returned as stored.
     */
    public String getGpsErrorMessage()
    {
        //TODO: refactor with a general-use form for resolveAppProperty(String propText, int defaultPropNumber);
        return (gpsErrorMessage != null && gpsErrorMessage.equals(USE_DEFAULT_TEXT)) ? DBConfig.getInstance().getAppPropertyString(AppProperty.DEFAULT_GPS_ERROR_TEXT) : gpsErrorMessage;
    }

    public void setGpsErrorMessage(String gpsErrorMessage)
    {
        this.gpsErrorMessage = gpsErrorMessage;
    }

    /**
     * Stored values of 0 or below become DEFAULT_GPS_WAIT_TIME. For example, a stored 0 gives 60,
     * while a stored 30 gives 30.
     */
    public long getGpsWaitTime()
    {
        return (gpsWaitTime < 1) ? DEFAULT_GPS_WAIT_TIME : gpsWaitTime;
    }

    public void setGpsWaitTime(long gpsWaitTime)
    {
        this.gpsWaitTime = gpsWaitTime;
    }

    public long getGpsStaleTime()
    {
        return gpsStaleTime;
    }

    public void setGpsStaleTime(long gpsStaleTime)
    {
        this.gpsStaleTime = gpsStaleTime;
    }

    public String getViewName()
    {
        return viewName;
    }

    public void setViewName(String viewName)
    {
        this.viewName = viewName;
    }

    public String getClientSideSQL()
    {
        return this.clientSideSQL;
    }

    public void setClientSideSQL(String sql)
    {
        this.clientSideSQL = sql;
    }

    public int getViewOrder()
    {
        return viewOrder;
    }

    public void setViewOrder(int value)
    {
        viewOrder = value;
    }

    private void setOnRowWasDeletedScriptID(int columnIntValue)
    {
        onRowWasDeleted = columnIntValue;
    }

    public int getOnRowWasDeletedScriptID()
    {
        return onRowWasDeleted;
    }

    /**
     * Same rule as the other script getters: an ID below 10 gives null, and any other ID is looked
     * up in DBConfig.
     */
    public EventScript getOnRowWasDeletedScript()
    {
        return (getOnRowWasDeletedScriptID() < 10) ? null : DBConfig.getInstance().getEventScript(getOnRowWasDeletedScriptID());
    }

    private void setOnRowWillDeleteScriptID(int columnIntValue)
    {
        onRowWillDelete = columnIntValue;
    }

    public int getOnRowWillDeleteScriptID()
    {
        return onRowWillDelete;
    }

    /**
     * An on-row-will-delete ID below 10 gives null; any other ID is looked up through DBConfig.
     */
    public EventScript getOnRowWillDeleteScript()
    {
        return (getOnRowWillDeleteScriptID() < 10) ? null : DBConfig.getInstance().getEventScript(getOnRowWillDeleteScriptID());
    }

    private void setOnRowWasAddedScriptID(int columnIntValue)
    {
        onRowWasAdded = columnIntValue;
    }

    public int getOnRowWasAddedScriptID()
    {
        return onRowWasAdded;
    }

    /**
     * An on-row-was-added ID below 10 gives null; any other ID is looked up through DBConfig.
     */
    public EventScript getOnRowWasAddedScript()
    {
        return (getOnRowWasAddedScriptID() < 10) ? null : DBConfig.getInstance().getEventScript(getOnRowWasAddedScriptID());
    }

    private void setOnRowWillAddScriptID(int columnIntValue)
    {
        onRowWillAdd = columnIntValue;
    }

    public int getOnRowWillAddScriptID()
    {
        return onRowWillAdd;
    }

    /**
     * An on-row-will-add ID below 10 gives null; any other ID is looked up through DBConfig.
     */
    public EventScript getOnRowWillAddScript()
    {
        return (getOnRowWillAddScriptID() < 10) ? null : DBConfig.getInstance().getEventScript(getOnRowWillAddScriptID());
    }

    /**
     * Resolves date macros in upload defaults, which may refer to other controls' resolved values.
     * Each pass hands FormFactory the values gathered so far, and a pass that leaves any default
     * unresolved triggers another one. With 3 controls there are at most 4 passes. A default still
     * unresolved when the passes run out keeps its original text.
     */
    private void resolveDefaultMacros()
    {
        // repeat until every default resolved or the pass limit is reached
        boolean complete = false;
        int safteyCounter = controls.size() + 1; //safety
        HashMap<String, String> values = new HashMap<String, String>();
        while (complete == false && safteyCounter > 0)
        {
            complete = true;
            for (int i = 0; i < controls.size(); i++)
            {
                Control control = controls.getItemAt(i);
                String uneditedDefault = control.getUploadDefault();
                // Null or empty defaults are ignored. A control whose name is already in the
                // values map has finished, so it is not processed again in a later pass.
                if (uneditedDefault == null || uneditedDefault.length() < 1 || values.containsKey(control.getControlName()))
                {
                    continue;
                }

                String resolvedValue = FormFactory.applyDateMacroReplacement(uneditedDefault, values);
                // A null result means the text held no date macro. The text is recorded unchanged,
                // so that other controls can refer to it, and the control's own default is not
                // rewritten.
                if (resolvedValue == null) //it was not a date.
                {
                    values.put(control.getControlName(), uneditedDefault);
                }
                else if (resolvedValue.equals(uneditedDefault)) //this one was incomplete.
                {
                    // An unchanged result means the macro depends on a value that is not resolved
                    // yet. The control stays out of the values map so that the next pass retries
                    // it.
                    complete = false;
                }
                else //this one is done.
                {
                    values.put(control.getControlName(), resolvedValue);
                    // The resolved text is recorded for later controls and also replaces the
                    // control's stored default, so later readers of getUploadDefault see the
                    // resolved text.
                    control.setUploadDefault(resolvedValue);
                }
            }
            safteyCounter--;
        }
    }

    /**
     * Adds upload defaults to the caller's parameter map, keyed by the control's ID as a string
     * rather than by its name. It skips the find field itself (matched by reference), controls not
     * marked to send on upload, and null or empty defaults. Existing entries with the same key are
     * overwritten.
     */
    public void addUploadDefaultsForFind(final Control findField, HashMap<String, String> params)
    {
        ArrayConfigCollection<Control> controls = getControls();

        for (Control control : controls)
        {
            if (control == findField || !control.isSendOnUpload())
            {
                continue;
            }

            String value = control.getUploadDefault();
            if (value != null && value.length() > 0)
            {
                params.put(String.valueOf(control.getID()), value);
            }
        }
    }


    @Override
    public String toString()
    {
        // For example, view ID 5 with a null display name formats as "View #5 (null)".
        return String.format("View #%d (%s)", getID(), getDisplayName());
    }


    @Override
    public void populate(Cursor configCursor) throws BadConfigException
    {
        // The column count decides which groups of settings the cursor can supply. Each gate below
        // throws BadConfigException before reading the next group.
        int maxIndex = configCursor.getColumnCount();

        // Fewer than 33 columns fails before any field is set.
        if (maxIndex < maxNumberOfColumnsFor70)
        {
            String err = "View with fewer than + " + maxNumberOfColumnsFor70 + " columns; is this a pre-7.0 config?";
            PyxisLog.e("Pyxis", "Bad ViewConfig: " + err);
            throw new BadConfigException(err);
        }
        setDisplayName(Utilities.getColumnStringValue(configCursor, displayNameName));
        setQueryFirst(getBoolean(Utilities.getColumnStringValue(configCursor, queryFirstName)));
        setCacheType(Utilities.getColumnStringValue(configCursor, cacheTypeName));
        setPollingInterval(Utilities.getColumnIntValue(configCursor, pollingIntervalName));
        setShortName(Utilities.getColumnStringValue(configCursor, shortNameName));
        setIsPredCaching(getBoolean(Utilities.getColumnStringValue(configCursor, isPredCachingName)));
        setHasAggregateFormula(getBoolean(Utilities.getColumnStringValue(configCursor, hasAggregateFormulaName)));
        setFrozenColumnCount(Utilities.getColumnIntValue(configCursor, frozenColumnCountName));
        setChangeDetection(getBoolean(Utilities.getColumnStringValue(configCursor, changeDetectionName)));
        setLabelWidth(Utilities.getColumnIntValue(configCursor, labelWidthName));
        setAutoDrilldown(getBoolean(Utilities.getColumnStringValue(configCursor, autoDrilldownName)));
        setNumberOfRowsOnView(Utilities.getColumnIntValue(configCursor, numberOfRowsOnViewName));
        setColumnPadding(Utilities.getColumnIntValue(configCursor, columnPaddingName));
        setRowPadding(Utilities.getColumnIntValue(configCursor, rowPaddingName));
        setShowHeaderRow(getBoolean(Utilities.getColumnStringValue(configCursor, showHeaderRowName)));
        setExtendedDataMode(Utilities.getColumnStringValue(configCursor, extendedDataModeName));
        setSearchResult(getBoolean(Utilities.getColumnStringValue(configCursor, searchResultName)));
        setShowExtendedDataOnly(getBoolean(Utilities.getColumnStringValue(configCursor, showExtendedDataOnlyName)));
        setOnLoadScriptID(Utilities.getColumnIntValue(configCursor, onLoadScriptIDName));
        setOnSaveScriptID(Utilities.getColumnIntValue(configCursor, onSaveScriptIDName));
        setGraphType(Utilities.getColumnStringValue(configCursor, graphTypeName));
        setUploadMode(Utilities.getColumnStringValue(configCursor, uploadModeName));
        setWaitingText(Utilities.getColumnStringValue(configCursor, waitingTextName));
        setQueueUploadText(Utilities.getColumnStringValue(configCursor, queueUploadTextName));
        setDisplayListViewsOnFind(getBoolean(Utilities.getColumnStringValue(configCursor, displayListViewsName)));
        setConfirmText(Utilities.getColumnStringValue(configCursor, confirmTextName));
        setExtendedDataModeRotated(Utilities.getColumnStringValue(configCursor, extendedDataModeRotatedName));
        setTouchExtendedDataMode(Utilities.getColumnStringValue(configCursor, touchExtendedDataModeName));
        setForcedFieldCount(Utilities.getColumnIntValue(configCursor, forcedFieldCountName));
        setAlternateViewID(Utilities.getColumnStringValue(configCursor, alternateViewIDName));
        setAlternateScreenID(Utilities.getColumnStringValue(configCursor, alternateScreenIDName));
        setSavePromptText(Utilities.getColumnStringValue(configCursor, savePromptTextName));

        //reset cache objects
        mParentChildControls = null;

        // Fields set above keep their new values even when this gate throws. For example, a
        // 35-column cursor fills the first group and then fails here.
        if (maxIndex < maxNumberOfColumnsFor71)
        {
            String err = "View with fewer than " + maxNumberOfColumnsFor71 + " columns; is this a 7.0 config?";
            PyxisLog.e("Pyxis", "Bad ViewConfig: " + err);
            throw new BadConfigException(err);
        }
        setDrillDownBehavior(Utilities.getColumnStringValue(configCursor, drilldownBehaviorName));
        setGroupByFirstSort(getBoolean(Utilities.getColumnStringValue(configCursor, groupByFirstSortName)));
        setMoreStyleID(Utilities.getColumnIntValue(configCursor, moreMenuStyleIDName));
        setEmptyDataText(Utilities.getColumnStringValue(configCursor, emptyDataTextName));
        setRowSeparatorColor(Utilities.getColumnIntValue(configCursor, rowSeparatorColorName));

        // A cursor with 40 columns passes the 33 and 38 gates and fills the drilldown, grouping,
        // style, empty-text and separator settings, then throws here. The GPS and later fields
        // keep their earlier values.
        if (maxIndex < maxNumberOfColumnsFor72)
        {
            String err = "View with fewer than " + maxNumberOfColumnsFor72 + " columns; is this a 7.1 config?";
            PyxisLog.e("Pyxis", "Bad ViewConfig: " + err);
            throw new BadConfigException(err);
        }
        setRecentItemList(getBoolean(Utilities.getColumnStringValue(configCursor, recentlyViewedItemListName)));
        // The EnableGps column text is converted into an accuracy value; isGPSEnabled reads only
        // that enum.
        setGpsAccuracy(Utilities.getColumnStringValue(configCursor, enableGpsName));
        setGpsWaitingMessage(Utilities.getColumnStringValue(configCursor, gpsWaitMessageName));
        setGpsErrorMessage(Utilities.getColumnStringValue(configCursor, gpsErrorMessageName));
        setGpsWaitTime(Utilities.getColumnIntValue(configCursor, gpsWaitTimeName));
        setGpsStaleTime(Utilities.getColumnIntValue(configCursor, gpsStaleTimeName));
        setViewName(Utilities.getColumnStringValue(configCursor, viewNameName));

        // Only a cursor with at least 49 columns reaches the client-side SQL, view order and row
        // event script columns.
        if (maxIndex < maxNumberOfColumnsFor73)
        {
            final String err = "View with fewer than " + maxNumberOfColumnsFor73 + " columns; is this a 7.2 config?";
            PyxisLog.e("Pyxis", "Bad ViewConfig: " + err);
            throw new BadConfigException(err);
        }

        setClientSideSQL(Utilities.getColumnStringValue(configCursor, clientSideSQLName));
        setViewOrder(Utilities.getColumnIntValue(configCursor, viewOrderName));
        setOnRowWillAddScriptID(Utilities.getColumnIntValue(configCursor, onRowWillAddScriptIDName));
        setOnRowWasAddedScriptID(Utilities.getColumnIntValue(configCursor, onRowWasAddedScriptIDName));
        setOnRowWillDeleteScriptID(Utilities.getColumnIntValue(configCursor, onRowWillDeleteScriptIDName));
        setOnRowWasDeletedScriptID(Utilities.getColumnIntValue(configCursor, onRowWasDeletedScriptIDName));
    }

    /**
     * True only when the view name ends with "_Failed"; the match is case-sensitive, and a null
     * name gives false.
     */
    public boolean isFailedUploadView()
    {
        return viewName != null && viewName.endsWith("_Failed");
    }

}
