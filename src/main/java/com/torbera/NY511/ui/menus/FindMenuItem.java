package com.torbera.NY511.ui.menus;

import com.torbera.NY511.common.User;
import com.torbera.NY511.configobjects.ScreenAndView;
import com.torbera.NY511.configobjects.Script;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.scripting.IScriptEngine;
import com.torbera.NY511.scripting.LuaScriptEngine;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.FindActivity;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.FormControl;
import com.torbera.NY511.ui.controls.ScreenHostControl;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.FindDataView;
import com.torbera.NY511.ui.views.FindView;
import com.torbera.NY511.ui.views.FormView;
import com.torbera.NY511.ui.views.ISelectorView;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.PyxisLog;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A FindMenuItem offers the functionality of performing a find from a
 * linked action (Find popup item) configuration.  This menu option will be used
 * to chain steps together within a search page + the resulting list.
 * 
 *
 */
public class FindMenuItem extends SystemMenuItem
{
    /**
     * The control that launched this item. Its parent data view supplies the find parameters. It
     * may be null.
     */
    private AbstractFormElement invokingControl;

	public FindMenuItem(String menuName, BaseActivity activity, AbstractFormElement invokingControl) {
		// No context source or control data is used. The target screen, view and screen host IDs
		// are the inherited fields.
		super(Enums.EMenuCommand.COMMAND_FIND, menuName, activity, null, 0, null);
		this.invokingControl = invokingControl;
	}

	/**
	 * @see Runnable.run()
	 */
	@Override
	public void run()
	{
		// There are three paths. A FindActivity performs the find itself. A positive screen host
		// ID refreshes the hosted view in place. Otherwise the app navigates to the target screen.
		if (mActivity instanceof FindActivity) {
			FindActivity findActivity = (FindActivity) mActivity;
			findActivity.performFind(targetScreenID, targetViewID);
	} else if (targetScreenHostID > 0) {

		/*
		 * Special case for embedded actions within a find result set (focused
		 * only on parent details). This is used to implement full controls
		 * refresh when results exist within an embedded FindActivity on same
		 * screen / view flows.
		 */
		BaseView baseView = mActivity.getRootBaseView();
		// Only a FormView root is handled; any other root view makes this a no-op.
		if (baseView instanceof FormView) {
			FormView formView = (FormView) baseView;
			FormControl targetFormControl = formView.getCurrentDataView().getFormControlById(targetScreenHostID);

			if (targetFormControl != null && targetFormControl instanceof ScreenHostControl) {
				// Get the target screen host control.  This will contain the reference
				// for the target screens view and will allow the recreation of the target
				// screen only if the same screen-view pair is chosen for find activities.
				final ScreenHostControl targetScreenHostControl = (ScreenHostControl) targetFormControl;

				/*
				 * We need to find the data view that the control that initiated this item belongs to. If that view works well
				 * with finds and is not a selector view of some variety, it will contain the find params that we need to
				 * use/refresh the current list that is innate to the target of the action. Assignment of the find params
				 * should then allow launching the appropritate view into the target field (recreated or not for refresh).
				 */
				HashMap<String, String> findParams = null;
				RelativeDataView controlDataView = null;
				// If there is no invoking control, or its parent is not a FindDataView, findParams
				// stays null and the branch below only logs a warning.
				if (invokingControl != null) {
					controlDataView = invokingControl.getParentDataView();
					if (controlDataView instanceof FindDataView) {
						findParams = ((FindDataView) controlDataView).getFindParams();

						// Assign the find view parameter to the find parameters
						// here since the selector view is not necessary for
						// the performing of the find (only is this case).
						FindView findView = null;
						if (controlDataView.getParentBaseView() instanceof FindView) {
							findView = (FindView) controlDataView.getParentBaseView();
						} else {
							PyxisLog.w("Acme", "Unable to find the FindDataView for an invoked FindMenuItem.  Unable to get find parameters.");
							// Returns without running any on-save script or refresh.
							return;
						}
						// Values are stored as strings, e.g. the view ID as "12" and the territory
						// flag as "true" or "false".
						findParams.put("FindView", String.valueOf(findView.getCurrentViewID()));
						findParams.put("AddTerrFilter", String.valueOf(User.Current().isFindsCrossTerritory()));
					}
				}

				final HashMap<String, String> finalFindParams = findParams;
				ScreenAndView targetScreenView = new ScreenAndView(targetScreenID, targetViewID);
				int viewToFindOn = targetViewID;
				final boolean useStickyFind;

				// Usage of the target view should be based on the behavior of the target screen config:
				// If the search result view for the target screen will be used, we have to create
				// that view for the screen host view even if neither of the configured action views
				// is that of the search result view.
				if (targetScreenView.getScreen().getSearchResultViewID() > 10) {
					// The target screen will expect a find
					useStickyFind = true;
				} else {
					// The target screen is capable of a find, but may not expect one.
					useStickyFind = false;
				}
				
				// If either of the configured actions are not that of the search result view: we
				// need to change this inner-screen focus to that of the search result view
				// entirely only because the navigation flow would use the local search view in
				// that case.
				if (targetScreenView.getView().getID() != targetViewID || viewToFindOn < 10) {
					viewToFindOn = targetScreenView.getScreen().getSearchResultViewID();
					targetScreenView = new ScreenAndView(targetScreenID, viewToFindOn);
				}
				
				// If the currently available view is also equal to the view that we find on, we can
				// do an action chain with sticky finds (this supports flows where all the find
				// functions are used through the same screen entirely, where search is not acting
				// as a view without the find function of it's own).
				final BaseView baseViewToActOn = targetScreenHostControl.getBaseView();
				// This reads as ("view ID differs" OR "ID below 10") AND "a hosted view exists".
				if ((targetScreenView.getView().getID() != viewToFindOn || viewToFindOn < 10) && baseViewToActOn != null) {
					viewToFindOn = baseViewToActOn.getCurrentViewID();
				}

				/*
				 * Keep up with the find parameters for the hosted screen host
				 * view here. The find parameters should be set with any sticky
				 * find parameters, depending on type of the view of the search
				 * result view within the given hosted view.
				 */
				final int finalViewToFindOn = viewToFindOn;
				if (finalFindParams != null && baseViewToActOn != null) {

					// If the launched view is a find view of some variety, we
					// need to enter this view using it's find functionality
					// based on configuration intent.
					
					Runnable performAfterOnSaveEvent = new Runnable(){
						@Override
                        public void run() {
							if(!(LuaScriptEngine.getInstance().getStatus() == IScriptEngine.ScriptStatus.SaveCancelled)) {
					            // The selector view is read before the find params change, and it
					            // decides below whether the field is recreated.
					            ISelectorView selectorView = baseViewToActOn.getSelectorView();			

								baseViewToActOn.setFindParams(finalFindParams, true);

		                        /*
		                         * The fact that a find is used at all here implies that either the View
		                         * passed in is a find type view. OR that some associated find param exists
		                         * that requires this launch to be a find view to retrieve the find parameter
		                         * value.
		                         */
		                        if (useStickyFind) {
		                        	baseViewToActOn.viewIDToUseFind(finalViewToFindOn);
		                        }           

		                        // If the host already shows the view to find on, its data is
		                        // re-requested in place. Otherwise the field is recreated, unless
		                        // a selector view exists.
		                        if (baseViewToActOn.getCurrentViewID() == finalViewToFindOn) {
		                        	/*
		                        	 * If this is a bound view, simply call refresh on the
		                        	 * view host for the correct management of the find behavior
		                        	 * associated with the view.
		                        	 */
		                            baseViewToActOn.requestData(false);
		                        } else if (selectorView == null) {
		                        	/*
		                        	 * Only create the find popup view when the found data is not already on
		                        	 * the screen in the form of a selector view instance.
		                        	 */
		                            targetScreenHostControl.setLaunchViewID(finalViewToFindOn);
		                            targetScreenHostControl.createFieldWithTarget(targetScreenID, finalViewToFindOn, true);
		                            
		                            /*
		                             * Ensure that the find parameters are set on the next base view
		                             * so that the view and third-party find parameters are accounted for.
		                             */
		                            BaseView newBaseViewToActOn = targetScreenHostControl.getBaseView();
		                            newBaseViewToActOn.viewIDToUseFind(finalViewToFindOn);
		                            newBaseViewToActOn.setFindParams(finalFindParams, true);                

		                            newBaseViewToActOn.requestData(false);
		                        } else {
		                        	/*
		                        	 * A selector view already exists; select the view to find on
		                        	 * and let the selector handle the update.
		                        	 */
		                            selectorView.setSelection(finalViewToFindOn, true);
		                        }
							}
						}
					};	

					// controlDataView is non-null here. findParams is only set in the FindDataView
					// branch, and that branch has already checked that its parent is a FindView.
					FindView findView = (FindView) controlDataView.getParentBaseView();
					Script s = findView.getCurrentViewConfig().getOnSaveScript();
					// When runScript returns false, the callback runs directly here; otherwise
					// running it is left to the script engine.
					if (!LuaScriptEngine.getInstance().runScript(s, findView,  performAfterOnSaveEvent))
						performAfterOnSaveEvent.run();
					
				} else {
					PyxisLog.w("Acme", "No find parameters were found for the given action.  Unable to refresh list screen on the same screen host configuration.");
				}
			}
		}
		} else {
			
			// With no invoking control this path does nothing.
			if (invokingControl != null) {

				/*
				 * We need to find the data view that the control that
				 * initiated this item belongs to. If that view works well with
				 * finds and is not a selector view of some variety, it will
				 * contain the find params that we need to use/refresh the
				 * current list that is innate to the target of the action.
				 * Assignment of the find params should then allow launching the
				 * appropritate view into the target field (recreated or not for
				 * refresh).
				 */
				RelativeDataView controlDataView = invokingControl.getParentDataView();
				if (!(controlDataView.getParentBaseView() instanceof FindView)) {
					PyxisLog.w("Acme", "Unable to find the FindView for an invoked FindMenuItem.");
					return;
				}
				FindView findView = (FindView) controlDataView.getParentBaseView();

				// Hashtable rejects null values, so every value put into extras must be non-null.
				final Hashtable<String, String> extras = new Hashtable<String, String>(3);
				final HashMap<String, String> findParams = controlDataView instanceof FindDataView ? ((FindDataView)controlDataView).getFindParams() : null;
				
				// A validation error shows a toast and stops. No on-save script runs and no
				// navigation happens.
				String errorMsg = null;
				if (controlDataView instanceof FindDataView) {
					errorMsg = ((FindDataView) controlDataView).validate();
				}
							
				if (errorMsg != null) {
					
					mActivity.showToast(errorMsg);
					
				} else {
				
					Runnable performAfterOnSaveEvent = new Runnable(){
						@Override
                        public void run() {
							if(!(LuaScriptEngine.getInstance().getStatus() == IScriptEngine.ScriptStatus.SaveCancelled)) {

								if (findParams != null) {
									// Assign the find view parameter to the find
									// parameters here since the selector view is not
									// necessary for the performing of the find (only
									// is this case).
									findParams.put("FindView", String.valueOf(findView.getCurrentViewID()));								
									findParams.put("AddTerrFilter", String.valueOf(User.Current().isFindsCrossTerritory()));								
								}

								// Configure down- and cross-flow intents.
								extras.put("FindResultsRecentItemTitle", findView.getTitleForRecentItemList());

								/*
								 * Make sure enough information is present to robustly either call a find or
								 * deploy to an EditView into a new target instance. The current view or new
								 * active view will have associated sticky find params that will be useful here.
								 */
								if (targetScreenID >= 10) {
									ScreenAndView target = new ScreenAndView(targetScreenID, targetViewID);
									int searchResultViewID = targetViewID;	
									// A configured view below 10 falls back to the screen's search
									// result view. If that is also below 10, the target view is
									// launched without sticky finds.
									if (targetViewID < 10)
										searchResultViewID = target.getScreen().getSearchResultViewID();

									if (searchResultViewID < 10) {
										/*
										 * No extras are required for launch without a find search result view
										 * on the target screen config if the target screen is unable to perform
										 * a find on the action
										 */
										searchResultViewID = target.getView().getID();
										extras.put("UseStickyFinds", String.valueOf(false));
									} else {										
										extras.put("UseStickyFinds", String.valueOf(true));
									}

									// Pass the view to launch to the target screen.
									extras.put("FIND_LAUNCH:ViewID", String.valueOf(searchResultViewID));																

									// The flag is set before navigating so the next screen sees it
									// during navigation.
									ScreenFlowManager.getInstance().setNavigatingFromFind(true);
			                    	ScreenFlowManager.getInstance().navigateToNextScreen(targetScreenID, searchResultViewID, extras, null, true, findParams);
								} else {
									PyxisLog.e("Acme", "There was no target screen for the find operation within " + FindMenuItem.this);
								}
							}
						}
					};	

					Script s = findView.getCurrentViewConfig().getOnSaveScript();
					if (!LuaScriptEngine.getInstance().runScript(s, findView,  performAfterOnSaveEvent))
						performAfterOnSaveEvent.run();
					
				}
			}
		}
	}
}
