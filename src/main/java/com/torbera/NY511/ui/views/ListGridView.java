/*
 * Shows one configured screen as a list, grid, card sorter, carousel, horizontal list, graph image
 * or map, with one content view per configured view and a shared DataTableAdapter feeding them.
 * createContentView picks the widget and adapter from each view's data mode. Data arrives through
 * updateData, which passes tables to the DataTableAdapter on the UI thread; notifyDataSetChanged
 * then refreshes the adapter, the more button and the title. onViewSelectionChanged rebinds the
 * adapterView, adapter, dataTableAdapter and moreButton fields to the newly selected content view,
 * so those fields describe the current view only. Inside a screen host, ExpandableListView grows
 * to the summed heights that rows report through setMeasuredHeight, and it coordinates sticky
 * group headers with a ListHeaderViewCollection; dynamic maps keep their state in mapStates across
 * pauses and view switches.
 */
package com.torbera.NY511.ui.views;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.torbera.NY511.adapter.CircularExplodingListViewAdapter;
import com.torbera.NY511.adapter.DataTableAdapter;
import com.torbera.NY511.adapter.ExplodingListViewAdapter;
import com.torbera.NY511.adapter.ImageAdapter;
import com.torbera.NY511.adapter.ListGridViewAdapter;
import com.torbera.NY511.adapter.ListViewAdapter;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.MenuConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ScreenAndView;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.constant.Enums.EControlType;
import com.torbera.NY511.constant.Enums.EExtendedDataMode;
import com.torbera.NY511.constant.Enums.EGraphType;
import com.torbera.NY511.constant.Enums.EMenuCommand;
import com.torbera.NY511.constant.Enums.EPane;
import com.torbera.NY511.constant.Enums.EScreenType;
import com.torbera.NY511.data.DataServerRequest;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.ImageResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.localobjects.RecentItem;
import com.torbera.NY511.localobjects.RecentItemController;
import com.torbera.NY511.scripting.LuaScriptEngine;
import com.torbera.NY511.ui.CardSorter;
import com.torbera.NY511.ui.Carousel;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.HorizontalListView;
import com.torbera.NY511.ui.PyxisGestureListener;
import com.torbera.NY511.ui.PyxisMapView;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.SimpleDynamics;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.PyxisMapActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.ButtonControl;
import com.torbera.NY511.ui.controls.ListBuilderControl;
import com.torbera.NY511.ui.controls.LookupControl;
import com.torbera.NY511.ui.controls.ScreenHostControl;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.menus.NavigationMenuItem;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used for display drillable lists and drillable grids.
 * <p>
 * The adapter for the view depends on the view's data mode:
 * 	<li>CircularExplodingListViewAdapter - if the view is a card sorter.
 * 	<li>ImageAdapter - if the view is a Cover Flow as determined by isCoverFlow.
 * 	<li>ExplodingListViewAdapter - if the view is horizontal or uses exploding rows.
 * 	<li>ListGridViewAdapter - otherwise.
 * 
 */
public class ListGridView extends BaseView implements ISearchBarParent
{
	/** Ratio factor applied to velocity on scroll dynamics. */
	protected static final float SCROLL_FRICTION_FACTOR = 0.9f;
	
	/** The height offset to add to the coverflow view based on the size of the carousel. */
	protected static final int CAROUSEL_Y_PADDING = 100;

	/** The space between images in the coverflow view. */
	protected static final int CAROUSEL_SPACING = -10;

	/** The number of milliseconds to swipe to the next image in the coverflow view. */
	protected static final int CAROUSEL_ANIMATION = 1000;
	
	protected static final int DEFAULT_ROW_PADDING = 0;
	
	/** The default map zoom level. */
	protected static final int DEFAULT_ZOOM = 3;
	
	/** The default map center point. */
	protected static final GeoPoint DEFAULT_CENTER = new GeoPoint(37037778, -95626389);
	
	/** The height of the quick find search button. */
	protected static final int SEARCH_BUTTON_HEIGHT = 50;
	
	/** Stores the Activity tag used when creating the Activity to display the map. */
	protected static final String MAP_ID = "PyxisMapActivity";
	
	/** Scrolling directions. */
	private static final int SCROLLING_UP = 1;
	/**
	 * SCROLLING_UP means the finger moved up, or the first visible index grew; SCROLLING_DOWN is
	 * the reverse. Both differ from the -1 that ExpandableListView and getRowAtHeaderEdge use for
	 * "no direction yet".
	 */
	private static final int SCROLLING_DOWN = 2;
	
	/** Main visual control for displaying the list of items derived from the data collection. */
	protected AdapterView adapterView;
	
	/** 
	 * The adapter defining the individual ListItems within the list based upon the datarow item.
	 */
	protected ListViewAdapter adapter;
	
	/** Provides scrolling functionality via touch on a list view. */
	protected PyxisGestureListener gestureListener;
	
	/** Button used to request additional data from the host. */
	protected ButtonControl moreButton;
	
	/** Button to start quick find. */
	protected ImageButton searchButton;
	
	/** Controls the list of items in the data collection displayed in the View. */
	protected DataTableAdapter dataTableAdapter;
	
	/** Stores the most recent selected view. */
	private View lastView;
	
	/** Stores the most recent selected view's background drawble. */
	private Drawable lastViewBackgroundDrawable;
	
	/** Drawable for use as selector background. */
	private Drawable selectorBackgroundDrawable;
	
	/**
	 * Stores the map state settings so it can be recreated with the same settings when the view get
	 * selected again.
	 */
	protected final PyxisMapView.MapState[] mapStates;
	
	
	/** Whether a dynamic map view may be created for a map view.*/
	protected boolean okToCreateMap = false;
	
	/** Whether the views should be reset on the next data set change. */
	private boolean resetViewsInUpdate;
	
	/** Whether to drill down into the first row after the data arrives. */
	private boolean performDrillDown = false;
	
	/** If the view configuration of this view is marked as a recent item list, then set this value true.*/
    private boolean isRecentItemList;
    
    /** The name of the column used for local filtering. */
    protected final String filterColumn;
    
    /** The last filter text typed by the user. */
    protected String filterText;
    
    /**
     * While either flag is true, the shared scroll listener does not move the sticky header, so
     * the header does not switch under a finger-driven or draw-driven scroll. ExpandableListView
     * sets the touch flag on a sticky-header drag and clears it on ACTION_UP or ACTION_CANCEL.
     */
    public boolean touchHandlingHeaderScroll;
    public boolean drawHandlingHeaderScroll;
    
    /**
	 * Whether the list expands to the height of its rows inside a screen host.
	 */
    protected final boolean shouldExpand;
    
    /**
     * Scroll listener whose only effect is to copy each scroll state change into mScrollState,
     * where getScrollState can read it.
     */
    public class ListScrollManager implements AbsListView.OnScrollListener
    {
    	/** Public constructor */
    	public ListScrollManager()
    	{
    		//Do nothing
    	}
    	    	
    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    	{
    		//Track View scrolling (Unused)
    	}
    	
    	public void onScrollStateChanged(AbsListView view, int scrollState)
    	{
    		// Keeps the latest AbsListView scroll state (idle, touch scroll or fling) for callers
    		// of getScrollState.
    		mScrollState = scrollState;
    	}
    }
    
    /**
     * ListView that, inside a screen host with shouldExpand set, measures itself to the full
     * height of its rows and resizes the host's inner layout to match, instead of scrolling
     * internally. It watches its adapter through a DataSetObserver so a data change triggers a
     * full re-measure. It passes vertical drags at the list's top or bottom edge up to the
     * enclosing scroll container. When sticky headers are enabled, it also scrolls the header
     * collection in step with the rows.
     */
    public class ExpandableListView extends ListView
    {
        /** The screen configuration information that describe this list view */
        protected final Screen screenConfig;
        
        /** Listens to the list adapter when rows are added or changed */
        protected final DataSetObserver observer;
        
        /** 
         * Whether the data collection has been changed and UI should be updated to reflect the current data.
         */
        protected boolean dataChanged;
        
        /**
         * Pixels the header collection has already been scrolled during the current gesture; each
         * new delta subtracts it so the header only moves the remaining distance.
         * resetScrollingStateValues sets it back to zero.
         */
        private int alreadyScrolled;
        /**
         * Set after the first full data-changed measure. Later measures may recompute the host
         * height only once this is true.
         */
        private boolean dataChangedOnce;
        /**
         * Set by setEmptyResult when the adapter reports no rows, so the next measure recomputes
         * the host height even though there are no row heights to sum; cleared after that
         * recompute.
         */
        private boolean isEmptyResult;
        /**
         * Height last written to the host's inner layout; stays -1 until the first expanded
         * measure. onViewSelectionChanged restores it when the view is selected again.
         */
        private int screenHostHeight;
        private ListGridView parentListGridView;
        /**
         * Visibility of the status view at the end of the previous measure; comparing it with the
         * current visibility shows when the status line has just appeared.
         */
        private int statusViewLastVisibility = View.GONE;
        /**
         * True from ACTION_DOWN until a drag is handed back to the parent. While true, the parent
         * is told not to intercept touches.
         */
        private boolean requestedDisallowIntercept;
        /**
         * Y of the ACTION_DOWN (raw screen Y for list builders, view-local Y otherwise); -1 means
         * no tracked gesture.
         */
        private int startTouchY;
        private int startTouchX;
        /**
         * Distance the header collection should move on this event, from how far the edge row has
         * entered or left the header band, minus what has already been scrolled.
         */
        private int scrollByDelta;
        /**
         * Set after the first normal super.onMeasure. Later passes for hosted exploding-row lists
         * then take their height from the host instead.
         */
        private boolean hasMeasured;
        /**
         * Y at the previous sticky-header move event; -1 until the first MOVE or DOWN of a
         * gesture. Comparing each new Y with it gives the scroll direction.
         */
        private float startTouchConcurrentY;
        private long startTouchConcurrentTime;
        /**
         * Header collection being scrolled together with the rows; null when no direction has been
         * found yet or after a reset.
         */
        private ListHeaderViewCollection concurrentScroller;
        private int scrollingDirection; //Values: INVALID, SCROLLING_UP, SCROLLING_DOWN
        /**
         * First visible header-type row; its position against the header view decides how far the
         * header scrolls.
         */
        private View rowAtHeaderEdge;
        /**
         * Set once the header has been moved partway, so that passing fully beyond the row snaps
         * the header collection to its top or bottom view.
         */
        private boolean tryToReOrderHeader;
        /**
         * Top of the edge row at the last recalculation, so positions are recomputed only when
         * that row has actually moved.
         */
        private int lastHeaderRowTop;
        private static final int INVALID = -1;
        /** Constructor that takes a screen object and a context that sets up the first view's data */
        public ExpandableListView(Context context, final Screen screenConfig)
        {
            // The outer ListGridView's fields (headerView, host, adapter, activity and so on) are
            // reachable from here because this is an inner class.
            super(context);
            
            this.dataChanged = false;
            this.isEmptyResult = false;
            this.screenHostHeight = -1;
            this.statusViewLastVisibility = View.GONE;
            this.requestedDisallowIntercept = false;
            this.startTouchY = -1;
            this.startTouchX = -1;
            this.hasMeasured = false;
            this.startTouchConcurrentY = -1;
            this.startTouchConcurrentTime = -1;
            this.scrollingDirection = INVALID;
            this.rowAtHeaderEdge = null;
            // A large starting value so the first comparison with a real row top differs and
            // triggers a recalculation. resetScrollingStateValues uses the same value.
            this.lastHeaderRowTop = 10000; //Impossible to start with
            
            this.screenConfig = screenConfig;
            
            // Every adapter change clears the cached row heights and marks the list for a full
            // re-measure through setDataChanged.
            observer = new DataSetObserver()
                       {
                            @Override
                            public void onChanged()
                            {
                                ExpandableListView.this.setDataChanged();
                            }
                       };
                       
            // AbsListView keeps one scroll listener, so createContentView's later
            // setOnScrollListener call replaces this one for exploding-row lists.
            setOnScrollListener(new ListScrollManager());
           	// Records the enclosing ListGridView instance so callers holding only the list can
           	// reach it.
           	setParentListGridView(ListGridView.this);	
        }
		
        public int getScreenHostHeight()
		{
			return screenHostHeight;
		}
        
        public void setEmptyResult()
        {
             isEmptyResult = true;
        }
        
    	@Override
		protected int computeVerticalScrollOffset()
		{
    		int scrollOffset = super.computeVerticalScrollOffset();
    		// When a header is shown, the offset is pushed down by the share of the visible extent
    		// the header covers. Example: range 1000, extent 500 and a 50-pixel header give 50/500
    		// = 0.1, so 100 is added to the base offset. A zero extent skips the shift to avoid
    		// dividing by zero.
    		if (headerView != null && headerView.containsHeader())
    		{
    			int range = computeVerticalScrollRange();
    			int extent = computeVerticalScrollExtent();
    			if (extent != 0)
    			{
    				double pctHeaderTakes = (double)headerView.getHeight()/extent;
    				int amountToShiftDownBasedOnPct = (int) (range * pctHeaderTakes);
    				return scrollOffset + amountToShiftDownBasedOnPct;
    			}
    		}	
			return scrollOffset;
		}

		/** Forces the view off the list from receiving notification back events. */
        public synchronized void dispose()
        {
        	//Unregister all connected listeners
        	final ListAdapter parentAdapter = this.getAdapter();
            // The observer is unregistered from both the list's own adapter and the outer adapter
            // field, which can differ after view switches. Exceptions are swallowed because
            // unregistering an observer that was never registered throws.
            if (parentAdapter != null)
            {
                try
                {
                    parentAdapter.unregisterDataSetObserver(observer);
                }
                catch (final Exception e)
                {/*suppress*/}
            }
            
            try
            {
                // The adapter here is the outer ListGridView's field, not this list's
                // getAdapter().
                if (adapter != null)
                {
                    adapter.unregisterDataSetObserver(observer);
                }
            }
            catch (final Exception e)
            {/*suppress*/}
        }
        
        /**
         * Returns the screen configuration object that defines the configuration of the screen containing the list.
         * @return The screen configuration.
         */
        public Screen getScreenConfig()
        {
            return this.screenConfig;
        }
        
        /** Notifies the adapter that the UI needs to be updated due to changes in the data.*/
        public void setDataChanged()
        {
        	// Clears the outer view's running height total and per-row map, so stale rows from the
        	// previous data can't inflate the next measured height; rows report again through
        	// setMeasuredHeight.
        	measuredHeight = 0;
        	rowsHeightChanged = false;
        	rowHeights.clear();
        	dataChanged = true;
        }
        
        /**
		 * Sets the list grid view that contains this list view.
		 * @param parentListGridView The containing list grid view.
		 */
		public void setParentListGridView(ListGridView parentListGridView)
		{
			this.parentListGridView = parentListGridView;
		}
		
		public ListGridView getParentListGridView()
		{
			return this.parentListGridView;
		}
        
        /**
         * Sets an adapter onto the list view.
         * @param adapter The adapter to use.
         */
        @Override
        public void setAdapter(ListAdapter adapter)
        {
        	ListAdapter mAdapter = getAdapter();
        	// The observer moves only when the adapter really changes, so setting the same adapter
        	// twice neither registers it twice nor drops it. super.setAdapter runs in every case,
        	// including null.
        	if (adapter != mAdapter)
        	{
        		if (mAdapter != null)
                {
                    try
                    {
                        mAdapter.unregisterDataSetObserver(observer);
                    }
                    catch (final Exception e)
                    {/*suppress*/}
                }
        		
        		if (adapter != null)
        		{
        			adapter.registerDataSetObserver(observer);
        		}
        	}
        	
        	 super.setAdapter(adapter);
        }
        
        @Override
        public boolean requestFocus(int direction, Rect previouslyFocusedRect)
        {
        	// While a layout is pending, a list builder's list refuses focus so it cannot pull
        	// focus away from the row items it hosts.
        	if (isLayoutRequested() && isListBuilder())
        	{
        		return false;
        	}
        	
        	return super.requestFocus(direction, previouslyFocusedRect);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
        	// For a scrollable list inside a host, claims the gesture on ACTION_DOWN so the
        	// enclosing scroll view cannot intercept it. The MOVE handling further down decides
        	// whether to give it back.
        	if (!isExpandedList() && host != null)
        	{
        		if (ev.getAction() == MotionEvent.ACTION_DOWN)
        		{
        			requestedDisallowIntercept = true;
        			// List builders use raw screen Y, presumably because their own position can
        			// move during the drag; other lists use view-local Y. Both the down and move
        			// paths must use the same choice.
        			if (ListGridView.this instanceof ListBuilderView)
        			{
        				startTouchY = (int) ev.getRawY();
        			}
        			else
        			{
        				startTouchY = (int) ev.getY();
        			}
        			startTouchX = (int) ev.getX();
        			requestDisallowInterceptTouchEvent(true);
        		}
        	}
        	
        	//Reset all concurrent scrolling values
        	if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP)
        	{
        		// A finished or cancelled gesture clears all sticky-header tracking so the next
        		// gesture starts with no direction and no accumulated scroll.
        		resetScrollingStateValues();
        	}
        	
        	// Sticky-header syncing applies only to exploding-row lists with grouped headers; grid
        	// adapters are excluded.
        	if (hasStickyHeadersEnabled() && headerView != null && !(adapter instanceof ListGridViewAdapter))
        	{
        		if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_DOWN)
        		{
        			//Determine up/down and make sure we lock up if the view is scrolling horizontally
        			if (scrollingDirection == INVALID && startTouchConcurrentY == -1.0f)
        			{
        				// The first MOVE or DOWN only records a starting Y and time. The direction
        				// is known only from the next event, and the header is locked against
        				// other changes for this gesture.
        				startTouchConcurrentY = ev.getY();
        				startTouchConcurrentTime = ev.getDownTime();
        				touchHandlingHeaderScroll = true; //Prevent the header from changing out from underneath
        			}
        			else
        			{
        				// A positive difference means the finger moved up (Y decreased). Example:
        				// previous Y 300 and current Y 280 give 20, so SCROLLING_UP. Zero leaves
        				// the direction and the reference Y unchanged.
        				float determinedDirection = startTouchConcurrentY - ev.getY();
                		if (determinedDirection > 0)
                		{
                			scrollingDirection = SCROLLING_UP;
                			concurrentScroller = headerView;
                			startTouchConcurrentY = ev.getY();
                		}
                		else if (determinedDirection < 0)
                		{
                			scrollingDirection = SCROLLING_DOWN;
                			concurrentScroller = headerView;
                			startTouchConcurrentY = ev.getY();
                		}
        			}
        			
        			//Keep track of the row at the edge
        			rowAtHeaderEdge = getFirstVisibleHeaderRow();
        			
        			// Elapsed time used only in the debug log line below.
        			int millis = (int)(startTouchConcurrentTime - ev.getDownTime());
        			if (rowAtHeaderEdge != null)
        			{
        				//Only recalculate when the header row has moved
        				if (lastHeaderRowTop != rowAtHeaderEdge.getTop()) 
        				{
        					// Uses screen-absolute tops and bottoms so the row and the header,
        					// which sit in different parents, can be compared in one coordinate
        					// space.
        					lastHeaderRowTop = rowAtHeaderEdge.getTop();
        					
        				
            				int[] parentLocation = new int[2];
        					rowAtHeaderEdge.getLocationOnScreen(parentLocation);
        					
        					int[] headerLocation = new int[2];
        					headerView.getLocationOnScreen(headerLocation);
        					
        					int rowTop = Utilities.getViewAbsoluteTop(rowAtHeaderEdge);
        					int headerTop = Utilities.getViewAbsoluteTop(headerView);
        					int headerBottom = Utilities.getViewAbsoluteBottom(headerView);
        					
        					PyxisLog.d("PyxisHeader", "FirstVisibleHeaderRow absolute Top" + String.valueOf(rowTop));
        					PyxisLog.d("PyxisHeader", "HeaderView absolute Top/Bottom " + String.valueOf(headerTop) + "," + String.valueOf(headerBottom));

        					//Need to start scrolling the proper distance
        					if (scrollingDirection == SCROLLING_UP && (rowTop <= headerBottom && rowTop > headerTop))
        					{
        						// Scrolling up while the row's top is inside the header band
        						// [headerTop, headerBottom): the header moves by how far the row
        						// has pushed into it. Example: rowTop 120, headerBottom 150 and
        						// alreadyScrolled -10 give (120-150)-(-10) = -20.
        						scrollByDelta = (rowTop - headerBottom) - alreadyScrolled;
        						tryToReOrderHeader = true;
        					}
        					else if (scrollingDirection == SCROLLING_UP && rowTop <= headerTop && ((ListExplodingRowView)rowAtHeaderEdge).position != 0)
        					{
        						//Changing rows but not first - just stop and reset
        						resetScrollingStateValues();
        						
        						// The row has passed above the header while scrolling up, and it
        						// is not the list's first row. Tracking resets, and if the header
        						// had been moved partway it snaps to its bottom view without
        						// animation.
        						if (tryToReOrderHeader)
        						{
        							//If we have done any scrolling, we will want to reorder the headers
        							headerView.scrollToBottomView(false);
        							tryToReOrderHeader = false;
        						}
        					}
        					else if (scrollingDirection == SCROLLING_DOWN && (rowTop >= headerTop && rowTop < headerBottom))
        					{
        						// Mirror of the upward case. Scrolling down with the row's top
        						// inside the band, the delta is its distance below headerTop minus
        						// what has already been scrolled.
        						scrollByDelta = (rowTop - headerTop) - alreadyScrolled;
        						tryToReOrderHeader = true;
        					}
        					else if (scrollingDirection == SCROLLING_DOWN && (rowTop >= headerBottom))
        					{
        						// The row has dropped fully below the header, so tracking resets,
        						// and a partly moved header snaps back to its top view.
        						resetScrollingStateValues();
        						
        						if (tryToReOrderHeader)
        						{
        							//If we have done any scrolling, we will want to reorder the headers
        							headerView.scrollToTopView(false);
        							tryToReOrderHeader = false;
        						}
        					}
        				}
        				else
        				{
        					// The row has not moved since the last recalculation, so the header
        					// gets no movement on this event.
        					scrollByDelta = 0; //No distance now and no distance diff means no velocity
        				}
        			}
        			else
        			{
        				// No header row is visible, so there is nothing to follow.
        				resetScrollingStateValues();
        			}
        			
        			if (concurrentScroller != null)
        			{
        				//Slow scroll up or down
        				startTouchConcurrentY = ev.getY();
        				startTouchConcurrentTime = ev.getDownTime();
        				// The delta is negated because a row moving up (a negative delta) must
        				// scroll the header content forward.
        				concurrentScroller.scrollBy(0, scrollByDelta * -1);
        				PyxisLog.d("PyxisHeader", "Scrolling by a factor of " + String.valueOf(scrollByDelta) + " pixes over " + String.valueOf(millis) + " ms.");
        				
        				// Accumulates so the next delta for the same row is relative to where the
        				// header already is.
        				alreadyScrolled += scrollByDelta;
        			}
        			else
        			{
        				rowAtHeaderEdge = null;
        			}
        		}
        	}
        	
        	if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP)
        	{
        		// Cleared again here because resetScrollingStateValues runs only for some paths.
        		// This guarantees the scroll listener may move the header once the finger lifts.
        		touchHandlingHeaderScroll = false;
        	}
        	
        	// Hands the gesture back to the parent once it has moved past the touch slop in a
        	// direction the list cannot scroll. Returning false then ends this list's handling of
        	// the gesture.
        	if (requestedDisallowIntercept && ev.getAction() == MotionEvent.ACTION_MOVE && startTouchY != -1 && startTouchX != -1)
        	{
        		int currentTouchY;
        		if (ListGridView.this instanceof ListBuilderView)
        		{
        			currentTouchY = (int) ev.getRawY();
        		}
        		else
        		{
        			currentTouchY = (int) ev.getY();
        		}
        		
        		final int currentTouchX = (int) ev.getX();
        		ViewConfiguration configuration = ViewConfiguration.get(getContext());
        		final int touchSlop = configuration.getScaledTouchSlop();
        		
        		// Example with touchSlop 16 and start Y 200: a current Y below 184 counts as
        		// moving up, above 216 counts as moving down, and anything in between is treated
        		// as no vertical movement.
        		if (startTouchY - touchSlop > currentTouchY)
        		{
        			//Touching up
        			if (getLastVisiblePosition() == getCount() - 1)
        			{
        				// The list is at its true bottom when the last adapter item is visible and
        				// the last child's bottom matches the list height, or when there are no
        				// children. Only then does the parent get to scroll.
        				View lastRow = getChildAt(getChildCount() - 1);
        				if (lastRow == null || lastRow.getBottom() == getHeight())
        				{
        					requestedDisallowIntercept = false;
        					startTouchY = -1;
        					startTouchX = -1;
        					requestDisallowInterceptTouchEvent(false);
        					// Releases any routed touch target held by the activity, so later
        					// events go through normal dispatch to the parent.
        					activity.setRoutedTouchHandlerView(null);
        					return false;
        				}
        			}
        		}
        		else if (startTouchY + touchSlop < currentTouchY)
        		{
        			//Touching down
        			if (getFirstVisiblePosition() == 0)
        			{
        				// Mirror of the bottom check: at the first item with the first child's top
        				// at zero, a downward drag goes to the parent.
        				View firstRow = getChildAt(0);
        				if (firstRow == null || firstRow.getTop() == 0)
        				{
        					requestedDisallowIntercept = false;
        					startTouchY = -1;
        					startTouchX = -1;
        					requestDisallowInterceptTouchEvent(false);
        					activity.setRoutedTouchHandlerView(null);
        					return false;
        				}
        			}
        		}
        		else if (startTouchX - touchSlop > currentTouchX || startTouchX + touchSlop < currentTouchX)
        		{
        			// A mainly horizontal drag past the slop is released to the parent, for
        			// example a horizontal scroller around a grid, but the activity's routed
        			// handler is left as it is.
        			requestedDisallowIntercept = false;
        			startTouchY = -1;
        			startTouchX = -1;
        			requestDisallowInterceptTouchEvent(false);
        			return false;
        		}
        		
        		//If we are here, simple scroll
        	}
        	
        	// Drags that are within bounds, or that did not qualify for release, fall through to
        	// normal ListView scrolling.
        	return super.onTouchEvent(ev);
        }
        
        /**
         * Returns every sticky-header tracking field to its "no gesture" value, including the
         * large sentinel for lastHeaderRowTop so the next row top always triggers a recalculation.
         */
        private void resetScrollingStateValues()
        {
        	concurrentScroller = null;
        	scrollingDirection =  INVALID;
        	startTouchConcurrentTime =  -1;
        	touchHandlingHeaderScroll = false;
        	rowAtHeaderEdge = null;
        	startTouchConcurrentY = -1;
        	alreadyScrolled = 0;
        	scrollByDelta = 0;
        	lastHeaderRowTop = 10000; //Just a big number
        }
        
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			// An expanded list drives its size through the host layout in onMeasure, so ListView's
			// own size-change handling is skipped for it.
			if (!isExpandedList()) super.onSizeChanged(w, h, oldw, oldh);
		}
        
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
        	// After dispose the outer view's state may be null, so only the plain ListView measure
        	// runs.
        	if (isDisposed)
        	{
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        	else
        	{
        	if (isExpandedList())
            {
            	// A full re-measure, done once after each data change: the list is measured with a
            	// very large AT_MOST height so every row fits, then the visible auxiliary views
            	// are added to get the host's height.
            	if (dataChanged)
            	{
            		//Measure the view with the largest possible height
            		int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            		// Integer.MAX_VALUE >> 2 keeps the size inside the bits that MeasureSpec
            		// leaves for the size, while still being effectively unbounded.
            		super.onMeasure(widthMeasureSpec, heightSpec);     		
            		int viewHeight = getMeasuredHeight();
                	int widthSpec = widthMeasureSpec;

                	// Each extra view is measured with the same unbounded height spec before its
                	// height is added, so its measured height is current even if it has not been
                	// laid out yet.
                	if (snapshotNotificationView != null && snapshotNotificationView.getVisibility() == View.VISIBLE)
                	{
                		snapshotNotificationView.measure(widthSpec, heightSpec);    		
                		viewHeight += snapshotNotificationView.getMeasuredHeight();    		
                	}
                	
                	if (statusView != null && statusView.getVisibility() == View.VISIBLE)
                	{
                		statusView.measure(widthSpec, heightSpec);
                		viewHeight += statusView.getMeasuredHeight();
                	}
                	
                	if (dummyTitleView != null)
                	{
                		dummyTitleView.measure(widthSpec, heightSpec);
                		viewHeight += dummyTitleView.getMeasuredHeight();
                	}
                	
                	if (headerView != null)
                	{
                		viewHeight += headerView.getMeasuredHeight();
                	}
                	
                	if (selectorView != null)
                	{
                		viewHeight += selectorView.getTabHeight();
                	}

                	final ScreenHostControl myHost = host;
                	final View l = myHost.getInnerLayout();
                	final ViewGroup.LayoutParams params = l.getLayoutParams(); 
                	// The total is stored in screenHostHeight and also becomes the inner layout's
                	// height. Example: a 400-pixel list with a 30-pixel status view and a 40-pixel
                	// title gives a host height of 470.
                	screenHostHeight = viewHeight;
                	params.height = viewHeight; 
                	
                	// A MATCH_PARENT host is given an explicit width: the ListGridView's width
                	// when the list is narrower, otherwise the list's own width if the parent has
                	// been measured. Example: list 320 and parent 480 give 480; list 900 and
                	// parent 480 give 900.
                	if (params.width == ViewGroup.LayoutParams.MATCH_PARENT)
                	{
                		final int parentWidth = ListGridView.this.getMeasuredWidth();
                		final int thisWidth = this.getMeasuredWidth();

                		if (thisWidth < parentWidth)
                		{
                			//Widen the host to the list grid view
                			params.width = parentWidth;
                		}
                		else if (parentWidth != 0)
                		{
                			//Widen the host to this list
                			params.width = thisWidth;
                		}
                	}
                	// Writing the params requests a new layout of the host, and dataChanged is
                	// cleared so this costly path runs only once per data change.
                	l.setLayoutParams(params);
                	dataChanged = false;
                	dataChangedOnce = true;
                }
            	else
            	{
            		// The normal path after the first data pass: choose a width, then update the
            		// host height only when the per-row heights reported through setMeasuredHeight
            		// are complete and have changed, or when the result is empty.
            		ViewGroup.LayoutParams params = host.getInnerLayout().getLayoutParams();
            		int width = 0;
            		boolean widthSpecSet = false;
            		
            		// A list-grid wider than the activity keeps its full column width so the
            		// surrounding horizontal scroller can show every column.
            		if (adapter != null && getCurrentViewConfig().getTouchExtendedDataMode().isListGrid())
            		{
            			int totalWidth = adapter.getTotalWidth();
            			if (totalWidth > activity.getWidth())
            			{
            				width = totalWidth;
            				widthSpecSet = true;
            			}
            		}
            		
            		if (!widthSpecSet)
            		{
            			// When the ListGridView has not been measured yet, or its width equals the
            			// host's, the width comes from the measure spec (or, for UNSPECIFIED, from
            			// this list's previous measurement). Otherwise the ListGridView's width is
            			// used.
            			int lastKnownWidth = ListGridView.this.getMeasuredWidth();
            			if (lastKnownWidth == 0 || lastKnownWidth == params.width)
            			{
        					int mode = MeasureSpec.getMode(widthMeasureSpec);
        					if (mode == MeasureSpec.UNSPECIFIED)
        					{
        						width = getMeasuredWidth();
        					}
        					else
        					{
        						width = MeasureSpec.getSize(widthMeasureSpec);
        					}
            			}
            			else
            			{
            				width = lastKnownWidth;
            			}
            		}
            		
            		// True only when every adapter row has reported a height and there is at least
            		// one row. Example: 5 rows with 5 entries in rowHeights is true; 5 rows with 4
            		// entries is false.
            		boolean calculatedMeasuredHeight = adapter.getCount() == rowHeights.size() && adapter.getCount() != 0;
            		// True on the first measure after the status view changed from GONE to
            		// VISIBLE. The comparison value is updated at the end of each measure.
            		boolean justShowedStatus = statusView.getVisibility() == View.VISIBLE && statusViewLastVisibility == View.GONE;
            		// The height is recomputed only after the initial data pass (or right after
            		// the status appears), and only with complete changed row heights or an empty
            		// result.
            		boolean mustSetHeight = (dataChangedOnce || justShowedStatus) && ((calculatedMeasuredHeight && rowsHeightChanged) || isEmptyResult);
            		
            		if (mustSetHeight)
            		{
            			// Auxiliary views are measured again with the large height spec so their
            			// heights can be added to the rows' total.
            			int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        				final int oldHeight = params.height;
                		int viewHeight = 0;
        				
        				if (statusView != null && statusView.getVisibility() == View.VISIBLE)
        				{
        					statusView.measure(widthMeasureSpec, heightSpec);    		
        					viewHeight += statusView.getMeasuredHeight();
        				}
        				
        				if (dummyTitleView != null)
        				{
        					dummyTitleView.measure(widthMeasureSpec, heightSpec);
        					viewHeight += dummyTitleView.getMeasuredHeight();
        				}
        				
        				if (selectorView != null)
                    	{
                    		viewHeight += selectorView.getTabHeight();
                    	}
        				
        				if (headerView != null)
                    	{
                			viewHeight += headerView.getMeasuredHeight();
                    	}
        				
        				View columnHeaders = adapter.getColumnHeaderView();
        				if (columnHeaders != null)
        				{
        					viewHeight += columnHeaders.getMeasuredHeight();
        				}
        				
        				// The list's own height is the sum of reported row heights plus count - 1
        				// pixels. Example: 4 rows totalling 300 give 303; 1 row of 80 gives 80.
        				int myHeight = measuredHeight + adapter.getCount() - 1;
        				screenHostHeight = myHeight + viewHeight;
        				// With basic (non-grouped) headers, the header's height is added to the
        				// list itself. The host height was already taken before this line from
        				// myHeight plus the auxiliary views.
        				if (hasBasicHeadersEnabled())
        				{
        					myHeight += headerView.getMeasuredHeight();
        				}
        				
            			// rowsHeightChanged is cleared so the next measure does not repeat the
            			// recomputation unless a row reports a new height.
            			params.height = screenHostHeight;
            			rowsHeightChanged = false;
            			
            			// The parent data view is relaid out only when the host height actually
            			// changed, which avoids a layout loop when the value is unchanged.
            			if (oldHeight != params.height)
                		{
                			host.getInnerLayout().setLayoutParams(params);
                			host.getParentDataView().setRulesChanged(true);
                		}
            			
            			// Measured dimensions are set directly, without super.onMeasure, so the
            			// list is exactly as tall as its rows and never scrolls inside the host.
            			setMeasuredDimension(width, myHeight);
            			isEmptyResult = false;
            		}
            		else
            		{
            			// No new heights are known yet, so the previous measured height is kept
            			// and only the width is updated.
            			setMeasuredDimension(width, getMeasuredHeight());
            		}
            	}
            }
            else
            {
            	// Measure for lists that are not expanded, whether standalone or inside a host
            	// without expansion.
            	boolean didSetAlreadyForListGrid = false;
            	int width = 0;
            	if (adapter != null && getCurrentViewConfig().getTouchExtendedDataMode().isListGrid())
        		{
        			width = adapter.getTotalWidth();
        			if (width > activity.getWidth())
        			{
        				setMeasuredDimension(width, getMeasuredHeight());
        				didSetAlreadyForListGrid = true;
        			}
        		}
            	
            	// After the first normal measure, hosted exploding-row lists take their height
            	// from the host's inner layout, so the list does not grow beyond the space the
            	// host gives it.
            	if (hasMeasured && host != null && adapter instanceof ExplodingListViewAdapter)
				{
            		int height = host.getInnerLayout().getMeasuredHeight();
    				if (selectorView != null)
    				{
    					// With a selector, the height is capped at the selector's largest frame,
    					// minus the title height when that cap applies. Without a selector, it is
    					// capped at the adapterView's current measured height.
    					if (height > selectorView.getMaximumFrameHeight())
    					{
    						height = selectorView.getMaximumFrameHeight();
    						if (titleView != null) height -= titleView.getMeasuredHeight();
    					}
    				}
    				else if (height > adapterView.getMeasuredHeight())
    				{
    					height = adapterView.getMeasuredHeight();
    				}
    				
    				// A wide list-grid keeps its full width; otherwise the width comes straight
    				// from the spec.
    				if (didSetAlreadyForListGrid)
            		{
            			setMeasuredDimension(width, height);
            		}
            		else
            		{
            			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
            		}
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					hasMeasured = true;
				}
            	
            	// Set again after super.onMeasure, which would otherwise replace the wide
            	// list-grid width with the spec width.
            	if (didSetAlreadyForListGrid)
        		{
            		setMeasuredDimension(width, getMeasuredHeight());
        		}
            }
        	
        	if (statusView != null)
        	{
        		// Records the status visibility for the GONE-to-VISIBLE check in the next measure.
        		statusViewLastVisibility = statusView.getVisibility();
        	}
        	}
        }
        
        public void clearUIData()
        {
        	
        }
    }
    
    /**
     * Simple view wrapper used to unify the container view format of maps with that
     * of list or gallery views.
     */
    public static class AdapterContentView extends ContentViewWrapper
    {       
    	/** The associated AdapterView. */  
    	protected AdapterView adapterView;
    	
        /** The attached DataTableAdapter. */
        protected final DataTableAdapter tableAdapter;
        
        /** The MoreButton from the adapter. */
        protected final ButtonControl moreButton;
        
        /** The ListViewAdapter. */
        protected final ListViewAdapter adapter;
        
        /**
         * Only a ListViewAdapter exposes a DataTableAdapter and a more button. Any other adapter
         * leaves all three references null, and the methods below check for that.
         */
        public AdapterContentView(View contentView, AdapterView adapterView)
        {
        	super(contentView);
        	this.adapterView = adapterView;
        	if (adapterView.getAdapter() instanceof ListViewAdapter) adapter = (ListViewAdapter) adapterView.getAdapter();
        	else adapter = null;
            if (adapter != null)
            {
                tableAdapter = adapter.getDataTableAdapter();
                moreButton = adapter.getMoreButton();
            }
            else
            {
                tableAdapter = null;
                moreButton = null;
            }
        }

        /**
         * Listeners are detached and the list's observer is unregistered before the adapter is
         * removed, so no callback reaches a half-disposed adapter. The adapter and data are
         * released after that, then the base wrapper.
         */
        @Override
        public synchronized void dispose()
        {
        	if (adapterView != null)
        	{
        		adapterView.setOnTouchListener(null);        		
        		adapterView.setOnItemClickListener(null);
        		adapterView.setOnItemSelectedListener(null);
        		
	            // Unregisters the list's data observer from both the current and the outer adapter
	            // before setAdapter(null) below.
	            if (adapterView instanceof ExpandableListView)
	            {
	            	((ExpandableListView)adapterView).dispose();
	            }
	            adapterView.setAdapter(null);
        	}
            
        	adapterView = null;
            
            if (adapter != null)
            {
                adapter.dispose();
            }
            
            if (tableAdapter != null)
            {
                tableAdapter.clear();
            }
            
            if (moreButton != null)
            {
                moreButton.getButtonView().setOnClickListener(null);
            }
            
            super.dispose();
        }
        
        /**
         * Only exploding-row adapters load images asynchronously, so other adapters have nothing
         * to reset.
         */
        @Override
        public synchronized void resetAllAsyncImageControls()
        {
        	if (adapter != null && adapter instanceof ExplodingListViewAdapter)
        	{
        		ExplodingListViewAdapter explodingListAdapter = (ExplodingListViewAdapter)adapter;
        		explodingListAdapter.resetAllAsyncImageControls();
        	}
        }
        
        @Override
        public DataTable getTable()
        {
            // Returns the first table held by the attached DataTableAdapter.
            return this.tableAdapter.getFirstDataTable();
        }
        
        public AdapterView getAdapterView()
        {
        	return adapterView;
        }
        
        public ListViewAdapter getAdapter()
        {
        	return adapter;
        }
        
        /**
         * Returns the dataTableAdapter.
         * @return Returns the dataTableAdapter.
         */
        public DataTableAdapter getDataTableAdapter()
        {
            return this.tableAdapter;
        }
        
        /**
         * Returns the moreButton.
         * @return Returns the moreButton.
         */
        public ButtonControl getMoreButton()
        {
            return this.moreButton;
        }
        
        @Override
        public void onDisplayChanged()
        {
        	// Passes display changes to the adapter so rows can re-lay themselves out.
        	adapter.onDisplayChanged();        	
        }
    }
    
    /** Initializes a new instance. */
    public ListGridView(final BaseActivity context, final Screen screenConfig, final int viewID, final ScreenHostControl host, boolean shouldExpand)
    {
        // Sets up configuration-driven state and the listeners that content views created later
        // will share. Content views are built later through createContentView.
        super(context, screenConfig, viewID, host);
        
        this.shouldExpand = shouldExpand;
        // One saved map state per configured view, indexed like contentViews, so each map tab
        // keeps its own center, zoom and data.
        this.mapStates = new PyxisMapView.MapState[this.contentViews.length];
        
        if (getCurrentViewConfig().isRecentItemList()) this.isRecentItemList = true;
        else this.isRecentItemList = false;
        
        // Local filtering uses the quick-find field's column only when the screen is in
        // quick-find-field search mode; otherwise filterColumn stays null.
        if(screenConfig.getLocalSearchMode() == Enums.ELocalSearchMode.SEARCH_QUICK_FIND_FIELD)
        {
        	final Control findField = getFindField();
        	if(findField != null)
        	{
        		this.filterColumn = findField.getControlName();
        	}
        	else
        	{
        		this.filterColumn = null;
        	}
        }
        else
        {
        	this.filterColumn = null;
        }
        
        // One gesture listener is shared by every adapter view this instance creates.
        // notifyDataSetChanged and updateData refresh its shortcut menu items.
        gestureListener = new PyxisGestureListener(null, true);
        // Highlight shown behind the row chosen by setSelectorColor, built from the app-wide list
        // gradient colours.
        selectorBackgroundDrawable = StyleFactory.createBackground(DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_START),DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_END),0, false, false);
        itemClickListener = new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
            {
        		// In a carousel or card sorter, a tap on an item that is not the centred, selected
        		// one is ignored unless the list drives a screen host. This lets the tap bring the
        		// item to the centre without opening it.
        		if(((adapterView instanceof Carousel || adapterView instanceof CardSorter) && !isListTargetingScreenhost() && v != adapterView.getSelectedView()))
        		{
        			return;
        		}
        		
        		if(isRecentItemList)
        		{
        			// Recent-item rows carry RVI_ACTIVITY_KEY, which finds the stored RecentItem.
        			// A missing item makes the click do nothing.
        			IDataTableRow row = ((IListRow)v).getDataRow();
        			final String activityKey = row.getValue("RVI_ACTIVITY_KEY");
        			RecentItem item = RecentItemController.getInstance().getItemAt(activityKey);
        			
        			if(item != null)
        			{
	        			Time now = new Time();
	        			now.setToNow();
	        			item.setLastAccessedTime(now);
	        			
	        			String intentActivityTag = item.getActivityTag();
	        			int viewID = item.getViewID();	
	        			Intent activityIntent = item.getActivityIntent();
	        			
	        			//If the viewID is not already set correctly, set it to the correct value.
	        			if(getCurrentViewID() != viewID)
	        			{
	        				// The stored intent is pointed at the item's view when it differs from
	        				// the current one, so the target activity opens on the right tab.
	        				activityIntent.putExtra("RVI_SELECTED_VIEW", viewID);
	        			}
	        			
	        			// An item from another activity is reopened through ScreenFlowManager. An
	        			// item from this activity only switches the view, and does nothing if it
	        			// is already current.
	        			if(!intentActivityTag.equals(activity.getActivityTag()))
	        			{
	        				ScreenFlowManager.getInstance().startActivity(activityIntent, 0, false, item.getActivityTag());
	        			}
	        			else
	        			{
	        				if(getCurrentViewID() != viewID)
	        				{
	        					switchView(viewID);
	        				}
	        			}
        			}
        		}
        		else
        		{
        			// When the list drives a screen host, the adapter stops painting its own
        			// selection colour and the tapped row gets the gradient highlight instead.
        			if (adapterView != null && isListTargetingScreenhost() && adapterView instanceof ListView)
        			{
        				adapter.setAddSelectorColor(false);
    					setSelectorColor(v);
        			}
        			
        			if(v instanceof IListRow)
        			{
        				drilldown(((IListRow)v).getDataRow(), true);
        			}
        		}
            }
        };
        
        expandedListItemSelectedListener = new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(final AdapterView<?> parent, final View v, final int position, final long id)
            {
            	// The first selection of row 0 does not scroll the host, since it can come from
            	// the list taking focus rather than from the user. After any selection has been
            	// handled, every selection scrolls the host to keep the row visible.
            	if (position != 0 || ignoredFirst)
            	{
	            	if (adapterView != null)
					{
		            	// The row's bottom is turned into host coordinates by adding this view's
		            	// top and the adapterView's top inside it.
		            	int visibleBottom = v.getBottom() + getTop() + adapterView.getTop();
		            	host.scrollView(visibleBottom, v.getHeight());				
					}
	            	else
	            	{
	            		PyxisLog.w("Pyxis", "A screenhost list item was selected while adapterView was null!");
	            	}
	            	
	            	ignoredFirst = true;
            	}
            	
            	if (adapterView != null && isListTargetingScreenhost())
            	{
            		if (adapterView instanceof ListView)
        			{
            			adapter.setAddSelectorColor(false);
            			setSelectorColor(null);
        			}
            		
            		ViewConfig viewConfig = getCurrentViewConfig();
            		int headerOffset = 0;
            		// A visible header row in a plain list occupies adapter position 0, so
            		// positions shift by one. Example: selecting position 3 drills into data row
            		// 2. Coverflows and exploding rows have no such row.
            		if (!isCoverFlow(viewConfig) && viewConfig != null && viewConfig.showHeaderRow() && !viewConfig.getExtendedDataMode().isExplodingRows()) headerOffset = 1;
            		drilldown(dataTableAdapter.getItem(position - headerOffset), false);
            	}
            }
            
            public void onNothingSelected(final AdapterView<?> parent)
            {
                //For now there isn't any notification required when a row is deselected            
            }
        };
        
        listGridItemSelectedListener = new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(final AdapterView<?> parent, final View v, final int position, final long id)
            {
            	// Same drill-down as the expanded-list listener, without host scrolling.
            	// updateData attaches it to lists that drive a screen host when no selection
            	// listener is set.
            	if (adapterView != null && isListTargetingScreenhost())
            	{
            		if (adapterView instanceof ListView)
        			{
            			adapter.setAddSelectorColor(false);
            			setSelectorColor(null);
        			}
            		
            		ViewConfig viewConfig = getCurrentViewConfig();
            		int headerOffset = 0;
            		if (!isCoverFlow(viewConfig) && viewConfig != null && viewConfig.showHeaderRow() && !viewConfig.getExtendedDataMode().isExplodingRows()) headerOffset = 1;
            		drilldown(dataTableAdapter.getItem(position - headerOffset), false);
            	}
            }
            
            public void onNothingSelected(final AdapterView<?> parent)
            {
                //For now there isn't any notification required when a row is deselected            
            }
        };

        onScrollListener = new AbsListView.OnScrollListener() {
			
        	public void onScrollStateChanged(AbsListView view, int scrollState)
			{
        		// When scrolling stops, images for the visible exploding rows are requested, and
        		// the sticky header is matched to the group of the row at its edge.
        		if (scrollState == SCROLL_STATE_IDLE)
        		{
        			if (adapter instanceof ExplodingListViewAdapter && hasStickyHeadersEnabled())
        			{
        				//Request the images of the rows
        				((ExplodingListViewAdapter)adapter).requestAsyncImages();
        				
        				if (headerView != null && !touchHandlingHeaderScroll)
        				{
		        			// Skipped while a finger is dragging the header, so the header's own
		        			// touch handling stays in control.
		        			final View firstListRow = getRowAtHeaderEdge();
		        			if (firstListRow instanceof ListExplodingRowView)
		        			{
		        				final ListExplodingRowView listRow = (ListExplodingRowView)firstListRow;
		        				int indexToScrollTo = -1;
		        				
		        				// If the edge row is itself a header, the header collection shows
		        				// that row's position.
		        				if (listRow.paneTypeToUse == EPane.HEADER)
		        				{
		        					indexToScrollTo = listRow.position;
		        				}
		        				else
		        				{
		        					//Walk backwards and determine where the header row is actually supposed to be
		        					for (int ii = listRow.position - 1; ii >= 0; ii -= 1)
		        					{
		        						// Otherwise the code walks back from the row above the
		        						// edge row to the nearest data row whose PyxFreezeRow
		        						// column equals "1". That row is the header of the group
		        						// on screen. If none is found, the header does not move.
		        						DataTableAdapter dataTable = getDataTableAdapter();
		        						if (dataTable != null)
		        						{
		        							IDataTableRow currentRow = dataTable.getItem(ii);
		        		                	if (currentRow != null)
		        		                	{
		        		    					String value = currentRow.getValue("PyxFreezeRow");
		        								if (value != null && value.equals("1"))
		        								{
		        									indexToScrollTo = ii;
		        									break;
		        								}
		        		                	}
		        						}
		        					}
		        				}
		        				
		        				// -1 means no header row was found, so the header keeps its
		        				// current view.
		        				if (indexToScrollTo != -1)
		        				{
		        					headerView.scrollToVisibleView(indexToScrollTo);
		        				}
			        		}
			        	}
        			}
        		}
			}
        	
        	// Pane type and first visible index from the previous onScroll call. They survive
        	// between calls because they are fields of this anonymous listener.
        	private EPane lastVisibleViewPaneType;
        	private int lastVisibleViewIndex = -1; // Starts at -1.
        	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (hasStickyHeadersEnabled())
				{
					int lastScrollingTo = -1;
					int thisIndex = firstVisibleItem; // For readability only.
					// A decrease in the first visible index means the list moved back toward row 0
					// (SCROLLING_DOWN). Example: 5 then 3 gives -2, DOWN; 3 then 5 gives UP. No
					// direction is set on the first call, while lastVisibleViewIndex is still -1.
					int scrollIndexChange = thisIndex - lastVisibleViewIndex; 
					
					if (scrollIndexChange < 0 && lastVisibleViewIndex != -1) // If this is a little confusing, realize that the list starts with row 0 and that going up is decreasing.
					{
						lastScrollingTo = SCROLLING_DOWN;
					}
					else if (scrollIndexChange > 0 && lastVisibleViewIndex != -1)
					{
						lastScrollingTo = SCROLLING_UP;
					}
					
					// Header positions are changed here only when no touch or draw handler is
					// already moving them.
					if (!touchHandlingHeaderScroll && !drawHandlingHeaderScroll)
					{
	        			View firstListRow = getRowAtHeaderEdge();
	        			if (firstListRow instanceof ListExplodingRowView)
	        			{
	        				ListExplodingRowView listRow = (ListExplodingRowView)firstListRow;
	        				
	        				String dirString = "";
	        				if (lastScrollingTo == SCROLLING_UP) dirString = "UP";
	        				if (lastScrollingTo == SCROLLING_DOWN) dirString = "DOWN";
	        				
	        				PyxisLog.d("PyxisHeader", "Scrolling " + dirString + " last row type was " +  String.valueOf(lastVisibleViewPaneType) + ". Current pane type is " + listRow.paneTypeToUse);
	        				
	        				// The edge row is a header. Moving back onto it from a form row, or
	        				// between headers going down, shows the top view; moving forward from
	        				// a header shows the bottom view.
	        				if (listRow.paneTypeToUse == EPane.HEADER)
	        				{
	        					if (lastScrollingTo == SCROLLING_DOWN && lastVisibleViewPaneType == EPane.FORM)
	        					{
	        						PyxisLog.d("PyxisHeader", "A OnScroll, Down w/ Last as Non-Header");
	        						headerView.scrollToTopView();
	        					}
	        					else if (lastScrollingTo == SCROLLING_UP && lastVisibleViewPaneType == EPane.HEADER)
	        					{
	        						PyxisLog.d("PyxisHeader", "C OnScroll, Up w/ Last as Header");
	        						headerView.scrollToBottomView();
	        					}
	        					else if (lastScrollingTo == SCROLLING_DOWN && lastVisibleViewPaneType == EPane.HEADER)
	        					{
	        						PyxisLog.d("PyxisHeader", "D OnScroll, Down w/ Last as Header");
	        						headerView.scrollToTopView();
	        					}
	        					
	        					lastVisibleViewPaneType = EPane.HEADER;
	        				}
	        				else 
	        				{
	        					// Moving forward from a header onto a form row shows the header's
	        					// bottom view, except when the previous first visible index was 0.
	        					if (lastScrollingTo == SCROLLING_UP && lastVisibleViewPaneType == EPane.HEADER && lastVisibleViewIndex != 0)
	        					{
	        						PyxisLog.d("PyxisHeader", "B OnScroll, Up w/ Last as Header");
	        						headerView.scrollToBottomView();
	        					}
	        					
	        					lastVisibleViewPaneType = EPane.FORM;
	        				}
	        			}
					}
					
					// An empty list does not update the saved index, so the first scroll after
					// data arrives is not mistaken for movement.
					if (totalItemCount != 0)
					{
						lastVisibleViewIndex = firstVisibleItem;
					}
				}
			}
		};
    }

    /** @return True if the view's controls contain a header and the rows are grouped by the first sort. */
    public boolean hasStickyHeadersEnabled()
    {
    	// Sticky (grouped) headers need both a header control and grouping by the first sort.
    	// Basic headers below are the same case without grouping, so at most one of the two is
    	// true.
    	return (this.getCurrentViewConfig() != null && this.getCurrentViewConfig().controlsContainHeader() && this.getCurrentViewConfig().isGroupByFirstSort());
    }
    
    /** @return True if the view's controls contain a header and the rows are not grouped by the first sort. */
    public boolean hasBasicHeadersEnabled()
    {
    	return (this.getCurrentViewConfig() != null && this.getCurrentViewConfig().controlsContainHeader() && !this.getCurrentViewConfig().isGroupByFirstSort());
    }
    
    /** Forces the view off the list from receiving notification back events. */
    public synchronized void dispose()
    {
    	// isDisposed is set first so pending drill-down timers and text callbacks that check it
    	// stop at once. References and listeners are then released before the base dispose.
    	this.isDisposed = true;
        this.adapterView = null;
        this.adapter = null;
        this.moreButton = null;
        this.dataTableAdapter = null;
        
        for(int i = 0; i < this.mapStates.length; i++)
        {
        	this.mapStates[i] = null;
        }

        if(this.searchButton != null)
        {
        	this.searchButton.setOnClickListener(null);
        }
        this.searchButton = null;
        
        if(this.searchBar != null)
        {
        	this.searchBar.dispose();
        }
        this.searchBar = null;
        
        this.gestureListener = null;
    	this.itemClickListener = null;
    	
    	this.onScrollListener = null;
    	
    	if (this.rowHeights != null)
    	{
    		this.rowHeights.clear();
    	}
    	this.rowHeights = null;
    	
        super.dispose();
    }
    
    /** Requests the next page from the server. */
    private synchronized void requestMore()
    {
        final HashMap<String,String> extras = new HashMap<String,String>(1);

        // With more rows available, the adapter is told to expect an append and NextID is sent.
        // Otherwise the request goes out with empty extras.
        if (this.dataTableAdapter != null && this.dataTableAdapter.wantsMore())
        {
            this.dataTableAdapter.setExpectingMore(true);
            extras.put("NextID", this.dataTableAdapter.getNextID());  
        }
        
        IContentView contentView = this.getCurrentContentView();
        
        if(contentView instanceof ContentViewWrapper)
        {
        	ContentViewWrapper viewWrapper = (ContentViewWrapper)contentView;
        	// The requested flag is cleared because the 3-argument requestData skips a wrapper
        	// already marked as requested.
        	viewWrapper.setDataRequested(false);
        }
        
    	this.requestData(false, extras, false); 
    }
    
    /** Sets data retrieved asynchronously and updates the UI on the activity's UI thread. */
    public void updateData(DataServerResponse response)
    {
        // Only the current view's response is applied. If that view is not among the configured
        // views, the response is ignored.
        final int index = indexOfViewConfig(this.currentViewID);
        
        if(index >= 0)
        {
        	
        	IContentView view = this.contentViews[index];
        	
        	int respViewID = Utilities.IntValue(response.getResponseViewID());
        	// A response for a different view ID than last time marks the list views for a full
        	// adapter reset in the next notifyDataSetChanged.
        	if(respViewID != this.responseViewIds[index])
        	{
        		this.responseViewIds[index] = respViewID;
        		this.resetViewsInUpdate = true;
        	}
        	
	    	// Graph views receive an ImageResponse bitmap, which is shown directly in the
	    	// wrapper's ImageView. All other views go to the base updateData.
	    	if(view instanceof ContentViewWrapper && ((ContentViewWrapper)view).isGraphView())
	        {
	        	Bitmap image = ((ImageResponse)response).getBitmap();
	
	            if(image == null && this.activity != null)
	            {
	            	this.setStatus(this.getCurrentViewConfig().getEmptyDataText());
	            }
                
	            ScreenAndView currentScrView = new ScreenAndView(this.screenConfig.getID(), this.currentViewID);
	            
	            // A graph view that qualifies is recorded in recent items under the screen name,
	            // view name and current intent, so it can be reopened from a recent-item list.
	            if(shouldAddToRecentItems(currentScrView))
	            {
	            	// Instantiate the Recent Item Controller
					RecentItemController ric = RecentItemController.getInstance();
					// Add the item and pass it the full title (screen name, view name, and entity name) as well as the current intent
					
					String mainTitle = screenConfig.getScreenName();
					String subTitle = getCurrentViewConfig().getViewName();
					
					ric.addOrUpdate(mainTitle, subTitle, this.activity.getIntent(), this.getRecentItemTitleText(), this.getActivity().getActivityTag());
	            }
	            
	            // Any earlier title override is dropped before the title is rebuilt from the base
	            // text.
	            this.setTitleOverriden(false);
	            this.rebuildTitle();
	            this.gestureListener.setMenuItems(this.activity.menuController.getShortcutsForScreen(this.screenConfig.getID(), null, this.getCurrentViewConfig()));
	            
	            if(index >= 0)
	            {
	                final ImageView imageView = (ImageView)view.getContentView();
	                imageView.setAdjustViewBounds(true);
	                imageView.setMaxHeight(this.getCurrentViewHeight());
	                imageView.setMaxWidth(this.getCurrentViewWidth());
	                imageView.setScaleType(ImageView.ScaleType.CENTER);
	                imageView.setImageBitmap(image);
	            }
	        }
	    	else
	    	{
	    		super.updateData(response);
	    	}
	    	
	    	if(performDrillDown)
	    	{
	    		// Drills into row 0 of the parsed response once after a data update set
	    		// performDrillDown, and only when that row exists.
	    		performDrillDown = false;
	    		final IDataTableRow firstRow = response.getParsedResponse().getRow(0);
	    		if(firstRow != null)
	    		{
	    			drilldown(firstRow, true);
	    		}
	    	}
	    	
	    	// Runs after every response for a known view, including graph views.
	    	activity.showErrorsAfterCreate();
        }
    }
    
    public synchronized void updateData(final DataTable table)
    {
        final IContentView content = this.getCurrentContentView();
        
        // With no content view yet, only the view's on-load script runs.
        if(content == null)
        {
        	this.runOnLoadScript();
        }
        else
        {
	        final int currIndex = this.indexOfCurrentView();
	        final ViewConfig config = this.getViewConfigAt(currIndex);
	        final IContentView currView = this.getContentViewAt(currIndex);
	        final EExtendedDataMode dataMode = config.getTouchExtendedDataMode();
	        
	        // A dynamic map still shown as its empty placeholder keeps the table on the wrapper
	        // until restoreMap builds the real map.
	        if (dataMode.isMap() && !(currView instanceof PyxisMapView) && !isStaticMap(currView))
	        {
	        	final ContentViewWrapper emptyView = (ContentViewWrapper) currView;
	        	emptyView.setDataTable(table);
	        	this.runOnLoadScript();
	        }
	        else
	        {
	        	if(this.dataTableAdapter == null)
	        	{
	        		PyxisLog.e("Pyxis", "updateData() called while dataTableAdapter was null!");
	        		this.runOnLoadScript();
	        	}
	        	else if ((table == null || table.getRowCount() <= 0) && this.host != null && this.selectorView == null && this.host.getControlConfig().IsHideIfEmpty())
	        	{
	        		//There's no data, so set the control to gone vertically
	        		this.setVisibility(View.GONE);
	        		
	        		//We are gone because we have no data -- hide/remove the titleView
	        		if (this.host.getBaseView().getTitleView() != null)
	        		{
	        			this.host.getBaseView().removeTitleView();
	        		}
	        		
	        		// A hide-if-empty hosted control with no rows and no selector hides itself,
	        		// removes its title and asks the parent data view to relayout so the space
	        		// closes. It then runs the on-load script and clears stale rows.
	        		this.host.getParentDataView().relayout();
	        		this.runOnLoadScript();
	        		
	        		this.clearUIData(false);
	        	}
	        	else
	        	{
	        		// A visible hosted control that has data is shown again and gets its title
	        		// back, undoing the empty-data hiding above.
	        		if (this.host != null && this.host.getControlConfig().isVisible())
	            	{
	            		this.setVisibility(View.VISIBLE);
	            		
	            		//We are visible because we have data -- set the titleView active
	            		if (this.host.getBaseView().getTitleView() == null)
	            		{
	            			this.host.getBaseView().addTitleView();
	            		}
	            		
	            		this.host.getParentDataView().relayout();
	            	}
	        		this.setTitleOverriden(false);
		            // Read before the UI thread runs, because expecting-more tells whether the new
		            // rows were appended to the end of the table.
		            boolean recievedMoreData = this.dataTableAdapter.isExpectingMore();
		            
		            // Basic headers need a leading row to hold the header, so a row is added at
		            // index 0 and the rows are reindexed. This is skipped when row 0 already has
		            // all null values.
		            if (hasBasicHeadersEnabled() && table.getRow(0) != null && !table.getRow(0).hasAllNullValues())
		            {
		            	table.newRow(0);
		            	table.reIndexRows();	
		            }
		            
		            // Adapter updates and view notifications must happen on the UI thread. The
		            // title and status work after this block runs on the calling thread right
		            // away, possibly before the runnable.
		            this.activity.runOnUiThread(new Runnable() 
		            {						
						
						@Override
						public void run()
						{
				            final ViewConfig viewConfig = getCurrentViewConfig();
							// onNewData returns false when the adapter did not accept the table as
							// new data. In that case the selection, filter and drill-down handling
							// is skipped, but status and scripts still run.
							if (dataTableAdapter.onNewData(table))
				            {		
				            	final int numRows = dataTableAdapter.getCount();
				            	// A list that drives a screen host paints its selection through
				            	// the adapter and receives selection events, so moving through it
				            	// updates the host.
				            	if(numRows > 0 && isListTargetingScreenhost())
				            	{
				            		adapter.setIsListTargetingScreenHost(true);
				            		adapter.setAddSelectorColor(true);
				            			
				            		if(adapterView.getOnItemSelectedListener() == null)
				            		{
				            			adapterView.setOnItemSelectedListener(listGridItemSelectedListener);
				            		}
				            	}
				            	
				            	// The find filter is reapplied before notifying, so the first
				            	// display already shows the filtered rows.
				            	resetDataFilter();	            	

				                notifyDataSetChanged();
				                
				                if(numRows > 0 && isListTargetingScreenhost())
				              	{
				                	if(adapterView instanceof ListView)
				                	{
				                		ListView listView = (ListView)adapterView;
				                		Drawable selectorDrawable = StyleFactory.createBackground(DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_START),DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_END),0, false, false);
				                		if(selectorDrawable != null)
				                		{
				                			listView.setSelector(selectorDrawable);
				                		}
				                	}
				                	
				                	// The flag is read by updateData(DataServerResponse), which
				                	// drills into row 0 of the response so the host is filled
				                	// without a tap.
				                	performDrillDown = true;
				                }
				                else if(numRows == 1 && !dataTableAdapter.wantsMore())
				                {
				                	if(viewConfig != null)
				                	{
					                	if(viewConfig.isAutoDrilldown()) performDrillDown = true;
				                	}
				                }
				            }

		                	// An empty table shows the view's empty-data text. Maps and list
		                	// builders are excluded because an empty map or builder is still
		                	// usable.
		                	if (table.getRowCount() == 0 
		                		&& viewConfig.getExtendedDataMode() != EExtendedDataMode.SATELLITE_MAP 
		                		&& viewConfig.getExtendedDataMode() != EExtendedDataMode.STANDARD_MAP 
		                		&& !(ListGridView.this instanceof ListBuilderView))
		                	{
		                		setStatus(viewConfig.getEmptyDataText());
		                	}
		                	else
		                	{
		                		// Only clear the status when there isn't a data request pending.
		                		if (!ListGridView.this.isRequestPending())
		                		{
		                			clearStatus();
		                		}
		                	}

		                	// The on-load script runs after the data is in the adapter, so it can
		                	// see the new rows.
		                	ListGridView.this.runOnLoadScript();
		                	
		                	// A quick-find query that arrived while data was loading is applied
		                	// now and then cleared, so it runs only once.
		                	if(performFilterQuickFindAfterDataRequest)
		                	{
		                		PyxisLog.v("Pyxis", "Filter quick find performed in upateData.");
		                		filterData(quickFindQuery);
		                		performFilterQuickFindAfterDataRequest = false;
		                	}
						}
					});
		            
		            // The title and status come from the delta row: the last row when more rows
		            // were appended, otherwise row 0. Example: appending to a 40-row table reads
		            // row 39.
		            boolean foundTitleOverrideText = false;
		            if (table != null && table.getRowCount() > 0)
		            {
		            	//Get the delta row - more or first
		            	foundTitleOverrideText = this.setListTitleOverride(table.getRow(recievedMoreData ? table.getRowCount() -1 : 0));
		            }		           
		            
		            // A StatusText column sets the status from the same delta row.
		            if (table != null && table.getRowCount() > 0 && table.getColumnNames().contains("StatusText"))
		            {
		            	//Get the delta row - more or first
		            	this.setStatus(table.getColumnValue("StatusText", recievedMoreData ? table.getRowCount() - 1 : 0));
		            }
		            
		            // The header collection rebuilds its group headers from the same table.
		            if(headerView != null)
		            {
		            	headerView.updateData(table);
		            }
		            
		            // The base title is rebuilt only if no row supplied an override.
		            if (!foundTitleOverrideText) this.rebuildTitle();
	        	}
	        }
        }
    }
    
    /**
     * Runs the current view's on-load Lua script with this view as its context.
     */
    private void runOnLoadScript()
    {
    	LuaScriptEngine.getInstance().runScript(this.getCurrentViewConfig().getOnLoadScript(), this, null);
    }
    
    public void filterData(String filterText)
    {
    	this.filterText = filterText;
    	
    	// The text is stored first, so createContentView can reapply it to views built later. The
    	// adapter decides whether the filter changed anything, and the list is refreshed only when
    	// it did.
    	if(dataTableAdapter.setFilter(filterText,  this.filterColumn))
		{
			this.notifyDataSetChanged();
		}
    	
        //Futz with the titlebar
        this.rebuildTitle();
    }
    
    private void resetDataFilter()
    {
    	// Takes the filter from the find parameters. It applies only to the configured search
    	// result view, or to every view when none is configured (a result view ID of 0).
    	final Control findField = this.screenConfig.getFindField();
    	String filterText = null;
    	
    	if(this.findParams != null && findField != null)
    	{ 		
    		final ViewConfig currView = this.getCurrentViewConfig();
    		int resultsView = screenConfig.getSearchResultViewID();
    		
    		if(resultsView == 0 /*there are no results views configured.  use all views*/ || this.mViewIDToUseFind == currView.getID())
    		{
    			// Lookup controls store their value under the field ID offset by
    			// FindDataView.LOOKUP_HACK; other fields use their plain ID.
    			if(LookupControl.isLookupControl(findField))
    	    	{
    	    		filterText = this.findParams.get(String.valueOf(findField.getID() + FindDataView.LOOKUP_HACK));
    	    	}
    	    	else
    	    	{
    	    		filterText = this.findParams.get(String.valueOf(findField.getID()));
    	    	}
    		}
    	}

    	// A null or empty find value leaves the current adapter filter as it is.
    	if(filterText != null && filterText.length() > 0)
    	{
    		this.dataTableAdapter.setFilter(filterText, this.filterColumn);
    	}
    }
    
    /** Notifies observers that data has changed. */
    public synchronized void notifyDataSetChanged()
    {
    	// The more-button state is refreshed first, so the adapter can draw or omit the button row
    	// during the notify below.
    	this.updateMore();
    	
        final int currIndex = this.indexOfCurrentView();
        final ViewConfig config = this.getViewConfigAt(currIndex);
        final IContentView content = this.getContentViewAt(currIndex);
        final EExtendedDataMode dataMode = config.getTouchExtendedDataMode();
                                
        // Maps refresh themselves; a dynamic map also saves its state, so a view switch or pause
        // restores what is shown now.
        if(content instanceof PyxisMapView)
        {
            final PyxisMapView map = (PyxisMapView)content;
            map.notifyDataSetChanged();
            map.saveState();
        }
        else if(content instanceof StaticMapViewWrapper)
        {
        	final StaticMapViewWrapper map = (StaticMapViewWrapper)content;
            map.notifyDataSetChanged();
        }
        else if(!dataMode.isMap())
        {
        	// A hosted list is hidden and made unfocusable while its adapter changes.
        	// stopUpdateAdapter is raised around the visibility change so other handlers can tell
        	// the change is internal.
        	if(host != null && adapterView != null)
	    	{
        		stopUpdateAdapter = true;
	    		adapterView.setVisibility(View.GONE);
	    		adapterView.setFocusable(false);
	    		stopUpdateAdapter = false;
	    	}
        	
        	if(adapter == null)
        	{
        		PyxisLog.e("Pyxis","ListGridView.updateData() called with null adapter");
        	}
        	else
        	{
        		// After a response for a different view ID, the adapter is detached and reattached
        		// so the list drops recycled row views built for the old layout.
        		if(adapterView != null && resetViewsInUpdate)
        		{
        			resetViewsInUpdate = false;
        			adapterView.setAdapter(null);
        			adapterView.setAdapter(adapter);
        		}
        		
	            this.adapter.notifyDataSetChanged();
        	}
        	
            this.gestureListener.setMenuItems(this.activity.menuController.getShortcutsForScreen(this.screenConfig.getID(), null, this.getCurrentViewConfig()));
            
            if(host != null && adapterView != null)
	    	{
	    		adapterView.setVisibility(View.VISIBLE);
	    		adapterView.setFocusable(true);
	    	}
            
            // An empty adapter tells the expandable list to recompute its host height on the next
            // measure, even though no row heights will arrive.
            if(this.dataTableAdapter.getCount() == 0)
            {
            	if (adapterView instanceof ExpandableListView)
                {
                	((ExpandableListView) adapterView).setEmptyResult();
                }
            }
        }
        
        //Futz with the titlebar
        this.rebuildTitle();
    }  
    
    /**
	 * Initializes the more button in preparation for notifying if the derived class should be set in load more mode.
	 */
	private void updateMore()
    {
    	//Check if we want to load more or not
    	final String next = this.dataTableAdapter.getNextID();
    	// More data is wanted only when a more button exists and the adapter holds a non-empty
    	// next ID. Example: next ID "" or a missing button gives false.
    	final boolean wantsMore = this.moreButton != null && next != null && next.length() > 0;
    	
        this.dataTableAdapter.setWantsMore(wantsMore);
        
        //Notify the more button that the underlying dataTable has changed
        IDataTableRow dtr = this.dataTableAdapter.getLastRow();
        // The more button takes its context values from the last row, so its action can use that
        // row's fields.
        if(dtr != null && this.moreButton != null)
        {
        	this.moreButton.setContextValues(dtr);
        }
    }
    
    /**
	 * Called whenever the view loses or gains selection.
	 * @param viewID The new view id.
	 */
    public synchronized void onViewSelectionChanged(final int viewID)
    {

		//Retrieve the previous view
		int index = this.indexOfCurrentView();
		// Before switching, a dynamic map saves its state into mapStates and is hidden, so
		// restoreMap can bring it back.
		IContentView currView = this.getContentViewAt(index);
		
		if (currView instanceof PyxisMapView)
        {
            final PyxisMapView mapView = (PyxisMapView)currView;
            this.mapStates[index] = mapView.saveState();
            mapView.setVisibility(View.INVISIBLE);
        }
		//Clear the quick find bar if it's active
		if(this.searchBar != null && this.searchBar.isSearching())
		{
			this.searchBar.stopSearch();
		}
		
		//Reset the list related variables
		this.adapterView = null;
		// List references are cleared before rebinding. A map view or graph view keeps them null,
		// so list-only code that checks them skips those views.
		this.adapter = null;
		
		index = this.indexOfViewConfig(viewID);
		
		IContentView contentView = this.getContentViewAt(index);
		// restoreMap may replace the placeholder with a new map, so the content view is fetched
		// again before it is cast.
		if(this.restoreMap(index))
		{
			contentView = this.getContentViewAt(index);
			final PyxisMapView mapView = (PyxisMapView)contentView;
            mapView.setVisibility(View.VISIBLE);
			this.dataTableAdapter = mapView.getDataTableAdapter();
		}
		else if(contentView instanceof StaticMapViewWrapper)
		{
			StaticMapViewWrapper mapView = (StaticMapViewWrapper)contentView;
			this.dataTableAdapter = mapView.getDataTableAdapter();
		}
		else if(contentView instanceof AdapterContentView )
		{
			AdapterContentView acv = (AdapterContentView) contentView;
			this.adapterView = acv.getAdapterView();
			this.adapter = acv.getAdapter();
			this.dataTableAdapter = acv.getDataTableAdapter();
			this.moreButton = acv.getMoreButton();
		}
		
		this.rebuildTitle();
        
        ViewConfig destViewConfig = this.getViewConfig(viewID);
        
        // The recent-item flag follows the destination view, so clicks and requestData change
        // behaviour together with the tab.
        if(destViewConfig.isRecentItemList())
        {
        	this.isRecentItemList = true;
        }
        else
        {
        	this.isRecentItemList = false;
        }

        if(contentView instanceof ContentViewWrapper)
        {
        	ContentViewWrapper wrapper = (ContentViewWrapper)contentView;
        	wrapper.setDataRequested(false);
        	
        	// A graph view's wrapper is reset to not-requested, and preventRequest is set;
        	// onPrepareFinish clears preventRequest the next time it runs instead of requesting
        	// data.
        	if(wrapper.isGraphView())
        	{
        		preventRequest = true;
        	}
        }
        
		if(host != null && isExpandedList())
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)host.getInnerLayout().getLayoutParams();
			// A height of -1 means this list has never done an expanded measure, so the host keeps
			// its current height. Otherwise the host height saved for this list is restored.
			final int savedHeight = ((ExpandableListView)adapterView).getScreenHostHeight();
	        if(savedHeight != -1)
	        {
	        	layoutParams.height = savedHeight;
	        }
		}
		
		// A content view marked as needing a UI refresh is cleared once, and its flag is then
		// reset.
		if(this.contentViewNeedsUIUpdated[index])
		{
			clearUIData(false);
			this.contentViewNeedsUIUpdated[index] = false;
		}

		// The base switch runs last, after the fields above point at the new view.
		super.onViewSelectionChanged(viewID);
    }

    /** 
     * Called by SelectorView when it will attempt to switch the current view. Also called when
     * the current view is re-selected.
     * @param index The requested view's index position in the collection of child views.
     * @param tabControl The requested view's child view.
     * @return True if this view should take focus, false otherwise.
     */
    public boolean onPreNavigate(final int index, final View tabControl)
    {
    	final ViewConfig viewConfig;
    	
    	// A dynamic tab host has an extra tab in front, so its tab index is one higher than the
    	// configured view index.
    	if(tabControl instanceof SelectorView.DynamicTabHost)
		{
    		viewConfig = this.getViewConfigAt(index-1);
		}
		else
		{
			viewConfig = this.getViewConfigAt(index);
		}
    	
        final int viewID = viewConfig.getID();

        // View ID 0 means no configured view, so there is nothing to navigate to.
        if(viewID == 0)
        {
        	return false;
        }
        
        if(viewConfig != null)
        {
        	final Intent myIntent = this.activity.getIntent();
            final String findLaunchView = myIntent.getStringExtra("FIND_LAUNCH:ViewID");
            // Coming back from a find screen, the search result view and the view that started the
            // find are both marked as found (IDs below 10 are skipped), so find-first does not
            // loop back.
            if(findLaunchView != null)
            {
            	final int mySearchResultViewID = this.screenConfig.getSearchResultViewID();
            	if(mySearchResultViewID >= 10)
        		{
            		setFindPerformed(mySearchResultViewID, true);
        		}
            	
            	final int findLaunchViewID = Utilities.IntValue(findLaunchView);
            	if(findLaunchViewID >= 10 && findLaunchViewID != mySearchResultViewID)
            	{
            		setFindPerformed(findLaunchViewID, true);
            	}
            	
            	// The find result is loaded by the normal request, so this view does not take
            	// focus.
            	return false;
            }
            else
            {
            	final String quickFindQuery = myIntent.getStringExtra("QuickFindQuery");
            	
            	// A quick-find launch also counts as a find for the search result view.
            	if(quickFindQuery != null)
                {
                	final int mySearchResultViewID = this.screenConfig.getSearchResultViewID();
                	if(mySearchResultViewID >= 10)
            		{
                		setFindPerformed(mySearchResultViewID, true);
            		}
                }
            }
        }

      //Start a find first request if required.
        if(viewConfig.isSearchResult() && !this.wasFindPerformed(viewID))
        {
        	final Screen findScreen = this.activity.getFindScreen();
        	final ViewConfig findView = this.activity.getFindView();
        	
        	if(findScreen != null && findView != null)
        	{
        		final int destViewID = this.screenConfig.getSearchResultViewID(); //Retrieve the view the user has selected to diplay search results on
				final Hashtable<String, String> extras = new Hashtable<String, String>(3);
				
				// The find screen is told which view started it, and the return path above reads
				// that ID back.
				extras.put("FIND_LAUNCH:ViewID", String.valueOf(viewID));
				
            	final NavigationMenuItem navigator = this.activity.menuController.getNavigationItem(this.activity.getParentContextValues(), "Find First Navigation", findScreen.getID(), findView.getID());
            	navigator.setExtras(extras);
            	
            	if(navigator.isNavigationValid())
            	{
            		// The initial data request is suppressed, since this view will be filled after
            		// the find completes. Returning true makes this view take focus.
            		this.preventInitialRequest();
                	navigator.run();
                	return true;
            	}
            	else
            	{
            		//If there is no find view to navigate to, fall through to requesting the data for the current view.
            		PyxisLog.w("Pyxis", "Unable to navigate to the " + viewConfig.getDisplayName() + " view for \"find first\" behavior.");
            	}
        	}
        	else
        	{
        		PyxisLog.w("Pyxis", viewConfig.getDisplayName() + " view was configured as \"Find First\" but no find view was found.");
        	}
        }
        
        return false;
    }
    
    /** Called from onPrepare() on creation. */
    protected void addTitleView()
    {
        super.addTitleView();

        // With quick find enabled, a search button is added to the right of the title bar, and the
        // title label, banner and global search bar are aligned to it according to the search
        // display mode.
        if(this.titleView != null && displayQuickFind())
        {
        	searchButton = new ImageButton(activity);
        	searchButton.setId(titleButtonID);
        	
        	searchButton.setBackgroundResource(android.R.drawable.btn_default_small);
        	searchButton.setImageResource(R.drawable.ic_btn_search);
        	searchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        	
        	searchButton.setOnClickListener(new android.view.View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					startSearch();	
				}
			});
        	
        	// The banner is aligned to the button only when global search is not at the top. A top
        	// search bar is placed below the button instead.
        	Enums.EGlobalSearchAppMode searchMode = getSearchDisplayMode();
        	
        	if(titleBannerImageView != null && searchMode != Enums.EGlobalSearchAppMode.TOP)
            {
            	RelativeLayout.LayoutParams p = (android.widget.RelativeLayout.LayoutParams) titleBannerImageView.getLayoutParams();
        		p.addRule(RelativeLayout.ALIGN_BOTTOM, titleButtonID);
            }

            if(globalSearchBar != null && searchMode == Enums.EGlobalSearchAppMode.TOP)
            {
            	RelativeLayout.LayoutParams p = (android.widget.RelativeLayout.LayoutParams) globalSearchBar.getLayoutParams();
        		p.addRule(RelativeLayout.BELOW, titleButtonID);
            }
        	
        	if(titleLabel != null)
        	{
        		RelativeLayout.LayoutParams p = (android.widget.RelativeLayout.LayoutParams) titleLabel.getLayoutParams();
        		p.addRule(RelativeLayout.ALIGN_TOP, titleButtonID);
        		p.addRule(RelativeLayout.ALIGN_BOTTOM, titleButtonID);
        	}
        	
        	RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	buttonLayoutParams.height = SEARCH_BUTTON_HEIGHT;
        	buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	
        	searchButton.setLayoutParams(buttonLayoutParams);
        	titleView.addView(searchButton);
        }
        
        // The header collection is created here in every case. onPrepareFinish later either adds
        // it or, when it holds no header, drops it.
        headerView = new ListHeaderViewCollection(activity, this, screenConfig, getCurrentViewConfig());
        headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop(), headerView.getPaddingRight(), headerView.getPaddingBottom());
        headerView.setId(headerViewID);
        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (titleView != null) headerLayoutParams.addRule(RelativeLayout.BELOW, getTitleID());
        else if (bannerImageView != null) headerLayoutParams.addRule(RelativeLayout.BELOW, 1);
        else headerLayoutParams.addRule(RelativeLayout.ABOVE, 4);
        headerView.setLayoutParams(headerLayoutParams);
        headerView.setFocusable(false);
    }
    
    /**
	 * Creates a proper content view for the current view type.
	 * @param viewConfig The view configuration for the current view.
	 * @return A content view initialized for the view type.
	 */
    @SuppressWarnings("deprecation")
	protected IContentView createContentView(final ViewConfig viewConfig)
    {
    	IContentView contentView;
    	final int id = viewConfig.getID();
    	final EGraphType graphType = viewConfig.getGraphType();
    	// Graph views get only an image wrapper and keep the current dataTableAdapter. Every other
    	// view gets a new adapter below.
    	final boolean isGraphView = !graphType.equals(EGraphType.NONE);
		
		if (isGraphView)
		{
			contentView = this.createImageContentView();
		}
		else
		{		
			// Unless constructing a map, create a fresh one to avoid unexpected side-effects on data
			// that is handed-off to the DataTableAdapter.
	        this.dataTableAdapter = null;
	        
	        //------------------------------START MAP CREATE-------------------------------------
	        final EExtendedDataMode dataMode = viewConfig.getTouchExtendedDataMode();
	        
	        // Unhosted maps are dynamic PyxisMapViews, or placeholders until okToCreateMap allows
	        // one. Hosted maps are always static image maps.
	        if (dataMode.isMap())
	        {	
	        	if(this.host == null || this.host.getControlConfig() == null)
	        	{	        		            
		            final int index = this.indexOfViewConfig(id);
		            final PyxisMapView.MapState state = this.mapStates[index];
		            final boolean satellite = dataMode != EExtendedDataMode.STANDARD_MAP;	                      
		            
		            // Reusing the saved state's DataTableAdapter keeps the map's markers when the
		            // map is rebuilt after saveMap.
		            if(state != null)
		            {
		            	this.dataTableAdapter = state.data;
		            }
		            
		            // A new adapter gets a state that keeps an earlier center, zoom and satellite
		            // choice if a state existed, or defaults otherwise. Satellite is chosen for
		            // any map mode other than STANDARD_MAP.
		            if(this.dataTableAdapter == null)
		            {
		            	this.dataTableAdapter = this.createDataTableAdapter();
		            	PyxisMapView.MapState newState;
		            	
		            	if(state != null)
		            	{
		            		newState = new PyxisMapView.MapState(this.dataTableAdapter, state.center, state.zoom, state.satellite);
		            	}
		            	else
		            	{
		            		newState = new PyxisMapView.MapState(this.dataTableAdapter, DEFAULT_CENTER, DEFAULT_ZOOM, satellite);
		            	}
		            	
		            	this.mapStates[index] = newState;
		            }
		            
		            // Before a new map is built, the map that is currently shown saves its state
		            // and is hidden, so two live maps never share the screen.
		            if(this.okToCreateMap)
		            {
		                final int currIndex = this.indexOfCurrentView();
		                final IContentView currView = this.getContentViewAt(currIndex);
		                
		                if(currView instanceof PyxisMapView)
		                {
		                    final PyxisMapView mapView = (PyxisMapView)currView;
		                    this.mapStates[currIndex] = mapView.saveState();
		                    mapView.setVisibility(View.INVISIBLE);
		                }
		                
		                // start the map activity -- identifying it by the view ID for uniqueness -- without
		                // doing that it reuses the same map activity between tabs
		               	final PyxisMapActivity mapActivity = activity.getOrCreateLocalActivity(MAP_ID + id, PyxisMapActivity.class);
	               		// The map activity is keyed by MAP_ID plus the view ID, so each map tab
	               		// gets its own activity rather than sharing one.
	               		final PyxisMapView mapView = new PyxisMapView(activity, mapActivity, this, this.screenConfig, viewConfig, this.dataTableAdapter);
						mapView.setId(id);
		                mapView.prepare();
		                mapActivity.setMapView(mapView);
		                contentView = mapView;
		            }
		            else
		            {
		                // The placeholder keeps the view ID so it can be found and replaced later
		                // by restoreMap.
		                final LinearLayout emptyLayout = new LinearLayout(activity);
		                emptyLayout.setId(id);
		                contentView = new ContentViewWrapper(emptyLayout);
		            }
	        	}
	        	else
	        	{
	        		// Static maps are images built from the adapter's data. okToCreateMap is also
	        		// set so later dynamic map creation is not blocked.
	        		this.dataTableAdapter = this.createDataTableAdapter();
	        		this.okToCreateMap = true;
	        		PyxisStaticMapView mapView = new PyxisStaticMapView(this.activity, this, this.dataTableAdapter, this.screenConfig, viewConfig);
	        		mapView.setImageUrl();
	        		contentView = new StaticMapViewWrapper(mapView);
	        	}
	        }
	        //------------------------------END MAP CREATE-------------------------------------
	        else
	        {
	            this.dataTableAdapter = this.createDataTableAdapter();
	            
	            final Screen screenConfig = this.screenConfig;
	            final View topView;
	            
	            int parentScreenStyleID = screenConfig.getScreenStyleID();
	    		StyleConfig parentScreenStyle = null;
	    		
	    		// A screen style is looked up only for style IDs above 10; otherwise null is
	    		// passed and text styling falls back to defaults.
	    		if(parentScreenStyleID > 10)
	    		{
	    			parentScreenStyle = DBConfig.getInstance().getStyleConfig(parentScreenStyleID);
	    		}
	    		
	            // Card sorters use a circular exploding adapter with no more button and no row
	            // padding.
	            if (dataMode.isCardSorter())
	            {
	            	final CardSorter g = new CardSorter(activity, viewConfig, screenConfig);
	
					final Paint paint = g.getPaint();
	            	StyleFactory.setBaseLineFontSize(paint);
	            	FormFactory.setTextStyle(paint, parentScreenStyle, null);
	            	
	                this.adapter = new CircularExplodingListViewAdapter(activity, dataMode, screenConfig, viewConfig, this.dataTableAdapter, null, this);
	                g.setAdapter(this.adapter);
	                
	               	g.setSpacing(0);
	               	
	                ((ExplodingListViewAdapter)this.adapter).setPaddingEnabled(false);

	                this.adapterView = g;
	                topView = g;
	            }
	            else if (this.isCoverFlow(viewConfig))
	            {
					//Create the list and initialize common attributes
					final Carousel g = new Carousel(activity);
					// Negative spacing makes neighbouring carousel images overlap; it is scaled
					// for screen density.
					g.setSpacing(this.activity.getScaledPixels(CAROUSEL_SPACING));
					g.setAnimationDuration(CAROUSEL_ANIMATION);
					
					final Paint paint = g.getPaint();
	            	StyleFactory.setBaseLineFontSize(paint);
	            	FormFactory.setTextStyle(paint, parentScreenStyle, null);
		            g.setTextOffset(5);
	            	
	                this.adapter = new ImageAdapter(activity, this, this.dataTableAdapter);
	                g.setAdapter(this.adapter);
	                
	            	// inJustDecodeBounds reads only the placeholder image's size, without
	            	// allocating its bitmap, so the carousel can be tall enough for an image plus
	            	// padding.
	            	final BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(this.getResources(),R.drawable.default_blank_image, opts);
					
	                //Increase the minimumHeight of the coverflow so there is enough room for the carousel itself plus some
	                //whitespace padding above and below
	                g.setMinimumHeight(opts.outHeight + Utilities.getScaledPixels(CAROUSEL_Y_PADDING));

	                this.adapterView = g;
	                topView = g;
	            }
	            else if(dataMode.isHorizontal()){
					//Create the list and initialize common attributes
					final HorizontalListView g = new HorizontalListView(activity, this.shouldExpand);
	                // Horizontal lists receive whatever more button is currently set; spacing
	                // comes from the adapter's column padding, and scrolling uses friction
	                // dynamics.
	                this.adapter = new ExplodingListViewAdapter(activity, dataMode, screenConfig, viewConfig, this.dataTableAdapter, this.moreButton, this);
	                
	                ((ExplodingListViewAdapter)this.adapter).setPaddingEnabled(false);
	                
	                if(parentScreenStyle != null)
		            {
		            	g.setMargin(parentScreenStyle.getPaddingLeft(), parentScreenStyle.getPaddingTop(), parentScreenStyle.getPaddingRight(), parentScreenStyle.getPaddingBottom());
		            }
	                
	               	g.setSpacing(this.adapter.getColumnPadding());
	                g.setAdapter(this.adapter);
	                // Each fling step scales the velocity by SCROLL_FRICTION_FACTOR (0.9), so
	                // velocity drops by 10% per step.
	                g.setDynamics(new SimpleDynamics(SCROLL_FRICTION_FACTOR)); //The lower the number the more friction the scroll will have
	                if (this.host != null)
	                {
	                	g.setConfiguredHeight(this.host.getBaseConfigHeight());
	                }
	                
	                this.adapterView = g;
	                topView = g;
				}
				else
				{
					//Create the more button if the screen has a more menu
					this.setupMoreButton(viewConfig);
					
					//Create the list and initialize common attributes
	                final ExpandableListView g = new ExpandableListView(activity, screenConfig);
	                
	                // setupMoreButton runs first, so the adapter created here receives the more
	                // button (or null when the screen has no more menu).
	                if(dataMode.isExplodingRows())
	                {
	                    this.adapter = new ExplodingListViewAdapter(activity, dataMode, screenConfig, viewConfig,  this.dataTableAdapter, this.moreButton, this);	                    
	                }
	                else
	                {
	                    this.adapter = new ListGridViewAdapter(activity, screenConfig, viewConfig,  this.dataTableAdapter, this.moreButton, this);
	                }
	                
	                // setAdapter here also registers the list's data observer, which drives the
	                // expanded re-measure.
	                g.setAdapter(this.adapter);
	                g.setCacheColorHint(0);
	                g.setScrollbarFadingEnabled(true);
	                
	                //Auto size the list if it is longer than the screen
	                if(this.host != null)
	                {
	                	// A hosted list does not scroll or show a scrollbar itself; the host's
	                	// scroll container does.
	                	g.setScrollContainer(false);
		                g.setVerticalScrollBarEnabled(false);
	                }
	                
	                if(dataMode.isExplodingRows())
	                {
	                    topView = g;
	                    // Exploding-row lists use the sticky-header scroll listener, which
	                    // replaces the ListScrollManager set in the list's constructor.
	                    g.setOnScrollListener(onScrollListener);
	    				
	    				// If the list is hosted by a list builder, enable focus for items in the list
	    				if (this.host != null && this.host instanceof ListBuilderControl)
	    				{
	    					// Inside a list builder, rows keep focus for their own controls, and
	    					// new rows scroll into view as they are added.
	    					g.setItemsCanFocus(true);
	    					this.adapter.isListBuilder = true;
	    					g.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	    				}
	    				
	    				if(!this.adapter.isListBuilder)
	    				{
	    					g.setItemsCanFocus(false);
	    				}
	                }
	                else
	                {
	                    // Grid lists are wrapped in a horizontal scroller so wide column sets can
	                    // scroll sideways; fillViewport stretches narrow grids to the full width.
	                    final HorizontalScrollView hScrollView = new HorizontalScrollView(activity);
	                    hScrollView.setPadding(0,0,0,10); // A slight bit of bottom padding.
	                    hScrollView.setScrollbarFadingEnabled(true);
	                    hScrollView.setFillViewport(true);
	                    hScrollView.addView(g);
	                    
	                    topView = hScrollView;
	                }
	                
	                this.adapterView = g;
				}
				
				// The ID lets the view be found later; the shared gesture listener and click
				// listener are attached to every list type.
				this.adapterView.setId(id);
				this.adapterView.setOnTouchListener(this.gestureListener);
				this.adapterView.setOnItemClickListener(this.itemClickListener);
				
				// A list-builder list must accept clicks and focus itself, including in touch
				// mode, so its editable rows receive input.
				if(this.adapter instanceof ExplodingListViewAdapter && ((ExplodingListViewAdapter)this.adapter).isListBuilder)
				{
					this.adapterView.setClickable(true);
					this.adapterView.setFocusable(true);
					this.adapterView.setFocusableInTouchMode(true);
				}
				
				// Only expanded lists scroll the host when a row is selected.
				if(this.isExpandedList())
                {
                    this.adapterView.setOnItemSelectedListener(this.expandedListItemSelectedListener);
                }
	
				//Restore the table if it was in memory at the time of the last view change  
				final DataTable restoredTable = this.getRestoredTableForView(id);
				// A table that was in memory at the last view change is restored directly into the
				// new adapter, with no new request.
				if(restoredTable != null)
				{
					this.updateData(restoredTable);
				}
				
				// The last typed filter is reapplied so a rebuilt view shows the same filtered
				// rows; null clears the filter.
				this.filterData(this.filterText);
				//Tie the contextMenu to the adapter view
				this.activity.registerForContextMenu(this.adapterView);
				// The top view (the list or its scroller) and the adapter view are wrapped
				// together, so a view switch can get the adapter, data and more button back.
				contentView = this.createListContentView(topView, this.adapterView);
				
				//Disable the fading edges when the view's controls contain a header
				if (getCurrentViewConfig().controlsContainHeader())
				{
					adapterView.setVerticalFadingEdgeEnabled(false);
				}
	        }
		}
        
        return contentView;
    }
    
    /**
	 * Creates and initializes a data table adapter object.
	 * @return A data table adapter instance.
	 */
	private DataTableAdapter createDataTableAdapter()
	{
		// Each adapter takes the screen's local search mode, so filtering matches what the screen
		// is configured for.
		final DataTableAdapter data = new DataTableAdapter();
		data.setLocalSearchMode(this.screenConfig.getLocalSearchMode());
		return data;
	}
    
	/**
	 * Wraps the top view and the adapter view in a content view.
	 * @param topView The top view.
	 * @param adapterView The adapter view.
	 * @return A content view holding the top view and the adapter view.
	 */
    private ContentViewWrapper createListContentView(final View topView, final AdapterView adapterView)
	{
    	final ContentViewWrapper contentView = new AdapterContentView(topView, adapterView);

    	return contentView;
	}
    
    /**
	 * Creates a graphics view wrapper and a View to store the actual image.
	 * @return A view container initialized to display the image.
	 */
	private ContentViewWrapper createImageContentView()
	{
		// Graph views show a GraphImageView. updateData fills it with the response bitmap.
		final GraphImageView topView = new GraphImageView(activity, this);
		final ImageContentViewWrapper wrapper = new ImageContentViewWrapper(topView);
		PyxisLog.d("Pyxis", String.format("Creating ImageContentViewWrapper: %s for ListGridView: %s", wrapper.toString(), this.toString()));
		return wrapper;
	}
	
    public void onPostCreate()
    {
        super.onPostCreate();
        
      //Restore the map if visible
        this.restoreMap(this.indexOfCurrentView());
    }
    
    public void onPause()
    {
    	super.onPause();
    	// Dynamic maps are saved and replaced by placeholders when the activity pauses, but not
    	// when it is finishing.
    	if (!activity.isFinishing() && this.hasDynamicMaps()) this.saveAllMaps();    	
    }
    
    public void onResume()
    {
    	super.onResume();
    	
    	//Recreate the MapActivity if it has finished
    	if(this.hasDynamicMaps() && PyxisMapActivity.isFinished())
    	{
    		// If the shared map activity has finished while paused, it is started again under the
    		// current view's key before the map is restored.
    		PyxisLog.d("Pyxis", "Resurrecting the MapActivity connection pool.");
    		Intent intent = new Intent(activity, PyxisMapActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.activity.startLocalActivity(MAP_ID + this.getCurrentViewConfig().getID(), intent);
    	}
    	
    	//Restore the map if visible
        this.restoreMap(this.indexOfCurrentView());
        
    	// On Honeycomb and later, a hosted view asks its parent to relayout after resume so sizes
    	// are recalculated.
    	if(Utilities.isOSVersionCompatible(android.os.Build.VERSION_CODES.HONEYCOMB, true) && this.host != null && this.host.getParentDataView() != null)
    	{
    		this.host.getParentDataView().relayout();
    	}
    }
    
    public boolean shouldRefreshOnResume()
    {
    	// Recent-item lists always refresh on resume, since their data is local and may have
    	// changed while the screen was hidden.
    	return this.isRecentItemList || super.shouldRefreshOnResume();
	}
    
    public void clearDataTableAdapter()
    {
    	// The adapter is emptied and then notified, so the list, more button and title all show
    	// zero rows.
    	this.dataTableAdapter.clear();
    	this.notifyDataSetChanged();
    }
    
    /**
     * Returns whether this screen has a dynamic map or not.
     * @return True if this screen has a dynamic map, false otherwise.
     */
    public boolean hasDynamicMaps()
    {
        final int size = this.contentViews.length;
        
        for(int i = 0; i < size; i++)
        {
            if(this.contentViews[i] instanceof PyxisMapView)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns whether the given content view is a static map or not.
     * @return True if the content view is a static map, false otherwise.
     */
    public boolean isStaticMap(IContentView contentView)
    {   	
    	return contentView instanceof StaticMapViewWrapper;
    }
    
    /**
     * Saves the maps state and destroys the underlying map views for this screen.
     */
    public void saveAllMaps()
    {
        final int size = this.contentViews.length;
        
        for(int i = 0; i < size; i++)
        {
            this.saveMap(i);
        }
    }
    
    /**
     * Saves the map's state and destroys the underlying map view for the specified view index.
     * @param index The view index.
     * @return True if the view is a dynamic map view, false otherwise.
     */
    public boolean saveMap(final int index)
    {
        final ViewConfig config = this.getViewConfigAt(index);
        final IContentView content = this.getContentViewAt(index);
        final EExtendedDataMode dataMode = config.getTouchExtendedDataMode();
        // Returns true for dynamic maps and for map views still shown as placeholders; false for
        // non-map views and static maps.
        boolean saved = true;
        
        if(dataMode.isMap() && content instanceof PyxisMapView)
        {
        	PyxisLog.d("Pyxis", "Saving map at #" + index);
            final PyxisMapView mapView = (PyxisMapView)content;

            // Only the map on screen has state worth saving; other dynamic maps keep their earlier
            // entry in mapStates.
            if(content == this.getCurrentContentView())
            {
            	this.mapStates[index] = mapView.saveState();
            }
            
            // okToCreateMap is cleared first, so a map rebuilt through createContentView comes
            // back as the empty placeholder. The old map view is disposed after it has been
            // replaced.
            this.okToCreateMap = false;
            this.recreateContentView(index);
            mapView.dispose();
        }
        else if(!dataMode.isMap() || this.isStaticMap(content))
        {
        	saved = false;
        }
        
        return saved;
    }
    
    /**
     * Rebuilds the map and restores it's prior state for the specified view index if the current view is a map.
     * @param index The view index of the current view.
     * @return True if the map was restored, false otherwise.
     */
    public boolean restoreMap(final int index)
    {
        final ViewConfig config = this.getViewConfigAt(index);
        final IContentView emptyView = this.getContentViewAt(index);
        final EExtendedDataMode dataMode = config.getTouchExtendedDataMode();
        boolean restored = true;
     
        // A placeholder is replaced by a new map built with okToCreateMap set, then given its
        // saved state. An existing map only has its state restored. Non-map and static map views
        // return false.
        if(dataMode.isMap() && !(emptyView instanceof PyxisMapView) && !this.isStaticMap(emptyView))
        {
        	PyxisLog.d("Pyxis", "Recreating map at #" + index);
            this.okToCreateMap = true;
            this.recreateContentView(index);
            final PyxisMapView mapView = (PyxisMapView)this.getContentViewAt(index);
            final PyxisMapView.MapState mapState = this.mapStates[index];
            
            mapView.restoreState(mapState);
        }
        else if(dataMode.isMap() && emptyView instanceof PyxisMapView)
        {
        	PyxisLog.d("Pyxis", "Restoring the state of the map that already exists at #" + index);
            final PyxisMapView mapView = (PyxisMapView)emptyView;
            final PyxisMapView.MapState mapState = this.mapStates[index];
            
            mapView.restoreState(mapState);
        }
        else
        {
        	restored = false;
        }
        
        return restored;
    }
        
    /**
     * Creates and configures the load more button for this screen if it does not exist.
     * @param viewConfig The ViewConfig object that represents the current view.
     */
    private void setupMoreButton(final ViewConfig viewConfig)
    {    	
        MenuConfig moreMenu = null;
        
        // Uses the first menu whose command is COMMAND_MORE; null menu entries are skipped.
        for(MenuConfig mc : this.screenConfig.getMenus())
        {
        	if(mc != null)
        	{        		
        		if(mc.getCommandID() == EMenuCommand.COMMAND_MORE)
        		{
        			moreMenu = mc;
        			break;
        		}
        	}
        }
        
        if(moreMenu == null)
        {
        	this.moreButton = null;
    	}
        else
        {
        	//Retrieve the style for the more button from the viewConfig object
	        final int moreStyleID = viewConfig.getMoreStyleID();
	        StyleConfig style = null;
	        
	        // The button style is looked up only for IDs above 10; otherwise the button keeps its
	        // default style.
	        if(moreStyleID > 10)
	        {
	        	style = DBConfig.getInstance().getStyleConfig(moreStyleID);
	        }
	        
	        this.moreButton = new ButtonControl(activity, EMenuCommand.COMMAND_MORE);
	        this.moreButton.setStyle(style);
	        this.moreButton.setLabelString(moreMenu.getMenuAlias());
	        this.moreButton.prepare();
	        // The button fills the list width so it can sit as a full-width row in the list.
	        final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
	        
	        this.moreButton.value.setLayoutParams(params);
	
	        //Attach the onclick listener
	        this.moreButton.getButtonView().setOnClickListener(new View.OnClickListener()
	        {
	        	/**
	        	 * Raised when the user clicks the more button.
	        	 * @param v The view a view that registered the click event
	        	 */
	            public void onClick(final View v)
	            {
	                // A click loads the next page with the adapter's NextID.
	                ListGridView.this.requestMore();
	            }
	        });
        }
        
        // wantsMore is recomputed right away, so a missing button turns off load-more mode.
        this.updateMore();
    }
    
    public void onSizeChanged(final int w, final int h)
    {
        super.onSizeChanged(w, h);
        
        // A size change marks row heights as changed, so the expanded list recomputes its host
        // height on the next measure.
        if(adapterView instanceof ExpandableListView)
        {
        	this.rowsHeightChanged = true;
        }
        
        if(this.adapter != null)
        {
            this.adapter.onSizeChanged(w, h);
        }
    }

    public void onDisplayChanged()
    {
        super.onDisplayChanged();
        
        if(this.adapter != null)
        {
            this.adapter.onDisplayChanged();
        }
    }
    
    /** Refreshes the titlebar with the current text. */
    protected void rebuildTitle()
    {
        // An empty base title clears the title and skips the row count and parent name.
        if(this.baseTitleText == null || this.baseTitleText.length() == 0)
        {
            this.setTitleText("");
            return;
        }

        final StringBuilder sb = new StringBuilder(this.baseTitleText);
        final DataTableAdapter myAd = this.dataTableAdapter;

        if(myAd != null && this.screenConfig != null && this.screenConfig.isShowRowCount())
        {
            int rowCount = myAd.getCount();
            // When grouping, header rows are subtracted from the count. Example: 12 adapter rows
            // with 2 headers and a max-count flag give "Title (10+)".
            if(this.getViewConfig(this.currentViewID) != null && this.getViewConfig(this.currentViewID).isGroupByFirstSort() && this.getHeaderView() != null)
            {
            	rowCount -= this.getHeaderView().getSize();
            }
        	
            sb.append(" (").append(rowCount);
            
            // "+" shows that the server capped the result, so more rows may exist.
            if(myAd.hasMaxCount())
            {
                sb.append("+");
            }
            
            sb.append(")");
        }

        // Child screens append the parent entity's name after the screen's title separator, when
        // that name is non-empty.
        if(this.screenConfig != null && this.screenConfig.isChildScreen())
        {
            final String nameColumn = this.screenConfig.getParentEntity().getNameColumn();
            final String name = this.activity.getValueFromParent(nameColumn);
            
            if(name != null && name.length() > 0)
            {
            	this.appendScreenTitleSeparator(sb);
                sb.append(name);
            }
        }
        
        this.setTitleText(sb.toString());
    }
    
    public boolean setListTitleOverride(IDataTableRow dataRow)
    {
    	boolean overridenTitleText = false;
    	ViewConfig viewConfig = this.getCurrentViewConfig();
    	Control titleControlConfig = null;
    	
    	// Only the first TITLE control in the view is used.
    	for (Control control : viewConfig.getControls())
    	{
    		if (control.getType() == EControlType.TITLE)
    		{
    			titleControlConfig = control;
    			break;
    		}
    	}
    	
    	if (titleControlConfig != null && dataRow != null)
    	{
    		final String value = dataRow.valueAtColumn(titleControlConfig.getControlName());
        	// An empty or missing value leaves the title unchanged and returns false, so
        	// updateData rebuilds the base title.
        	if (value != null && value.length() >= 1)
        	{
        		this.setTitleOverriden(false);
        		this.overrideTitleText(value, viewConfig.getID());
        		overridenTitleText = true;
        	}
    	}
    	return overridenTitleText;
    }
    
    public void setListStatusOverride(IDataTableRow dataRow)
    {
    	// Only tables with a StatusText column change the status; an empty value clears it to "".
    	if (dataRow != null && dataRow.getTable().getColumnNames().contains("StatusText"))
    	{
    		String value = dataRow.valueAtColumn("StatusText");
    	    if(value != null && value.length() > 0)
			{
				this.setStatus(value);
			}
    	    else
    	    {
    	    	this.setStatus("");
    	    }
    	}
    }

    protected void onPrepareFinish()
    {
    	super.onPrepareFinish();
    	
    	// The quick-find bar is not added on global search result screens. It is added as a popup
    	// aligned to the top of this view and allows an empty search.
    	if(this.displayQuickFind() && this.activity.getScreenConfig().getScreenType() != EScreenType.GLOBAL_SEARCH_RESULT)
    	{
    		this.searchBar = new SearchBarView(this.activity, this, 0, false);
    		final Control ctrl = this.getFindField();
    		if(ctrl != null)
    		{
    			this.searchBar.setHintText(ctrl.getLabel());
    		}
    		this.searchBar.setAllowsEmptySearch(true);
    		this.searchBar.setPopup(true);
    		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		this.addView(this.searchBar, params);
    	}
    	
    	final Intent intent = this.activity.getIntent();
    	
    	// preventRequest is used up here once: the next prepare requests data normally.
    	if(this.preventRequest)
    	{
    		this.preventRequest = false;
    	}
    	else
    	{
    		final IContentView contentView = this.getCurrentContentView();
    		
    		// Data is requested for everything except graph views; graph requests are made
    		// elsewhere.
    		if ((this.host == null && !(contentView instanceof ContentViewWrapper)) || !((ContentViewWrapper)contentView).isGraphView())
    		{
    			final String query = intent.getStringExtra("QuickFindQuery");

    			// A QuickFindQuery in the launching intent runs a quick find instead of the plain
    			// request.
    			if (query != null)
    			{
    				performQuickFind(query, true);
    			}
    			// Request data unless hosted in an add screen
    			else if((this.host == null || (this.host.getParentDataView() != null && this.host.getParentDataView().getScreenConfig() != null && this.host.getParentDataView().getScreenConfig().getScreenType() != EScreenType.ADD)))
    			{
    				// A host can ask to skip the first request once; the flag is cleared so later
    				// prepares request normally. Lists inside ADD screens never request here.
    				if (this.host != null && this.host.stopDataRequestOnPrepare)
    				{
    					this.host.stopDataRequestOnPrepare = false;
    				}
    				else
    				{
    					this.requestData(false);
    				}
    			}
    		}
    	
	    	// The header collection is used only without a selector. It is kept when it has a
	    	// header; otherwise it is dropped and the layout is rebuilt without it.
	    	if(this.selectorView == null && this.headerView != null)
	    	{
	    		//Only adjust the layout if no headers are contained
	    		headerView.prepare();
	    		
	    		if(headerView.containsHeader())
	    		{
	    			addView(headerView);
	    			headerView.scrollToVisibleView();
	    		}
	    		else
	    		{
	    			headerView = null;
	    			setUpLayout();
	    		}
	    	}
    	}
    }
    
    public int getScrollState()
	{
		return mScrollState;
	}
    
    /**
     * ignoredFirst is set by the expanded-list selection listener once a selection has been acted
     * on. drilldownTimer holds the pending delayed drill-down, if any.
     */
    private boolean ignoredFirst;
    private Timer drilldownTimer;
    
	private AbsListView.OnScrollListener onScrollListener;
    private AdapterView.OnItemSelectedListener expandedListItemSelectedListener;
    private AdapterView.OnItemSelectedListener listGridItemSelectedListener;
    /**
     * Delay in milliseconds before a selection-driven drill-down runs, so quick moves through rows
     * open only the row the user stops on.
     */
    private static final long DRILLDOWN_TIMER = 500;
    
    public void drilldown(final IDataTableRow dataRow, final boolean fromClick)
    {
    	// The menu controller picks the drill-down action for this row and view. A null result
    	// means the row has no drill-down.
    	final BaseMenuItem item = this.activity.menuController.getDrilldownItem(this.screenConfig.getID(), dataRow, this.getCurrentViewConfig());
    	
        if(item != null)
        {
        	// Drill-downs into a screen host are aimed at the host's configured target.
        	if (isListTargetingScreenhost())
        	{
        		final int hostID = this.host.getControlConfig().getTargetScreenHostID();
        		item.setTargetScreenHostID(hostID);
        		
        		if(!fromClick)
        		{
        			if(drilldownTimer != null)
        			{
        				drilldownTimer.cancel();
        			}
        			
        			// Selection-driven drill-downs restart a 500 ms timer, cancelling any pending
        			// one, and run on the timer's thread only if the view has not been disposed by
        			// then. Clicks run at once.
        			drilldownTimer = new Timer();
        			drilldownTimer.schedule(new TimerTask()
        			{
        			    @Override
						public void run()
        			    {
        			    	if(!isDisposed)
        			    	{
        			    		item.run();
        			    	}
        			    }
        			}, DRILLDOWN_TIMER );
        			
        			return;
        		} 
        	}
        	
        	item.run();
        }
    }
    
    public void onDataResponseSuccess(final MessageEnvelope envelope)
    {
    	if(envelope != null)
    	{
    		final DataServerRequest dsr = envelope.getDataServerRequest();
    		
    		// A forced refresh empties the adapter before the base class applies the response, so
    		// the new rows replace the old ones instead of being appended.
    		if(dsr != null && dsr.isForceRefresh() && this.dataTableAdapter != null)
    		{
    			this.dataTableAdapter.clearAllItems();
    		}
    	}
    	
    	super.onDataResponseSuccess(envelope);
    	
    	// The header collection is updated from the same parsed table after the base handling.
    	if (this.headerView != null && envelope.getDataServerResponse().getParsedResponse() != null) this.headerView.updateData(envelope.getDataServerResponse().getParsedResponse());
    }
    
    /**
	 * Returns a collection of valid menu items for the current view.
	 * @return A collection of menu items and their corresponding command ID's that exist for the current context.
	 */
    public EnumMap<EMenuCommand, BaseMenuItem> getValidMenus()
    {
    	final EnumMap<EMenuCommand, BaseMenuItem> map = new EnumMap<EMenuCommand, BaseMenuItem>(EMenuCommand.class);
    	
    	// The menu offers "more" only while the adapter wants more rows and a button exists.
    	if(this.moreButton != null && this.dataTableAdapter != null && this.dataTableAdapter.wantsMore())
    	{
    		final BaseMenuItem more = new BaseMenuItem(EMenuCommand.COMMAND_MORE, this.moreButton.getBaseLabel(), this.activity, this.dataTableAdapter.getLastRow())
    		{
            	public void run()
    			{
            		if(ListGridView.this.moreButton != null)
            		{
    	        		View ic = ListGridView.this.moreButton.getButtonView();
    	        		
    	        		if(ic != null)
    	        		{
    	        			// The menu item reuses the button's click handler, so both paths run
    	        			// requestMore.
    	        			ic.performClick();
    	        		}
            		}
    			}
            };
    		
    		map.put(EMenuCommand.COMMAND_MORE, more);
    	}
    	
    	return map;
    }
    
    public void requestData(final boolean forceRefresh)
    {
    	// Graph-ness decides whether the request is for an image; other content views request
    	// data.
    	this.hideRefreshAfterSnapshot();
    	
    	final IContentView contentView = this.getCurrentContentView();
    	final boolean isGraphView = contentView instanceof ContentViewWrapper ? ((ContentViewWrapper)contentView).isGraphView() : false;
    	
    	this.requestData(forceRefresh, null, isGraphView);
    }
    
    public void requestData(final boolean forceRefresh, final HashMap<String,String> extras, final boolean isImage)
    {
    	this.hideRefreshAfterSnapshot();
    	
    	// Recent-item lists are built from local storage, with no server request.
    	if(this.isRecentItemList)
    	{
    		this.updateData(RecentItemController.getInstance().getData(new ScreenAndView(this.screenConfig.getID(), this.getCurrentViewID())));
    	}
    	else
    	{
    		final IContentView contentView = this.getCurrentContentView();
    		
    		if(contentView instanceof ContentViewWrapper)
    		{
    			final ContentViewWrapper viewWrapper = (ContentViewWrapper)this.getCurrentContentView();

    			// A wrapper already marked as requested is skipped unless a refresh is forced. The
    			// mark is set to isImage, so only image requests set it to true.
    			if(!viewWrapper.isDataRequested() || forceRefresh)
    			{
		    		viewWrapper.setDataRequested(isImage);
    				super.requestData(forceRefresh, extras, isImage);
    			}
    		}
    		else
    		{
    			super.requestData(forceRefresh, extras, isImage);
    		}
    	}
    }
    
    public void setMeasuredHeight(int id, int measuredHeight, ListExplodingRowView row)
    {
    	// Heights of zero are ignored, and only expanded lists keep the running total that
    	// ExpandableListView.onMeasure uses.
    	if(measuredHeight != 0 && this.isExpandedList())
		{
			int currentHeight = 0;
			
			if(rowHeights.containsKey(id))
			{
				currentHeight = (Integer) rowHeights.get(id)[0];
			}

			// The total changes by the difference from the row's previous height. Example: row 7
			// went from 40 to 55, so the total rises by 15. A new row adds its full height.
			this.measuredHeight += (measuredHeight-currentHeight);

			rowHeights.put(id, new Object[]{measuredHeight, row});
			
			// The parent's rules are marked as changed and the list re-measures, so the host can
			// grow or shrink to the new total.
			this.host.getParentDataView().setRulesChanged(true);
			adapterView.requestLayout();
		}
    }
    
    /** @return True if this ListGridView is an expanded list, false otherwise. */
    public boolean isExpandedList()
    {
    	// Expansion needs all three: a host, the shouldExpand flag, and an ExpandableListView as
    	// the current adapter view.
    	return this.host != null && this.shouldExpand && this.adapterView instanceof ExpandableListView;
    }
    
    /** 
     * Returns a boolean to indicate whether the given ViewConfig represents a coverflow view, either by its
     * extended data mode or by the "_COVERFLOW" view short name.
     * @param viewConfig The ViewConfig for the tab that is being checked
     * @return True if the current ViewConfig represents the coverflow view; False otherwise
     */
    public boolean isCoverFlow(final ViewConfig viewConfig)
    {
    	// Either the COVER_FLOW data mode or the "_COVERFLOW" short name, in any letter case,
    	// makes a coverflow view.
    	return viewConfig != null && (viewConfig.getExtendedDataMode() == Enums.EExtendedDataMode.COVER_FLOW
    			|| "_COVERFLOW".equalsIgnoreCase(viewConfig.getShortName()));
    }
    
    /**
     * Returns a boolean value indicating whether there is anything in this ListGridView that would drilldown the SCREENHOST
     * into another screen. If this is true, the UI is different.
     * @return True if a drilldown would cause the SCREENHOST to target a new screen, false otherwise
     */
    public boolean isListTargetingScreenhost()
    {
    	// With no data the answer is false and is not cached, so it is worked out again once rows
    	// arrive.
    	if(this.dataTableAdapter == null || this.dataTableAdapter.getCount() == 0) return false;
    	
    	// Once worked out with data, the result is cached for the rest of this instance's life.
    	if(this.isListTargetingScreenhostInitialized) return this.isListTargetingScreenhost;
    	
        if(this.host != null)
        {
        	// Row 0's drill-down decides this. Only a navigation item aimed at the host's target
        	// can make it true.
        	final BaseMenuItem item = this.activity.menuController.getDrilldownItem(this.screenConfig.getID(), this.dataTableAdapter.getItem(0), this.getCurrentViewConfig());
        	
        	if(item instanceof NavigationMenuItem)
        	{
        		int hostID = this.host.getControlConfig().getTargetScreenHostID();
            	((NavigationMenuItem)item).setTargetScreenHostID(hostID);
            	
        		this.isListTargetingScreenhost = ((NavigationMenuItem)item).isTargetingScreenHost();
        		this.isListTargetingScreenhostInitialized = true;
        		return this.isListTargetingScreenhost;
        	}
        }
        
        this.isListTargetingScreenhost = false;
        this.isListTargetingScreenhostInitialized = true;
        return this.isListTargetingScreenhost;
    }
    
    public void setRowHeightChanged()
    {
    	this.rowsHeightChanged = true;
    }

    public boolean onBackPressed()
    {
    	boolean result = super.onBackPressed();
    	
    	// When the base handled back while the quick-find bar is searching, the search is stopped
    	// and false is returned.
    	if(result && this.isSearching())
    	{
    		this.searchBar.stopSearch();
    		result = false;
    	}
    	
    	return result;
    }

	@Override
	public boolean onSearchRequested()
	{
		final boolean searchDisplayed = super.onSearchRequested();
		
		// When the global search opens, any local quick-find bar is closed so two search bars are
		// not shown.
		if(searchDisplayed && this.searchBar != null && this.searchBar.isSearching())
		{
			this.searchBar.stopSearch();
		}
		
		return searchDisplayed;
	}
	
    /** Starts a search. */
	public void startSearch()
	{
		if(this.searchBar != null) this.searchBar.startSearch();
	}
	
	public boolean isSearching()
	{
		return this.searchBar!= null ? this.searchBar.isSearching() : false;
	}
	
	public void stopSearch()
	{
		if(this.searchBar != null) this.searchBar.stopSearch();
	}


	@Override
	public void onTextChanged(String text)
	{
		synchronized(this)
		{
			// Typing that arrives after dispose is dropped, because the adapters it would filter
			// have been released.
			if(this.isDisposed)
			{
				PyxisLog.d("Pyxis", this.getScreenName() + " is disposed.  Ignoring user quick search input.");
				return;
			}
		}
		
		this.filterData(text);		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A tapped suggestion's text becomes a quick-find query.
		final String selectedText = (String)((ListView)view).getSelectedItem();
		this.performQuickFind(selectedText, true);		
	}
	
	public void setSelectorColor(View currentView)
	{
		// Tapping the highlighted row again does nothing. Otherwise the previous row gets its
		// saved background back before the new row is highlighted; null only removes the
		// highlight.
		if (currentView != null && currentView == lastView) return;

		if (lastView != null) lastView.setBackgroundDrawable(lastViewBackgroundDrawable);
		if (currentView != null)
		{
			lastViewBackgroundDrawable = currentView.getBackground();
			currentView.setBackgroundDrawable(selectorBackgroundDrawable);
			lastView = currentView;
		}
		else lastView = null;
	}
	
	public boolean displayQuickFind()
    {
		// List builders never show quick find; other views follow the base setting.
		if(!isListBuilder())
			return super.displayQuickFind();
		return false;
    }
	
	protected int mScrollState = 0;
	/**
	 * measuredHeight is the sum of reported row heights. rowsHeightChanged marks that a height
	 * changed since the last host resize. rowHeights maps each row ID to its height (Integer) and
	 * row view.
	 */
	private int measuredHeight;
	private boolean rowsHeightChanged;
	private HashMap<Integer, Object[]> rowHeights = new HashMap<Integer, Object[]>();
	private boolean isListTargetingScreenhost = false;
	/**
	 * Cache for isListTargetingScreenhost; the initialized flag separates "computed false" from
	 * "not yet computed".
	 */
	private boolean isListTargetingScreenhostInitialized = false;
	
	//Return the row at the edge of the headerView, depending on the scroll direction
	public View getRowAtHeaderEdge()
	{
		// -1 matches neither direction, so the search uses the bottom-edge rule.
		return getRowAtHeaderEdge(-1);
	}
	
	public View getRowAtHeaderEdge(int scrollingDirection)
	{
		if (getAdapterView() != null && headerView != null)
		{
			View currentRow;		
			int headerBottom = Utilities.getViewAbsoluteBottom(headerView);
			int headerTop = Utilities.getViewAbsoluteTop(headerView);
			int index = 0;		
			// Scrolling up, rows that straddle the header's top edge are skipped. The first row
			// that does not, or null, is returned.
			if (scrollingDirection == SCROLLING_UP)
			{
				//Skip the rows that straddle the top of the header
				do
				{
					currentRow = getAdapterView().getChildAt(index);
					index += 1;
				}
				while (currentRow != null && Utilities.getViewAbsoluteTop(currentRow) < headerTop
						&& Utilities.getViewAbsoluteBottom(currentRow) > headerTop);
			}
			else
			{
				//Skip the rows that lie wholly above or wholly below the bottom of the header
				do
				{
					// Otherwise rows wholly above or wholly below the header's bottom edge are
					// skipped, which returns the first row crossing that edge. Example: header
					// bottom 150 and rows spanning 100–140 then 140–190 return the second row.
					currentRow = getAdapterView().getChildAt(index);
					index += 1;
				}
				while (currentRow != null && (Utilities.getViewAbsoluteTop(currentRow) <= headerBottom
						&& Utilities.getViewAbsoluteBottom(currentRow) < headerBottom
						|| Utilities.getViewAbsoluteTop(currentRow) > headerBottom
						&& Utilities.getViewAbsoluteBottom(currentRow) >= headerBottom));
			}
			return currentRow;
		}
		return null;
	}
	
	public View getFirstVisibleHeaderRow()
	{
		if (getAdapterView() != null && headerView != null)
		{
			View currentRow;		
			int index = 0;		

			//Skip the exploding rows that are not headers
			do
			{
				// Returns the first child that is a header-pane exploding row or not an exploding
				// row at all; null when every child is a non-header exploding row.
				currentRow = getAdapterView().getChildAt(index);
				index += 1;
			}
			while (currentRow != null && currentRow instanceof ListExplodingRowView
					&& ((ListExplodingRowView)currentRow).paneTypeToUse != EPane.HEADER);
			return currentRow;
		}
		return null;
	}
	
	public boolean isListBuilder()
	{
		// List-builder mode depends only on the host's type.
		return host instanceof ListBuilderControl;
	}
	public AdapterView getAdapterView()
	{
		return this.adapterView;
	}
	protected AdapterView.OnItemClickListener itemClickListener;
	public DataTableAdapter getDataTableAdapter()
	{
		return this.dataTableAdapter;
	}	
	
	@Override
	public void clearUIData(boolean setInitialContentFlags)
	{
		// The adapter is emptied and notified before the base clears its own UI state.
		clearDataTableAdapter();
		super.clearUIData(setInitialContentFlags);
	}
	
	public int getRowCount()
	{
		return dataTableAdapter != null ? dataTableAdapter.getCount() : 0;
	}
	
	//Methods for remove grid row code
	protected ArrayList<Boolean> rowDeletable;
	
	public void removeDeletableBooleanAt(int index)
	{
		rowDeletable.remove(index);
	}
	
	public View getFocusChild()
	{
		return adapterView;
	}
	
	private boolean useMeasuredHeight;
	
	public boolean getUseMeasuredHeight()
	{
		return useMeasuredHeight;
	}
	
	public void setUseMeasuredHeight(boolean bool)
	{
		useMeasuredHeight = bool;
	}
}
