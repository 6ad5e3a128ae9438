package com.torbera.NY511.ui.controls;

import android.os.AsyncTask;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.data.IDataSyncCommunicable;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.RelativeDataView;

/**
 * Base class for a data control
 */
public abstract class DataControl extends FormControlContainer implements IDataControl, IDataSyncCommunicable {
	
	/**
	 * Reference to the DataTable object (the result of querying the data source)
	 */
	protected DataTable mDataTable;
	
	/**
	 * Column Name for a screenhost's entity name
	 * <p>
	 * Note: may be null!
	 */
	protected String mEntityNameColumnName;

	/**
	 * Column Name for a screenhost's entity ID
	 * <p>
	 * Note: may be null!
	 */
	protected String mEntityPKColumnName;
	
	/**
	 * Should the inner Datacontrol force a refresh?
	 */
	protected boolean mNextRequestForceRefresh;
	
	public DataControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}
	
	/**
	 * Initialize member variables
	 */
	protected void initalizeMemberVariables(){
		mDataTable = null;
		// Defaults used until determineColumnNames replaces them from the launch screen
		// configuration.
		mEntityNameColumnName = "EntityName";
		mEntityPKColumnName = "EntityID";
		mNextRequestForceRefresh = false;
	}

	@Override
	public synchronized void dispose() {
		isDisposed = true;
		
		mDataTable = null;
		mEntityNameColumnName = null;
		mEntityPKColumnName = null;
		
		super.dispose();
	}
	
	/**
	 * Start the work needed to load data from the source configured in {@link #controlConfig}
	 */
	public void loadData(){
		// Each call starts a new AsyncTask, so requestData runs off the UI thread.
		new LoadDataTask().execute(new DataControlRequest(this));
    }
	
	/**
	 * Carryout the work to fetch data
	 */
	protected abstract void requestData(DataControl control);
	
	@Override
    public void determineColumnNames(DataTable val) {
    	// Needs a launch screen configuration for this control's launch screen ID.
    	Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());

    	String[] columns = screenConfig.determineEntityColumnNames(val);
    	
    	// determineEntityColumnNames is read positionally: index 0 is the entity ID column, index
    	// 1 the entity name column.
    	mEntityPKColumnName = columns[0];
    	mEntityNameColumnName = columns[1];
	}

	public void refreshData(boolean resetNeedsFromNetworkResponse) {
		// The cached table is dropped before reloading; the force flag applies to the next request
		// only.
		mDataTable = null;
		this.mNextRequestForceRefresh = resetNeedsFromNetworkResponse;
		this.loadData();
	}
	
	/**
	 * @return the pointer to the result of querying the data source
	 */
	@Override
    public DataTable getDataTable() {
		return this.mDataTable;
	}

	@Override
	public void setDataTable(final DataTable newDataTable) {
		// Setting a table always re-derives the entity column names from it.
		mDataTable = newDataTable;
		this.determineColumnNames(mDataTable);
	}

	@Override
	public String getNameColumnName() {
		return mEntityNameColumnName;
	}

	@Override
	public String getIDColumnName() {
		return mEntityPKColumnName;
	}
	
	@Override
	public int getLaunchScreenID() {
		return controlConfig.getLaunchScreenID();
	}
	
	@Override
	public int getLaunchViewID() {
		return controlConfig.getLaunchViewID();
	}
	
	/**
	 * @return {@code true} if more than one selection is allowed, {@code false} otherwise.
	 */
	@Override
	public abstract boolean isMultiselect();

	@Override
	public void onDataSyncBegin() {
		
	}

	@Override
	public void onDataSyncEnded() {
	}
	
	/**
	 * Carries the control into the background task.
	 */
	private final static class DataControlRequest{
		DataControl control;
		
		public DataControlRequest(final DataControl control){
			this.control = control;
		}
	}
	
	private class LoadDataTask extends AsyncTask<DataControlRequest, Integer, Integer>{

		@Override
		protected Integer doInBackground(DataControlRequest... params) {
			final DataControlRequest request = params[0];
			DataControl.this.requestData(request.control);
			// Cleared after the request returns so only one load is forced.
			DataControl.this.mNextRequestForceRefresh = false;
			
			return 0;
		}
		
		
	}
}
