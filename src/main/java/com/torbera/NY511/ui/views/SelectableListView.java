/*
 * Shows rows from a data table as a single- or multi-choice list and keeps the list's checked rows
 * in step with the activity's current selections. createContentView builds a vertical container
 * holding an optional search bar above the list, then updateData fills the adapter through
 * populateListAdapter. Search bar text reaches onTextChanged, which either filters the loaded rows
 * locally or, in auto-suggest mode, builds find parameters and requests data. The server reply
 * arrives in onDataResponseSuccess and is applied on the UI thread. Find parameters held in
 * mFindParams are merged into every data request.
 */
package com.torbera.NY511.ui.views;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.NameValuePair;
import com.torbera.NY511.common.User;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.ConfigBase;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.FindActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.activity.SelectableListActivity;
import com.torbera.NY511.ui.layouts.VerticalLayout;
import com.torbera.NY511.util.PyxisLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SelectableListView extends BaseView 
	implements AdapterView.OnItemClickListener, 
				ISearchBarParent, 
				IFindResultsView {
	/**
	 * Id given to the search bar this view creates.
	 */
	public static final int SEARCH_BAR_ID = 7;
	protected SelectableListActivity activity;
	protected ContentViewWrapper contentView;
	protected VerticalLayout contentContainerView;
	protected boolean mIsMultiselect;
	protected ListView mListView;
	protected ArrayAdapter<NameValuePair> mAdapter;
	protected HashMap<String, String> mFindParams;  
	protected String quickFindQuery;
	/**
	 * Last table passed to updateData; it stays null until the first load, so no empty-data status
	 * can appear before any data has arrived.
	 */
	DataTable currentDataTable;

	public SelectableListView(SelectableListActivity activity, Screen config, int viewID, boolean isMultiselect) {
		super(activity, config, viewID, null);
		currentDataTable = null;
		this.activity = activity;
		this.mIsMultiselect = isMultiselect;
	}

	@Override
	public synchronized void dispose() {
		super.isDisposed = true;
		
		if (mListView != null) {
			mListView.setAdapter(null);
			mListView.setOnItemClickListener(null);
		}
		mListView = null;
		if (mAdapter != null) 
			mAdapter.clear();
		mAdapter = null;
		if (contentView != null)
			contentView.dispose();
		contentView = null;
		
		super.dispose();
	}

	/**
	 * Adds to contentContainerView, so it must run after that container is created; calling it
	 * before the list is added is what places the bar above the list.
	 */
	protected void addSearchBarView() {
		if (activity == null || !activity.isSearchBar())
			return;
		
		SearchBarView searchbar = new SearchBarView(activity, this, SEARCH_BAR_ID, false);
		searchbar.setAutoSuggest(activity.isAutoSuggest());
		searchbar.setHintText(activity.getDataControlHintText());
		LinearLayout.LayoutParams searchbarParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentContainerView.addView(searchbar, searchbarParams);
	}

	@Override
	protected synchronized void addContentView() {
		RelativeLayout.LayoutParams params = generateContentParams();
		IContentView view = createContentView(null);
		
		// The slot in contentViews is replaced only when the current view id has a config;
		// otherwise the new view is shown but not recorded there.
		int index = indexOfViewConfig(currentViewID);
		if (index >= 0) 
			contentViews[index] = view;
		
		View topView = view.getContentView(); 
		topView.setId(4);
		if (params == null)
			addView(topView);
		else
			addView(topView, params);
	}
	
	@Override
	protected IContentView createContentView(ViewConfig viewConfig) {
		contentContainerView = new VerticalLayout(activity);

		addSearchBarView();
		
			mListView = new ListView(activity);
			mListView.setCacheColorHint(Color.TRANSPARENT);
			int choiceMode; 
			int listResourceID;
			if (mIsMultiselect) {
				choiceMode = ListView.CHOICE_MODE_MULTIPLE;
				listResourceID = android.R.layout.simple_list_item_multiple_choice; 
			}
			else {
				choiceMode = ListView.CHOICE_MODE_SINGLE;
				listResourceID = android.R.layout.simple_list_item_single_choice;
			}
			mListView.setChoiceMode(choiceMode);
			if (activity != null)
				mAdapter = new SelectableListAdapter(activity, listResourceID);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			contentContainerView.addView(mListView);

		contentView = new ContentViewWrapper(contentContainerView);
		updateData(activity.getControlDataTable());

		// Scrolls so the first checked row is visible, 5 pixels below the top. In single mode row
		// 0 is the "none selected" prompt, which is checked when nothing is selected.
		for (int rowIndex = 0; rowIndex < mAdapter.getCount(); rowIndex++) {
			if (mListView.isItemChecked(rowIndex)) {
				mListView.setSelectionFromTop(rowIndex, 5);
				break;
			}
		}
		
		rebuildTitle();
		return contentView;
	}
	
	@Override
	protected void rebuildTitle() {
		// Before the content view exists the base title is used. Afterwards the row count is
		// appended, so "Routes" with 12 rows becomes "Routes (12)", while a null or empty table
		// leaves the title bare.
		if (contentView == null) {
			super.rebuildTitle();
		}
		else {
			String text = activity.getDataControlTitle();
			DataTable results = contentView.getTable();
			if (results != null && results.getRowCount() > 0) {
				text = String.format("%s (%d)", text, results.getRowCount());
			}
			setTitleText(text);
		}
	}
	
	@Override
	protected void onPrepareFinish() {
		updateStatusText();
		Intent intent = activity.getIntent();
		if (intent.hasExtra(FindActivity.findParamsKey)) {
			Serializable s = intent.getExtras().getSerializable(FindActivity.findParamsKey);
			if (s instanceof HashMap) {
				PyxisLog.d("Pyxis", "Setting Find Parameters For Selectable List Screen");
				setFindParams((HashMap)s, false);
			}
		}
		
		super.onPrepareFinish();
	}
	
	protected void updateStatusText() {
		// Acts only when a loaded table has no rows. The text is the view's empty-data text when
		// communication is available, the out-of-coverage string when it is not, and an empty
		// string when there is no current view config.
		if (currentDataTable != null && currentDataTable.getRowCount() <= 0 && activity != null) {
			String text = "";
			if (Device.getInstance().isCommAvailable()) {
				ViewConfig viewConfig = activity.getCurrentViewConfig();
				if (viewConfig != null)
					text = viewConfig.getEmptyDataText();
			}
			else {
				text = activity.getString(R.string.out_of_coverage);
			}
			setStatus(text);
		}
	}

	@Override
	public HashMap<String, String> getRequestParams(Screen config) throws Exception {
		HashMap<String, String> params = activity.getDataControlParams();
		if (mFindParams != null)
			params.putAll(mFindParams);
		return params;
	}

	@Override
	public void updateData(DataTable data) {
		// The adapter is refilled before currentDataTable changes, so updateStatusText then reads
		// the new table.
		populateListAdapter(data, false, null);
		currentDataTable = data;
		updateStatusText();
	}
	
	/**
	 * Rebuilds every row from scratch. selections starts as a copy of the activity's selections,
	 * and each value matched by a shown row is removed from it, so whatever remains at the end is
	 * selected but not shown.
	 */
	private void populateListAdapter(DataTable data, boolean doFilter, String filterText) {
		contentView.setDataTable(data);
		mAdapter.clear();
		int listItemCount = 0;
		HashMap<String, String> selections = new HashMap<String, String>();
		if (activity.getCurrentSelections() != null)
			selections.putAll(activity.getCurrentSelections());
	
		//Update the List View with the Data from the table.
		if (!mIsMultiselect) {
			// Single mode only: a prompt row with a null value sits at position 0 and stands for
			// "no selection".
			NameValuePair nvpair = new NameValuePair();
			nvpair.setName(activity.getString(R.string.multiselect_noneselected_prompt));
			nvpair.setValue(null);
			mAdapter.add(nvpair);
			if (activity.getCurrentSelections() == null || activity.getCurrentSelections().size() < 1)
				mListView.setItemChecked(listItemCount, true);
			listItemCount++;
		}
	
		if (data != null) {
			int rowcount = data.getRowCount();
			activity.determineColumnNames(data);
			String namefield = activity.getNameColumnName();
			String idfield = activity.getIDColumnName();
			// Prefer the entity columns when the response has them.
			if (data.hasColumn("EntityName")) 
				namefield = "EntityName";
			if (data.hasColumn("EntityID"))
				idfield = "EntityID";
			for (int rowIndex = 0; rowIndex < rowcount; rowIndex++) {
				NameValuePair nvpair = new NameValuePair();
				String label = data.getColumnValue(namefield, rowIndex);
				nvpair.setName(label);
				String value = data.getColumnValue(idfield, rowIndex);
				nvpair.setValue(value);
				// A row is kept when filtering is off, the filter text is null or empty, or the
				// label contains the text ignoring case; the filter "ex" keeps both "Exit 12" and
				// "Lexington".
				if (!doFilter || (filterText == null || filterText.length() < 1) ||
						(label != null && label.toLowerCase().contains(filterText.toLowerCase()))) {
					mAdapter.add(nvpair);
					// Every added row gets an explicit checked state because list positions carry
					// checked flags over from the previous fill.
					if (activity.getCurrentSelections() != null && activity.getCurrentSelections().containsKey(value)) {
						mListView.setItemChecked(listItemCount, true);
						selections.remove(value);
					}
					else {
						mListView.setItemChecked(listItemCount, false);
					}
					listItemCount++;
				}
			}
		}
		
		//If We Have selections, put them at the top of the list. They did not match the filter so show them
		int prependCount = (mIsMultiselect) ? 0 : 1;
		// Leftover selections are inserted just after the prompt, at positions 1, 2 and so on in
		// single mode or from 0 in multi mode. They are named by the map value and keyed by the
		// map key, in HashMap iteration order.
		for (Map.Entry<String, String> selection : selections.entrySet()) {
			NameValuePair nvpair = new NameValuePair();
			nvpair.setName(selection.getValue());
			nvpair.setValue(selection.getKey());
			mAdapter.insert(nvpair, prependCount);
			mListView.setItemChecked(prependCount, true);
			prependCount++;
		}
		// Inserted rows shift the others down, so checked states are reapplied by value.
		if (!selections.isEmpty())
			updateListSelections(activity.getCurrentSelections());
	}
	
	public void updateListSelections() {
		HashMap<String, String> selections = activity.getCurrentSelections();
		updateListSelections(selections);
	}
	
	private void updateListSelections(HashMap<String, String> selections) {
		// A row with a null or empty value (the prompt) is checked only when there are no
		// selections; any other row is checked exactly when its value is a key in the map.
		for (int index = 0; index < mAdapter.getCount(); index++) {
			NameValuePair nvpair = mAdapter.getItem(index);
			String value = nvpair.getValue();

			if ((value == null || value.length() < 1) && 
					(selections == null || selections.size() < 1)) {
				mListView.setItemChecked(index, true);
			}
			else if (value != null && selections != null && selections.containsKey(nvpair.getValue())) {
				mListView.setItemChecked(index, true);
			}
			else {
				mListView.setItemChecked(index, false);
			}
		}
	}
	
	/**
	 * Changes only the list's checked flags; the activity's selection map is unchanged until
	 * updateCurrentSelections copies them back.
	 */
	public void setAllSelected(boolean selectalltoview) {
		for (int index = 0; index < mAdapter.getCount(); index++) {
			mListView.setItemChecked(index, selectalltoview);
		}
	}
	
	/**
	 * Merges the list into the caller's map: checked rows are added as value to name, and
	 * unchecked rows are removed. Selections whose value matches no shown row are kept.
	 */
	public void updateCurrentSelections(HashMap<String, String> selections) {
		for (int index = 0; index < mAdapter.getCount(); index++) {
			NameValuePair nvpair = mAdapter.getItem(index);
			if (mListView.isItemChecked(index)) {
				if (!selections.containsKey(nvpair.getValue()))
					selections.put(nvpair.getValue(), nvpair.getName());
			}
			else {
				if (selections.containsKey(nvpair.getValue()))
					selections.remove(nvpair.getValue());
			}
		}
	}

	/**
	 * For single-choice use: the map is cleared and refilled with only the checked row. Choosing
	 * the null-valued prompt leaves it empty, and the checked row is returned.
	 */
	public NameValuePair updateCurrentSelection(HashMap<String, String> selections) {
		int index = mListView.getCheckedItemPosition();
		NameValuePair nvpair = mAdapter.getItem(index);
		selections.clear();
		if (nvpair != null && nvpair.getValue() != null)
			selections.put(nvpair.getValue(), nvpair.getName());
		return nvpair;
	}
	
	/**
	 * Rows are enabled only while the activity is editable, so clicks and checks are blocked
	 * otherwise.
	 */
	private class SelectableListAdapter extends ArrayAdapter<NameValuePair> {
		SelectableListActivity mSelectableListActivity;
		public SelectableListAdapter(SelectableListActivity activity, int textViewResourceId) {
			super(activity, textViewResourceId);
			mSelectableListActivity = activity;
		}
		@Override
		public boolean areAllItemsEnabled() {
			return mSelectableListActivity.isEditable();
		}
		@Override
		public boolean isEnabled(int position) {
			return mSelectableListActivity.isEditable();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = super.getView(position, convertView, parent);
			
			if ( result instanceof TextView ) {
					TextView text = (TextView) result ;
					StyleFactory.setBaseLineFontSize( text ) ;

					StyleConfig style = mSelectableListActivity.getStyle();
					if (style != null) {
						
						StyleFactory.setFontTypeFace(text, style.isFontBold(), style.isFontItalic(),
								style.isFontUnderline());
						
						StyleFactory.setFontSizeOffset(text, style.getFontPoint());

						// The screen style's font colour is applied only when the screen style id
						// is above 10.
						if (screenConfig != null && screenConfig.getScreenStyleID() > 10) {
							StyleConfig si = DBConfig.getInstance().getStyleConfig(screenConfig.getScreenStyleID());
							StyleFactory.setFontColor(text, si.getFontColor(), Color.TRANSPARENT) ;							
						}						
					}
				}
			result.setEnabled(mSelectableListActivity.isEditable());
			return result;
		}
	}


		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (parent ==  mListView) {
				activity.selectionChanged();
			}
		}

		@Override
		public void onDataResponseSuccess(MessageEnvelope envelope) {
			final DataServerResponse response = envelope.getDataServerResponse();
			if (response.getError() != null) {
				PyxisLog.w("Pyxis", "Success was called with an error response!");
			}
			else {
				activity.runOnUiThread(new Runnable() { 
					@Override
					public void run() { 
						final DataTable dataTable = response.getParsedResponse();
						SelectableListView.this.updateData(dataTable);
						SelectableListView.this.hideProgress();
						SelectableListView.this.rebuildTitle();

						// Auto-pick: in single mode without auto-suggest, a reply with exactly one
						// row is checked and saved at once. The column choice follows the same
						// entity-column rule as populateListAdapter.
						if (dataTable.getRowCount() == 1 && !mIsMultiselect && !activity.isAutoSuggest()) {
							String namefield = dataTable.hasColumn("EntityName") ? "EntityName" : activity.getNameColumnName();
							String name = dataTable.getColumnValue(namefield, 0);
							String idfield = dataTable.hasColumn("EntityID") ? "EntityID" : activity.getIDColumnName();
							String value = dataTable.getColumnValue(idfield, 0);
							HashMap<String, String> selections = new HashMap<String, String>();
							selections.put(value, name);
							updateListSelections(selections);
							activity.save();
						}
					}
				});
			}
		}

		@Override
		public HashMap<String, String> getFindParams() {
			return mFindParams;
		}

		@Override
		public void setFindParams(HashMap<String, String> params, boolean ignoreSHConfig) {
			mFindParams = params;
		}

		@Override
		public void performQuickFind(String query, boolean forceRefresh) {
			quickFindQuery = query;
			ViewConfig graphView = activity.getFindView();
			ConfigBase field = getFindField();
			
			if (graphView == null || field == null) {
				if (graphView == null)
					PyxisLog.e("Pyxis", "Could not locate any find view for " + this);
				else
					PyxisLog.e("Pyxis", "Could not locate any find fields for " + this);
			}
			else {
				mFindParams = new HashMap<String, String>(3);
				mFindParams.put("FindView", String.valueOf(graphView.getID()));
				if (User.Current().isFindsCrossTerritory())
					mFindParams.put("AddTerrFilter", String.valueOf(true));
				mFindParams.put(String.valueOf(field.getID()), query);
				performFind(forceRefresh);
			}
		}
		/**
		 * Called to perform a Find on this view.
		 */
		@Override
		public void performFind(boolean forceRefresh) {
			PyxisLog.d("Pyxis", String.format("Performing association find on \"%s\" screen.", 
					getScreenName()));
			// The find is recorded for the current view before requesting, and the reply comes
			// back through onDataResponseSuccess.
			setFindPerformed(currentViewID, true);
			requestData(forceRefresh);
		}

		@Override
		protected void addSearchView() {
			//Noop
		}

		@Override
		public void onTextChanged(String text) {
			if (!activity.isAutoSuggest()) {
				populateListAdapter(contentView.getTable(), true, text);
			}
			else if (text != null && text.length() > 0) {
				performQuickFind(text, false);
			}
			activity.setLastSearchValue(text);
		}

		@Override
		public View getFocusChild() {
			return mListView;
		}
}
