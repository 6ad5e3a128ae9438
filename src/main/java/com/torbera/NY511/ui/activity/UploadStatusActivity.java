/*
 * Screen listing queued uploads, with menu commands to refresh, retry all failed uploads or delete
 * all uploads. A long press on a row looks up its UploadStatusRecord through the row's message ID
 * and builds a context menu of edit, retry and delete items that fit that record. Retry and delete
 * commands call the CommManager from DataServer and then refresh the screen. Edit reopens the
 * screen that created the upload with the upload's values filled in. onResume asks the view for
 * fresh data, so the list is reloaded whenever the screen comes back.
 */
package com.torbera.NY511.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.torbera.NY511.common.PyxIntent;
import com.torbera.NY511.communications.CommManager;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.UploadStatusRecord;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.menus.SystemMenuItem;
import com.torbera.NY511.ui.views.IListRow;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.ui.views.UploadStatusView;

import java.util.ArrayList;

public class UploadStatusActivity extends ListActivity {
	
	protected final RetryAllUploadsMenuItem retryAllUploads = new RetryAllUploadsMenuItem(Enums.EMenuCommand.COMMAND_RETRY_ALL_UPLOADS, "");
	protected final DeleteAllUploadsMenuItem deleteAllUploads = new DeleteAllUploadsMenuItem(Enums.EMenuCommand.COMMAND_DELETE_ALL_UPLOADS, "");
	
	protected UploadStatusView statView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public UploadStatusView create(int initialViewID) {
		
		statView = new UploadStatusView(this, screenConfig, initialViewID, null, false);
		return statView;
	
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// statView is set by create, so the reload is skipped until the view exists.
		if (statView != null) {
		
			statView.requestData(true);
			
		}
		
	}
	
	public void editUpload(UploadStatusRecord record) {
		
		/*
		 * Relaunch the upload's screen with context values built from the upload values,
		 * passing the upload values along as the original values as well.
		 */

		PyxIntent uploadIntent = record.getUploadIntent();

		// The stored upload intent is reused and tagged with the record's cache key and upload
		// values before it is launched again.
		Intent activityIntent = uploadIntent.getAndroidIntent();
		
		activityIntent.putExtra("UPLD_STAT_EXTRA_INTENT", record.getCacheKey());
		
		activityIntent.putExtra("US_OriginalValues", record.getUploadValues());
		
		Bundle extras = activityIntent.getExtras();

		ContextValues originalContextValues = null;
		
		// Context values already carried by the stored intent are kept if present; otherwise null
		// goes into the merge below.
		if (extras != null && extras.containsKey("com.torbera.NY511.contextValues")) {
		
		    originalContextValues = (ContextValues)extras.get("com.torbera.NY511.contextValues");
		    
	    }
		
		int screenID = uploadIntent.getScreenID();
		
		// The screen and view IDs from the upload intent choose the ViewConfig that the merged
		// ContextValues is built against, combining the earlier context values with the upload
		// values.
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(screenID);
		
		int viewID = uploadIntent.getViewID();
		
		ViewConfig viewConfig = screenConfig.getView(viewID);
		
		ContextValues newContextValues = new ContextValues(originalContextValues, record.getUploadValues(), viewConfig);
		
		// The merged values replace the earlier context values extra and are stored through the
		// Parcelable overload of putExtra.
		activityIntent.putExtra("com.torbera.NY511.contextValues", (Parcelable) newContextValues);
		
		ScreenFlowManager.getInstance().startActivity(activityIntent, 0, false, record.getActivityTag());
	
	}

	@Override
	public ArrayList<BaseMenuItem> getSystemMenuItems() {

		// The inherited refresh item comes first, then retry all and delete all.
		ArrayList<BaseMenuItem> systemMenus = new ArrayList<BaseMenuItem>();
		systemMenus.add(refreshScreen);
		systemMenus.add(retryAllUploads);
		systemMenus.add(deleteAllUploads);
		return systemMenus;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		// The activity may be disposed by asynchronous calls, so check under the lock
		synchronized (this) {
			if (this.isDisposed) {
				return;
			}
		}
		// The cast assumes a list-backed context menu; only rows whose view is an IListRow go
		// further.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		if (info.targetView instanceof IListRow) {
			
			IListRow listRow = (IListRow)info.targetView;

			// The row's US_MessageID value is the key the upload view uses to find the record;
			// with no match, or a list view other than UploadStatusView, no items are added.
			String sMessageID = listRow.getDataRow().getValue("US_MessageID");
			 
			UploadStatusRecord uploadStatusRecord = null;
			ListGridView listGridView = listRow.getListView();
			
			if (listGridView instanceof UploadStatusView) {
				
				uploadStatusRecord = ((UploadStatusView)listGridView).getUploadStatusRecord(sMessageID);
			
			}
			
			if (uploadStatusRecord != null) {
				// Edit and retry appear only when the record allows them; delete is offered for
				// every record found.
				if (uploadStatusRecord.canEditUpload()) {
					menuController.addMenuItem(menu, new EditUploadMenuItem(Enums.EMenuCommand.COMMAND_EDIT_UPLOAD, uploadStatusRecord, this));
				}
				if (uploadStatusRecord.canRetryUpload()) {
					menuController.addMenuItem(menu, new RetryUploadMenuItem(Enums.EMenuCommand.COMMAND_RETRY_UPLOAD, uploadStatusRecord, this));
				}
				menuController.addMenuItem(menu, new DeleteUploadMenuItem(Enums.EMenuCommand.COMMAND_DELETE_UPLOAD, uploadStatusRecord, this));
			}
		}
		
	}

	protected final class EditUploadMenuItem extends SystemMenuItem {

		private final UploadStatusRecord mUploadStatusRecord;
		
		public EditUploadMenuItem(Enums.EMenuCommand command, UploadStatusRecord uploadStatusRecord, BaseActivity activity) {
		
			super(command, "", activity, null, 0, null); 
			mUploadStatusRecord = uploadStatusRecord;
	
		}
	
		@Override
		public void run() {
		
			// Checked again when chosen, so a record that can no longer be edited by then is left
			// alone.
			if (mUploadStatusRecord.canEditUpload()) {
				UploadStatusActivity.this.editUpload(mUploadStatusRecord);
			}
		}
		
	}
	
	protected final class RetryUploadMenuItem extends SystemMenuItem {

		private final UploadStatusRecord mUploadStatusRecord;
		
		public RetryUploadMenuItem(Enums.EMenuCommand command, UploadStatusRecord uploadStatusRecord, BaseActivity activity) {
		
			super(command, "", activity, null, 0, null); 
			mUploadStatusRecord = uploadStatusRecord;
	
		}
	
		@Override
		public void run() {

			CommManager comm = DataServer.Instance().getCommManager();
			
			String sCacheKey = mUploadStatusRecord.getCacheKey();
			
			// Retries this upload by its cache key, then refreshes so the row shows its new state.
			comm.retryFailedUpload(sCacheKey);
			
			UploadStatusActivity.this.refreshScreen();

		}
		
	}
	
	protected final class DeleteAllUploadsMenuItem extends SystemMenuItem {
		
		public DeleteAllUploadsMenuItem(Enums.EMenuCommand command, String title) {
		
			super(command, title);
		
		}
	
		@Override
		public void run() {

			CommManager comm = DataServer.Instance().getCommManager();
			
			// Deletes all uploads in one call with no confirmation prompt, then reloads the list.
			comm.deleteAllUploads();
			
			UploadStatusActivity.this.refreshScreen();

		}
		
	}
	
	protected final class DeleteUploadMenuItem extends SystemMenuItem {

		private final UploadStatusRecord mUploadStatusRecord;
		
		public DeleteUploadMenuItem(Enums.EMenuCommand command, UploadStatusRecord uploadStatusRecord, BaseActivity activity) {
		
			super(command, "", activity, null, 0, null); 
			mUploadStatusRecord = uploadStatusRecord;
	
		}
	
		@Override
		public void run() {

			if(mUploadStatusRecord != null){
				// Local data asks first, with the message chosen by whether the record is an add
				// or an update; any other record is deleted at once.
				if(mUploadStatusRecord.isLocalData()) {

					String uploadDialogDeleteMessage;
					if(mUploadStatusRecord.isAdd())
					{
						uploadDialogDeleteMessage = UploadStatusActivity.this.getString(R.string.localdata_delete_insert);
					}else{
						uploadDialogDeleteMessage = UploadStatusActivity.this.getString(R.string.localdata_delete_update);
					}

					PyxDialog.ResultListener uploadDialogDeleteListener = new PyxDialog.ResultListener() {

						@Override
						public void onResult(DialogInterface dialog, int result) {
							// Only the Yes button deletes; any other answer leaves the upload in
							// place and the list unchanged.
							if (result == DialogInterface.BUTTON_POSITIVE) {
								DeleteUploadMenuItem.this.deleteUpload();
							}
						}
					};

				  UploadStatusActivity.this.showYesNoDialog("", uploadDialogDeleteMessage, uploadDialogDeleteListener);
				}else {
					deleteUpload();
				}
			}
		}

		/**
		 * Shared by the immediate path and the confirmed path, so both delete by cache key and
		 * refresh the same way.
		 */
		private void deleteUpload() {
			CommManager comm = DataServer.Instance().getCommManager();

			String sCacheKey = mUploadStatusRecord.getCacheKey();

			comm.deleteUpload(sCacheKey, true);

			UploadStatusActivity.this.refreshScreen();
		}
		
	}
	
	protected final class RetryAllUploadsMenuItem extends SystemMenuItem {
		
		public RetryAllUploadsMenuItem(Enums.EMenuCommand command, String title) {
		
			super(command, title);
		
		}
	
		@Override
		public void run() {

			CommManager comm = DataServer.Instance().getCommManager();
			
			// Retries all failed uploads without a prompt, then refreshes the list.
			comm.retryAllFailedUploads();
			
			UploadStatusActivity.this.refreshScreen();

		}
		
	}

	
}
