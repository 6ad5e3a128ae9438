package com.torbera.NY511.ui.views;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.torbera.NY511.adapter.ChoiceFieldAdapter;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.StyledTextView;
import com.torbera.NY511.ui.layouts.HorizontalLayout;
import com.torbera.NY511.ui.layouts.VerticalLayout;
import com.torbera.NY511.util.Utilities;

/**
 * Shows a Spinner listing the screen's views above the active content view. When the current view
 * uses headers, the header and page are stacked in a FrameLayout.
 */
public class DropDownView extends VerticalLayout  implements ISelectorView {

	protected boolean isDisposed = false; //flag indicating whether we are in the middle of disposing this object


	private final BaseActivity activity;
	private final BaseView baseView;
	protected ListHeaderViewCollection headerView;

	private Spinner viewSelector;
	private ChoiceFieldAdapter adapter;
	private HorizontalLayout viewSelectorPane;
	private VerticalLayout headerPane;
	private boolean firstView = true; //whether we are displaying the first view

	private FrameLayout frameLayout;  //FrameLayout for the header and first view

	protected int mCurrentViewID = 0; //ViewID of the active view

	public DropDownView(BaseActivity activity, BaseView baseView, ListHeaderViewCollection headerView)
	{
		super(activity);
		this.activity = activity;
		this.baseView = baseView;
		this.headerView = headerView;
		addViewSelector();
		addSelectorViewStyle();
	}
	
	/**
	 * Releases the views, listeners and adapter held by this object.
	 */
	public synchronized void dispose()
	{
		// Set first so that isDisposed reports true while the teardown below runs.
		isDisposed=true;  //first thing, indicate we are disposing this object

		//dispose of easy memory intensives first
		if (viewSelectorPane != null) {
			viewSelectorPane.setBackgroundDrawable(null);
		}
		viewSelectorPane = null;
		
		if (headerPane != null) {
			headerPane.setBackgroundDrawable(null);
		}
		headerPane = null;

		frameLayout = null;
		
		if (viewSelector != null) {
			viewSelector.setOnItemSelectedListener(null);						//get rid of the listener on the view selector
			viewSelector.setAdapter(null);										//get rid of the adapter its keeping data around
		}
		if (adapter != null)
			adapter.clear();
		adapter = null;
		viewSelector = null;
				
		this.removeAllViews();  

	}	
	public synchronized boolean isDisposed()
	{
		return isDisposed;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	//adds the UI elements which contains the selector for the various views within this screen
	private void addViewSelector()
	{
		LayoutParams paramsFillWrap = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams paramsFillFill = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		//Header/View Selector portion
		/////////////////////////////////////////////////////////
		headerPane = new VerticalLayout(activity);
		// The selector pane is added first so it stays the top child. headerPane is added after
		// the spinner and header are prepared.
		viewSelectorPane = new HorizontalLayout(activity);
		addView(viewSelectorPane);

		String labelText = baseView.getScreenConfig().getViewListLabel();
		if (labelText != null) {
			StyledTextView viewSelectorLabel = new StyledTextView(activity, DBConfig.getInstance().getSpecialFieldStyleConfig(), null);
			viewSelectorLabel.setText(labelText);
			viewSelectorLabel.setStyle(false);
			viewSelectorLabel.setSingleLine();  //IMPORTANT: Need to ensure the label doesn't wrap
			viewSelectorLabel.setEllipsize(TextUtils.TruncateAt.END); //mark the label to ellipsize instead of wrapping, so the label doesn't cause overlap with the view spinner

			viewSelectorPane.addView(viewSelectorLabel);

		}

		viewSelector = new Spinner(activity);
		// Every user selection passes notify=true. onSelectorChanged drops positions whose view ID
		// already equals mCurrentViewID.
		viewSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				onSelectorChanged(pos, true);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		viewSelectorPane.addView(viewSelector,paramsFillWrap);

		if (headerView != null) {
			headerView.prepare();  //prepare header
			// Only scrolls when the header actually has form controls.
			if(headerView.getAllFormControls()!= null && headerView.getAllFormControls().size() > 0)
				headerView.scrollToVisibleView();
		}



		addView(headerPane, paramsFillWrap);

		frameLayout = new FrameLayout(activity);
		// The header frame is attached only when the current view's controls contain a header.
		if(headerView != null && currentViewContainsHeaders())
		{
			frameLayout.addView(headerView, paramsFillFill); //add header template
			addView(frameLayout, paramsFillFill);
		}

		//Populate the drop-down view selector
		/////////////////////////////////////////////////////////
		//populate the list that will display the selection options
		String[][] displayList = getDisplayList();
		// The adapter rows are {ID, name} pairs. setSelection later finds positions by the ID
		// string.
		adapter=new ChoiceFieldAdapter(activity, displayList, DBConfig.getInstance().getSpecialFieldStyleConfig(), null, false, true);
		viewSelector.setAdapter(adapter);
	}

	public String[][] getDisplayList() {
	// Row index equals the index in getViewConfigs, so spinner position pos maps to
	// getViewConfigAt(pos). For example, IDs 7 and 9 give {{"7", name7}, {"9", name9}}.
	String[][] displayList=new String[baseView.getViewConfigs().length][2]; //ID,displayName
		
		int counter=0;
		for (ViewConfig vc : baseView.getViewConfigs())
		{
			displayList[counter][1]=vc.getDisplayName();
			displayList[counter][0]=new Integer(vc.getID()).toString();
			counter++;
		}
		return displayList;
	}

	/**
	 * Displays the view based on the provided viewID
	 * @param viewID ViewID of the view to display
	 * @param notifyChanged Boolean indicating if the BaseView needs to be notified about this view change
	 */
	public void setSelection(int viewID, boolean notifyChanged) 
	{
		// Positions are found by the ID as a string, for example viewID 7 looks up "7".
		int selectedViewPos = adapter.getPosition(new Integer(viewID).toString());

		// Only the first call forces onSelectorChanged and honours notifyChanged. Later calls
		// depend on the Spinner listener, which always notifies.
		if (firstView)
		{
			viewSelector.setSelection(selectedViewPos);	//change selections based on the currently active viewID
			onSelectorChanged(selectedViewPos, notifyChanged);  //force an onSelectorChanged event to occur
			firstView = false;
		}
		else
		{
			viewSelector.setSelection(selectedViewPos);
		}
	}
	
	public View getTabControl() { return this; }
	
	/**
	 * Returns the height of the tab view. 
	 */
	public int getTabHeight() {
		return Utilities.getRelativeLayoutHeight(viewSelectorPane);
	}	
	
	/**
	 * Event handler where the selected view in the Spinner changes.
	 * @param pos
	 * @param notifyBaseView
	 */
	public void onSelectorChanged(int pos, boolean notifyBaseView) {

		ViewConfig vc = baseView.getViewConfigAt(pos);
		// Ignores null configs and reselection of the current view. If onPreNavigate returns true,
		// the BaseView has taken over and this container does not switch.
		if (vc != null && vc.getID() != mCurrentViewID)
		{
			//let the BaseView intercept the navigation first
			if (!baseView.onPreNavigate(pos, this))
				finishOnSelectorChanged(pos, notifyBaseView);
		}
	}
	/** Displays the view at the given position and optionally notifies the BaseView */
	public void finishOnSelectorChanged(int pos, boolean notifyBaseView) {
		// vc is not null-checked here, so callers must pass a position with a config.
		ViewConfig vc = baseView.getViewConfigAt(pos);

		IContentView cPage= baseView.getContentViewAt(pos);
		View pageCV = null;

		// Reuses the existing content view for this position; otherwise a new one is created.
		if (cPage == null)
			pageCV = baseView.newContentView(vc);  //create the new view
		else
			pageCV = cPage.getContentView();

		// If the view contains a header, add the header template to the frameLayout just below the spinner selector
		if( vc.controlsContainHeader())
		{
			// The layout is rebuilt on every switch. The header is added after the page so the
			// FrameLayout draws it on top.
			removeAllViews();	//remove all views
			addView(viewSelectorPane);  //add the view selector spinner back to the top of the screen
			frameLayout.removeAllViews();
			frameLayout.addView(pageCV, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			frameLayout.addView(headerView);
			LayoutParams paramsFillFill = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			addView(frameLayout, paramsFillFill);
		}
		else
		{
			removeAllViews();	//remove all views
			addView(viewSelectorPane);  //add the view selector spinner back to the top of the screen
			addView(pageCV, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		// Recorded after the layout swap so onViewSelectionChanged receives the new ID.
		mCurrentViewID = vc.getID();

		if (notifyBaseView)  //notify the BaseView, due to change of view in this container control
		{
			baseView.resetAllAsyncImageControls();
			baseView.onViewSelectionChanged(mCurrentViewID);
			System.gc();  //clean up releases memory after the view change
		}
	}

	private boolean currentViewContainsHeaders()
	{
		return baseView.getCurrentViewConfig() != null 
			&& baseView.getCurrentViewConfig().controlsContainHeader();
	}
	
	//no-op in this implementation
	public void swapContent(int index, IContentView newContent) {
		//no-op

	}
	
	public int getCurrentViewID() {
		return mCurrentViewID;
	}
	
	/**
	 * Sets the headerPane's background style based on the screen configuration
	 */
	private void addSelectorViewStyle() {
		DBConfig dbConfig = DBConfig.getInstance();
		//Setup the style for the headerPane
		int screenViewSelectorStyle = baseView.getScreenConfig().getViewSelectorStyleID();
		// Style ID 0 means no selector style, and the headerPane background is left as is.
		if (screenViewSelectorStyle != 0) {
			StyleConfig sc = dbConfig.getStyleConfig(screenViewSelectorStyle);
			StyleFactory.setBackgroundStyle(headerPane, sc.getBackgroundColor(), sc.getBackgroundColor(), 0, false);
		}
	}
	
	/** no-op in this implementation */
	public void clearAllViewData()
	{
	
	}

	public int getMaximumFrameHeight() {
		// With headers, the result is the frame height minus the selector pane height, e.g. 800 -
		// 60 = 740. Otherwise it is this layout's full measured height.
		return currentViewContainsHeaders()
			? frameLayout.getMeasuredHeight()-getTabHeight()
			: getMeasuredHeight();
	}

	public void removeHeaderView() {
		frameLayout.removeView(headerView);
	}
	public void addHeaderView(ViewConfig changedView) {
		if(headerView != null) {
			headerView.setViewConfig(changedView);
			headerView.prepare();
			// headerView must not already be in frameLayout, since adding a view that has a parent
			// throws. Call removeHeaderView first.
			if(currentViewContainsHeaders())
				frameLayout.addView(headerView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
	}
}
