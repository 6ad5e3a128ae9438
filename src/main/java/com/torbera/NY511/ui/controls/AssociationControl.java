/*
 * Shows and edits a multi-select set of associated records as a single form control. requestData
 * asks the DataServer for the launch screen's rows; onDataResponseSuccess stores the table,
 * reapplies any pending comma-separated selections into its "Selected" column, and then builds two
 * insertion-ordered maps from primary key to display name: the original snapshot and the current
 * selection. The text view shows the current names joined by "; ", or a placeholder while data is
 * missing or nothing is selected. getValue joins the current keys with ",". A click on an editable
 * control opens the association list through a navigation menu item. setCurrentSelections replaces
 * the current map with a given set, and validateOrdinality checks that set's size against the
 * configured min and max.
 */
package com.torbera.NY511.ui.controls;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.AssociationListActivity;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.menus.NavigationMenuItem;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.PyxisLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AssociationControl extends DataControl {

	/**
	 * Snapshot of the selections taken from the last response or from setClean, read by
	 * getOldValue; keyed by primary key with the display name as value, kept in row order.
	 */
	private LinkedHashMap<String, String> mOriginalSelections;
	/**
	 * Live selection. It stays null until setSelections finds rows or setCurrentSelections is
	 * called, and getValue returns null while it is null.
	 */
	private LinkedHashMap<String, String> mCurrentSelections;
	private StyledTextView mAssociationListTextView;
	/**
	 * Comma-separated primary keys waiting to be applied to the next response table;
	 * restoreUserSelectionsInDataTable consumes it and then clears it.
	 */
	private String mRestoreUserSelections;

	public AssociationControl(BaseActivity context, Control control, RelativeDataView relativeLayout) {
		super(context, control, relativeLayout);
	}

	@Override
	protected View createInnerField()
	{
		// Both maps start as null, so setDisplayString shows the waiting text until a response
		// arrives.
		super.initalizeMemberVariables();
		mOriginalSelections = null;
		mCurrentSelections = null;
		mAssociationListTextView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
		return mAssociationListTextView;

	}

	@Override
	public synchronized void dispose() {
		isDisposed = true;
		if(mDecorator instanceof ImageView){
			((ImageView)mDecorator).setImageDrawable(null);
		}

		// The maps are cleared before being dropped, so a caller still holding the map from
		// getCurrentSelections sees it empty.
		if(mOriginalSelections != null) mOriginalSelections.clear();
		mOriginalSelections = null;
		if(mCurrentSelections != null) mCurrentSelections.clear();
		mCurrentSelections = null;
		mAssociationListTextView = null;

		super.dispose();
	}

	@Override
	protected View createRightImage() {
		// The button has no background and zero padding, so only the "more" drawable is drawn.
		ImageButton moreImage = new ImageButton(activity);
		moreImage.setBackgroundDrawable(null);
		moreImage.setImageResource(R.drawable.btn_more);
		moreImage.setPadding(0, 0, 0, 0);
		return moreImage;
	}

	@Override
	public void onCreationFinished()
	{
		super.onCreationFinished();
		loadData();

		//set focus
		value.setClickable(VALUE_FOCUSABLE);
		value.setFocusable(VALUE_FOCUSABLE);
		mInnerLayout.setClickable(LAYOUT_FOCUSABLE);
		mInnerLayout.setFocusable(LAYOUT_FOCUSABLE);

		if(mDecorator != null){
			mDecorator.setClickable(DECORATOR_FOCUSABLE);
			mDecorator.setFocusable(DECORATOR_FOCUSABLE);
		}

		if (label != null) {
			label.setClickable(LABEL_FOCUSABLE);
			label.setFocusable(LABEL_FOCUSABLE);
		}

		// The value view loses its own touch listener. Touches on the inner layout report the
		// control ID to the parent view and return false, so the touch is not consumed and the
		// click listeners below still receive it.
		value.setOnTouchListener(null);
		mInnerLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int controlID = getID();
				if(parentDataView != null){
					parentDataView.onControlTouched(controlID);
				}
				return false;
			}});

		// Each part gets the shared click listener only when its focusable flag allows it, and the
		// label and decorator only when they exist.
		if(LAYOUT_FOCUSABLE) mInnerLayout.setOnClickListener(mOnClickListener);
		if(VALUE_FOCUSABLE) value.setOnClickListener(mOnClickListener);
		if(LABEL_FOCUSABLE && label != null) label.setOnClickListener(mOnClickListener);
		if(DECORATOR_FOCUSABLE && mDecorator != null) mDecorator.setOnClickListener(mOnClickListener);
	}

	@Override
	public void applyStyle() {
		super.applyStyle();
		mAssociationListTextView.setStyle(false);
	}

	@Override
	public String getValue() {
		// Keys are joined with "," in insertion order, e.g. {"12"→"Alpha","7"→"Beta"} gives
		// "12,7"; an empty map gives "" and a missing map gives null.
		String value = null;
		if(mCurrentSelections == null){
			value = null;
		}
		else{
			StringBuilder builder = new StringBuilder();
			for(Map.Entry<String,String> item: mCurrentSelections.entrySet()){
				if(builder.toString().length() > 0){
					builder.append(",");
				}
				builder.append(item.getKey());
			}
			value = builder.toString();
		}
		return value;
	}

	@Override
	public void setValue(String data) {
	}

	@Override
	public void updateRules() {
		//TODO: If to support rules on Association control
	}

	public String getOldValue(){
		String returnVal;
		StringBuilder builder = new StringBuilder();
		// Unlike getValue, a missing snapshot yields "" rather than null.
		if(mOriginalSelections == null){
			returnVal = "";
		}
		else{
			for(Map.Entry<String,String> item: mOriginalSelections.entrySet()){
				if(builder.toString().length() > 0){
					builder.append(",");
				}
				builder.append(item.getKey());
			}
			returnVal = builder.toString();
		}
		return returnVal;
	}

	@Override
	public void setClean(){
		super.setClean();
		if(mCurrentSelections == null){
			mOriginalSelections = null;
		}
		else{
			// A copy is taken, so later edits to the current map do not alter the snapshot.
			mOriginalSelections = new LinkedHashMap<String,String>(mCurrentSelections);
		}

	}

	/**
	 * Picks the text in three cases. With no table yet it tries the launch view's waiting text,
	 * then the upload default, then the default_waiting_text resource. With an empty table or no
	 * selections it uses the upload default or "Associate", wrapped as "<Associate>" when
	 * editable. Otherwise it joins the display names, e.g. "Alpha; Beta".
	 */
	private void setDisplayString(){
		String values = null;

		if (mDataTable == null) {

			//RelativeDataView isn't initialized until association screen comes back,
			//so use the waiting text of the launch view if there is one
			ViewConfig launchView = getLaunchView();
			if(launchView!=null){
				values = launchView.getWaitingText();
			}

			//Try the control's upload default
			if ((values==null||values.length()<1)) {
				values = controlConfig.getUploadDefault();
			}

			//Last resort, use the default waiting text
			if (values==null||values.length()<1) {
				values = activity.getString(R.string.default_waiting_text);
			}

		}
		else if((mDataTable.getRowCount() < 1) || (mCurrentSelections == null) || (mCurrentSelections.size() == 0)) {
			//Try the control's upload default
			if ((values==null||values.length()<1)) {
				// values is still null in this branch, so the upload default is always tried
				// first.
				values = controlConfig.getUploadDefault();
			}

			//Last resort, use a fixed label
			if (values==null||values.length()<1) {
				values = "Associate";
			}

			if(isEditable()){
				values = String.format("<%s>", values);
			}
		}
		else if(mCurrentSelections != null && mCurrentSelections.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for(String item: mCurrentSelections.values()){
				if(builder.toString().length() > 0){
					builder.append("; ");
				}
				builder.append(item);
			}
			values = builder.toString();
		}
		// The view is null after dispose, so the text is only set while the control is live.
		if(mAssociationListTextView != null){
			mAssociationListTextView.setText(values, TextView.BufferType.SPANNABLE);
		}
	}


	@Override
	public void setEditable(boolean iseditable)
	{
		super.setEditable(iseditable);
		// Editability decides whether the placeholder gets angle brackets, so the text is rebuilt.
		setDisplayString();
	}


	@Override
	public String getDisplayValue()
	{
		return mAssociationListTextView == null ? "" : mAssociationListTextView.getText().toString();
	}

	@Override
	public void requestData(DataControl control)
	{
		// The placeholder is posted to the UI thread before the request is sent. The request
		// targets the launch screen and view and uses the parent's cache type and the
		// force-refresh flag; the given control receives the callbacks. Any exception, including
		// BadConfigException from getLaunchViewID, is logged, not rethrown.
		try {
			PyxisLog.d("Pyxis", String.format("Associations request data. Control:%d", getID()));
			int launchID = controlConfig.getLaunchScreenID();
			HashMap<String, String> assocParams = getRequestParams();
			HashMap<String, String> findParams = getFindParams();
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					setDisplayString();
				}});
			Screen screenConfig = DBConfig.getInstance().getScreenConfig(launchID);
			DataServer.Instance().requestData(-1, screenConfig,
					screenConfig.getView(getLaunchViewID()),
					parentDataView.getViewConfig().getCacheType(), mNextRequestForceRefresh, assocParams, findParams, control, null);
		} catch (Exception e) {
			PyxisLog.e("Pyxis", String.format("Error requesting associations. Control:%d",getID()), e);
		}
	}

	@Override
	public HashMap<String, String> getRequestParams() throws Exception {
		// Starts from the parent base view's parameters for the parent screen, then adds "op" and
		// "SelectedType".
		HashMap<String, String> assocParams = parentDataView.getParentBaseView().getRequestParams(parentDataView.getScreenConfig());
		addAssociationOpCode(assocParams);
		addAssociationEntityID(assocParams);
		return assocParams;
	}

	public HashMap<String, String> getFindParams() throws Exception {
		BaseView bv = parentDataView.getParentBaseView();
		return bv.getFindParams();
	}

	@Override
	public void onDataResponseSuccess(MessageEnvelope envelope)
	{
		PyxisLog.d("Pyxis", String.format("Associations recieved successful response. Control:%d", getID()));
		DataServerResponse response = envelope.getDataServerResponse();
		// The table and its resolved column names are set on the calling thread. On the UI thread,
		// pending selections are restored first so that setSelections reads the reapplied
		// "Selected" values, and only then is the text rebuilt.
		mDataTable = response.getParsedResponse();
		determineColumnNames(mDataTable);

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//Check for & restore any pending user selections now that the data is present.
				restoreUserSelectionsInDataTable();
				setSelections();
				setDisplayString();
			}});
	}

	@Override
	public void onDataResponseError(MessageEnvelope envelope)
	{
		PyxisLog.d("Pyxis", String.format("Association recieved error response. Control:%d", getID()));
		DataServerResponse response = envelope.getDataServerResponse();
		// Error code -5 updates no status message. In every error case the table becomes an empty
		// DataTable, so the text switches from the waiting text to the empty-table placeholder.
		if(response.getError().getErrorCode() != -5)
		{
			synchronized(response)
			{
				activity.getRootBaseView().setStatus(response.getError().getErrorMessage());
			}
		}
		mDataTable = new DataTable();
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				setDisplayString();
			}});
	}


	private void addAssociationOpCode(HashMap<String,String> associationParams)
	{
		//Association URL needs an "op" code based on the screen type
		Screen screenConfig = parentDataView.getScreenConfig();
		// ADD screens send "A", FORM and FIND screens send "E", and every other screen type sends
		// "V".
		String op = null;
		Enums.EScreenType screenType = screenConfig.getScreenType();
		if(screenType == Enums.EScreenType.ADD){
			op = "A";
		}
		else if(screenType == Enums.EScreenType.FORM || screenType == Enums.EScreenType.FIND) {
			op = "E";
		}
		else {
			op = "V";
		}
		associationParams.put("op", op);
	}

	/**
	 * Adds 'SelectedType' param to <code>associationParams</code>
	 * @param associationParams
	 */
	private void addAssociationEntityID(HashMap<String, String> associationParams)
	{
		Screen screenConfig = parentDataView.getScreenConfig();
		//getEntityID returns int - association URL needs string for param
		associationParams.put("SelectedType", new Integer(screenConfig.getEntityID()).toString());

	}

	private void setSelections()
	{
		int rowCount = 0;
		// With no table or no rows this returns before touching the maps, so earlier selections
		// survive an empty response.
		if(mDataTable == null || (rowCount = mDataTable.getRowCount()) <= 0) return;

		if(mOriginalSelections == null){
			mOriginalSelections = new LinkedHashMap<String,String>();
		}
		else{
			mOriginalSelections.clear();
		}
		if(mCurrentSelections == null){
			mCurrentSelections = new LinkedHashMap<String,String>();
		}
		else{
			mCurrentSelections.clear();
		}

		// Any non-empty "Selected" value counts, not just "1". Both maps get the row's key from
		// mEntityPKColumnName and its name from mEntityNameColumnName. A repeated key keeps its
		// first position but takes the later name.
		for(int row = 0;row < rowCount; row++){
			String selected = mDataTable.getColumnValue("Selected",row);
			if(selected != null && selected.length() > 0){
				String entityName = mDataTable.getColumnValue(mEntityNameColumnName, row);
				String entityPK = mDataTable.getColumnValue(mEntityPKColumnName, row);
				mOriginalSelections.put(entityPK, entityName);
				mCurrentSelections.put(entityPK, entityName);
			}
		}

		// Both maps now match, so the control is no longer dirty.
		dirty = false;
	}


	/**
	 * 	Shows the association list for this control.
	 */
	public Boolean changeAssociations() {
		// Returns true only when the menu item was valid and run. The upload default serves as the
		// menu alias.
		Boolean success = false;

		String menuAlias = controlConfig.getUploadDefault();

		//Constraint check - never show the list before the association response has been received
		if (mDataTable == null){
			PyxisLog.d("Pyxis", String.format("Unable to show the %s assocation list because the association response has not been recieved.", menuAlias));
		}
		else{
			Screen screenConfig = parentDataView.getScreenConfig();
			//Add screens are different - there is no current record and field values are null
			if(mContextValues != null || (screenConfig != null && screenConfig.getScreenType() == Enums.EScreenType.ADD)) {
				NavigationMenuItem associationListMenu =
					activity.menuController.getNavigationItem(mContextValues, menuAlias, controlConfig.getLaunchScreenID(), getLaunchViewID());
				associationListMenu.setupMenuItem(mContextValues);

				// The extras mark the launch as an association list and carry this control's
				// config ID.
				Hashtable<String, String> extras = new Hashtable<String, String>(2);
				extras.put("association", String.valueOf(true));
				extras.put("ParentControlID", String.valueOf(controlConfig.getID()));
				associationListMenu.setExtras(extras);
				if (associationListMenu.isNavigationValid()) {
					associationListMenu.run();
					success = true;
				} else {
					PyxisLog.d("Pyxis", String.format("Unable to show the %s assocation list because required fields are missing.", menuAlias));
				}
			}
			else {
				PyxisLog.d("Pyxis", String.format("Unable to show the %s assocation list because the form response has not been recieved.", menuAlias));
			}
		}
		return success;
	}

	/**
	 * Returns the live map, not a copy, and may return null.
	 */
	public HashMap<String, String> getCurrentSelections(){
		return mCurrentSelections;
	}

	/**
	 * Creates mCurrentSelections if setSelections has not yet seen a row. Only membership changes
	 * set dirty; a key already present keeps its old display name.
	 */
	public void setCurrentSelections(HashMap<String,String> selections){
		if(mCurrentSelections == null){
			mCurrentSelections = new LinkedHashMap<String,String>();
		}
		// Two passes: keys not yet present are added, then keys absent from the new set are
		// collected and removed afterwards, because removing inside the entry loop would throw
		// ConcurrentModificationException. Example: current {1,2} with new {2,3} adds 3, removes 1
		// and sets dirty.
		for(Map.Entry<String, String> item: selections.entrySet()){
			if(!mCurrentSelections.containsKey(item.getKey())){
				mCurrentSelections.put(item.getKey(), item.getValue());
				dirty = true;
			}
		}
		ArrayList<String> itemsToRemove = new ArrayList<String>();
		for(Map.Entry<String, String> item: mCurrentSelections.entrySet()){
			if(!selections.containsKey(item.getKey())){
				itemsToRemove.add(item.getKey());
				dirty=true;
			}
		}
		for(String key:itemsToRemove){
			mCurrentSelections.remove(key);
		}
		setDisplayString();
		// The change script is allowed to fire once for this update and then run.
		allowOnChangeOnce();
		runOnChangeScript();
	}

	@Override
	public boolean isMultiselect()
	{
		return true;
	}

	@Override
	public String getTitle()
	{
		// Falls back from the upload default to the label, then to "Associate".
		String title = controlConfig.getUploadDefault();
		if(title == null || title.length() < 1){
			title = getLabel();
		}
		if(title == null || title.length() < 1){
			title = "Associate";
		}
		return title;
	}

	@Override
	public String getHintText()
	{
		return null;
	}

	@Override
	public boolean isAutoSuggest()
	{
		return false;
	}

	@Override
	public String getLastSearchValue()
	{
		return null;
	}

	@Override
	public void setLastSearchValue(String newtext)
	{
	}


	public int getMinOrdinality()
	{
		// Per the note in validateOrdinality, a negative max such as -1 means unlimited; a
		// negative min disables the minimum check.
		return controlConfig.getMinOrdinality();
	}

	public int getMaxOrdinality()
	{
		return controlConfig.getMaxOrdinality();
	}

	@Override
	public int getLaunchViewID() {
		// Configured view IDs below 10 are not used directly; the first view of the launch screen
		// is used instead. A launch screen with no views throws BadConfigException.
		int viewID = controlConfig.getLaunchViewID();
		if(viewID < 10) {
			//Base the context id on the first view in the config
			Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
			if(screenConfig.getViews() != null && screenConfig.getViews().size() > 0) {
				ViewConfig firstView = (ViewConfig)screenConfig.getViews().getItemAt(0);
				viewID = firstView.getID();
			}
			else {
				throw new BadConfigException("There are no views for " + screenConfig);
			}
		}
		return viewID;
	}

	private ViewConfig getLaunchView() {
		int viewId = getLaunchViewID();
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
		// Returns the launch view, or whatever default the screen config gives for that ID.
		return screenConfig.getViewOrDefault(viewId);
	}
	/*-------------------------------------------------------------
	 * Event handlers / associated functions
	 *-------------------------------------------------------------*/

	@Override
	public void onClickAction()
	{
		//if editable, launch the association list
		boolean isInHeader = isInHeader();
		// Header controls ignore clicks. An editable control opens the association list, and a
		// view-only one uses the base click action.
		if(isEditable() && !isInHeader) {
			changeAssociations();
		}
		//if view-only, fall back to the default click action
		else if (!isInHeader)
			super.onClickAction();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isActionable() {
		//Association Controls are always "actionable", editable or not
		return true;
	}

	/**
	 * Sets the previously selection PKs (seperated by ',') for restoration
	 * during request data response processing.
	 * */
	public void restoreUserSelections(String userSelections)
	{
		// Only stored here; it takes effect on the next successful response.
		this.mRestoreUserSelections = userSelections;
	}

	/**
	 * Sets the appropriate rows of mDataTable to reflect the user's previous selections
	 * if they are stored in {@code mRestoreUserSelections}
	 * */
	private void restoreUserSelectionsInDataTable()
	{
		// Adds a "Selected" column when the table lacks one. Each row is then cleared, using a new
		// cell if the column was just added. A row is set to "1" when any non-empty token equals
		// its ID column value, e.g. "5,9" marks the row with key 9.
		if(mRestoreUserSelections == null || mDataTable == null)
			return;

		boolean addedDataTableColumn = false;

		//If the data table doesn't have a Selected column add & initialize it
		if(!mDataTable.getColumnNames().contains("Selected"))
		{
			//Column creation will only happen once since
			//the Selected column will have been added
			DataTableColumn selectedColumn = mDataTable.newColumn();
			selectedColumn.setName("Selected");
			selectedColumn.setLabel("Selected");
			selectedColumn.setDataType("String");

			addedDataTableColumn = true;
		}

		// split drops trailing empty tokens, and empty tokens from ",," fail the length check
		// below.
		String[] selections = mRestoreUserSelections.split(",");

		//Reset each row & update the values
		for(int rowNbr = 0; rowNbr < mDataTable.getRowCount(); rowNbr++)
		{
			DataTableRow row = mDataTable.getRow(rowNbr);

			if(addedDataTableColumn)
				row.newCell("Selected").setValue(null);
			else
				row.setValue("Selected", null);

			String rowPK = mDataTable.getColumnValue(getIDColumnName(), rowNbr);

			for(int selectionNbr = 0; selectionNbr < selections.length; selectionNbr++)
				if(selections[selectionNbr] != null)
					if(selections[selectionNbr].length() >= 1 )
						if(selections[selectionNbr].equals(rowPK))
						{
							row.setValue("Selected", "1");
							break;
						}
		}

		// Clearing the pending string makes the restore apply to one response only.
		mRestoreUserSelections = null;
	}

	/**
	 * Check to if the current selections for this assocation fall within
	 * the control's min + max ordinality settings.
	 * */
	public boolean validateOrdinality(HashMap<String, String> currentSelections)
	{
		// The count is the map size, or 0 for null. A count below min or above max returns false;
		// the min check runs first. An error dialog appears only when the current activity is an
		// AssociationListActivity with a known entity name. Example: min 1, max 3 and 4 selections
		// returns false with the max message.
		boolean validSelections = false;
		//This will be called for all of the views that are part of the workflow,
		//but we will only have a currentActivity for the view that was clicked
		BaseActivity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();

		int selections = 0;
		final int min;
		final int max;
		String entityName = null;
		boolean  showErrorDialog = false;

		if(currentSelections != null)
			selections = currentSelections.size();

		min = getMinOrdinality();
		max = getMaxOrdinality();

		if(currentActivity != null && currentActivity.getEntity() != null)
		{
			entityName = currentActivity.getEntity().getDisplayName();
		}
		if(currentActivity instanceof AssociationListActivity)
			showErrorDialog = true;

		//Check to see if the number of selections made is valid
		if(min > selections && min >= 0)
		{
			if(showErrorDialog)
			{
				if(currentActivity != null)
				{
					if(entityName != null)
					{
						currentActivity.showErrorDialog(currentActivity.getString(R.string.error),
								String.format(currentActivity.getString(R.string.ordinality_select_min), min, entityName),
								new PyxDialog.ResultListener(){
							@Override
							public void onResult(DialogInterface dialog, int which)
							{
							}});
					}
				}
			}
		}
		//General max ordinality check
		//NOTE: max ordinality can be -1 => unlimited
		else if(max < selections && max >= 0)
		{
			if(showErrorDialog)
			{
				if(currentActivity != null)
				{
					if(entityName != null)
					{
						currentActivity.showErrorDialog(currentActivity.getString(R.string.error),
								String.format(currentActivity.getString(R.string.ordinality_select_max), max, entityName),
								new PyxDialog.ResultListener(){
							@Override
							public void onResult(DialogInterface dialog, int which)
							{
							}});
					}
				}
			}
		}
		else if(currentActivity instanceof AssociationListActivity)
			validSelections = true;
		else
		{
			validSelections = true;
		}
		return validSelections;
	}

}
