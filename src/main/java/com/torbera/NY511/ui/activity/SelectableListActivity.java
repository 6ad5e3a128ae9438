/*
 * Base screen for picking entries from a list on behalf of a data control on the form that opened
 * it. loadDataFromPreviousActivity takes the calling form from ScreenFlowManager and finds the
 * control named by the ParentControlID extra. Only after that does it let the subclass fill the
 * selection maps and the base class continue. The view built in create and the forwarding getters
 * all read that control, so it must be found first. isDirty compares the current and original
 * selection maps, and onBackPressed uses it to raise the save prompt whose Yes button calls the
 * subclass's save.
 */
package com.torbera.NY511.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;

import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.IDataControl;
import com.torbera.NY511.ui.views.SelectableListView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.HashMap;
import java.util.Map;

public abstract class SelectableListActivity extends BaseActivity {
	
	protected SelectableListView mView;
    /**
     * Set only when the caller is a form whose control with the given ID is an IDataControl; it
     * stays null otherwise and is cleared again in dispose.
     */
    protected IDataControl mDataControl;
    /**
     * Only the keys of this map count in isDirty; values are not compared.
     */
    protected HashMap<String, String> mCurrentSelections;

    /**
     * Sets up the selection maps once the calling data control is known.
     */
	protected abstract void onCreateSetSelections();

    @Override
	protected void loadDataFromPreviousActivity() {
		// Taken and then cleared at once, so the shared slot in ScreenFlowManager no longer points
		// at the form once this screen has read it.
		BaseActivity callingActivity = ScreenFlowManager.getCallingActivity();
		ScreenFlowManager.setCallingActivity(null);
		
		if (!(callingActivity instanceof IFormActivity)) {
			PyxisLog.e("Pyxis", "A selectable list screen was navigated to from a non-form screen.  The behavior will be erroneous.");
		}
		else {
			IFormActivity ifa = (IFormActivity)callingActivity;
			// The extra holds the control ID as a string, converted with Utilities.IntValue;
			// getExtras is dereferenced directly, so the intent must carry an extras bundle.
			int dataControlID = Utilities.IntValue(this.getIntent().getExtras().getString("ParentControlID"));
			AbstractFormElement formControl = ifa.getFormControlByID(dataControlID);
			if (!(formControl instanceof IDataControl)) {
				PyxisLog.e("Pyxis", "A selectable list screen was navigated to from a non-data control.  The behavior will be erroneous.");
			}
			else {
				mDataControl = (IDataControl)formControl;
				// The subclass sets up its maps before the base class continues, and create reads
				// mDataControl.isMultiselect, so both depend on the control found just above.
				this.onCreateSetSelections();
				super.loadDataFromPreviousActivity();
			}
		}
	}

    /**
     * Snapshot of the selections that isDirty compares the current map against.
     */
    protected HashMap<String, String> mOriginalSelections;
	@Override
	public synchronized void dispose() {
	
		// Marks the screen disposed, then empties and drops both maps before the base class
		// disposes the rest.
		this.isDisposed = true;
		this.mDataControl = null;
		this.mView = null;
		if (mCurrentSelections != null) {
			mCurrentSelections.clear();
		}
		mCurrentSelections = null;
		if (mOriginalSelections != null) {
			mOriginalSelections.clear();
		}
		mOriginalSelections = null;
		super.dispose();
	}
	
	@Override
	public SelectableListView create(int initialViewID) {
		mView = new SelectableListView(this, screenConfig, initialViewID, this.mDataControl.isMultiselect());
		return mView;
	}
	
	public abstract boolean isSearchBar();

	public HashMap<String, String> getCurrentSelections() {
		return mCurrentSelections;
	}

	/**
	 * Returns whether or not the selections have changed
	 */
	public boolean isDirty() {
		
		// Sizes are compared first, then each current key must be in the original map. For current
		// {a, b} against original {a, c} the sizes match but b is missing, so the result is dirty;
		// {a=x} against {a=y} is not dirty. Both maps must be non-null here.
		boolean dirty = true;
		
		if ( mCurrentSelections.size() != mOriginalSelections.size() ) {
			
			return dirty;
			
		}
		
		for (Map.Entry<String, String> m : mCurrentSelections.entrySet()) {
			
			String key = m.getKey();

			if ( !mOriginalSelections.containsKey(key)) {

				return dirty;
				
			}
					
		}
		
		return !dirty;
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        
		switch (id) {
        	
			// Dialog 2 is the unsaved-changes prompt shown by onBackPressed. Yes saves, Cancel (the
			// negative button) closes the prompt and stays on the screen, and No or Back finishes
			// without saving.
			case PyxDialog.SAVE_DIALOG:
        		return PyxDialog.create(this, getString(R.string.alert_save_title), getString(R.string.alert_save_text), PyxDialog.MESSAGE_ALERT, PyxDialog.DIALOG_YES_NO_CANCEL, new PyxDialog.ResultListener() {

					@Override
					public void onResult(DialogInterface dialog,int result) {
						
						switch (result) {
						
							case Dialog.BUTTON_POSITIVE: // YES
								
								save();
								
								break;
								
							case Dialog.BUTTON_NEGATIVE: // CANCEL
								
								break;
								
							default: // NO
								
								finish();
								
						}
						
					}
        		
        		});
				
			default:
				
                return super.onCreateDialog(id);
            
        }
        
    }
	
	@Override
	public void onBackPressed() {
		
		// Only a change in the selected keys raises the prompt; otherwise the normal back handling
		// runs.
		if (this.isDirty()) {
			
        	this.showDialog(PyxDialog.SAVE_DIALOG);
		
        } else { 
        	
        	super.onBackPressed();
        
        }
    
	}

	/**
	 * Saves the current selections.
	 * Implemented by subclass activities.
	 */
    public abstract void save();
    
    /**
     * These accessors forward to the calling data control, so they need
     * loadDataFromPreviousActivity to have found one, and they fail once dispose has set it to
     * null.
     */
    public DataTable getControlDataTable(){ return mDataControl.getDataTable();}
	
    public void determineColumnNames(DataTable dataTable){ mDataControl.determineColumnNames(dataTable);}

    public String getNameColumnName(){ return mDataControl.getNameColumnName();}
    
    public String getIDColumnName(){ return mDataControl.getIDColumnName();}
    
    public boolean isEditable(){ return mDataControl.isEditable();}
    
    public String getDataControlTitle(){ return mDataControl.getTitle();}
    
    public String getDataControlHintText(){ return mDataControl.getHintText();}
    
    public boolean isAutoSuggest(){ return mDataControl.isAutoSuggest();}

    public String getLastSearchValue(){ return mDataControl.getLastSearchValue();}

    public void setLastSearchValue(String newtext){ mDataControl.setLastSearchValue(newtext);}
    
    public StyleConfig getStyle(){ return mDataControl.getStyleConfig();}
	
    public HashMap<String, String> getDataControlParams() throws Exception{ return mDataControl.getRequestParams();}
    
    public abstract void selectionChanged(); 

}
