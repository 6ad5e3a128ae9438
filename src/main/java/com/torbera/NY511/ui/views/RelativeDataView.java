/*
 * Builds a form screen from view configuration and lays it out as a single RelativeLayout in which
 * every control and every region's inner layout is a direct child, positioned by rules that chain
 * each element to the element added before it. addControls and relayout both rebuild that chain
 * from a control list reordered so each collapsible section's children follow it. The measure and
 * layout passes then set region bounds and widths and move "flowed" elements, while onPreDraw
 * keeps requesting layouts until no rule changes remain and then runs onLayoutFinished once.
 * Values arrive through updateData, which posts doDataUpdate to the UI thread to push them into
 * the controls and relayout. When the view is scrollable it is wrapped in a ScrollView whose
 * scroll callback slides sticky section titles held in overlay layouts. Screen-host controls embed
 * child views, and lifecycle, display and image calls are passed on to them.
 */
package com.torbera.NY511.ui.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableCell;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.FormControl;
import com.torbera.NY511.ui.controls.FormRegion;
import com.torbera.NY511.ui.controls.IFormElement;
import com.torbera.NY511.ui.controls.ImageControl;
import com.torbera.NY511.ui.controls.ListBuilderControl;
import com.torbera.NY511.ui.controls.ScreenHostControl;
import com.torbera.NY511.util.Profiler;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Subclasses supply onPrepareFinish. While attached, the instance is registered as its own
 * pre-draw listener, which lets it cancel frames and request further layout passes until the
 * placement rules settle.
 */
public abstract class RelativeDataView extends RelativeLayout implements IContentView, ViewTreeObserver.OnPreDrawListener {
    /**
     * Prefixes for the profiler task IDs built in the constructor and in doDataUpdate.
     * UPDATE_LAYOUT is used only for the per-update ID.
     */
    protected static final String LAYOUT_TASK = "LayoutTask";
    protected static final String RELAYOUT_TASK = "ReLayoutTask";
    private static final String UPDATE_LAYOUT = "UpdateDataLayout";

    protected final BaseActivity activity;
    protected final BaseView baseView;

    protected final Screen screenConfig;
    protected final ViewConfig viewConfig;

    /**
     * hostId, viewId and screenId are used only to build the logging IDs. hostId and viewId stay
     * -1 when the parent view or its host supplies no value.
     */
    protected int hostId;
    protected int viewId;
    protected int screenId;

    protected DataTable dataTable;
    protected IContextValues mContextValues;
    protected ScrollView scrollView;
    /**
     * Filled by FormFactory.addControls. Entries may be null, so dispose and getCurrentValues
     * check each slot, and getCurrentValues keeps the same index for the column it writes.
     */
    protected FormControl[] formControls;

    /**
     * Set by addControls and relayout, and cleared by onPreDraw when it calls onLayoutFinished, so
     * each rebuild finishes exactly once after its layout has settled.
     */
    private boolean firstFinish;
    /**
     * False while elements are being re-added. During that time invalidate is ignored, onMeasure
     * skips the region bound work, and onPreDraw will not loop on rule changes.
     */
    private boolean finishedAddingControls;
    /**
     * Reset at the start of every measure pass and set by setElementsFlowedThisPass. While it is
     * set, onLayout postpones checking the pre-flowed controls to a later pass.
     */
    private boolean elementsFlowedThisPass;
    /**
     * isRegionJustFinished is raised by setRegionJustFinished, and isFlowingFinished is lowered by
     * setFlowingIsNotFinished. Both are reset at the start of each measure pass, and onLayout
     * recomputes region widths only when the first is set and the second is still true.
     */
    private boolean isRegionJustFinished;
    private boolean isFlowingFinished;
    /**
     * Set by relayout and cleared in onMeasure once the controls are in place. While it is set,
     * onLayout runs the default layout only, so region alignment never runs on a chain that has
     * not been measured.
     */
    private boolean isWaitingForRelayout;

    private HashMap<Integer, FormControl> formControlsHash;

    /**
     * Regions in registration order; addRegion moves a region that is added again to the end. The
     * forward loop in onMeasure reads the parent region's right bound, so a parent registered
     * before its child already has its bound set when the child is processed.
     */
    public ArrayList<FormRegion> formRegionsArray;
    protected HashMap<Integer, FormRegion> formRegionsHash;
    /**
     * Elements placed in the layout during the current pass. relayout clears this list and the
     * matching hash and rebuilds them. hiddenFormElementsArray holds controls added through
     * addInvisibleControl and is not cleared by relayout.
     */
    protected ArrayList<IFormElement> formElementsArray;
    protected ArrayList<IFormElement> hiddenFormElementsArray;
    protected HashMap<Integer, IFormElement> formElementsHash;
    /**
     * IDs of elements placed BELOW a full-width predecessor instead of to its right. onLayout
     * checks these once per relayout, because after measuring there may be a lower element to sit
     * under.
     */
    private ArrayList<Integer> preFlowedControls;

    /**
     * For extended data rows, onPreDraw requests one extra layout pass before finishing, using
     * relayoutExtendedDataRowOneLastTime as the one-shot flag.
     */
    protected boolean isExtendedDataRow = false;
    protected boolean relayoutExtendedDataRowOneLastTime = true;
    protected boolean isListBuilder = false;
    protected boolean isHorizontallyScrollable = false;
    protected boolean isDisposed = false;
    /**
     * Set by setRequestFocusFlag and consumed on the first settled pre-draw pass.
     */
    private boolean requestFocus;
    protected boolean scrollable = false;
    /**
     * Set only when performance logging is on. They tell onLayoutFinished which of the three
     * profiler tasks were started and must now be stopped and logged.
     */
    private boolean layingOut;
    private boolean relayingOut;
    private boolean updatingData;

    private ArrayList<ScreenHostControl> hosts;

    /**
     * View ID of the last visible element placed. 0 means nothing has been placed yet, so the next
     * element gets no chaining rule and sits at the top-left of this layout.
     */
    protected int lastControlID = 0;
    /**
     * Last nonzero width seen by onSizeChanged. 0 means no width has been seen yet, so the first
     * sizing does not count as a resize.
     */
    private int lastSavedWidth;
    /**
     * rulesChanged makes onPreDraw cancel the frame and request another layout.
     * inRulesChangedLayout is true during the pass that request produces.
     */
    protected boolean rulesChanged = false;
    protected boolean inRulesChangedLayout = false;

    /**
     * ID of the element that a full-width predecessor pushed to a new row. Later elements in the
     * same region are placed BELOW it so that the whole row sits under that anchor.
     */
    private int alignBelowOverride = 0;

    /**
     * Raised by relayout and lowered once onLayout has re-checked the pre-flowed controls.
     */
    private boolean needToCheckPreFlowedControls = false;

    /**
     * Passed to FormFactory whenever controls are created or re-added.
     */
    public Enums.EPane paneTypeToUse = Enums.EPane.FORM;
    /**
     * When set, updateData runs even for the same values object and first copies missing old
     * values into the new one.
     */
    public boolean includesScreenHostContextValues = false;

    /**
     * Profiler task IDs. They are empty strings when performance logging is off, and the profiler
     * is started only when it is on.
     */
    protected String myUpdateDataTask;
    protected String myLayoutTask;
    protected String myReLayoutTask;
    protected Profiler layoutProfiler;

    /**
     * Last vertical scroll offset reported by the scroll view. positionSingleTitle uses it to pin
     * a sticky title at the visible top.
     */
    protected int lastScrollTop;
    /**
     * Set by positionTitleOverlays. On the next pre-draw, any title whose top is still 0 is
     * positioned again, since its section may not have been laid out the first time.
     */
    protected boolean checkTitleTops;
    /**
     * Set by onDisplayChanged so that the next size callback relayouts even if the width did not
     * change.
     */
    protected boolean displayChanged;

    /**
     * Sticky-title holders. Hosted views hand theirs to the parent data view, so the outermost
     * view ends up owning and moving them all.
     */
    private ArrayList<DummyRelativeLayout> titleOverlays;

    /**
     * The collections are created first, because later steps such as addControls and addRegion
     * write into them.
     */
    public RelativeDataView(BaseActivity activity, BaseView parent, Screen screenConfig, ViewConfig viewConfig) {
        super(activity);

        this.formRegionsArray = new ArrayList<FormRegion>();
        this.formRegionsHash = new HashMap<Integer, FormRegion>();
        this.formElementsArray = new ArrayList<IFormElement>();
        this.hiddenFormElementsArray = new ArrayList<IFormElement>();
        this.formElementsHash = new HashMap<Integer, IFormElement>();
        this.preFlowedControls = new ArrayList<Integer>();
        this.hosts = new ArrayList<ScreenHostControl>();

        this.activity = activity;
        this.baseView = parent;
        this.screenConfig = screenConfig;
        this.viewConfig = viewConfig;
        // The parent view is required: its host decides scrolling, title handling and touch
        // behaviour throughout the class.
        if(parent == null) throw new NullPointerException("BaseView is null");
        this.hostId = -1;
        this.viewId = -1;
        if(parent != null) {
            viewId = parent.getCurrentViewID();
            if(parent.host != null) {
                hostId = parent.host.getID();
            }
        }
        this.screenId = screenConfig.getID();
        // Logging IDs combine the task name with the screen, view and host IDs, plus "NA" where no
        // response ID is available yet.
        if(PyxisLog.isPerformanceLoggable()) {
            myUpdateDataTask = Utilities.createLoggingInfoId(LAYOUT_TASK, screenId, viewId, hostId, "NA");
            myLayoutTask = Utilities.createLoggingInfoId(LAYOUT_TASK, screenId, viewId, hostId, "NA");
            myReLayoutTask = Utilities.createLoggingInfoId(RELAYOUT_TASK, screenId, viewId, hostId, "NA");
        } else {
            myUpdateDataTask = "";
            myLayoutTask = "";
            myReLayoutTask = "";
        }
        layoutProfiler = new Profiler();

        titleOverlays = new ArrayList<DummyRelativeLayout>();
    }

    @Override
    public synchronized void dispose() {
        isDisposed = true;
        getViewTreeObserver().removeOnPreDrawListener(this);
        removeAllViews();
        dataTable = null;
        mContextValues = null;
        scrollView = null;
        if(formControls != null) {
            for(int i = 0; i < formControls.length; i++) {
                FormControl control = formControls[i];
                if(control != null) {
                    control.dispose();
                }
                formControls[i] = null;
            }
        }
        formControls = null;
        if(formRegionsArray != null)
            formRegionsArray.clear();
        formRegionsArray = null;
        if(formRegionsHash != null)
            formRegionsHash.clear();
        formRegionsHash = null;
        if(formElementsArray != null)
            formElementsArray.clear();
        formElementsArray = null;
        if(hiddenFormElementsArray != null)
            hiddenFormElementsArray.clear();
        hiddenFormElementsArray = null;
        if(hosts != null)
            hosts.clear();
        hosts = null;
        if(formElementsHash != null)
            formElementsHash.clear();
        formElementsHash = null;
        setBackgroundDrawable(null);
        this.titleOverlays = null;
    }

    public synchronized boolean isDisposed() {
        return isDisposed;
    }

    @Override
    public synchronized void resetAllAsyncImageControls() {
        if(formControls == null) return;
        for(int i = 0; i < formControls.length; i++) {
            FormControl control = formControls[i];
            if(control != null) {
                if(control instanceof ScreenHostControl) {
                    ScreenHostControl shc = (ScreenHostControl)control;
                    shc.resetAllAsyncImageControls();
                } else if(control instanceof ImageControl) {
                    ImageControl imageControl = (ImageControl)control;
                    imageControl.resetAsyncImage();
                }
            }
        }
    }

    /**
     * Unlike the reset above, this looks only at this view's own image controls and does not
     * descend into screen hosts.
     */
    public void requestAsyncImages() {
        if(formControls == null) return;
        for(int i = 0; i < formControls.length; i++) {
            FormControl control = formControls[i];
            if(control != null
                    && control instanceof ImageControl) {
                ImageControl imageControl = (ImageControl)control;
                imageControl.requestAsyncImage();
            }
        }
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        getViewTreeObserver().removeOnPreDrawListener(this);
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnPreDrawListener(this);
    }

    /**
     * Must be called before prepare, which decides whether to create and wrap the scroll view.
     */
    public void setScrollable (final boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Order matters here. The scroll view must exist before the controls are added, because
     * addControls relayouts. Wrapping then decides whether a frame for title overlays is needed.
     * onPrepareFinish runs before the title relations are linked, and the overlays are added last
     * because they need that frame.
     */
    public void prepare() {
        if(scrollable) {
            scrollView = new ScrollView(activity) {
                private static final int INVALID = -1;
                private boolean requestedDisallowIntercept = false;
                private int startTouchY = -1;

                @Override
                protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                    int deltaY = oldt - t;
                    ArrayList<DummyRelativeLayout> overlays = RelativeDataView.this.titleOverlays;
                    if(overlays != null && overlays.size() > 0) {
                        for(int i = 0; i < overlays.size(); i++) {
                            DummyRelativeLayout dummyView = overlays.get(i);
                            if(dummyView.stickyTitle) {
                                RelativeLayout titleView = dummyView.getTitleView();
                                RelativeLayout contents = dummyView.getContents();
                                int tabHeight = 0;
                                // tabHeight is the height of the ancestor titles and tabs already
                                // pinned above this one, so nested titles stack below them instead
                                // of overlapping.
                                if(dummyView.getDummyParent() != null) {
                                    tabHeight += dummyView.getDummyParent().getAncestryHeight();
                                }
                                //moving down, we are scrolling up through the view
                                if(deltaY < 0) {
                                    // The title is pinned only once the top of its section has
                                    // reached or passed the pin line, which is the scroll view's
                                    // top plus tabHeight.
                                    if(Utilities.getViewAbsoluteTop(dummyView) <= Utilities.getViewAbsoluteTop(this) + tabHeight) {
                                        // The title moves only while the section's contents extend
                                        // below the title. Past that point it scrolls away with
                                        // its section.
                                        if(Utilities.getViewAbsoluteBottom(contents) >= Utilities.getViewAbsoluteBottom(titleView)) {
                                            // Guards against applying the same scroll position
                                            // twice to this title.
                                            if(t != dummyView.getLastScrollChangeTop()) {
                                                titleView.offsetTopAndBottom(deltaY * -1);
                                                // Corrects any drift by snapping the title exactly
                                                // to the pin line. For example, with the scroll top
                                                // at 200, tabHeight 40 and the title's top at 236,
                                                // deltaY2 is 4 and moves it to 240.
                                                if(Utilities.getViewAbsoluteTop(titleView) != Utilities.getViewAbsoluteTop(this) + tabHeight) {
                                                    int deltaY2 = Utilities.getViewAbsoluteTop(this) + tabHeight - Utilities.getViewAbsoluteTop(titleView);
                                                    titleView.offsetTopAndBottom(deltaY2);
                                                }
                                                dummyView.setLastScrollChangeTop(t);
                                            }
                                        }
                                    }
                                    //moving up, we are scrolling down through the view
                                } else if(deltaY > 0) {
                                    // Scrolling back up. While the section's top is still above
                                    // the pin line, the title is moved up inside the content by
                                    // the same amount the content moves down, so it stays pinned.
                                    // The next branch handles a section whose top has dropped
                                    // below the line.
                                    if(titleView.getTop() != dummyView.getTop() && Utilities.getViewAbsoluteTop(titleView) >= Utilities.getViewAbsoluteTop(this) + tabHeight
                                            && Utilities.getViewAbsoluteTop(dummyView) <= Utilities.getViewAbsoluteTop(this) + tabHeight) {
                                        //title is higher than the bottom bound
                                        //let's slide the title up!
                                        titleView.offsetTopAndBottom(deltaY * -1);

                                    } else if(titleView.getTop() != dummyView.getTop() && Utilities.getViewAbsoluteTop(titleView) >= Utilities.getViewAbsoluteTop(this) + tabHeight
                                            && Utilities.getViewAbsoluteTop(dummyView) >= Utilities.getViewAbsoluteTop(this) + tabHeight) {
                                        //let's push the title back down below itself
                                        titleView.offsetTopAndBottom(titleView.getTop() * -1);
                                        // Resets the title to its natural place: the offset goes
                                        // to 0 first, then to the top of its contents for a
                                        // screen-host title, or to the holder's top plus its
                                        // above-sibling offset for a region.
                                        if(dummyView.isScreenHostTitle) {
                                            titleView.offsetTopAndBottom(contents.getTop());
                                        } else {
                                            titleView.offsetTopAndBottom(dummyView.getTop() + dummyView.getAboveSiblingOffset());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    lastScrollTop = t;
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    boolean handledVal = false;
                    if (activity.getRoutedTouchHandlerView() != null && ev.getAction() == MotionEvent.ACTION_MOVE) {
                        if(activity.getOnTouchEvent() != null) {
                            MotionEvent ev2 = activity.getOnTouchEvent();
                            activity.getRoutedTouchHandlerView().onTouchEvent(ev2);
                            activity.setOnTouchEvent(null);
                        }
                        PyxisLog.v("Pyxis", "RelativeDataView Routing onTouch.");
                        handledVal = activity.getRoutedTouchHandlerView().onTouchEvent(ev);
                    } else {
                        if (activity.getRoutedTouchHandlerView() != null && (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP)) {
                            PyxisLog.v("Pyxis", "RelativeDataView Removing route.");
                            activity.getRoutedTouchHandlerView().onTouchEvent(ev);
                            activity.setRoutedTouchHandlerView(null);
                        }
                        if(baseView.host != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
                            requestedDisallowIntercept = true;
                            startTouchY = (int)ev.getY();
                            requestDisallowInterceptTouchEvent(true);
                        }
                        if(requestedDisallowIntercept
                                && ev.getAction() == MotionEvent.ACTION_MOVE
                                && startTouchY != INVALID) {
                            int y = (int) ev.getY();
                            ViewConfiguration vc = ViewConfiguration.get(getContext());
                            int touchSlop = vc.getScaledTouchSlop();
                            // Hand the gesture back to the parent once this view can't scroll any further in the drag direction
                            if (startTouchY - touchSlop > y) {
                                // Drag upward by more than the slop, for example starting at 500
                                // with a slop of 16 and now at 480. If the view is already
                                // scrolled to the bottom (scroll offset plus height equals the
                                // content height), the parent gets the gesture back and the event
                                // is not passed to super.
                                if((getScrollY() + getHeight()) == RelativeDataView.this.getHeight()) {
                                    requestedDisallowIntercept = false;
                                    startTouchY = INVALID;
                                    requestDisallowInterceptTouchEvent(false);
                                    return handledVal;
                                }
                            } else {
                                if (startTouchY + touchSlop < y) {
                                    // Drag downward by more than the slop while at the very top:
                                    // the gesture is also handed back to the parent.
                                    if(getScrollY() == 0) {
                                        requestedDisallowIntercept = false;
                                        startTouchY = INVALID;
                                        requestDisallowInterceptTouchEvent(false);
                                        return handledVal;
                                    }
                                }
                            }
                        }
                        handledVal = super.onTouchEvent(ev);
                    }
                    return handledVal;
                }

                @Override
                protected void onSizeChanged(int w, int h, int ow, int oh) {
                    try {
                        super.onSizeChanged(w, h, ow, oh);
                    } catch(IllegalArgumentException e) {
                        PyxisLog.w("Pyxis", "IllegalArgumentException from android code caught.  Will do nothing only when current focus is a control inside a list builder due to some unknown horrible state");
                        final Class<ListExplodingRowView> queryFor = ListExplodingRowView.class;
                        final View viewToSearchFrom = activity.getCurrentFocus();
                        ViewParent v = Utilities.getParent(queryFor, viewToSearchFrom);
                        if (v == null || !(v instanceof ListExplodingRowView)) {
                            throw e;
                        }
                    }
                }
            };
            scrollView.setScrollContainer(true);
            // setFillViewport stretches the content to at least the viewport height, so a short
            // form still fills the scroll area.
            scrollView.setFillViewport(true);
            scrollView.setScrollbarFadingEnabled(true);
            scrollView.setVerticalFadingEdgeEnabled(false);
        }
        addControls();
        if(scrollable) {
            // Full size when top-level. A hosted view wraps its height so that the host's own
            // layout decides how much space it takes.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if(baseView.host != null) {
                params.height = LayoutParams.WRAP_CONTENT;
            }
            // When any section shows a title, this view is put inside a frame, so that title
            // overlays can be added to the same scrolling frame on top of the content.
            if(ancestorControlsContainATitle()) {
                combinationOverlayContent = new FrameLayout(activity);
                combinationOverlayContent.addView(this, params);
                scrollView.addView(combinationOverlayContent, params);
            } else {
                scrollView.addView(this, params);
            }
        }
        onPrepareFinish();
        setupTitleOverlayRelations();
        addTitleOverlays();
    }

    private FrameLayout combinationOverlayContent;

    /**
     * Returns true as soon as it finds either a visible region whose label is not hidden, or a
     * screen host with a shown label whose target screen shows a title bar or whose nested form
     * view has such a title itself (checked recursively). Hidden controls are included in the
     * search because getAllFormControls returns them too.
     */
    private boolean ancestorControlsContainATitle() {
        if(getAllFormControls() != null) {
            for(IFormElement e : getAllFormControls()) {
                if(e != null) {
                    if(e instanceof FormRegion) {
                        Control regionConfig = e.getControlConfig();
                        if(regionConfig != null && regionConfig.getShowLabel() != Enums.EShowLabelMode.HIDE
                                && e.isVisible()) {
                            return true;
                        }
                    } else if(e instanceof ScreenHostControl) {
                        Control screenHostControlControlConfig = e.getControlConfig();
                        Screen myScreenConfig = DBConfig.getInstance().getScreenConfig(((ScreenHostControl)e).getTargetScreenID());
                        if(screenHostControlControlConfig != null
                                && screenHostControlControlConfig.getShowLabel() != Enums.EShowLabelMode.HIDE
                                ) {
                            if(myScreenConfig != null
                                    && !myScreenConfig.isHideTitlebar()) {
                                return true;
                            }
                            BaseView requestingHost = ((ScreenHostControl) e).getBaseView();
                            if(requestingHost != null) {
                                RelativeDataView childDataViewNo = null;
                                if(requestingHost instanceof FormView) {
                                    childDataViewNo = ((FormView)requestingHost).getCurrentDataView();
                                }
                                if(childDataViewNo != null) {
                                    boolean childHas = childDataViewNo.ancestorControlsContainATitle();
                                    if(childHas) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates the controls once from the reordered config and indexes them by ID, collecting
     * screen hosts into hosts. It then applies region padding and the background, refreshes the
     * controls, and calls relayout, which places every element again from scratch in the reordered
     * order.
     */
    protected void addControls() {
        if (PyxisLog.isPerformanceLoggable()) {
            layoutProfiler.start(myLayoutTask);
            layingOut = true;
        }
        finishedAddingControls = false;
        if (screenConfig != null) {
            ArrayConfigCollection<Control> controls = viewConfig.getControls();

            ArrayConfigCollection<Control> controls2;

            controls2 = reorderControls(controls);
            formControls = FormFactory.addControls(controls2, this, activity, baseView, paneTypeToUse);

            formControlsHash = new HashMap<Integer, FormControl>();
            for (FormControl fc : formControls) {
                if(fc instanceof ScreenHostControl) {
                    hosts.add((ScreenHostControl) fc);
                }
                // A later control with the same ID replaces an earlier one in the hash; the array
                // keeps both.
                formControlsHash.put(fc.getID(), fc);
            }
            setRegionStylePadding();
            StyleFactory.setBackgroundStyle(this, 0, 0, 0, true);
            // The refresh is given the config in its original order, not the reordered copy.
            FormFactory.refreshAllControls(controls, this);
        }
        finishedAddingControls = true;
        firstFinish = true;
        relayout();
    }

    /**
     * Produces a copy of the control list ordered depth-first by section, starting from the top
     * level (section 0). Placement chains each element to the previous one, so a region's children
     * must directly follow the region.
     */
    private ArrayConfigCollection<Control> reorderControls(final ArrayConfigCollection<Control> input) {
        String orderByPlusParentID = "ViewID,ControlOrder";
        final ArrayConfigCollection<Control> output = new ArrayConfigCollection<Control>(-1, "ControlID", Control.class, orderByPlusParentID);
        output.CreateNewCollection(input.size());

        reorderRegion(0, input, output, 0);

        return output;
    }

    /**
     * Takes, from position start onward, the controls whose section is sectionControlID. A
     * COLLAPSIBLE_FIELD is written out and its own children are searched for starting just after
     * it. For example, [A(0), R(collapsible, 0), B(R), C(0)] becomes A, R, B, C. A child listed
     * before its region, or a control whose section is not a collapsible field reached this way,
     * is not written out.
     */
    private void reorderRegion(final int start, final ArrayConfigCollection<Control> input, final ArrayConfigCollection<Control> output, final int sectionControlID) {
        for(int i = start; i < input.size(); i++) {
            final Control controlConfig = input.getItemAt(i);
            if(controlConfig.getType() == Enums.EControlType.COLLAPSIBLE_FIELD
                    && controlConfig.getSectionControlID() == sectionControlID) {
                output.put(controlConfig);
                reorderRegion(i + 1, input, output, controlConfig.getID());
            } else if(controlConfig.getSectionControlID() == sectionControlID) {
                output.put(controlConfig);
            }
        }
    }

    /**
     * Gives each region the chance to apply its style padding after elements are placed.
     */
    private void setRegionStylePadding() {
        int size = formRegionsArray.size();
        for(int i = 0; i < size; i++) {
            FormRegion formRegion = formRegionsArray.get(i);
            formRegion.setStylePadding();
        }
    }

    @Override
    public void onDisplayChanged() {
        int size = formElementsArray.size();
        for(int i = 0; i < size; i++) {
            Object element = formElementsArray.get(i);
            if(element instanceof ScreenHostControl) {
                ScreenHostControl shc = (ScreenHostControl)element;
                BaseView view = shc.getBaseView();
                if(view != null) {
                    view.onDisplayChanged();
                }
            }
            if(element instanceof View) {
                ((View)element).requestLayout();
                ((View)element).invalidate();
            }
        }
        displayChanged = true;
        // This is the two-argument overload, which only tells each element about the size change;
        // the arguments are not used.
        this.onSizeChanged(-1, -1);
        this.requestLayout();
        this.invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(isDisposed) return;
        final boolean resized = lastSavedWidth != w && lastSavedWidth != 0;
        if(w != 0) {
            lastSavedWidth = w;
        }
        if(!isHorizontallyScrollable && (displayChanged || resized)) {
            //re layout everything so our rules get back to normal
            relayout();
            setRulesChanged(true);
            displayChanged = false;
        }
    }

    public void onSizeChanged(int w, int h) {
        int size = formElementsArray.size();
        for(int i = 0; i < size; i++) {
            Object element = formElementsArray.get(i);
            if(element instanceof IFormElement) {
                ((IFormElement)element).onSizeChanged();
            }
        }
    }

    /**
     * onPostCreate, onPause and onResume pass the call on only to the views inside screen hosts.
     * formControls must already exist, that is, addControls must have run.
     */
    public void onPostCreate() {
        for(FormControl fc : formControls) {
            if(fc instanceof ScreenHostControl) {
                ScreenHostControl shc = (ScreenHostControl)fc;
                BaseView view = shc.getBaseView();
                if(view != null) {
                    view.onPostCreate();
                }
            }
        }
    }

    public void onPause() {
        for(FormControl fc : formControls) {
            if(fc instanceof ScreenHostControl) {
                ScreenHostControl shc = (ScreenHostControl)fc;
                BaseView view = shc.getBaseView();
                if(view != null) {
                    view.onPause();
                }
            }
        }
    }

    public void onResume() {
        for(FormControl fc : formControls) {
            if(fc instanceof ScreenHostControl) {
                ScreenHostControl shc = (ScreenHostControl)fc;
                BaseView view = shc.getBaseView();
                if(view != null) {
                    view.onResume();
                }
            }
        }
    }

    /**
     * Defaults: full width and wrapped height, vertical parent, no region, and treated as the
     * first element.
     */
    public void addControl(IFormElement formElement) {
        addControl(formElement, true);
    }

    public void addControl(IFormElement formElement, boolean parentVertical) {
        LayoutParams controlParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addControl(formElement, controlParams, parentVertical, null, true);
    }

    public void addControl(IFormElement formElement, LayoutParams controlParams) {
        addControl(formElement, controlParams, true, null, true);
    }

    /**
     * Places one non-region element by adding RelativeLayout rules that chain it to the previous
     * element. The first element of a region aligns to the region's inner layout. Otherwise, in a
     * vertical flow it goes BELOW the previous element, and in a horizontal flow it goes RIGHT_OF
     * it. In a flow region, an element whose predecessor filled the whole width starts a new row
     * BELOW that predecessor and is recorded as pre-flowed. Justification, margins from region
     * padding, registration and a saved copy of the rules follow.
     */
    public void addControl(IFormElement formElement, LayoutParams controlParams, boolean parentVertical, FormRegion parentRegion, boolean isFirstElement) {
        if(formElement instanceof FormRegion) {
            PyxisLog.w("Pyxis", "You must not add a region via the FormControl method.");
            return;
        }
        AbstractFormElement elementControl = (AbstractFormElement)formElement;
        View elementView = elementControl.getInnerLayout();
        // Rules anchor elements by view ID, so an element without a positive ID cannot be chained
        // to.
        if(elementView.getId() <= 0) {
            PyxisLog.e("Pyxis", "A form element was added without a proper ID! Layout errors are highly likely.", new IllegalStateException());
        }
        // The caller's params are copied, so the rules added here do not touch them; the copy
        // takes size and margins but not rules.
        LayoutParams finalParams = new LayoutParams((ViewGroup.MarginLayoutParams) controlParams);
        Control controlConfig = elementControl.getControlConfig();
        boolean elementIsVertical;

        // For the first element of a region, the direction comes from the region's parent (see
        // isParentRegionVertical). Other elements use the direction the caller passes.
        if(isFirstElement) {
            elementIsVertical = isParentRegionVertical(parentRegion, elementControl.getID());
        } else {
            elementIsVertical = parentVertical;
        }

        boolean addTopOffset = false;
        boolean addLeftOffset = false;

        //This is only the previous control if we are in the same region.
        IFormElement previousControl = getFormElementById(lastControlID);
        //if last control ID is 0 it will return null, but if it is from a different
        //region then it will return the pointer, even if this is the first control in the region.
        //Therefore we must check if it is different, in which case we must do our self flowing
        //engine.
        boolean isCrossingRegionBoundry = false;

        // The previous element belongs to another section, for example the last control of a
        // nested region just closed. The new element must then chain to that region's outermost
        // container within its own section instead of to the control.
        if(previousControl != null
                && previousControl.getSectionControlID() != formElement.getSectionControlID()) {
            isCrossingRegionBoundry = true;
        }
        boolean lastControlFlowedWholeRow = false;
        final int flowToID;
        if(isCrossingRegionBoundry) {
            // flowToID is the container region the previous element sits in (0 if none). If that
            // region fills the width and this element is not first in a flow region, the element
            // starts a new row under it.
            FormRegion previousRegion = getFormRegionById(getLastControlsParentRegionID(previousControl.getSectionControlID(), formElement.getSectionControlID()));
            flowToID = previousRegion != null ? previousRegion.getID() : 0;
            if(parentRegion != null
                    && parentRegion.isFlowLayout()
                    && previousControl != null
                    && !isFirstElement
                    && previousRegion != null) {
                lastControlFlowedWholeRow = previousRegion.isWidthFillParent();
            }
        } else {
            flowToID = lastControlID;
            if(parentRegion != null
                    && parentRegion.isFlowLayout()
                    && previousControl != null
                    && !isFirstElement) {
                lastControlFlowedWholeRow = previousControl.isWidthFillParent();
            }
        }
        // A full-width element in a region is stretched to the region's right edge, not the edge
        // of the whole view.
        if(finalParams.width == LayoutParams.MATCH_PARENT
                && parentRegion != null) {
            finalParams.addRule(ALIGN_RIGHT, parentRegion.getInnerControlID());//we fill width, so make sure we are aligned to the right side of region
        }
        // When lastControlID is 0 this is the very first element, which gets no anchor rules and
        // sits at the top-left.
        if(lastControlID != 0) {
            if(parentRegion != null
                    && isFirstElement) {
                finalParams.addRule(ALIGN_TOP, parentRegion.getInnerControlID());
            } else {
                if(elementIsVertical) {
                    if(isCrossingRegionBoundry) {
                        finalParams.addRule(BELOW, getLastControlsParentRegionID(previousControl.getSectionControlID(), formElement.getSectionControlID()));
                    } else {
                        finalParams.addRule(BELOW, lastControlID);
                    }
                } else {
                    // Right-justified elements in a horizontal flow are not chained after the
                    // previous element; they are aligned right further down.
                    if(controlConfig == null
                            || controlConfig.getJustification() != Enums.EJustification.RIGHT) {
                        // New row: place the element under the full-width element, and remember it
                        // as the row anchor so later siblings in this region also sit under it.
                        if(lastControlFlowedWholeRow) {
                            finalParams.addRule(BELOW, flowToID);
                            alignBelowOverride = flowToID;
                            elementControl.setFlowed(true);
                            preFlowedControls.add(formElement.getID());
                        } else if(isCrossingRegionBoundry) {
                            finalParams.addRule(RIGHT_OF, getLastControlsParentRegionID(previousControl.getSectionControlID(), formElement.getSectionControlID()));
                        } else {
                            finalParams.addRule(RIGHT_OF, lastControlID);
                        }
                    }
                    // Inside a region, a wrapped element aligns to the region's left edge. A later
                    // element in the same row sits under the row anchor, but only if the anchor
                    // belongs to this region; otherwise the element aligns to the region's top.
                    if(parentRegion != null) {
                        if(lastControlFlowedWholeRow) {
                            finalParams.addRule(ALIGN_LEFT, parentRegion.getInnerControlID());
                            alignBelowOverride = flowToID;
                            elementControl.setFlowed(true);
                            if(preFlowedControls.size() == 0 || preFlowedControls.get(preFlowedControls.size() - 1) != formElement.getID()) {
                                preFlowedControls.add(formElement.getID());
                            }
                        } else if((alignBelowOverride > 0) && (parentRegion != null) && (parentRegion.getFormElementById(alignBelowOverride) != null)) {
                            finalParams.addRule(BELOW, alignBelowOverride);
                        } else {
                            finalParams.addRule(ALIGN_TOP, parentRegion.getInnerControlID());
                        }
                    }
                }
            }
        }
        // CENTER with no label centers only at top level. RIGHT with no label aligns to the
        // region's right edge or to the parent's right edge. Every other case, including labelled
        // controls, uses the left rules.
        if(controlConfig != null) {
            switch(controlConfig.getJustification()) {
                case CENTER:
                    if(elementControl.getLabelView() != null) {
                        addLeftOffset = applyLeftRules(parentRegion, isFirstElement, elementIsVertical, finalParams);
                    } else {
                        if(parentRegion == null) {
                            finalParams.addRule(CENTER_HORIZONTAL);
                        }
                    }
                    break;
                case RIGHT:
                    if(elementControl.getLabelView() == null) {
                        if(parentRegion != null) {
                            finalParams.addRule(ALIGN_RIGHT, parentRegion.getInnerControlID());
                        } else {
                            finalParams.addRule(ALIGN_PARENT_RIGHT);
                        }
                    } else {
                        addLeftOffset = applyLeftRules(parentRegion, isFirstElement, elementIsVertical, finalParams);
                    }
                    break;
                case LEFT:
                    addLeftOffset = applyLeftRules(parentRegion, isFirstElement, elementIsVertical, finalParams);
                    break;
            }
        }

        // The last argument tells applyMargins whether this element is in a row under a row anchor
        // of this region, in which case padding that has already been applied is not added again.
        applyMargins(parentVertical, parentRegion, isFirstElement, finalParams, addTopOffset, addLeftOffset, formElement.hasBeenFlowed(), alignBelowOverride > 0 && (parentRegion != null) && (parentRegion.getFormElementById(alignBelowOverride) != null));

        // An element whose region is hidden is set GONE. A hidden control does not become the
        // chain anchor, so the next element chains to the last visible one. An element with no
        // config counts as visible.
        if(parentRegion == null
                || parentRegion.isVisbile()) {
            if(controlConfig == null
                    || elementControl.isVisbile()) {
                lastControlID = elementView.getId();
            }
        } else {
            elementControl.setVisibility(View.GONE);
        }

        formElementsArray.add(elementControl);
        formElementsHash.put(elementControl.getID(), elementControl);

        //Keep a copy of the rules as they were originally assigned
        int[] rules = finalParams.getRules();
        int len = rules.length;
        int[] myOriginalRules = new int[len];
        System.arraycopy(rules, 0, myOriginalRules, 0, len);
        formElement.setMyOriginalRules(myOriginalRules);

        addView(elementView, finalParams);
    }

    /**
     * Walks up from the previous element's section until it reaches a region whose parent is 0 or
     * is the new element's section, and returns that region's ID. For example, with regions 30
     * inside 20 inside 10 and the new element in 10, starting from 30 returns 20. Section 0
     * returns 0. A nonzero section must be a registered region.
     */
    private int getLastControlsParentRegionID(int sectionControlID, int mySectionControlID) {
        if(sectionControlID == 0) {
            return 0;
        }
        FormRegion r = getFormRegionById(sectionControlID);
        if(r.getSectionControlID() != 0 && r.getSectionControlID() != mySectionControlID) {
            return getLastControlsParentRegionID(r.getSectionControlID(), mySectionControlID);
        }
        return sectionControlID;
    }

    /**
     * Returns true only when the element is placed against the parent's left edge at top level. A
     * non-first element in a horizontal flow gets no left rule, since RIGHT_OF already positions
     * it.
     */
    private boolean applyLeftRules(FormRegion formRegion, boolean isFirstElement, boolean parentVertical, LayoutParams finalParams) {
        boolean addLeftOffset;
        addLeftOffset = false;
        if(formRegion != null
                && isFirstElement) {
            finalParams.addRule(ALIGN_LEFT, formRegion.getInnerControlID());
        } else if(parentVertical) {
            if(formRegion == null) {
                finalParams.addRule(ALIGN_PARENT_LEFT);
                addLeftOffset = true;
            } else {
                finalParams.addRule(ALIGN_LEFT, formRegion.getInnerControlID());
            }
        }
        return addLeftOffset;
    }

    /**
     * Region children are siblings of the region in this one layout, not its children, so the
     * region's style padding is turned into margins on the elements inside it. The first element
     * gets the left and top padding, plus the right padding in a vertical region or the bottom
     * padding in a horizontal non-flow region. For example, padding 8,4,8,4 on a vertical region
     * gives the first element +8 left, +8 right and +4 top.
     */
    private void applyMargins(boolean parentVertical, FormRegion parentRegion, boolean isFirstElement, LayoutParams finalParams, boolean addTopOffset, boolean addLeftOffset, boolean lastControlFlowed, boolean lastControlFlowedBelow) {
        if(parentRegion != null) {
            StyleConfig s = parentRegion.getStyleConfig();
            if((s != null)) {
                boolean hasHorizontalPadding = (s.getPaddingLeft() != 0)
                        || (s.getPaddingRight() != 0);
                if(((s.getPaddingLeft() != 0)
                        || (s.getPaddingTop() != 0)
                        || (s.getPaddingRight() != 0)
                        || (s.getPaddingBottom() != 0))
                        && isFirstElement) {
                    if(parentVertical) {
                        finalParams.leftMargin += s.getPaddingLeft();
                        finalParams.rightMargin += s.getPaddingRight();
                        finalParams.topMargin += s.getPaddingTop();
                    } else {
                        finalParams.leftMargin += s.getPaddingLeft();
                        finalParams.topMargin += s.getPaddingTop();
                        if(parentRegion.isFlowLayout() == false) {
                            finalParams.bottomMargin += s.getPaddingBottom();
                        }
                    }
                } else if(hasHorizontalPadding && lastControlFlowed) {
                    finalParams.leftMargin += s.getPaddingLeft();
                } else if(hasHorizontalPadding && parentVertical && !lastControlFlowedBelow) {
                    if(!addLeftOffset) {
                        finalParams.leftMargin += s.getPaddingLeft();
                    }
                    finalParams.rightMargin += s.getPaddingRight();
                } else if(((s.getPaddingTop() != 0)
                        || (s.getPaddingBottom() != 0))
                        && (!parentVertical) && (!lastControlFlowedBelow)) {
                    finalParams.bottomMargin += s.getPaddingBottom();
                    if(!addTopOffset) {
                        finalParams.topMargin += s.getPaddingTop();
                    }
                }
            }
        }
    }

    /**
     * A region added again is moved to the end of the region list. It is registered in both
     * lookups before its inner layout is placed, because the placement code looks the region up by
     * the inner layout's view ID, which must equal the region's ID.
     */
    public void addRegion(FormRegion formRegion) {
        if(formRegionsArray.contains(formRegion)) {
            formRegionsArray.remove(formRegion);
        }
        if(formRegionsHash.containsValue(formRegion)) {
            formRegionsHash.remove(formRegion);
        }
        formRegionsArray.add(formRegion);
        formRegionsHash.put(formRegion.getID(), formRegion);
        formElementsArray.add(formRegion);
        formElementsHash.put(formRegion.getID(), formRegion);
        addControl(formRegion.getInnerLayout(), formRegion.createInnerControlParams(), formRegion.getSectionControlID(), formRegion.isWidthFillParent());
    }

    /**
     * Places a region's inner layout with the same chaining scheme as addControl for elements,
     * with some differences. The first region inside a parent region aligns to both the parent's
     * top and left edges. A region in a vertical flow also aligns to its parent's left edge.
     * Margins are applied only when something has already been placed. Regions that are GONE do
     * not become anchors.
     */
    public void addControl(View contentView, LayoutParams controlParams, int sectionControlID, boolean occupiesFullWidth) {
        if(contentView.getId() <= 0) {
            PyxisLog.e("Pyxis", "A form element was added without a proper ID! Layout errors are highly likely.", new IllegalStateException());
        }
        FormRegion parentRegion = null;
        if(sectionControlID != 0) {
            parentRegion = getFormRegionById(sectionControlID);
        }
        boolean isFirstElement = false;

        if(parentRegion != null) {
            isFirstElement = parentRegion.isFirstElement();
            // A full-width region is stretched to its parent region's right edge.
            if(occupiesFullWidth) {
                controlParams.addRule(ALIGN_RIGHT, parentRegion.getInnerControlID());
            }

        }
        boolean parentVertical = true;
        if(parentRegion != null) {
            parentVertical = parentRegion.isVertical();
        }

        boolean elementIsVertical;
        if(parentRegion != null
                && isFirstElement) {
            elementIsVertical = isParentRegionVertical(parentRegion, contentView.getId());
        } else {
            elementIsVertical = parentVertical;
        }

        boolean addTopOffset = false;
        boolean addLeftOffset = false;

        FormRegion sectionControl = getFormRegionById(contentView.getId());
        //This is only the previous control if we are in the same region.
        IFormElement previousControl = getFormElementById(lastControlID);
        //if last control ID is 0 it will return null, but if it is from a different
        //region then it will return the pointer, even if this is the first control in the region.
        //Therefore we must check if it is different, in which case we must do our self flowing
        //engine.
        boolean isCrossingRegionBoundry = false;

        if(previousControl != null
                && previousControl.getSectionControlID() != sectionControlID) {
            isCrossingRegionBoundry = true;
        }
        boolean lastControlFlowedWholeRow = false;
        final int flowToID;
        if(isCrossingRegionBoundry) {
            FormRegion previousRegion = getFormRegionById(getLastControlsParentRegionID(previousControl.getSectionControlID(), sectionControl.getSectionControlID()));
            flowToID = previousRegion != null ? previousRegion.getID() : 0;
            if(parentRegion != null
                    && parentRegion.isFlowLayout()
                    && previousControl != null
                    && !isFirstElement
                    && previousRegion != null) {
                lastControlFlowedWholeRow = previousRegion.isWidthFillParent();
            }
        } else {
            flowToID = lastControlID;
            if(parentRegion != null
                    && parentRegion.isFlowLayout()
                    && previousControl != null
                    && !isFirstElement) {
                lastControlFlowedWholeRow = previousControl.isWidthFillParent();
            }
        }
        if(lastControlID != 0) {
            if(parentRegion != null
                    && isFirstElement) {
                controlParams.addRule(ALIGN_TOP, parentRegion.getInnerControlID());
                controlParams.addRule(ALIGN_LEFT, parentRegion.getInnerControlID());
                addTopOffset = true;
                addLeftOffset = true;
            } else {
                if(elementIsVertical) {
                    if(isCrossingRegionBoundry) {
                        controlParams.addRule(BELOW, getLastControlsParentRegionID(previousControl.getSectionControlID(), sectionControlID));
                    } else {
                        controlParams.addRule(BELOW, lastControlID);
                    }
                    if(parentRegion != null) {
                        controlParams.addRule(ALIGN_LEFT, parentRegion.getInnerControlID());
                    }
                } else {
                    if(lastControlFlowedWholeRow) {
                        controlParams.addRule(BELOW, flowToID);
                        // lastControlFlowedWholeRow can only be true when parentRegion is
                        // non-null, so the ALIGN_LEFT here has a region to align to.
                        controlParams.addRule(ALIGN_LEFT, parentRegion.getInnerControlID());
                        alignBelowOverride = flowToID;
                        sectionControl.setFlowed(true);
                        preFlowedControls.add(sectionControl.getID());
                    } else if(isCrossingRegionBoundry) {
                        controlParams.addRule(RIGHT_OF, getLastControlsParentRegionID(previousControl.getSectionControlID(), sectionControlID));
                    } else {
                        controlParams.addRule(RIGHT_OF, lastControlID);
                    }
                    // addRule keeps one anchor per verb, so this BELOW replaces any BELOW set
                    // above, and a region chained RIGHT_OF the previous element can still sit
                    // under the row anchor.
                    if((alignBelowOverride > 0) && (parentRegion != null) && (parentRegion.getFormElementById(alignBelowOverride) != null)) {
                        controlParams.addRule(BELOW, alignBelowOverride);
                    } else if(parentRegion != null) {
                        controlParams.addRule(ALIGN_TOP, parentRegion.getInnerControlID());
                    }
                }
            }
            applyMargins(elementIsVertical, parentRegion, isFirstElement, controlParams, addTopOffset, addLeftOffset, sectionControl.hasBeenFlowed(), (alignBelowOverride > 0) && (parentRegion != null) && (parentRegion.getFormElementById(alignBelowOverride) != null));
        }

        // The region's config must exist here, because its justification is always read.
        switch(sectionControl.getControlConfig().getJustification()) {
            case CENTER:
                if(parentRegion == null) {
                    controlParams.addRule(CENTER_HORIZONTAL);
                }
                break;
            case RIGHT:
                // getRules returns the live array, so setting the RIGHT_OF entry to 0 removes the
                // chaining before the region is aligned right.
                controlParams.getRules()[RIGHT_OF] = 0;
                if(parentRegion == null) {
                    controlParams.addRule(ALIGN_PARENT_RIGHT);
                } else {
                    controlParams.addRule(ALIGN_RIGHT, parentRegion.getInnerControlID());
                }
                break;
            case LEFT:
                if(parentRegion == null) {
                    controlParams.addRule(ALIGN_PARENT_LEFT);
                }
                break;
        }
        if(contentView.getVisibility() != View.GONE) {
            lastControlID = contentView.getId();
        }

        //Keep a copy of the rules as they were originally assigned
        int[] rules = controlParams.getRules();
        int len = rules.length;
        int[] myOriginalRules = new int[len];
        System.arraycopy(rules, 0, myOriginalRules, 0, len);
        sectionControl.setMyOriginalRules(myOriginalRules);

        addView(contentView, controlParams);
    }

    /**
     * Formats the non-zero entries of a rules array as name and value separated by commas. For
     * example, BELOW set to 12 and ALIGN_LEFT set to 7 give "BELOW  12, ALIGN_LEFT  7"; the double
     * space comes from names that end with a space. Boolean verbs show RelativeLayout.TRUE (-1) as
     * their value.
     */
    public static String rulesToString(int []rules) {
        boolean firstOne = true;
        StringBuilder strBldr = new StringBuilder();
        for(int i = 0; i < rules.length; i++) {
            if(rules[i] != 0) {
                if(firstOne) {
                    firstOne = false;
                } else {
                    strBldr.append(", ");
                }
                strBldr.append(ruleToString(i)).append(" ").append(rules[i]);
            }
        }
        return strBldr.toString();
    }
    /**
     * Maps a verb index to its name; any index not listed gives "UNKNOWN". TRUE is
     * RelativeLayout's value for boolean rules, not a verb index.
     */
    public static String ruleToString(int ruleNum) {
        String rString;
        switch(ruleNum) {
            case TRUE: rString = "TRUE"; break;
            case LEFT_OF: rString = "LEFT_OF"; break;
            case RIGHT_OF: rString = "RIGHT_OF"; break;
            case ABOVE: rString = "ABOVE"; break;
            case BELOW: rString = "BELOW "; break;
            case ALIGN_BASELINE: rString = "ALIGN_BASELINE"; break;
            case ALIGN_LEFT: rString = "ALIGN_LEFT "; break;
            case ALIGN_TOP: rString = "ALIGN_TOP "; break;
            case ALIGN_RIGHT: rString = "ALIGN_RIGHT "; break;
            case ALIGN_BOTTOM: rString = "ALIGN_BOTTOM "; break;
            case ALIGN_PARENT_LEFT: rString = "ALIGN_PARENT_LEFT "; break;
            case ALIGN_PARENT_TOP: rString = "ALIGN_PARENT_TOP "; break;
            case ALIGN_PARENT_RIGHT: rString = "ALIGN_PARENT_RIGHT "; break;
            case ALIGN_PARENT_BOTTOM: rString = "ALIGN_PARENT_BOTTOM "; break;
            case CENTER_IN_PARENT: rString = "CENTER_IN_PARENT"; break;
            case CENTER_HORIZONTAL: rString = "CENTER_HORIZONTAL"; break;
            case CENTER_VERTICAL: rString = "CENTER_VERTICAL"; break;
            default: rString = "UNKNOWN";
        }
        return rString;
    }

    /**
     * Walks up from the last placed element to its top-level ancestor, then adds the view below it
     * with a 2 px top margin. Something must have been placed already, since lastControlID 0 gives
     * no element.
     */
    public void addViewToBottom(View v) {
        IFormElement lastElement = getFormElementById(lastControlID);
        // walk up to the top-level element that contains the last control
        while(lastElement.getControlConfig().getSectionControlID() != 0) {
            lastElement = getFormElementById(lastElement.getControlConfig().getSectionControlID());
        }
        PyxisLog.d("Pyxis", "adding view to bottom after: " + lastElement.getControlName());
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.setMargins(0, 2, 0, 0);
        p.addRule(RelativeLayout.BELOW, lastElement.getID());
        this.addView(v, p);
    }

    /**
     * Returns the orientation of childRegion's parent region, except when the element is that
     * parent's first control. It returns true when there is no region, no regions are registered,
     * or the region has no parent.
     */
    public boolean isParentRegionVertical(FormRegion childRegion, int formElementId) {
        boolean result = true;
        if((childRegion != null) && (formRegionsHash.size() != 0)) {
            FormRegion parentRegion = getFormRegionById(childRegion.getSectionControlID());
            if((parentRegion != null)
                    && parentRegion.getFirstControlID() != formElementId
            ) {
                result = parentRegion.isVertical();
            }
        }
        return result;
    }

    /**
     * Only the first row of the table is applied. A null table is stored but nothing is applied.
     */
    public void updateData(DataTable dataTable) {
        this.dataTable = dataTable;
        if (dataTable != null) {
            IDataTableRow row = dataTable.getRow(0);
            updateData(row);
        }
    }

    public void updateData(final IContextValues contextValues) {
        updateData(contextValues, false);
    }

    /**
     * Skips work when this same instance is already applied, unless forced or screen-host values
     * are being merged. When merging, the current values under names the new object lacks are
     * copied into it, so they stay, and the new object's images stay with it.
     */
    public void updateData(final IContextValues contextValues, boolean forceUpdate) {
        if(this.mContextValues == null
                || (this.mContextValues != contextValues)
                || forceUpdate
                || includesScreenHostContextValues) {
            if(contextValues != null
                    && this.mContextValues != null
                    && includesScreenHostContextValues) {
                // Copies each old value whose column name the new object lacks. The new object is
                // changed in place before it is stored.
                for(int i = 0; i < this.mContextValues.getSize(); i++) {
                    if(contextValues.getIndex(this.mContextValues.getColumnName(i)) < 0)
                        contextValues.setValue(this.mContextValues.getColumnName(i), this.mContextValues.getValue(i));
                }
            }
            this.mContextValues = contextValues;
            // The values are stored on the calling thread, but the controls are updated and relaid
            // out on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doDataUpdate();
                }
            });
        }
    }

    /**
     * Pushes the stored values into the controls, then rebuilds the layout. The profiler task is
     * named with the response ID and started after the values are pushed, so it measures the
     * relayout through to onLayoutFinished.
     */
    public void doDataUpdate() {
        ArrayConfigCollection<Control> configs = viewConfig.getControls();
        finishedAddingControls = false;
        boolean isUploadStatusScreen = activity.isUploadStatusActivity();
        FormFactory.updateData(configs, mContextValues, this, baseView, viewConfig.getID(), isUploadStatusScreen);
        if (PyxisLog.isPerformanceLoggable()) {
            String id = "";
            if(mContextValues != null) {
                id = mContextValues.getInResponseTo();
            }
            myUpdateDataTask = Utilities.createLoggingInfoId(UPDATE_LAYOUT, screenId, viewId, hostId, id);
            layoutProfiler.start(myUpdateDataTask);
            updatingData = true;
        }
        relayout();
    }

    /**
     * Builds a one-row table with one cell per control slot, in the same order. Columns take the
     * control name, with "_sort" added for date fields, and an empty slot gets its index as name.
     * For example, [Name, null, DueDate] gives columns "Name", "1" and "DueDate_sort". Returns
     * null when there are no controls.
     */
    public IDataTableRow getCurrentValues() {
        DataTableRow blankRow = null;
        if ((formControls != null) && (formControls.length > 0)) {
            DataTable table = new DataTable();
            blankRow = new DataTableRow(table, 1, formControls.length);

            for (int c = 0; c < formControls.length; c++) {
                if (formControls[c] != null) {
                    DataTableCell cell = blankRow.cellAtIndex(c);

                    cell.setValue(formControls[c].getValue());

                    String colPostfix = "";
                    if ((formControls[c].getType() == Enums.EControlType.DATE_FIELD)) {
                        colPostfix = "_sort";
                    }

                    DataTableColumn column = table.newColumn();
                    column.setName(formControls[c].getControlName() + colPostfix);
                } else {
                    DataTableColumn column = table.newColumn();
                    column.setName(String.valueOf(c));
                }
            }
        }
        return blankRow;
    }

    /**
     * Clears all children and placement state, lets each element reinitialize, and places
     * everything again in reordered order through FormFactory. Hidden controls are kept. The flags
     * then make the next measure do region work, the next layout re-check pre-flowed controls, and
     * the next settled pre-draw run onLayoutFinished.
     */
    public void relayout() {
        if (PyxisLog.isPerformanceLoggable()) {
            layoutProfiler.start(myReLayoutTask);
            relayingOut = true;
        }
        // Cleared first so that invalidate calls made while elements are being re-added are
        // ignored.
        finishedAddingControls = false;
        removeAllViews();
        for (int j = 0, size = formElementsArray.size(); j < size; j++) {
            Object obj = formElementsArray.get(j);
            if (obj instanceof IFormElement) {
                ((IFormElement)obj).reinitialize();
            }
        }
        formElementsArray.clear();
        formElementsHash.clear();
        preFlowedControls.clear();
        // Reset so the first re-added element gets no anchor, just as on the first build.
        lastControlID = 0;
        alignBelowOverride = 0;
        needToCheckPreFlowedControls = true;
        ArrayConfigCollection<Control> controls = viewConfig.getControls();
        ArrayConfigCollection<Control> controls2 = reorderControls(controls);
        FormFactory.addExistingControls(this, controls2, paneTypeToUse);

        setRegionStylePadding();

        // Set before the final invalidate, which would otherwise be swallowed by the override
        // below.
        finishedAddingControls = true;
        firstFinish = true;
        isWaitingForRelayout = true;
        positionTitleOverlays();
        invalidate();
        requestLayout();
    }

    /**
     * When scrollable, this view has already been added inside the scroll view (or the title
     * frame), so the scroll view is what callers must place.
     */
    @Override
    public View getContentView() {
        if (scrollable) {
            return scrollView;
        } else {
            return this;
        }
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    @Override
    public DataTable getTable() {
        return dataTable;
    }

    public IContextValues getContextValues() {
        return mContextValues;
    }

    public ViewConfig getViewConfig() {
        return viewConfig;
    }

    public FormControl getFormControlById(int controlID) {
        return (formControlsHash != null) ? formControlsHash.get(controlID) : null;
    }

    /**
     * Searches one level into hosted form views and returns the first match; deeper hosts are not
     * searched.
     */
    public AbstractFormElement findFormControlWithinScreenHosts(int ID) {
        AbstractFormElement result = null;
        for (ScreenHostControl screenHostControl : this.hosts) {
            if (screenHostControl == null) {
                continue;
            }
            BaseView baseView = screenHostControl.getBaseView();
            if (baseView == null) {
                continue;
            }
            if (!(baseView instanceof IFormView)) {
                continue;
            }
            RelativeDataView loadDataView = ((IFormView) baseView).getCurrentDataView();
            result = loadDataView.getFormControlById(ID);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    public FormRegion getFormRegionById(int ID) {
        return (formRegionsHash != null) ? formRegionsHash.get(ID) : null;
    }

    public ArrayList<IFormElement> getFormElementsArray() {
        return formElementsArray;
    }

    /**
     * Returns null for ID 0, for an unknown ID, and after dispose.
     */
    public IFormElement getFormElementById(int ID) {
        return (formElementsHash != null) ? formElementsHash.get(ID) : null;
    }

    public BaseView getParentBaseView() {
        return baseView;
    }

    public Screen getScreenConfig() {
        return screenConfig;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(isDisposed) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        if(!isHorizontallyScrollable
                && lastSavedWidth != 0
                && screenWidth != lastSavedWidth) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        isFlowingFinished = true;
        isRegionJustFinished = false;
        elementsFlowedThisPass = false;
        if (finishedAddingControls) {
            isWaitingForRelayout = false;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            //SET NEW PARENT BOUNDS
            for (int i = 0, size = formRegionsArray.size(); i < size; i++) {
                FormRegion region = formRegionsArray.get(i);
                int rightPadding = 0;
                int[] framePadding = region.getFramePadding();
                if(framePadding != null) {
                    rightPadding += framePadding[2];
                }
                int parentID = region.getSectionControlID();
                if(parentID == 0) {
                    region.setRightBound(activity.getWidth() - rightPadding);
                } else {
                    FormRegion parentRegion = getFormRegionById(parentID);
                    int parentRightBound = parentRegion.getRightBound();
                    if(parentRightBound > 0) {
                        region.setRightBound(parentRightBound - rightPadding - parentRegion.getStyleConfig().getPaddingRight());
                    } else {
                        //this isnt exactly right, because obviously the control will inherently have padding to the left also...so it still will run off the screen sometimes.
                        region.setRightBound(activity.getWidth() - rightPadding - parentRegion.getStyleConfig().getPaddingRight());
                    }
                }
            }
            // Widths are set from the last registered region to the first. An UNSPECIFIED width
            // spec, as inside a horizontal scroller, falls back to the activity width.
            for (int i = formRegionsArray.size() - 1; i >= 0; i--) {
                FormRegion region = formRegionsArray.get(i);
                int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
                if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    maxWidth = activity.getWidth();
                }
                region.setMaxHeightAndWidth(maxWidth);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if(isDisposed) return;
        if(isWaitingForRelayout) {
            super.onLayout(changed, l, t, r, b);
        } else {
            if (finishedAddingControls) {
                super.onLayout(changed, l, t, r, b);
                // Checked again because a relayout may have started during the default layout;
                // region alignment then waits for the next pass.
                if(isWaitingForRelayout) {
                    return;
                }
                for(int i = formRegionsArray.size() - 1; i >= 0; i--) {
                    FormRegion region = formRegionsArray.get(i);
                    region.setAlignedControls();
                }
            }
            if (finishedAddingControls && isFlowingFinished && isRegionJustFinished) {
                //AFTER THINGS ARE FINESHED, BUT WE JUST FLOWED A REGION, THEREFORE WIDTH CHANGED, AND WE MUST RE CALCULATE WIDTH FOR CHILDREN OF THE PARENT REGION, BUT NOT THE OVERALL PARENT WIDTH OF THE ROOT LAYOUT
                for (int i = formRegionsArray.size() - 1; i >= 0; i--) {
                    FormRegion region = formRegionsArray.get(i);
                    region.setMaxHeightAndWidth(this.getMeasuredWidth());
                }
            }
            if(finishedAddingControls && needToCheckPreFlowedControls && !elementsFlowedThisPass) {
                //check all tops of pre flowed items, to see if they need to be changed.
                for (int i = 0, preFlowedSize = preFlowedControls.size(); i < preFlowedSize; i++) {
                    IFormElement preFlowedElement = getFormElementById(preFlowedControls.get(i));
                    LayoutParams p = (LayoutParams)preFlowedElement.getInnerLayout().getLayoutParams();
                    int []preRules = p.getRules();
                    int topId = preRules[BELOW];
                    if(topId != 0) {
                        FormRegion sectionControl = getFormRegionById(preFlowedElement.getSectionControlID());
                        int newTop = sectionControl.getLowestFlowControlIDBeforeControlID(preFlowedElement.getID());
                        if(newTop != 0
                                && newTop != topId) {
                            setRulesChanged(true);
                            p.addRule(BELOW, newTop);
                            sectionControl.flowControlsAfterID(preFlowedElement.getID(), newTop);
                        }
                    }
                }
                needToCheckPreFlowedControls = false;
            }
            positionTitleOverlays();
        }
    }

    /**
     * Only a top-level view positions titles, because hosted views have handed their overlays to
     * it. Each title's top is reset to 0 first, since positionSingleTitle moves by offsets rather
     * than setting positions.
     */
    public void positionTitleOverlays() {
        if (this.titleOverlays != null && this.titleOverlays.size() > 0
                && this.baseView.host == null) {
            for(DummyRelativeLayout col : titleOverlays) {
                RelativeLayout titleView = col.getTitleView();
                RelativeLayout contents = col.getContents();
                //CLEAR TOP SO IT CAN BE PROPERLY CALCULATED BELOW
                titleView.offsetTopAndBottom(titleView.getTop() * -1);
                positionSingleTitle(titleView, col, contents);
            }
        }
        checkTitleTops = true;
    }

    /**
     * Expects the title's top to be 0. A sticky title whose section covers the visible top with
     * room for the title is offset by the current scroll offset, which pins it to the visible top.
     * A sticky title whose section has scrolled past sits at the bottom of its contents. Any other
     * title goes to its natural place. Horizontally it is moved to its holder's absolute left.
     */
    private void positionSingleTitle(RelativeLayout titleView, DummyRelativeLayout col, RelativeLayout contents) {
        if(col.stickyTitle
                && Utilities.getViewAbsoluteTop(contents) <= Utilities.getViewAbsoluteTop(scrollView)
                && Utilities.getViewAbsoluteBottom(contents) >= Utilities.getViewAbsoluteTop(scrollView) + titleView.getHeight()) {
            titleView.offsetTopAndBottom(lastScrollTop);
        } else if(col.stickyTitle
                && Utilities.getViewAbsoluteBottom(contents) <= Utilities.getViewAbsoluteTop(scrollView)) {
            titleView.offsetTopAndBottom(contents.getBottom() - titleView.getHeight());
        } else {
            if (col.isScreenHostTitle) {
                titleView.offsetTopAndBottom(contents.getTop());
            } else {
                titleView.offsetTopAndBottom(col.getTop() + col.getAboveSiblingOffset());
            }
        }
        titleView.offsetLeftAndRight(titleView.getLeft() * -1);
        titleView.offsetLeftAndRight(Utilities.getViewAbsoluteLeft(col));
    }

    /**
     * Every control is told about the touch and decides for itself how to react.
     */
    public void onControlTouched(int controlID) {
        if (formControls == null) {
            return;
        }
        for (AbstractFormElement control : formControls) {
            control.onControlTouched(controlID);
        }
    }

    @Override
    public void invalidate() {
        if (finishedAddingControls) {
            super.invalidate();
        }
    }

    @Override
    public boolean onPreDraw() {
        if(checkTitleTops) {
            for(DummyRelativeLayout d : titleOverlays) {
                RelativeLayout titleView = d.getTitleView();
                RelativeLayout contents = d.getContents();
                if(titleView.getTop() == 0) {
                    positionSingleTitle(titleView, d, contents);
                }
            }
            checkTitleTops = false;
        }
        if (rulesChanged && finishedAddingControls) {
            inRulesChangedLayout = true;
            setRulesChanged(false);
            requestLayout();
            return false;
        } else if(isExtendedDataRow
                && relayoutExtendedDataRowOneLastTime) {
            relayoutExtendedDataRowOneLastTime = false;
            requestLayout();
            return false;
        } else {
            inRulesChangedLayout = false;
            // Focus is requested when the form has an editable element, or a screen host whose
            // view is not a list grid or which is a list builder; the loop only decides whether to
            // call requestFocus.
            if (requestFocus) {
                requestFocus = false;
                if (formElementsArray != null) {
                    for (int i = 0; i < formElementsArray.size(); i++) {
                        IFormElement ele = formElementsArray.get(i);
                        if (ele == null) {
                            continue;
                        }
                        if (!(ele instanceof ScreenHostControl)) {
                            if (ele.isEditable()) {
                                requestFocus();
                                break;
                            }
                        } else {
                            BaseView baseListView = ((ScreenHostControl)ele).getBaseView();
                            if(baseListView == null
                                    || !(baseListView instanceof ListGridView)
                                    || ele instanceof ListBuilderControl) {
                                requestFocus();
                                break;
                            }
                        }
                    }
                }
            }
            if (firstFinish) {
                firstFinish = false;
                onLayoutFinished();
            }
            return true;
        }
    }

    /**
     * Runs once per rebuild after layout settles, so regions set their initial collapse state with
     * their sizes known. It then stops and logs whichever profiler tasks were started and
     * positions the titles.
     */
    public void onLayoutFinished() {
        if (formRegionsArray != null) {
            for (int i = formRegionsArray.size() - 1; i >= 0; i--) {
                FormRegion formRegion = formRegionsArray.get(i);
                formRegion.setInitialCollapseState();
            }
        }
        if (PyxisLog.isPerformanceLoggable()) {
            if (layingOut) {
                layingOut = false;
                layoutProfiler.stop(myLayoutTask);
                layoutProfiler.logStats(myLayoutTask);
            }
            if (updatingData) {
                updatingData = false;
                layoutProfiler.stop(myUpdateDataTask);
                layoutProfiler.logStats(myUpdateDataTask);
            }
            if (relayingOut) {
                relayingOut = false;
                layoutProfiler.stop(myReLayoutTask);
                layoutProfiler.logStats(myReLayoutTask);
            }
        }
        positionTitleOverlays();
    }

    public void setRulesChanged(boolean rulesChanged) {
        this.rulesChanged = rulesChanged;
    }

    /**
     * True during the layout pass that onPreDraw requested because of a rule change.
     */
    public boolean isInRulesChangedLayout() {
        return inRulesChangedLayout;
    }

    /**
     * Applies only to TITLE controls. The value under the control's name takes priority, then the
     * control's upload default; an empty result leaves the title unchanged.
     */
    public void setFormTitleOverride(Control titleControlConfig) {
        if (titleControlConfig == null
                || titleControlConfig.getType() != Enums.EControlType.TITLE) {
            return;
        }
        String overrideTitle = null;
        if (mContextValues != null) {
            overrideTitle = mContextValues.getValue(titleControlConfig.getControlName());
        }
        if(overrideTitle == null || overrideTitle.length() < 1) {
            overrideTitle = titleControlConfig.getUploadDefault();
        }
        if ((overrideTitle != null) && (overrideTitle.length() > 0)) {
            baseView.overrideTitleText(overrideTitle, viewConfig.getID());
        }
    }

    /**
     * Uses the value under "StatusText", else the control's upload default, with local macros
     * replaced. An empty result leaves the status unchanged.
     */
    public void setFormStatusOverride(Control statusControlConfig) {
        if (statusControlConfig.isStatusTextControl()) {
            String label = null;
            if(mContextValues != null) {
                label = mContextValues.getValue("StatusText");
            }
            if((label == null || label.length() < 1)
                    && statusControlConfig != null) {
                label = statusControlConfig.getUploadDefault();
            }
            label = FormFactory.replaceLocalMacros(label, false);
            if ((label != null)
                    && (label.length() > 0)) {
                baseView.setStatus(label);
            }
        }
    }

    /**
     * Called by regions during a pass. Flowing that is not finished prevents the width recompute
     * in onLayout for that pass.
     */
    public void setFlowingIsNotFinished() {
        isFlowingFinished = false;
    }

    public void setRegionJustFinished() {
        isRegionJustFinished = true;
    }

    /**
     * A hosted view passes the request to its host, so the outermost scroll view does the
     * scrolling. Otherwise it first scrolls down until bottomPosition is visible, then caps the
     * offset at bottomPosition - topPosition. For example, with height 800, offset 300, bottom
     * 1500 and top 200, it scrolls to 700; with offset 1400 it scrolls back to 1300.
     */
    public void scrollView(int bottomPosition, int topPosition) {
        if(baseView.host != null) {
            baseView.host.scrollView(bottomPosition, topPosition);
        } else if((scrollView != null)) {
            if(scrollView.getScrollY() + scrollView.getHeight() + scrollView.getPaddingBottom() < bottomPosition) {
                scrollView.scrollTo(scrollView.getScrollX(), bottomPosition - scrollView.getHeight() + scrollView.getPaddingBottom());
            }
            if(scrollView.getScrollY() > bottomPosition - topPosition) {
                scrollView.scrollTo(scrollView.getScrollX(), bottomPosition - topPosition);
            }
        }
    }

    public void setElementsFlowedThisPass() {
        elementsFlowedThisPass = true;
    }

    public boolean isExtendedDataRow() {
        return isExtendedDataRow;
    }

    public boolean isListBuilder() {
        return isListBuilder;
    }

    public boolean isFinishedAddingControls() {
        return finishedAddingControls;
    }

    public void setRequestFocusFlag() {
        requestFocus = true;
    }

    public ArrayList<ScreenHostControl> getHosts() {
        return hosts;
    }

    /**
     * Hidden controls are not placed in the layout but are kept for lookups such as
     * getAllFormControls. A hidden control in a region is also given to that region, which must
     * already be registered.
     */
    public void addInvisibleControl(FormControl formControl) {
        if(hiddenFormElementsArray == null) {
            hiddenFormElementsArray = new ArrayList<IFormElement>();
        }
        hiddenFormElementsArray.add(formControl);
        int sectionControlID = formControl.getSectionControlID();
        if(sectionControlID > 0) {
            FormRegion region = getFormRegionById(sectionControlID);
            View v = formControl.getInnerLayout();
            if(v instanceof SelectionSharingView) {
                ((SelectionSharingView)v).setHostingFormRegion(region);
            }
            region.addInvisibleControl(formControl);
        }
    }

    /**
     * Returns a new list with the placed elements first, then the hidden ones.
     */
    public ArrayList<IFormElement> getAllFormControls() {
        ArrayList<IFormElement> result = new ArrayList<IFormElement>();
        Iterator<IFormElement> iterator = formElementsArray.iterator();
        while(iterator.hasNext()) {
            IFormElement current = iterator.next();
            result.add(current);
        }
        iterator = hiddenFormElementsArray.iterator();
        while(iterator.hasNext()) {
            IFormElement current = iterator.next();
            result.add(current);
        }
        return result;
    }

    /**
     * Keyed by control name. A hidden control with the same name as a placed one replaces it,
     * since hidden controls are added last.
     */
    public HashMap<String, IFormElement> getAllFormControlsWithName() {
        HashMap<String, IFormElement> result = new HashMap<String, IFormElement>();
        Iterator<IFormElement> iterator = formElementsArray.iterator();
        while(iterator.hasNext()) {
            IFormElement current = iterator.next();
            result.put(current.getControlName(), current);
        }
        iterator = hiddenFormElementsArray.iterator();
        while(iterator.hasNext()) {
            IFormElement current = iterator.next();
            result.put(current.getControlName(), current);
        }
        return result;
    }

    @Override
    public ArrayList<DummyRelativeLayout> getTitleOverlays() {
        return this.titleOverlays;
    }

    /**
     * Links the title holders into a tree. In a hosted view, regions with no parent yet hang under
     * the host view's title. Each region's child regions and hosted views hang under that region's
     * title. The scroll code uses these links to sum the heights of titles pinned above.
     */
    private void setupTitleOverlayRelations() {
        for (FormRegion col : formRegionsArray) {
            if (baseView.host != null
                    && col.dummyTitleView != null
                    && col.dummyTitleView.getDummyParent() == null) {
                col.dummyTitleView.setDummyParent(baseView.dummyTitleView);
                if (baseView.dummyTitleView != null) {
                    baseView.dummyTitleView.setDummyChild(col.dummyTitleView);
                }
            }
            if (col.getChildControls() != null
                    && col.getChildControls().size() > 0) {
                for (IFormElement element : col.getChildControls()) {
                    if (element instanceof FormRegion
                            && ((FormRegion) element).dummyTitleView != null) {
                        ((FormRegion) element).dummyTitleView.setDummyParent(col.dummyTitleView);
                        if (col.dummyTitleView != null) {
                            col.dummyTitleView.setDummyChild(((FormRegion) element).dummyTitleView);
                        }
                    } else if (element instanceof ScreenHostControl
                            && ((ScreenHostControl) element).getBaseView() != null
                            && ((ScreenHostControl) element).getBaseView().dummyTitleView != null) {
                        ((ScreenHostControl) element).getBaseView().dummyTitleView.setDummyParent(col.dummyTitleView);
                        if (col.dummyTitleView != null) {
                            col.dummyTitleView.setDummyChild(((ScreenHostControl) element).getBaseView().dummyTitleView);
                        }
                    }
                }
            }
        }
    }

    /**
     * A hosted view appends its overlays to the parent data view's list, so the outermost view
     * moves them. A top-level view adds each title view to the title frame.
     */
    public void addTitleOverlays() {
        if(titleOverlays != null
                && titleOverlays.size() > 0
                ) {
            if(baseView.host != null
                    && baseView.host.getParentDataView() != null) {
                ArrayList<DummyRelativeLayout> parentOverlays = baseView.host.getParentDataView().getTitleOverlays();
                if(titleOverlays != null) {
                    for(DummyRelativeLayout overlay : titleOverlays) {
                        parentOverlays.add(overlay);
                    }
                }
            } else {
                for(DummyRelativeLayout overlay : titleOverlays) {
                    addDummyToCombination(overlay);
                }
            }
        }
    }
    /**
     * Children are added before their parent, so the parent's title is added later and is drawn
     * above them in the frame. Title views that already have a parent are skipped, so each title
     * is added once.
     */
    private void addDummyToCombination(DummyRelativeLayout overlay) {
        if(combinationOverlayContent != null) {
            ArrayList<DummyRelativeLayout> children = overlay.getDummyChildren();
            for(DummyRelativeLayout child : children) {
                if(child.getTitleView().getParent() == null) {
                    addDummyToCombination(child);
                }
            }
            if(overlay.getTitleView().getParent() == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                combinationOverlayContent.addView(overlay.getTitleView(), params);
            }
        } else {
            PyxisLog.w("Pyxis", "addDummyToCombination was called with no combination overlay, which should be impossible.  If there are no ancestor controls that have no title, then the overlay is not created and used (hack for a very specific bug).  But thensomehow the code determines you need to add an ancestor child, so this is broken.");
        }
    }

    /**
     * Called from prepare after the controls are placed and the scroll wrapping is done, before
     * the title overlays are linked and added.
     */
    protected abstract void onPrepareFinish();

    public BaseView getBaseView() {
        return this.baseView;
    }

    /**
     * Sums, up the chain of hosts, each host's top plus its view's selector tab height and title
     * height. A top-level view returns 0. For example, a host at 300 with a 48 tab and a 60 title
     * inside a top-level view gives 408. A hosted view needs its host's parent data view.
     */
    public int getHostTop() {
        int hostTop = 0;
        if(this.baseView.host != null) {
            int hostHeight = 0;
            int selectorHeight = 0;
            if(this.baseView.host.getBaseView() != null) {
                if(this.baseView.host.getBaseView().dummyTitleView != null) {
                    hostHeight = this.baseView.host.getBaseView().dummyTitleView.getHeight();
                }
                if(this.baseView.host.getBaseView().getSelectorView() != null) {
                    selectorHeight = this.baseView.host.getBaseView().getSelectorView().getTabHeight();
                }
            }
            hostTop += this.baseView.host.getTop() + selectorHeight + hostHeight + (this.baseView.host.getParentDataView().getHostTop());
        }
        return hostTop;
    }
}
