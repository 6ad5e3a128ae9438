/*
 * Builds a collapsible form region: a frame view and an inner region container, plus an optional
 * title bar with an expand/collapse icon, all placed into a parent RelativeDataView. Children
 * arrive through addControl, which records them in add order and by ID, sorts visible ones into
 * left, center and right alignment lists, and passes plain FormControls to the data view for
 * placement. Sizing runs top-down through setMaxWidth and setMaxHeight, which split the available
 * space among children, and bottom-up through setRegionWidth and the private getMeasured* methods,
 * which total the children's sizes. During layout passes setAlignedControls centers controls and,
 * in flow mode, moves overflowing controls onto new rows; it flags parentDataView.setRulesChanged
 * so that another pass runs. The constructor order (IDs, views, prepare, attach) matters, and
 * setCollapsed and setVisibility keep the title, container, children and the parent layout in
 * step.
 */
package com.torbera.NY511.ui.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.menus.ActionItem;
import com.torbera.NY511.ui.views.DummyRelativeLayout;
import com.torbera.NY511.ui.views.ListExplodingRowView;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.ui.views.SelectionSharingView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A region acts as one form element to its parent: getInnerLayout returns the frame container,
 * which carries the element ID, and getInnerControl returns the region container that holds the
 * children.
 */
public class FormRegion extends AbstractFormElement {

	/**
	 * Left indents used by setUp when a label is shown and the style has no left padding: 10 for
	 * always-expanded regions, 7 for the others.
	 */
	private static final int ALWAYS_EXPANDED_REGION_LEFT_PADDING = 10;
	private static final int EXPANDED_REGION_LEFT_PADDING = 7;
	/**
	 * Bottom padding that setUp adds in the same labeled case.
	 */
	private static final int REGION_BOTTOM_PADDING = 4;

	public static final int INNERLAYOUT = 0;
	public static final int INNERCONTROL = 1;
	public static final int HEIGHT = 0;
	public static final int ID = 1;
	/**
	 * Index of the flag in each savedCenterControls entry: 0 means the entry positions the
	 * element's inner layout, 1 means it positions a nested region's container.
	 */
	public static final int LAYOUTFLAG = 5;
	/**
	 * Index of the control ID in each savedCenterControls entry; indexes 0 to 3 hold left, top,
	 * right and bottom.
	 */
	public static final int CONTROLID = 4;
	public static final int INVALID = -1;

	
	/**
	 * Set from the region type. When true, no expander icon or click handler is built, and
	 * setInitialCollapseState does nothing.
	 */
	boolean alwaysExpand;
	/**
	 * True for vertical types. Children are stacked, so heights add up and widths take the
	 * maximum, and LEFT and CENTER children ignore the onRight and onCenter routing.
	 */
	private boolean vertical;
	
	/**
	 * True for the FLOW types. Children that overflow the right bound are moved onto a new row by
	 * setAlignedControls, and width defaults to FILL_PARENT.
	 */
	private boolean flowLayout;
	/**
	 * Set by setAlignedControls after a pass that neither flows nor shifts anything;
	 * isFinishedLayout returns it for flow regions, and flowReset clears it.
	 */
	private boolean isDoneFlowing;

	// used to avoid multiple passes when flowing elements vertically
	private boolean regionBoundsSet;

	// used to determine if a flow layout contains a constrained control
	// i.e. a text field with no layout_width nested in a horizontal layout
	private boolean isConstrained;

	/**
	 * Current collapse state; isExpanded returns its negation.
	 */
	private boolean collapsed;
	/**
	 * The state that setInitialCollapseState applies. reinitialize copies collapsed into it, so a
	 * rebuild keeps what the user chose.
	 */
	private boolean initCollapseState;

	/**
	 * View IDs derived from the config ID in generateIdsFromConfig.
	 */
	private int regionContainerID;
	private int titleTextId;
	private int titleViewId;
	private int titleImageId;
	private int dummyTitleID;

	private String labelText;
	private ImageView titleImage;
	private StyledTextView titleText;
	private SelectionSharingView frameContainer;
	private SelectionSharingView mRegionContainer;
	public DummyRelativeLayout dummyTitleView;
	private RelativeLayout titleView;
	private RelativeLayout.LayoutParams titleParams;

	/**
	 * The center control that was most recently moved to a new row. Horizontal centering skips the
	 * controls before it, and 0 means start from the first center control.
	 */
	private int lastFlowedCenterControlID;
	
	/**
	 * Control IDs of visible children, by alignment bucket, in add order; only setAlignedControls
	 * and isWidthFillParent read them.
	 */
	private ArrayList<Integer> leftAlignedControls =  new ArrayList<Integer>();
	private ArrayList<Integer> centerAlignedControls =  new ArrayList<Integer>();
	private ArrayList<Integer> rightAlignedControls =  new ArrayList<Integer>();

	/**
	 * Every child in add order; most walks in the sizing code treat consecutive children that
	 * share a BELOW anchor as one row.
	 */
	private ArrayList<IFormElement> formElementsArray = new ArrayList<IFormElement>();
	/**
	 * Controls registered through addInvisibleControl. They are not laid out, but
	 * getAllRegionControls includes them for visibility, reset and emptiness checks.
	 */
	private ArrayList<IFormElement> hiddenFormElementsArray = new ArrayList<IFormElement>();
	/**
	 * Lookup by control ID. A later child with the same ID replaces the earlier entry here but
	 * stays in formElementsArray.
	 */
	private HashMap <Integer, IFormElement> formElementsHash = new HashMap<Integer, IFormElement>();

	/**
	 * Positions forced by centering, each {left, top, right, bottom, controlID, flag}, replayed on
	 * later passes because a normal layout pass puts views back where their rules place them.
	 */
	private ArrayList<int[]> savedCenterControls = new ArrayList<int[]>();
	
	/**
	 * Size limits pushed down by the parent; -1 means no limit. init and clearMaxWidthAndHeight
	 * reset them.
	 */
	private int myMaxWidth;
	private int myMaxHeight; 
	/**
	 * Right edge, in parent coordinates, that children may reach; set by setMaxWidth or
	 * setRightBound and read by flow and centering.
	 */
	private int myRightBound;
	/**
	 * Visibility of the region's content (VISIBLE or GONE), kept apart from the title's; it drives
	 * the expander icon and what children receive.
	 */
	private int visibility;
	
	/**
	 * Once a RIGHT child has been added to a horizontal region, every later visible child goes to
	 * the right list. After a CENTER child, later LEFT children go to the center list.
	 */
	private boolean onRight;
	private boolean onCenter;
	/**
	 * Makes setStylePadding apply its extra margin only once per init.
	 */
	private boolean regionPaddingSet;
	
	private int[] lastDrawnBounds;
	/**
	 * Container bounds at the last centering pass, in the order left, top, right, bottom; a change
	 * in left or right discards every saved center position.
	 */
	private int[] savedRegionBounds;
	/**
	 * Frame padding in the order left, top, right, bottom. It is applied as the container's
	 * margins and added to the frame's size; many methods index it directly, so it must not be
	 * null.
	 */
	private int[] framePadding;

	/**
	 * Width the title needs for its text, icon and padding; setRegionWidth never makes the region
	 * narrower than this, up to any max width.
	 */
	private int titleMinWidth;
	/**
	 * Cached by setWidthAndHeightParams; 0 unless the config gives an explicit positive size.
	 */
	private int configHeight;
	private int configWidth;

	private IFormElement previousFocusedChild;

	/**
	 * Region container focus is passed to every direct child through setPyxisFocused.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			setChildrenFocused(hasFocus);
		}
	};

	/**
	 * Attached only when an executor exists, so a click runs the configured action.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			invokeConfiguredAction();
		}
	};
	
	/**
	 * The order matters: IDs must exist before setUp assigns them to views, and setUp must build
	 * the views before addMyViews attaches them to the parent; prepare runs between those two
	 * steps.
	 */
	public FormRegion(BaseActivity page, Control config, RelativeDataView parentView) {
		super(page, config, parentView);
		generateIdsFromConfig();
		setUp();
		prepare();
		addMyViews();
	}

	@Override
	public void init() {

		leftAlignedControls.clear();
		centerAlignedControls.clear();
		rightAlignedControls.clear();
		formElementsArray.clear();
		hiddenFormElementsArray.clear();
		formElementsHash.clear();
		savedCenterControls.clear();
		
		// Restores the step-child chain: the region container owns the frame, and the frame owns
		// the dummy title.
		if (mRegionContainer != null) {
			mRegionContainer.setLayoutParams(createInnerControlParams());
			mRegionContainer.clearStepChildren();
			mRegionContainer.addStepChild(frameContainer);
		}
		
		if (frameContainer != null) {
			frameContainer.setLayoutParams(createLayoutParams());
			frameContainer.clearStepChildren();
			frameContainer.addStepChild(dummyTitleView);
		}
		
		// With false, setFlowed restores the original layout rules if they were recorded.
		setFlowed(false);
		isDoneFlowing = false;
		regionBoundsSet = false;
		isConstrained = false;
		
		lastFlowedCenterControlID = 0;
		
		myMaxWidth = -1;
		myMaxHeight = -1;
		
		onRight = false;
		onCenter = false;
		regionPaddingSet = false;
		visibility = View.VISIBLE;

		// Fresh zeroed arrays. Unless the container has left and right of 0, the first centering
		// pass sees a change in bounds and starts from a clean set of saved positions.
		lastDrawnBounds = new int [4];
		savedRegionBounds = new int[4];
		
	}

	@Override
	public synchronized void dispose() {
		isDisposed = true;
		if (titleView != null) {
			titleView.setBackgroundDrawable(null);
			titleView.setOnClickListener(null);
		}
		dummyTitleView = null;
		titleView = null;
		titleImage = null;
		titleText = null;
		labelText = null;
		if (frameContainer != null) { 
			frameContainer.setBackgroundDrawable(null);
			frameContainer.dispose();
		}
		frameContainer = null;
		titleParams = null;
		if (leftAlignedControls != null) {
			leftAlignedControls.clear();
		}
		leftAlignedControls = null;
		if (centerAlignedControls != null) {
			centerAlignedControls.clear();
		}
		centerAlignedControls = null;
		if (rightAlignedControls != null) {
			rightAlignedControls.clear();
		}
		rightAlignedControls = null;
		if (formElementsArray != null) {
			formElementsArray.clear();
		}
		formElementsArray = null;
		if (hiddenFormElementsArray != null) {
			hiddenFormElementsArray.clear();
		}
		hiddenFormElementsArray = null;
		if (formElementsHash != null) {
			formElementsHash.clear();
		}
		formElementsHash = null;
		if (savedCenterControls != null) {
			savedCenterControls.clear();
		}
		savedCenterControls = null;
		if (mRegionContainer != null) {
			mRegionContainer.setBackgroundDrawable(null);
			mRegionContainer.setOnFocusChangeListener(null);
			mRegionContainer.setOnClickListener(null);
			mRegionContainer.dispose();
		}
		mRegionContainer = null;
		focusListener = null;
		clickListener = null;
		super.dispose();
	}
	
	/*
	 * Get the necc. ids from config objects
	 */
	@Override
	protected void generateIdsFromConfig() {
		// Each derived ID adds a distinct value in the top byte to the base ID. For base ID 0x1234
		// this gives title view 0x02001234, text 0x04001234, image 0x08001234, container
		// 0x10001234 and dummy title 0x20001234. They stay distinct whenever the base ID is below
		// 0x01000000.
		int baseID = controlConfig.getID();
		controlId = baseID;
		titleViewId = (0x02 << 24) + baseID;
		titleTextId = (0x04 << 24) +	baseID;
		titleImageId = (0x08 << 24) + baseID;
		regionContainerID = (0x10 << 24) + baseID;
		dummyTitleID = (0x20 << 24) + baseID;
	}
	
	/**
	 * This is where we create our views
	 * It involves figuring out the layouts we need, section label, as well 
	 * as the layout that will contain the section's nested controls
	 */
	public void setUp() {
		// Runs first because alwaysExpand, set here, decides the left padding below.
		setRegionVisabilityParameters();

		// Only a shown label with zero left padding triggers this. styleConfig is replaced by its
		// clone, which then gets a 10 or 7 left padding and a bottom padding of 4.
		if (controlConfig.getShowLabel() != Enums.EShowLabelMode.HIDE && styleConfig.getPaddingLeft() == 0) {
			styleConfig = styleConfig.clone();
			if (alwaysExpand) {
				styleConfig.setPaddingLeft(ALWAYS_EXPANDED_REGION_LEFT_PADDING);
			} else {
				styleConfig.setPaddingLeft(EXPANDED_REGION_LEFT_PADDING);
			}
			styleConfig.setPaddingBottom(REGION_BOTTOM_PADDING);	
		}

		myMaxWidth = -1;
		myMaxHeight = -1;

		// The frame carries the element's own control ID, so sibling rules such as BELOW and
		// RIGHT_OF that name this element resolve to the frame.
		frameContainer = new SelectionSharingView(activity, this);
		StyleFactory.setBackgroundStyle(frameContainer, 0, 0, 0, true);
		frameContainer.setId(controlId);
		frameContainer.setIsFrameContainer();
		framePadding = controlConfig.getFramePadding();
		
		// Without frame padding the frame draws no border; the title's onDraw draws the label
		// border instead.
		if (!hasFramePadding()) {
			frameContainer.blockBorderDrawing();
		}
		
		mRegionContainer = new SelectionSharingView(activity, this);
		StyleFactory.setBackgroundStyle(mRegionContainer, 0, 0, 0, true);
		mRegionContainer.setId(regionContainerID);
		mRegionContainer.setIsRegionContainer();
		
		// Both views get zero padding; the frame padding is applied later as the container's
		// margins in setRegionWidth, so the measured content sizes stay exact.
		frameContainer.setPadding(0, 0, 0, 0);
		mRegionContainer.setPadding(0, 0, 0, 0);

		// Create action item if necessary
		AbstractFormElement targetControl = null;
		// The target is only handed to the ActionItem; it stays null when no data view exists or
		// nothing matches the configured screen host ID.
		if (parentDataView != null) {			
			targetControl = parentDataView.getFormControlById(controlConfig.getTargetScreenHostID());
		}
		// An executor is created only when the on-click behavior is not COMMAND_NONE; refresh and
		// isActionable depend on whether it is null.
		if ((controlConfig != null) && (controlConfig.getOnClickBehavior() != Enums.EMenuCommand.COMMAND_NONE)) {
			executor = new ActionItem(controlConfig, null, targetControl, activity, this);
		} else {
			executor = null;
		}

		// An actionable region is always focusable and clickable. Otherwise focusability comes
		// from the config, the focus listener is attached only if focusable, and the container is
		// never clickable.
		if (executor != null) {
			mRegionContainer.setFocusable(true);
			mRegionContainer.setClickable(true);
			mRegionContainer.setOnFocusChangeListener(focusListener);
			mRegionContainer.setOnClickListener(clickListener);
		} else {
			mRegionContainer.setFocusable(controlConfig.isFocusable());
			if (controlConfig.isFocusable()) {
				mRegionContainer.setOnFocusChangeListener(focusListener);
			}
			mRegionContainer.setClickable(false);
		}

		// A region that starts invisible hides both frame and container, and its title is not
		// built at all below.
		if (!isVisible()) {
			frameContainer.setVisibility(View.GONE);
			mRegionContainer.setVisibility(View.GONE);
		}

		// The title exists only when the label is shown and the region is visible; otherwise
		// titleView stays null and addMyViews pins the container to the frame's top-left.
		if (controlConfig.getShowLabel() != Enums.EShowLabelMode.HIDE && isVisible()) {
			
			// A RelativeLayout subclass whose onDraw paints the label border before its children,
			// but only when the frame is not drawing a border.
			titleView = new RelativeLayout(activity) {
				@Override
				protected void onDraw(Canvas canvas) {
					if (!hasFramePadding()) {
						// Add label border
						StyleFactory.setBorder(this, 
								canvas, 
								labelStyleConfig.getBorderColor(), 
								labelStyleConfig.getBorderStyle(), 
								true,
								0,
								0,
								0,
								0
								);
					}
					super.onDraw(canvas);
				};
			};
			
			// The dummy title is the view added to the parent data view and the overlay list, and
			// it wraps the real titleView; both get the label style's padding.
			dummyTitleView = new DummyRelativeLayout(activity, titleView, frameContainer, controlConfig.isStickyHeader(), false);
			dummyTitleView.setId(dummyTitleID);
			dummyTitleView.addStatesFromChildren();
			dummyTitleView.setPadding(labelStyleConfig.getPaddingLeft(), 
					labelStyleConfig.getPaddingTop(),
					labelStyleConfig.getPaddingRight(), 
					labelStyleConfig.getPaddingBottom());
			
			titleView.setId(titleViewId);
			titleView.setFocusable(true);
			titleView.addStatesFromChildren();
			titleView.setPadding(labelStyleConfig.getPaddingLeft(), 
					labelStyleConfig.getPaddingTop(),
					labelStyleConfig.getPaddingRight(), 
					labelStyleConfig.getPaddingBottom());

			RelativeLayout imageAndText = new RelativeLayout(activity);
			titleText = new StyledTextView(activity, labelStyleConfig, labelRolloverStyleConfig);
			titleText.setId(titleTextId);
			titleText.setStyle(false);
			// The width fills the parent, and addMyViews adds rules so the title spans the frame's
			// left-to-right edge.
			titleParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT
			);
			
			// Add fixed visual elements (image and label)
			//Do not add the expand/collapse box if the header is always expanded.
			if (!alwaysExpand) {
				
				titleImage = new ImageView(activity);
				titleImage.setId(titleImageId);
				titleImage.setFocusable(true);
				
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
				imageAndText.addView(titleImage, imageParams);

				titleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (collapsed) {
							setCollapsed(false);
						} else {
							setCollapsed(true);
						}
						parentDataView.positionTitleOverlays();
					}
				});
			}

			// The text is vertically centered; with an icon present it sits right of the icon and
			// gets a small scaled padding.
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.CENTER_VERTICAL);
			if (titleImage != null) {
				textParams.addRule(RelativeLayout.RIGHT_OF, titleImage.getId());
				StyleFactory.setPadding(titleText, 0, 0, 0, Utilities.getScaledPixels(2.0F));
			}
			imageAndText.addView(titleText, textParams);
			
			RelativeLayout.LayoutParams titleAndTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Justification places the icon-and-text group in the title bar; any other value adds
			// no rule, which leaves the group at the top-left.
			switch(controlConfig.getJustification()){
			case LEFT:
				titleAndTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			case CENTER:
				titleAndTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			case RIGHT:
				titleAndTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			default:
				break;
			}
			
			// Set section title text
			setDefaultLabelText(controlConfig.getLabelOnly());
			titleView.addView(imageAndText, titleAndTextParams);
			
		} else {
			titleView = null;
		}
	}

	/**
	 * add all of our views to the correct layouts
	 */
	public void addMyViews() {
		
		// Registers the region with the data view before its views are added.
		parentDataView.addRegion(this);
		
		if (titleView != null) {
			// The dummy title overlays the frame's top edge, spanning its left to right; the
			// container then sits below the title and is left-aligned with it.
			titleParams.addRule(RelativeLayout.ALIGN_LEFT, frameContainer.getId());
			titleParams.addRule(RelativeLayout.ALIGN_TOP, frameContainer.getId());
			titleParams.addRule(RelativeLayout.ALIGN_RIGHT, frameContainer.getId());
			parentDataView.addView(dummyTitleView, titleParams);
			ArrayList<DummyRelativeLayout> titleOverlays = parentDataView.getTitleOverlays();
			// The contains check keeps the overlay list from holding the same dummy title twice.
			if (titleOverlays != null && !titleOverlays.contains(dummyTitleView)) {
				dummyTitleView.setImmediateDataView(parentDataView);
				titleOverlays.add(dummyTitleView);
			}
			//Add the widget layout in below the label
			RelativeLayout.LayoutParams regionLayout = createInnerControlParams();
			regionLayout.addRule(RelativeLayout.BELOW, dummyTitleView.getId());
			regionLayout.addRule(RelativeLayout.ALIGN_LEFT, dummyTitleView.getId());
			parentDataView.addView(mRegionContainer, regionLayout);
		} else {
			//The title is invisable so just add in the widget container.
			RelativeLayout.LayoutParams regionLayout = createInnerControlParams();
			// With no title, the container shares the frame's top-left corner.
			regionLayout.addRule(RelativeLayout.ALIGN_LEFT, frameContainer.getId());
			regionLayout.addRule(RelativeLayout.ALIGN_TOP, frameContainer.getId());
			parentDataView.addView(mRegionContainer, regionLayout);
		}
	}
	
	@Override
	public View createInnerField() {
		return mRegionContainer;
	}

	@Override
	protected void createFieldsFromConfig() {
		// The region's value view is its container; visibility is copied from the base element's
		// state.
		value = mRegionContainer;
		visibility = getVisibility();
	}
	
	@Override
	protected void applyLabelStyle() {
		if (hasFramePadding()) {
			applyStyleToView(labelStyleConfig, labelRolloverStyleConfig, frameContainer, null, null);
		} else if (titleView != null) {
			boolean isOnListRow = isInListExplodingRow();
			StyleFactory.setBackgroundStyle(titleView, labelStyleConfig, labelRolloverStyleConfig, null, null, true, isOnListRow);
		}
	}
	
	/**
	 * Applies the configured initial collapse state
	 */
	public void setInitialCollapseState(){
		//Nothing to do for always expanded regions, otherwise set the collapse state
		if (!alwaysExpand && shouldBeVisible()) {
			setCollapsed(initCollapseState);
		}
	}
	
	/**
	 * grab region type from config and set our boolean parameters based on their configured values
	 */
	public void setRegionVisabilityParameters() {
		// Maps the region type onto vertical, flowLayout, alwaysExpand and initCollapseState. For
		// example, FLOW_COLLAPSED sets flowLayout and initCollapseState and leaves vertical alone,
		// so the region starts collapsed with wrapping rows. Types without a case leave all three
		// reset flags false.
		Enums.ERegionType regionType = Enums.ERegionType.convert(controlConfig.getInputMask());
		initCollapseState = false;
		alwaysExpand = false;

		switch(regionType){
		case VERTICAL_COLLAPSED:
			vertical = true;
			initCollapseState = true;
			break;
		case VERTICAL_EXPANDED:
			vertical = true;
			break;
		case VERTICAL_ALWAYSEXPAND:
			vertical = true;
			alwaysExpand = true;
			break;
		case HORIZONTAL_COLLAPSED:
			initCollapseState = true;
			break;
		case HORIZONTAL_ALWAYSEXPAND:
			alwaysExpand = true;
			break;
		case FLOW_COLLAPSED:
			initCollapseState = true;
			flowLayout = true;
			break;
		case FLOW_EXPANDED:
			flowLayout = true;
			break;
		case FLOW_ALWAYSEXPAND:
			alwaysExpand = true;
			flowLayout = true;
			break;
		default:
			break;
		}

		// The live state starts at the configured initial state.
		collapsed = initCollapseState;
	}

	private boolean hasFramePadding() {
		// True when any of the four padding sides is non-zero; framePadding must already be set.
		return (framePadding[0] != 0 || 
				framePadding[1] != 0 || 
				framePadding[2] != 0 || 
				framePadding[3] != 0);
	}
	
	@Override
	public void onSizeChanged(){
	}


	/**
	 * add an IFormElement child to this region
	 * @param elem
	 */
	public void addControl(IFormElement elem) {
		// Default parameters fill the parent's width, which in the two-argument overload also
		// widens a wrapping region container to FILL_PARENT.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		addControl(elem, params);
	}
	
	/**
	 * add an IFormElement child to this region
	 * @param elem
	 * @param params
	 */
	public void addControl(IFormElement elem, RelativeLayout.LayoutParams params) {
		
		// firstControl stays true only when no child added so far has a VISIBLE inner layout; the
		// flag is passed to parentDataView.addControl.
		boolean firstControl = true;
		int size = formElementsArray.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				IFormElement formElement = formElementsArray.get(i);
				if (formElement.getInnerLayout().getVisibility() == View.VISIBLE) {
					firstControl = false;
					break;
				}			
			}
		}
		
		// Every child is recorded and becomes a step child of the container, whether or not it is
		// visible.
		formElementsArray.add(elem);			
		formElementsHash.put(elem.getID(), elem);
		mRegionContainer.addStepChild(elem.getInnerLayout());

		//If the element belongs behind a left, center, or right layout container add the id to the list.
		if(elem.isVisible()){
			int id = elem.getID(); // Control ID used for alignment controls, not widget ID
			switch (elem.getControlConfig().getJustification()) {
				case LEFT:
					if (vertical) {
						leftAlignedControls.add(id);
					} else {
						if (onRight) {
							rightAlignedControls.add(id);
						} else if (onCenter) {
							centerAlignedControls.add(id);
						} else {
							leftAlignedControls.add(id);
						}
					}
					break;
				case CENTER:
					// A horizontal region with centered or right-aligned content must span its
					// parent so there is width to align within.
					if (!vertical) {
						mRegionContainer.getLayoutParams().width = LayoutParams.FILL_PARENT;
					}
					if (vertical) {
						centerAlignedControls.add(id);
					} else {
						if (onRight) {
							rightAlignedControls.add(id);
						} else {
							centerAlignedControls.add(id);
						}
					}
					onCenter = true;
					break;
				case RIGHT:
					if (!vertical) {
						mRegionContainer.getLayoutParams().width = LayoutParams.FILL_PARENT;
					}
					rightAlignedControls.add(id);
					onRight = true;
					break;
				default:
					break;
			}	
		}

		// If the region is hidden, each new child is hidden too. A nested region's title overlay
		// is added straight to the data view (see addMyViews), so it and its title view are hidden
		// separately; a screen host's base view title is treated the same way.
		if (!isVisible()) {
			elem.setHiddenFromParent(true);
			elem.getInnerControl().setVisibility(View.GONE);
			if (elem instanceof FormRegion) {
				if (((FormRegion)elem).dummyTitleView != null) {
					((FormRegion)elem).dummyTitleView.setVisibility(View.GONE);
					((FormRegion)elem).dummyTitleView.getTitleView().setVisibility(View.GONE);
				} 
			} else if (elem instanceof ScreenHostControl) {
				if (((ScreenHostControl)elem).getBaseView() != null &&
						((ScreenHostControl)elem).getBaseView().dummyTitleView != null) {
					((ScreenHostControl)elem).getBaseView().dummyTitleView.setVisibility(View.GONE);
					((ScreenHostControl)elem).getBaseView().dummyTitleView.getTitleView().setVisibility(View.GONE);
				} 
			}
		} else if (!shouldBeVisible()) {
			elem.setHiddenFromParent(true);
		} else {
			elem.setHiddenFromParent(false);
		}
		
		//If the child fills its parent, force a wrapping region to fill its parent as well
		if (params.width == LayoutParams.FILL_PARENT && mRegionContainer.getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
			mRegionContainer.getLayoutParams().width = LayoutParams.FILL_PARENT;
		}
		
		// Only FormControls are placed by the data view here; nested regions attach their own
		// views in their addMyViews.
		if (elem instanceof FormControl) {
			parentDataView.addControl(elem, params, vertical, this, firstControl);
		}

	}
	
	/**
	 * add a FormControl to our collection of hidden controls
	 * @param formControl the control to hide
	 */
	public void addInvisibleControl(IFormElement formControl) {
		// The list is rebuilt if it is null, so this works even after the list was cleared away.
		if (hiddenFormElementsArray == null) {
			hiddenFormElementsArray = new ArrayList<IFormElement>();
		}
		hiddenFormElementsArray.add(formControl);
	}
	
	/**
	 * get the child at the specified index
	 * @param index
	 */
	public View getChild(int index) {
		// Index is in add order and counts hidden-view children; an out-of-range index throws.
		return formElementsArray.get(index).getInnerLayout();
	}
	
	/**
	 * get the number of children of this region
	 */
	public int getFieldCount() {
		return formElementsArray.size();
	}

	@Override
	public int getSectionControlID() {
		return controlConfig.getSectionControlID();
	}

	/**
	 * @param labelOnly sets the label name of the section header 
	 */
	public void setDefaultLabelText(String labelOnly) {
		// Stores the text before setTitleText reads it; setLabel and setValue both route here.
		labelText = labelOnly;
		setTitleText();
	}

	/**
	 * sets the label text in the current view to the currently set label text
	 */
	public void setTitleText(){
		// Does nothing without a title. The icon shows minimized when the content is GONE and
		// maximized otherwise.
		if (titleView != null) {
			if (!alwaysExpand) {
				if (visibility == View.GONE) {
					titleText.setText(labelText);
					if (titleImage != null) {
						titleImage.setBackgroundResource(R.drawable.expander_ic_minimized);
					}
				} else {
					titleText.setText(labelText);
					if (titleImage != null) {
						titleImage.setBackgroundResource(R.drawable.expander_ic_maximized);
					}
				}
			} else {
				titleText.setText(labelText);
			}
			Paint paint = titleText.getPaint();
			// Minimum width is the label plus one space, the text's padding, the icon's measured
			// width and padding, and the label style's left and right padding. For example, 60
			// text + 2 padding + 24 icon + 5 + 5 gives 96. Before the icon has been measured its
			// width counts as 0.
			titleMinWidth = (int)paint.measureText(labelText + " ");
			titleMinWidth += titleText.getPaddingLeft() + titleText.getPaddingRight();
			if (titleImage != null) {
				titleMinWidth += titleImage.getMeasuredWidth()  + titleImage.getPaddingLeft() + titleImage.getPaddingRight();
			}
			// Single-line with an end ellipsis, so a title narrower than the text truncates rather
			// than wraps.
			titleText.setSingleLine();
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			titleMinWidth += labelStyleConfig.getPaddingLeft() + labelStyleConfig.getPaddingRight();
			titleView.setMinimumWidth(titleMinWidth);
		}
	}
	
	@Override
	public void setLabel(String label) {
		setDefaultLabelText(label);
	}

	@Override
	public boolean isExpanded() {
		return !collapsed;
	}
	
	@Override
	public void setExpanded(boolean expanded) {
		setCollapsed(!expanded);
	}
	
	/**
	 * used to hide and show the children of the region if the title bar of the region is clicked
	 */
	public void setCollapsed(boolean shouldCollapse) {
		// The state and the visibility field change even when the region should not be visible;
		// the views change only when it should.
		collapsed = shouldCollapse;

		int previousVisibility = visibility;
		int tempVisiblity = shouldCollapse ? View.GONE : View.VISIBLE;
		
		if (shouldBeVisible()) {
			setVisibility(tempVisiblity, false);
		}		
		visibility = tempVisiblity;
		
		// Update child controls
		ArrayList<IFormElement> children = getChildControls();
		// Nested regions receive the new visibility with their titles included. If a nested region
		// is itself collapsed, its setVisibility returns after showing its title, so its content
		// stays hidden when this region expands.
		for (int ii = 0; ii < children.size(); ii++) {
			IFormElement child = children.get(ii);
			if (child instanceof FormRegion) {
				((FormRegion)child).setVisibility(visibility, true);
			} else {
				child.setVisibility(visibility);
			}
		}

		//the following forces the label to recognize the new text size before the region changes size
		titleMinWidth = Math.max(titleMinWidth, mRegionContainer.getWidth());
		
		// update the screen
		if (previousVisibility != tempVisiblity && parentDataView.isFinishedAddingControls()) {
			parentDataView.relayout();
		}
	}

	@Override
	public void setVisibility(final int visibility) {
		// The base class records the change first; the two-argument overload then updates the
		// title, the frame and the content.
		super.setVisibility(visibility);
		setVisibility(visibility, true);
	}
	
	/**
	 * With includeTitle, the title, dummy title and frame follow the new visibility, and a
	 * collapsed region that is being shown stops there, so its content stays GONE and the stored
	 * visibility is not changed. Without includeTitle, only the content changes, and the stored
	 * visibility and the icon follow it.
	 */
	public void setVisibility(final int visibility, boolean includeTitle) {
		int previousVisibility = this.visibility;

		if (includeTitle) {
			if (titleView != null) {
				titleView.setVisibility(visibility);
			}
			if (dummyTitleView != null) {
				dummyTitleView.setVisibility(visibility);
			}
			frameContainer.setVisibility(visibility);

			if (collapsed && (visibility == View.VISIBLE)) return;
		} else {
			this.visibility = visibility;
			
			if (titleImage != null) {
				if (visibility == View.GONE) {
					titleImage.setBackgroundResource(R.drawable.expander_ic_minimized);
				} else {
					titleImage.setBackgroundResource(R.drawable.expander_ic_maximized);
				}
			}
		}

		mRegionContainer.setVisibility(visibility);
		
		// Children already GONE keep their own state; the others are marked hidden from their
		// parent exactly when the content is GONE.
		ArrayList<IFormElement> allControls = getAllRegionControls();
		for (int i = 0, size = allControls.size(); i < size; i++) {
			IFormElement formElement = allControls.get(i);
			if (formElement.getVisibility() != View.GONE) {
				formElement.setHiddenFromParent((visibility == View.GONE));
			}
		}
		
	    // Sizes are recomputed right away, so a collapsed region reports height 0 before relayout.
	    setRegionWidth();
		//Make sure all of the overlays get redrawn properly.
		parentDataView.invalidate();

		// Compared against the content visibility from before the call.
		if (visibility != previousVisibility && parentDataView.isFinishedAddingControls()) {
			parentDataView.relayout();
		}
	}
	
	protected void resetChildControlsVisibility() {
		// Covers both laid-out and hidden children.
		ArrayList<IFormElement> allControls = getAllRegionControls();
		for (int i = 0, size = allControls.size(); i < size; i++) {
			IFormElement formElement = allControls.get(i);
			formElement.resetVisibility();
		}
	}
	
	@Override
	protected void setConditionallyHidden(boolean conditionallyHidden) {
		boolean oldValue = isConditionallyHidden();
		super.setConditionallyHidden(conditionallyHidden);
		// Children are reset only when the conditional-hidden flag actually flips.
		if (oldValue != isConditionallyHidden()) {
			resetChildControlsVisibility();
		}
	}

	public int getInnerControlID() {
		return regionContainerID;
	}
	
	@Override
	public View getInnerControl() {
		return mRegionContainer;
	}
	
	@Override
	public View getInnerLayout() {
		return frameContainer;
	}

	@Override
	public boolean shouldAlign() {
		return true;
	}
	
	/**
	 * @return the title bar of this region
	 */
	public View getTitle(){
		return titleView;
	}
	
	/**
	 * @return true if this region is a vertical container, false otherwise
	 */
	public boolean isVertical(){
		return vertical;
	}

	/**
	 * @return the ID of the first non-region control in this region, or 0 if there is none
	 */
	public int getFirstControlID() {
		// Depth-first: a plain child returns its ID at once, while a nested region with no plain
		// controls returns 0 and the search moves on. For children [region R holding only an empty
		// region, control 42] the result is 42.
		int size = formElementsArray.size();
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			if (!(formElement instanceof FormRegion)) {
				return formElement.getID();
			} else {
				int firstControlID = ((FormRegion)formElement).getFirstControlID();
				if (firstControlID != 0) {
					return firstControlID;
				}
			}
		}
		return 0;
	}

	/**
	 * 
	 * @return the view of the last control in this region
	 */
	public View getLastControlInnerLayout() {
		// Searches from the end, descending into nested regions, and ignores visibility; returns
		// null when no plain control exists anywhere below.
		for (int i = formElementsArray.size() - 1; i >= 0; i--) {
			if (!(formElementsArray.get(i) instanceof FormRegion)) {
				return formElementsArray.get(i).getInnerLayout();
			} else {
				View v = ((FormRegion)formElementsArray.get(i)).getLastControlInnerLayout();
				if (v != null) return v;
			}
		}
		return null;
	}

	public int getRegionCount() {
		// Counts direct child regions only, not nested ones.
		int regionCount = 0;
		int size = formElementsArray.size();
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			if (formElement instanceof FormRegion) regionCount++;
		}
		return regionCount;
	}
	
	public ArrayList<FormRegion> getRegions() {
		ArrayList<FormRegion> formRegions = new ArrayList<FormRegion>();
		int size = formElementsArray.size();
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			if (formElement instanceof FormRegion) {
				formRegions.add(((FormRegion)formElement));
			}
		}
		return formRegions;
	}

	/**
	 * set the width of this region based on the width requirements of its child controls
	 */
	public void setRegionWidth() {
		// Marks bounds as set until setAlignedControls finishes a pass; areRegionBoundsSet reports
		// this.
		regionBoundsSet = true;
		int size = formElementsArray.size();
		// Any value other than 0 works here, so the first visible child always opens a row;
		// flushing that empty first row adds only zeros.
		int oldAlignTop = -7;
		int maxWidth = 0;
		int maxHeight = 0;
		int currRowHeight = 0;
		int currRowWidth = 0;
		// Consecutive visible children sharing a BELOW anchor form one row: row width sums widths
		// plus margins, and row height is the tallest. Example: A(below 0, 100x30) and B(below 0,
		// 50x40) form row 150x40, then C(below A, 120x20) forms row 120x20, giving width 150 and
		// height 60.
		for(int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			View formView = formElement.getInnerLayout();
			if (!(formView.getVisibility() == View.GONE)) {
				int width = 0;
				int height = 0;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) formView.getLayoutParams();

				int alignTopId = layoutParams.getRules()[RelativeLayout.BELOW];
				if (alignTopId != oldAlignTop) {
					maxWidth = Math.max(maxWidth, currRowWidth);
					currRowWidth = 0;
					maxHeight += currRowHeight;
					currRowHeight = 0;
					oldAlignTop = alignTopId;
				}
				
				// A FILL_PARENT dimension contributes only its margins, since its real size
				// depends on this region.
				if (layoutParams.width != LayoutParams.FILL_PARENT) {
					width = formView.getMeasuredWidth();
				}
				if (layoutParams.height != LayoutParams.FILL_PARENT) {
					height = formView.getMeasuredHeight();
				}
				width = width + layoutParams.leftMargin + layoutParams.rightMargin;
				height = height + layoutParams.bottomMargin + layoutParams.topMargin;
				currRowWidth += width;
				currRowHeight = Math.max(height, currRowHeight);
			}
		}

		maxHeight +=currRowHeight;
		maxWidth = Math.max(currRowWidth, maxWidth);
		
		int configHeight = getConfigHeight();
		int configWidth = getConfigWidth();

		// A configured size replaces the content size, capped by any max already set. For example,
		// content height 60, config 100 and max 80 give 80.
		if (configHeight > 0) {
			if (myMaxHeight > -1) {
				maxHeight = Math.min(myMaxHeight, configHeight);
			} else {
				maxHeight = configHeight;
			}
		} 
		if (configWidth > 0) {
			if (myMaxWidth > -1) {
				maxWidth = Math.min(myMaxWidth, configWidth);
			} else {
				maxWidth = configWidth;
			}
		} 
		//If the region is collapsed then the height is zero.
		if (mRegionContainer.getVisibility() == View.GONE) {
			maxHeight = 0;
		}
		
		//Set the region container size
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams )mRegionContainer.getLayoutParams();
		
		int oldWidth = lp.width;
		int oldHeight = lp.height;
		
		// Fill-parent regions take the full allowed width (the max width when one is set); other
		// regions take their content width, widened to the title's minimum but still capped by the
		// max.
		int maxAllowedWidth = maxWidth;
		if (myMaxWidth > -1) {
			maxAllowedWidth = myMaxWidth;
			maxWidth = Math.min(maxWidth, myMaxWidth);
		}
		if (myMaxHeight > -1) {
			maxHeight = Math.min(maxHeight, myMaxHeight);
		}
		if (dummyTitleView != null) {
			maxWidth = Math.max(maxWidth, titleMinWidth);
			if (myMaxWidth > -1) {
				maxWidth = Math.min(myMaxWidth, maxWidth);
			}
		}
		//Set the width to something reasonable before the layout is done
		if (isWidthFillParent()) {
			// A width equal to the activity width is stored as one pixel less.
			if (maxAllowedWidth == activity.getWidth()) {
				maxAllowedWidth -= 1;
			}
			lp.width = maxAllowedWidth;
		} else {
			lp.width = maxWidth;
		}
		lp.height = maxHeight;


		// The container is remeasured only when its parameters changed; another layout pass is
		// requested only if the new size differs from the last measurement.
		if (oldWidth != lp.width || oldHeight != lp.height) {
			if (mRegionContainer.getMeasuredWidth() != lp.width ||
					mRegionContainer.getMeasuredHeight() != lp.height) {
				parentDataView.setRulesChanged(true);
			}
			int regionWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
			int regionHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY); 
			mRegionContainer.measure(regionWidthMeasureSpec, regionHeightMeasureSpec);
		}

		// The frame is the container plus frame padding on each side, plus the title's height. For
		// example, a 200x100 container with padding {4,6,4,6} and a 30-high title gives a 208x142
		// frame.
		RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frameContainer.getLayoutParams();
		
		frameParams.width = lp.width;
		frameParams.height = lp.height;
		
		if (framePadding != null) {
			int leftPadding = framePadding[0];
			int rightPadding = framePadding[2];
			frameParams.width += leftPadding + rightPadding;
			int bottomPadding = framePadding[3];
			int topPadding = framePadding[1];
			frameParams.height += bottomPadding + topPadding;
			
			//Setting frame padding on the region container so children will have the frame padding.
			lp.leftMargin = leftPadding;
			lp.rightMargin = rightPadding;
			lp.bottomMargin = bottomPadding;
			if (dummyTitleView == null) {
				lp.topMargin = topPadding;	
			} else {
				((RelativeLayout.LayoutParams)dummyTitleView.getLayoutParams()).topMargin = topPadding;
			}
		}		
		if (dummyTitleView != null) {
			frameParams.height += dummyTitleView.getMeasuredHeight();
		}
		int regionWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(frameParams.width, View.MeasureSpec.EXACTLY);
		int regionHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(frameParams.height, View.MeasureSpec.EXACTLY);
		frameContainer.measure(regionWidthMeasureSpec, regionHeightMeasureSpec);
	}

	protected ArrayList<IFormElement> getAllRegionControls() {
		// A new list, laid-out children first and then hidden ones, so callers can walk it while
		// the region changes.
		ArrayList<IFormElement> result = new ArrayList<IFormElement>(); 
		IFormElement current = null;
		for (Iterator<IFormElement> iterator = formElementsArray.iterator(); iterator.hasNext();) {
			current = iterator.next();
			result.add(current);
		}
		for (Iterator<IFormElement> iterator = hiddenFormElementsArray.iterator(); iterator.hasNext();) {
			current = iterator.next();
			result.add(current);
		}
		return result;
	}
	
	public int[] getLastBounds() {
		return lastDrawnBounds;	
	}
	
	/**
	 * returns the id of the lowest child view whose bottom is
	 * above the specified child view
	 * @param controlID the child control to look above
	 * @return the id of the lowest view, or 0 if there is none
	 */
	public int getLowestFlowControlIDBeforeControlID(int controlID) {
		// Returns only the view ID, or 0 when no visible child precedes the given one.
		return getLowestFlowControlIDBeforeControlIDNested(controlID)[1];
	}

	/**
	 * Returns {bottom, viewId} of the lowest visible view before the child with this ID. The
	 * lowest bottom resets whenever the BELOW anchor changes, so the answer comes from the last
	 * row before the target. Example: A bottom 50 and B bottom 80 in one row before C gives B.
	 */
	private int[] getLowestFlowControlIDBeforeControlIDNested(int id) {
		int[] lowestResponse = {0,0};
		int size = formElementsArray.size(); 
		int currentAlignBelow = 0;
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			if (formElement.getID() == id) break;
			View view = formElement.getInnerLayout();
			if (view.getVisibility() != View.GONE) {
				RelativeLayout.LayoutParams viewLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				int[] viewLayoutRules = viewLayoutParams.getRules();
				int thisAlignBelow = viewLayoutRules[RelativeLayout.BELOW];
				if (thisAlignBelow != currentAlignBelow) {
					currentAlignBelow = thisAlignBelow;
					//reset the last lowest control
					lowestResponse[0] = 0;
				}
				int viewHeight = view.getBottom();
				if (viewHeight > lowestResponse[0]) {
					lowestResponse[0] = viewHeight;
					lowestResponse[1] = view.getId();
				}
				// Children of type COLLAPSIBLE_FIELD are cast to FormRegion and searched whole (ID
				// 0), so a deeper view of a nested region can be lower than the region's own
				// frame.
				if(formElement.getControlConfig().getType() ==  Enums.EControlType.COLLAPSIBLE_FIELD) {
					// nest the search into any regions
					int[] regionLowestResponse = ((FormRegion)formElement).getLowestFlowControlIDBeforeControlIDNested(0);
					if (regionLowestResponse[0] > lowestResponse[0]) {
						lowestResponse = regionLowestResponse;
					}
				}
			}
		}
		return lowestResponse;
	}
	
	public FormRegion getPreviousSiblingRegion(int childFormRegionID) {
		// Returns the last child region before the one with this ID, or null if it is the first;
		// if no region matches, the last child region is returned.
		FormRegion previousFormRegion = null;
		int size = formElementsArray.size();
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			if (formElement instanceof FormRegion) {
				FormRegion formRegion = ((FormRegion)formElement);
				if (formRegion.getID() == childFormRegionID) {
					break;
				} else {
					previousFormRegion = formRegion;
				}
			}
		}
		return previousFormRegion;
	}
	
	public void setStylePadding() {
		// Runs once until init: the region's bottom padding (vertical) or right padding
		// (horizontal) is added to the last control's margin, so the padding appears after the
		// content without padding the container.
		if (formElementsArray.size() != 0 && !regionPaddingSet) {
			View bottomView = getLastControlInnerLayout();
			if ((styleConfig != null) && (bottomView != null)) {
				RelativeLayout.LayoutParams bottomViewLayoutParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
				if (vertical && styleConfig.getPaddingBottom() != 0) {
					bottomViewLayoutParams.bottomMargin += styleConfig.getPaddingBottom();
				} else if (!vertical && styleConfig.getPaddingRight() != 0) {
					bottomViewLayoutParams.rightMargin += styleConfig.getPaddingRight();
				}
				bottomView.setLayoutParams(bottomViewLayoutParams);
			}
			regionPaddingSet = true;
		}
	}
	
	@Override
	public Control getControlConfig() {
		return controlConfig;
	}

	/**
	 * @return the configured height, or 0 if none is configured
	 */
	public int getConfigHeight() {	
		return configHeight;
	}

	/**
	 * @return the configured width, or 0 if none is configured
	 */
	public int getConfigWidth() {
		return configWidth;
	}

	public void setMaxHeightAndWidth(int maxWidth) {
		// The height limit is applied only with a configured height while the content is showing.
		int height = getConfigHeight();
		if (height > 0 && mRegionContainer.getVisibility() != View.GONE) {
			setMaxHeight(height, true);
		} else {
			if (controlConfig.getSectionControlID() == 0) {
			}
		}

		// Only top-level regions (section control ID 0) start the width pass; setMaxWidth then
		// recurses into nested regions, and a finished region recomputes its own size.
		if (controlConfig.getSectionControlID() == 0) {
			setMaxWidth(maxWidth, false);
			if (isFinishedLayout()) {
				setRegionWidth();
			}
		}
	}
	
	/**
	 * A configured height wins when its inner height, without the top and bottom frame padding, is
	 * below the request, and it then counts as fromConfig. Example: config 200, padding 5 and 5,
	 * request 250 gives 190 < 250, so the height is 200.
	 */
	public void setMaxHeight(int maxHeight, boolean fromConfig) {
		int configHeight = getConfigHeight(activity, baseConfigHeight, 0);
		if (configHeight < 0) configHeight = 0;

		if (configHeight != 0 &&
				((configHeight - framePadding[1] - framePadding[3]) < maxHeight)) {
			maxHeight = configHeight;
			fromConfig = true;
		}

		// A region never grows past an earlier max height.
		if (myMaxHeight >= 0) {
			maxHeight = Math.min(myMaxHeight, maxHeight);
		}

		if (!fromConfig) {
			// Padding is subtracted only when the result is new. A request of 150 with no prior
			// max gives 140, and a repeat of 150 with max 140 is capped to 140, equals the max and
			// is not reduced again.
			if (myMaxHeight < 0 || (myMaxHeight != maxHeight)) {
				maxHeight = maxHeight - framePadding[1] - framePadding[3];			
			} 
		}

		RelativeLayout.LayoutParams regionParams = (RelativeLayout.LayoutParams) mRegionContainer.getLayoutParams();
		regionParams.height = maxHeight;
		int regionWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mRegionContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
		int regionHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY); 
		mRegionContainer.measure(regionWidthMeasureSpec, regionHeightMeasureSpec);

		// Children of a flow region are sized only once its rows are final.
		if (!flowLayout || isFinishedLayout()) {

			myMaxHeight = maxHeight;
			// The children's budget excludes the region's top and bottom style padding; in flow
			// mode each new row also subtracts the height of the direct child it sits below,
			// floored at 0.
			int childMaxHeight = maxHeight - styleConfig.getPaddingTop() - styleConfig.getPaddingBottom();
			int heightCount = 0;
			int size = formElementsArray.size();
			int lastAlignTopId = -1;


			for (int i = 0; i < size; i++) {
				IFormElement formElement = formElementsArray.get(i);
				if (formElement.getInnerLayout().getVisibility() != View.GONE) {
					LayoutParams layoutParams = (LayoutParams) formElement.getInnerLayout().getLayoutParams();  

					if (flowLayout) {
						int newId = layoutParams.getRules()[RelativeLayout.BELOW];
						if (newId != lastAlignTopId) {
							lastAlignTopId = newId;
							IFormElement ife = getFormElementById(newId);
							if (ife != null) {
								childMaxHeight -= ife.getInnerLayout().getMeasuredHeight();
							}
							if (childMaxHeight < 0) childMaxHeight = 0;
						}
					}


					// In a horizontal region each nested region gets min(its height, budget). In a
					// vertical one they stack: with a budget of 100 and heights 60 then 70, the
					// first gets 60, the second the remaining 40, and any later one gets 0.
					if (formElement instanceof FormRegion) {
						FormRegion formRegion = (FormRegion) formElement;
						int measuredHeight = formRegion.getMeasuredHeight();
						int newHeight = Math.min(measuredHeight, childMaxHeight);
						if (!vertical) {
							formRegion.setMaxHeight(newHeight, false);
						} else if (heightCount + measuredHeight > childMaxHeight) {
							formRegion.setMaxHeight(childMaxHeight - heightCount, false);
							heightCount += childMaxHeight - heightCount;
						} else {
							formRegion.setMaxHeight(measuredHeight, false);
							heightCount += measuredHeight;
						}
					} else {
						AbstractFormElement formControl = (AbstractFormElement) formElement;
						int measuredHeight = formControl.getInnerLayout().getMeasuredHeight();
						int newHeight = Math.min(measuredHeight, childMaxHeight);
						if (!vertical) {
							// In a horizontal region a plain control is remeasured to min(height,
							// budget) only if it fills the parent's width or is taller than the
							// budget; a change in height requests another pass.
							if ((layoutParams.width == LayoutParams.FILL_PARENT) || measuredHeight > childMaxHeight) {
								int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY);
								int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(formControl.getInnerLayout().getMeasuredWidth(), View.MeasureSpec.EXACTLY);
								formControl.getInnerLayout().measure(childWidthMeasureSpec, childHeightMeasureSpec);
								layoutParams.height = newHeight;
								if (newHeight != measuredHeight) {
									parentDataView.setRulesChanged(true);
								}
							}
						} else if (heightCount + measuredHeight > childMaxHeight) {
							int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec((childMaxHeight - heightCount), View.MeasureSpec.EXACTLY);
							int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(formControl.getInnerLayout().getMeasuredWidth(), View.MeasureSpec.EXACTLY);
							formControl.getInnerLayout().measure(childWidthMeasureSpec, childHeightMeasureSpec);
							layoutParams.height = childMaxHeight - heightCount;
							heightCount += childMaxHeight - heightCount;
						} else {
							heightCount += measuredHeight;
						}
						formControl.getInnerLayout().setLayoutParams(layoutParams);
					}
				}
			}
		}

	}

	/**
	 * The region's full height including frame padding, title and style padding, used by parents
	 * when dividing height. A configured height returns only padding plus config; otherwise
	 * children are counted whatever their visibility.
	 */
	private int getMeasuredHeight() {
		int heightCount = 0;
		int size = formElementsArray.size();
		int lastAlignTopId = -1;
		int savedHeightCount = 0;
		int configHeight = getConfigHeight();

		if (configHeight > 0) {
			return framePadding[1] + configHeight + framePadding[3];
		} else {
			
			heightCount = 0;
			for (int i = 0; i < size; i++) {
				IFormElement formElement = formElementsArray.get(i);
				LayoutParams layoutParams = (LayoutParams) formElement.getInnerLayout().getLayoutParams();  

				// In flow mode each row is totalled separately and the rows are summed; otherwise
				// all children count as one group, stacked when vertical and taking the tallest
				// when horizontal.
				if (flowLayout) {
					int newId = layoutParams.getRules()[RelativeLayout.BELOW];
					if (newId != lastAlignTopId) {
						lastAlignTopId = newId;
						savedHeightCount += heightCount;
						heightCount = 0;
					}
				}
				if (formElement instanceof FormRegion) {
					FormRegion formRegion = (FormRegion) formElement;
					if (vertical) {
						heightCount += formRegion.getMeasuredHeight();
					} else {
						heightCount = Math.max(heightCount, formRegion.getMeasuredHeight());
					}
				} else {
					AbstractFormElement formControl = (AbstractFormElement) formElement;
					if (vertical) {
						heightCount += formControl.getInnerLayout().getMeasuredHeight(); 
					} else {
						heightCount = Math.max(heightCount, formControl.getInnerLayout().getMeasuredHeight()); 
					}
				}
			}
			savedHeightCount += heightCount;
			if (dummyTitleView != null) {
				savedHeightCount += dummyTitleView.getMeasuredHeight();
			} 

			return framePadding[1] + savedHeightCount + framePadding[3] + styleConfig.getPaddingTop() + styleConfig.getPaddingBottom();
		}
	}
	
	public void setRightBound(int rightBound) {
		myRightBound = rightBound;
	}
	
	/**
	 * A configured width wins when its inner width is below the request. It is then capped to the
	 * screen, for example activity 480, config 500 and padding 10 and 10 give min(500, 460) = 460.
	 * A non-config width loses the frame padding only when it is a new value.
	 */
	public void setMaxWidth(int maxWidth, boolean fromConfig) {
		int configWidth = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, 0);
		if (configWidth < 0) configWidth = 0;

		if (configWidth != 0 && 
				(configWidth - framePadding[0] - framePadding[2] < maxWidth)) {
			maxWidth = configWidth;
			fromConfig = true;
		}

		if (myMaxWidth >= 0) {
			maxWidth = Math.min(myMaxWidth, maxWidth);
		}

		if (!fromConfig) {

			if (myMaxWidth < 0 || (myMaxWidth != maxWidth)) {
				maxWidth = maxWidth - framePadding[0] - framePadding[2];			
			} 
		} else {
            maxWidth = Math.min(maxWidth, activity.getWidth() - framePadding[0] - framePadding[2]);
        }
		// Once layout is final the content height is recomputed without the title; before that the
		// current measurement is kept.
		int regionHeight = (isFinishedLayout() ? (getMeasuredHeight() - (dummyTitleView != null ? dummyTitleView.getMeasuredHeight() : 0)): mRegionContainer.getMeasuredHeight());
		int regionWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
		int regionHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(regionHeight, View.MeasureSpec.EXACTLY);
		mRegionContainer.measure(regionWidthMeasureSpec, regionHeightMeasureSpec);


		// The right bound that flowing and centering read is the container's left edge plus the
		// new width.
		myRightBound = mRegionContainer.getLeft() + maxWidth;
		myMaxWidth = maxWidth;
		if (!flowLayout || isFinishedLayout()) {
			// The children's budget excludes the style padding; in flow mode each row starts again
			// from zero width.
			int childMaxWidth = maxWidth - styleConfig.getPaddingLeft() - styleConfig.getPaddingRight();
			int widthCount = 0;
			int size = formElementsArray.size(); 
			int lastAlignTopId = -1;

			for (int i = 0; i < size; i++) {
				IFormElement formElement = formElementsArray.get(i);

				if (!(formElement.getInnerLayout().getVisibility() == View.GONE)) {
					boolean lastElement = (formElementsArray.indexOf(formElement) == formElementsArray.size() - 1);
					LayoutParams layoutParams = (LayoutParams) formElement.getInnerLayout().getLayoutParams();  

					if (flowLayout) {
						int newId = layoutParams.getRules()[RelativeLayout.BELOW];
						if (newId != lastAlignTopId) {
							lastAlignTopId = newId;
							widthCount = 0;
						}
					}
					// Nested regions: in a vertical region each gets the full budget. Horizontally
					// they pack left to right, and the last one or an overflowing one gets the
					// rest. Budget 300 with widths 120, 100, 150 gives 120, 100, then 80, and
					// isConstrained is set because 220 + 150 > 300.
					if (formElement instanceof FormRegion) {
						FormRegion formRegion = (FormRegion) formElement;
						int measuredWidth = 0;
						// A fill-parent nested region is sized to whatever remains in the current
						// row.
						if (formRegion.isWidthFillParent()) {
							measuredWidth = childMaxWidth - widthCount;
						} else {
							measuredWidth = formRegion.getMeasuredWidth();
						}
						if (vertical) {
							formRegion.setMaxWidth(childMaxWidth, false);
						} else if (widthCount + measuredWidth <= childMaxWidth && !(lastElement)) {
							formRegion.setMaxWidth(measuredWidth, false);
							widthCount += measuredWidth;
						} else {
							if (widthCount + measuredWidth > childMaxWidth) {
								isConstrained = true;
							} 
							formRegion.setMaxWidth(childMaxWidth - widthCount, false);
							widthCount += childMaxWidth - widthCount; 
						}
						if (formRegion.isFinishedLayout()) {
							formRegion.setRegionWidth();
						}
					} else {

						AbstractFormElement formControl = (AbstractFormElement) formElement;
						View innerLayout = formControl.getInnerLayout();
						int measuredWidth = innerLayout.getMeasuredWidth();
						// A plain control that is not fill-parent in a horizontal region keeps its
						// width if it fits; otherwise it is remeasured to the remaining width and
						// marked constrained when it overflowed.
						if (!vertical && layoutParams.width != LayoutParams.FILL_PARENT) {
							if ((widthCount + measuredWidth <= childMaxWidth) && (!lastElement || (layoutParams.width != LayoutParams.FILL_PARENT))) {
								widthCount += measuredWidth;
							} else {
								if (widthCount + measuredWidth > childMaxWidth) {
									isConstrained = true;
								} 
								int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec((childMaxWidth - widthCount), View.MeasureSpec.EXACTLY);
								int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
										innerLayout.getMeasuredHeight(), 
										View.MeasureSpec.EXACTLY);
								innerLayout.measure(childWidthMeasureSpec, childHeightMeasureSpec);
								layoutParams.width = childMaxWidth - widthCount;
								widthCount +=  childMaxWidth - widthCount;
							} 
						} else if ((layoutParams.width == LayoutParams.FILL_PARENT) || measuredWidth > childMaxWidth) {
							if (measuredWidth > childMaxWidth && layoutParams.width != LayoutParams.FILL_PARENT) {
								isConstrained = true;
							}
							int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(childMaxWidth, View.MeasureSpec.EXACTLY);
							int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
									innerLayout.getMeasuredHeight(), 
									View.MeasureSpec.EXACTLY);
							innerLayout.measure(childWidthMeasureSpec, childHeightMeasureSpec);
							layoutParams.width = childMaxWidth;
						}

					}
				}
			}
		} 
	}

	/**
	 * The region's natural width including frame and style padding. Fill-parent children add
	 * nothing. Vertical regions take the widest child, horizontal ones the sum, flow rows keep the
	 * widest row, and the title's minimum width is a floor.
	 */
	private int getMeasuredWidth() {
		int widthCount = 0;
		int size = formElementsArray.size();
		int lastAlignTopId = -1;
		int savedWidthCount = 0;
		int configWidth = getConfigWidth();

		if (configWidth > 0) {
			return framePadding[0] + configWidth + framePadding[2];
		} else {
			widthCount = 0;
			for (int i = 0; i < size; i++) {
				IFormElement formElement = formElementsArray.get(i);
				LayoutParams layoutParams = (LayoutParams) formElement.getInnerLayout().getLayoutParams();

				if (flowLayout) {
					int newId = layoutParams.getRules()[RelativeLayout.BELOW];
					if (newId != lastAlignTopId) {
						lastAlignTopId = newId;
						savedWidthCount = Math.max(widthCount, savedWidthCount);
						widthCount = 0;
					} 
				}

				if (!formElement.isWidthFillParent()) {
					if (formElement instanceof FormRegion) {
						FormRegion formRegion = (FormRegion) formElement;
						if (vertical) {
							widthCount = Math.max(widthCount, formRegion.getMeasuredWidth()); 
						} else {
							widthCount += formRegion.getMeasuredWidth();
						}
					} else {
						AbstractFormElement formControl = (AbstractFormElement) formElement;
						if (vertical) {
							widthCount = Math.max(widthCount, formControl.getInnerLayout().getMeasuredWidth()); 
						} else {
							widthCount += formControl.getInnerLayout().getMeasuredWidth();
						}
					}
				}
			}
			int widthMax = Math.max(widthCount, savedWidthCount);
			if (dummyTitleView != null) {
				widthMax = Math.max(widthMax, titleMinWidth);
			} 
			return framePadding[0] + widthMax + framePadding[2] + styleConfig.getPaddingLeft() + styleConfig.getPaddingRight();
		}

	}

	@Override
	public StyleConfig getStyleConfig() {
		return styleConfig;
	}

	@Override
	public RelativeLayout.LayoutParams createInnerControlParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		setWidthAndHeightParams(params);

		return params;
	}

	@Override
	public RelativeLayout.LayoutParams createLayoutParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		return params;
	}

	@Override
	public void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
		int defaultHeight = LayoutParams.WRAP_CONTENT;
		RelativeDataView parentDataView = getParentDataView();
		if ((parentDataView != null) && parentDataView instanceof ListExplodingRowView) {
			ListGridView listView = ((ListExplodingRowView)parentDataView).getListView();
			if (listView != null) {
				if (listView.getUseMeasuredHeight() && getInnerLayout().getMeasuredHeight() > 0) {
					defaultHeight = getInnerLayout().getMeasuredHeight();	
				}
			}
		}
		params.height = getConfigHeight(activity, baseConfigHeight, defaultHeight);
		configHeight = params.height < 0 ? 0 : params.height;
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, (flowLayout ? LayoutParams.FILL_PARENT :LayoutParams.WRAP_CONTENT));
		configWidth = params.width < 0 ? 0 : params.width;
	}
	
	public boolean isFirstElement() {
		// True when no child's inner layout is VISIBLE; INVISIBLE and GONE both count as absent.
		if (formElementsArray.size() != 0) {
			for (int i = 0, size = formElementsArray.size(); i < size; i++) {
				IFormElement formElement = formElementsArray.get(i);
				View v = formElement.getInnerLayout();
				if ((v) != null) {
					if (v.getVisibility() == View.VISIBLE) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	public int getFirstViewID() {
		// The ID of the first child whose inner layout is VISIBLE, or 0; shouldFlowThisElement
		// uses it so the first visible child never moves to a new row.
		if (formElementsArray.size() > 0) {
			int size = formElementsArray.size();
			for (int i = 0; i < size; i++) {
				IFormElement formElement = formElementsArray.get(i);
				if (formElement.getInnerLayout().getVisibility() == View.VISIBLE) {
					return formElement.getID();
				}
			}
		}
		return 0;
	}
	
	/**
	 * Runs on each layout pass. Any child whose layout is not finished aborts the pass with a
	 * request for another one, and at most one control is flowed per call. isDone stays true only
	 * if nothing was flowed or shifted in the center phase.
	 */
	public void setAlignedControls(){
		boolean isDone = true;
		int lastAlignedTop = -1;
		int size;
		int i;
		//left controls
		if(leftAlignedControls.size() > 0 && !vertical && (flowLayout || centerAlignedControls.size() > 0)){
			//Only worry about the left if we are about to be centered.
			size = leftAlignedControls.size();
			for(i = 0; i < size; i++){
				int leftControlID = leftAlignedControls.get(i);
				IFormElement formElement = getFormElementById(leftControlID);		
				if (!(formElement).isFinishedLayout()) {
					parentDataView.setRulesChanged(true);
					return;
				}
				int rightBoundary = formElement.getInnerLayoutRightBound();
				if(shouldFlowThisElement(formElement, rightBoundary) && flowElement(formElement)){
						return;
				} else {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)formElement.getInnerLayout().getLayoutParams();
					lastAlignedTop = params.getRules()[RelativeLayout.ALIGN_TOP];
				}
			}
		}
		//center controls
		if(centerAlignedControls.size() > 0){
			//only if the parent region changes width all the children are not held and therefore should be relaid out.
			if( savedRegionBounds[0] != mRegionContainer.getLeft() ||
				savedRegionBounds[2] != mRegionContainer.getRight()
					) {
				relayoutCenterAlignedControls();
				parentDataView.setRulesChanged(true);
			}
			
			savedRegionBounds[0] = mRegionContainer.getLeft();
			savedRegionBounds[1] = mRegionContainer.getTop();
			savedRegionBounds[2] = mRegionContainer.getRight();
			savedRegionBounds[3] = mRegionContainer.getBottom();
			//if a control width changes all controls should be relaid out
			size = savedCenterControls.size();
			// One centered control whose width changed discards all saved positions; otherwise
			// each saved horizontal span is laid out again, keeping the current top and bottom,
			// and a nested region's children are shifted to match.
			boolean relayout = false;
			for (i = 0; i < size; i++) {
				int[] dimensions = savedCenterControls.get(i);
				
				IFormElement formElement = getFormElementById(dimensions[CONTROLID]);
				View view;
				if (dimensions[LAYOUTFLAG] == 0) {
					view = formElement.getInnerLayout();
				} else {
					view = formElement.getInnerControl();
				}
				
				if ((dimensions[2] - dimensions[0]) != (view.getRight() - view.getLeft())) {
					relayoutCenterAlignedControls();
					relayout = true;
					break;
				}
			}
			if (!relayout) {
				for (i = 0; i < size; i++) {
					int[] dimensions = savedCenterControls.get(i);
					IFormElement formElement = getFormElementById(dimensions[CONTROLID]);
					View view;
					if (dimensions[LAYOUTFLAG] == 0) {
						view = formElement.getInnerLayout();
					} else {
						view = formElement.getInnerControl();
						((FormRegion)formElement).layoutControlsWithOffset(dimensions[0] - view.getLeft());
					}
					view.layout(dimensions[0], view.getTop(), dimensions[2], view.getBottom());
				}
			}
			// Vertical centering handles each control on its own: x = container left + left
			// padding + (inner width - view width) / 2. With left 0, width 320, padding 10 and 10
			// and a 100-wide view, x = 10 + (300 - 100) / 2 = 110.
			if(vertical){
				size = centerAlignedControls.size();
				for(i = 0; i < size; i++){
					int centerControlID = centerAlignedControls.get(i);
					if(!savedCenterControlsContains(centerControlID)){
						IFormElement formElement = getFormElementById(centerControlID);
						View currentView = formElement.getInnerLayout();
						LayoutParams currentLayoutParams = (LayoutParams)currentView.getLayoutParams();
						
						if (!(formElement).isFinishedLayout()) {
							parentDataView.setRulesChanged(true);
							return;
						}
						
						//Figure out where to put the view
						int currentPosition = mRegionContainer.getLeft()  + styleConfig.getPaddingLeft() + 
								((mRegionContainer.getWidth() - styleConfig.getPaddingLeft() - styleConfig.getPaddingRight() - currentView.getWidth())) / 2;
						// Only a view whose left edge, less its margin, is off target is moved;
						// its new span is saved so later passes can repeat it.
						if (currentView.getLeft() - currentLayoutParams.leftMargin != currentPosition) {
							// offset used to layout any region children
							int xOffset = currentPosition - currentView.getLeft();
							// create a int[] with all the new bounds values so we can retain values in the layout function if it is called but the program hasn't updates the layout yet
							int[] dimensions = new int[] {currentPosition, currentView.getTop(), currentView.getWidth() + currentPosition, currentView.getBottom(), centerControlID,0};
							savedCenterControls.add(dimensions);
							currentView.layout(dimensions[0], dimensions[1], dimensions[2], dimensions[3]);
							// A nested region's container is moved by the same offset as its
							// frame, and its children follow through layoutControlsWithOffset.
							if (formElement instanceof FormRegion) {
								FormRegion formRegion = (FormRegion) formElement;
								View elementRegionContainer = formRegion.getInnerControl();
								int regionCurrentPosition = elementRegionContainer.getLeft() + xOffset;
								int[] regionDimensions = new int[] {regionCurrentPosition, elementRegionContainer.getTop(), elementRegionContainer.getRight() + xOffset, elementRegionContainer.getBottom(), centerControlID, 1};
								savedCenterControls.add(regionDimensions);
								elementRegionContainer.layout(regionDimensions[0], regionDimensions[1], regionDimensions[2], regionDimensions[3]);
								((FormRegion)formElement).layoutControlsWithOffset(dimensions[0] - elementRegionContainer.getLeft());
							}
							parentDataView.setRulesChanged(true);
						}
					}	
				}
			} else {
				// Horizontal centering treats the centered controls as one group centered within
				// myRightBound rather than the container's current width, starting from the last
				// flowed control.
				int startPosition = 0;
				boolean startLayingOut = false;
				int tenativeControlsWidth = 0;
				int tenativeStartPosition = 0;
				int rightBoundary = 0; 
				int pretendRegionWidth = myRightBound - mRegionContainer.getLeft();
				View firstView = null;
				
				int previousControlID = 0;

				int oldRightPos = 0;
				int currentPosition = 0;
				int centerControlsWidth = 0;
				
				if (lastFlowedCenterControlID == 0) {
					startLayingOut = true;
				}
				
				int minStartPosition = mRegionContainer.getLeft() + styleConfig.getPaddingLeft();
				
				size = centerAlignedControls.size();
				for(i = 0; i < size; i++){
					int centerControlID = centerAlignedControls.get(i);
					if (centerControlID == lastFlowedCenterControlID) {
						startLayingOut = true;
					}
					if (!startLayingOut) continue;
					if(!savedCenterControlsContains(centerControlID)){
						IFormElement formElement = getFormElementById(centerControlID);
						if (!(formElement).isFinishedLayout()) {
							parentDataView.setRulesChanged(true);
							return;
						}
						View innerLayout = formElement.getInnerLayout();
						int formElementWidth = innerLayout.getWidth();
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) innerLayout.getLayoutParams();
						int thisTop = params.getRules()[RelativeLayout.ALIGN_TOP];
						if (thisTop != lastAlignedTop) {
							lastAlignedTop = thisTop;
						}
						
						// Each control widens the group, and the start is recomputed and clamped
						// to the padded left edge. With width 320, no padding and widths 100 then
						// 80, the start goes from 110 to 70.
						tenativeControlsWidth = centerControlsWidth + formElementWidth;
						tenativeStartPosition = mRegionContainer.getLeft() + styleConfig.getPaddingLeft() + 
								((pretendRegionWidth - styleConfig.getPaddingLeft() - styleConfig.getPaddingRight() - tenativeControlsWidth)) / 2;
						if (tenativeStartPosition < minStartPosition) {
							tenativeStartPosition = minStartPosition;
						}
						
						//make sure the region can contain the elements of the related container
						rightBoundary = tenativeStartPosition + tenativeControlsWidth;
						// If the group's right edge would make this control flow, it is moved to a
						// new row and remembered, and the next pass centers again from it.
						if(shouldFlowThisElement(formElement,rightBoundary)){
							lastFlowedCenterControlID = 	centerControlID;
							flowElement(formElement);
							isDone = false;
							break;
						} else {
							centerControlsWidth = tenativeControlsWidth;
							startPosition = tenativeStartPosition;
							if (firstView == null) firstView = innerLayout;
					    }
					}	
				}
				// Shift the centered controls if the first one is not at its computed start position
				if(firstView != null && (firstView.getLeft() - ((LayoutParams)firstView.getLayoutParams()).leftMargin) != startPosition) {
					currentPosition = startPosition;
					startLayingOut = false;
					size = centerAlignedControls.size();
					for(i = 0; i < size; i++){
						int centerControlID = centerAlignedControls.get(i);
				
						IFormElement formElement = getFormElementById(centerControlID);
						View currentView = formElement.getInnerLayout();
						LayoutParams currentLayoutParams = (LayoutParams) currentView.getLayoutParams();	
						
						// The first view of this pass is the control flowed last time, so position
						// tracking restarts at the group's start.
						if (currentView == firstView && lastFlowedCenterControlID == centerControlID) {
							previousControlID = 0;
							oldRightPos = 0;
							currentPosition = startPosition;
						}
						
						//Figure out where to put the view
						if (previousControlID != 0) {
							View lastView = parentDataView.findViewById(previousControlID);
							int lastControlsShift = (lastView.getRight() - oldRightPos);
							currentPosition = currentView.getLeft() + lastControlsShift;
						}
						
						
						previousControlID = centerControlID;
						oldRightPos = currentView.getRight() + currentLayoutParams.rightMargin ;
						
						if (currentView == firstView) {
							startLayingOut = true;
						}  else {
							if (!(startLayingOut)) continue;
							// Reaching the last flowed control after the first view means the next
							// row begins, so shifting stops.
							if (centerControlID == lastFlowedCenterControlID) {
								break;
							}
						}
						isDone = false;
						
						if(currentView.getLeft() - currentLayoutParams.leftMargin != currentPosition) {
						
							// offset used to layout any region children
							int xOffset = currentPosition - currentView.getLeft();
							// create a int[] with all the new bounds values so we can retain values in the layout function  if it is called but the program hasn't updates the layout yet
							int[] dimensions = new int[] {currentPosition, currentView.getTop(), currentView.getWidth() + currentPosition, currentView.getBottom(), centerControlID, 0};
							savedCenterControls.add(dimensions);
							currentView.layout(dimensions[0], dimensions[1], dimensions[2], dimensions[3]);
							if (formElement instanceof FormRegion) {
								FormRegion formRegion = (FormRegion) formElement;
								View elementRegionContainer = formRegion.getInnerControl();
								int regionCurrentPosition = elementRegionContainer.getLeft() + xOffset;
								int[] regionDimensions = new int[] {regionCurrentPosition, elementRegionContainer.getTop(), elementRegionContainer.getRight() + xOffset, elementRegionContainer.getBottom(), centerControlID, 1};
								savedCenterControls.add(regionDimensions);
								elementRegionContainer.layout(regionDimensions[0], regionDimensions[1], regionDimensions[2], regionDimensions[3]);
								((FormRegion)formElement).layoutControlsWithOffset(dimensions[0] - elementRegionContainer.getLeft());
							}
							parentDataView.setRulesChanged(true);
						} 
					}
				}
			}
		}
		
		//right controls
		if(rightAlignedControls.size() > 0){
		}
		
		// A pass with no flow and no shift finishes the region: a flow region tells the data view
		// the first time it finishes, and bounds may be set again. Otherwise the data view is told
		// that flowing continues.
		if(isDone){
			if (!isDoneFlowing && flowLayout) {  
			    parentDataView.setRegionJustFinished();
			}
			isDoneFlowing = true;
			regionBoundsSet = false;
		} else {
			parentDataView.setFlowingIsNotFinished();
		}
	}
		
	/**
	 * Moves every descendant sideways by offset, keeping width and vertical position; nested
	 * regions move both frame and container, then recurse.
	 */
	private void layoutControlsWithOffset(int offset) {
		int size = formElementsArray.size();
		for(int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			if (formElement instanceof FormRegion) {
				View frameContainer = formElement.getInnerLayout();
				int frameStartingPosition = frameContainer.getLeft() + offset;
				frameContainer.layout(frameStartingPosition, frameContainer.getTop(), frameContainer.getWidth() + frameStartingPosition, frameContainer.getBottom());
				View elementRegionContainer = formElement.getInnerControl();
				int regionStartingPosition = elementRegionContainer.getLeft() + offset;
				elementRegionContainer.layout(regionStartingPosition, elementRegionContainer.getTop(), elementRegionContainer.getWidth() + regionStartingPosition, elementRegionContainer.getBottom());
				((FormRegion)formElement).layoutControlsWithOffset(offset);
			} else {
				View innerLayout = formElement.getInnerLayout();
				int startingPosition = innerLayout.getLeft() + offset;
				innerLayout.layout(startingPosition, innerLayout.getTop(), innerLayout.getWidth() + startingPosition, innerLayout.getBottom());
			}
		}
	}
	
	/**
	 * Unflows each centered control. A control that loses its ALIGN_LEFT rule is placed right
	 * after its RIGHT_OF neighbor at once; then saved positions and the resume point are cleared
	 * so centering starts over.
	 */
	private void relayoutCenterAlignedControls(){
		int size = centerAlignedControls.size();
		for(int i = 0; i < size; i++){
			int controlID = centerAlignedControls.get(i);
			IFormElement formElement = getFormElementById(controlID);
			View currentView = formElement.getInnerLayout();
			LayoutParams layoutParams = (LayoutParams)currentView.getLayoutParams();
			int[] oldRules = layoutParams.getRules();
			formElement.setFlowed(false);
			layoutParams = (LayoutParams)currentView.getLayoutParams();
			int[] newRules = layoutParams.getRules();
			if(oldRules[RelativeLayout.ALIGN_LEFT] != 0 && newRules[RelativeLayout.ALIGN_LEFT] == 0){
				int otherControlID = newRules[RelativeLayout.RIGHT_OF];
				if (otherControlID != 0) {
					View relatedView = parentDataView.findViewById(otherControlID);
					if (relatedView != null) {
						LayoutParams relatedLayoutParams = (LayoutParams)relatedView.getLayoutParams();
						int right = relatedView.getRight() + relatedLayoutParams.rightMargin;
						int left = (right + currentView.getWidth());
						int top = currentView.getTop();
						int bottom = currentView.getBottom();
						currentView.layout(right, top, left, bottom);
					}
				}
            }
		}
		savedCenterControls.clear();
		lastFlowedCenterControlID = 0;
	}
	
	
	/**
	 * True from setRegionWidth until setAlignedControls completes a pass.
	 */
	public boolean areRegionBoundsSet() {
		return regionBoundsSet;
	}
	
	/**
	 * Linear scan on the control ID slot; a control can appear twice, once for the frame and once
	 * for a nested container.
	 */
	private boolean savedCenterControlsContains(int centerControlID) {
		boolean found = false;
		int size = savedCenterControls.size();
		for (int i = 0; i < size; i++) {
			if (savedCenterControls.get(i)[CONTROLID] == centerControlID) {
				found = true;
				break;
			}
		}
		return found;
	}

	
	/**
	 * Only flow regions move elements, and never one already flowed or the first visible child. An
	 * element flows when its right edge reaches the padded right bound and it has a config width
	 * not ending exactly there, is constrained, or has a config width above its measured width.
	 * Otherwise it flows when its right edge passes the screen or it starts at or past the bound.
	 */
	private boolean shouldFlowThisElement(IFormElement formElement, int rightBound) {
		boolean shouldFlow = false;
		if (flowLayout && !formElement.hasBeenFlowed() && getFirstViewID() != formElement.getID()) {
			int myRegionRightBound = myRightBound - styleConfig.getPaddingRight();
			boolean overFlowsBounds = (rightBound >= myRegionRightBound);
			boolean subelementHasConfigWidth = formElement.hasConfigWidth();
			boolean subelementWidthGreaterThanScreen = rightBound > activity.getWidth();
			boolean startsAfterRegion = formElement.getInnerLayout().getLeft() >= myRegionRightBound;
			int  configWidth = FormFactory.getConfigWidth(activity, formElement.getBaseConfigWidth(), formElement.getControlConfig(), 0);
			boolean elementIsConstrained = formElement.isConstrained();
			if (overFlowsBounds && 
					((subelementHasConfigWidth && (rightBound != myRegionRightBound)) || 
					elementIsConstrained ||
					(subelementHasConfigWidth && configWidth > formElement.getInnerLayout().getMeasuredWidth())))  {
				shouldFlow = true;
			} else {	
				if (subelementWidthGreaterThanScreen || startsAfterRegion) {
					shouldFlow = true;
				}
			}
		}
		return shouldFlow;
	}
	
	public IFormElement getFormElementById(int formElementID) {
		// Returns null for an unknown ID or an empty map.
		return (formElementsHash.size() > 0 ? formElementsHash.get(formElementID) : null);
	}
	
	/**
	 * Always returns true. The element gets fresh parameters that keep its old rules except
	 * ALIGN_TOP and RIGHT_OF, align left with the region container, sit BELOW the lowest earlier
	 * view and take the style's left padding as margin.
	 */
	private boolean flowElement(IFormElement formElement) {
		parentDataView.setElementsFlowedThisPass();
		formElement.setFlowed(true);
		isConstrained = false;
		View innerLayout = formElement.getInnerLayout();
		if (innerLayout != null) {
			RelativeLayout.LayoutParams oldLayoutParams = (RelativeLayout.LayoutParams) innerLayout.getLayoutParams();
			RelativeLayout.LayoutParams newLayoutParams = formElement.createLayoutParams();
			// Elements of type COLLAPSIBLE_FIELD are cast to FormRegion so their configured size
			// carries over to the new parameters.
			if (formElement.getControlConfig().getType() == Enums.EControlType.COLLAPSIBLE_FIELD) {
				((FormRegion)formElement).setWidthAndHeightParams(newLayoutParams);
			}
			int[] oldRules = oldLayoutParams.getRules();
			for (int i = 0; i < oldRules.length; i++) {
				// The change comes from reordering so the align top does not apply
				if (oldRules[i] != 0 && i != RelativeLayout.ALIGN_TOP && i != RelativeLayout.RIGHT_OF) {
					newLayoutParams.addRule(i, oldRules[i]);
				}
			}
			newLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, getInnerControlID());
			int lowestControlID = getLowestFlowControlIDBeforeControlID(formElement.getID());
			newLayoutParams.addRule(RelativeLayout.BELOW, lowestControlID);
			newLayoutParams.setMargins(styleConfig.getPaddingLeft(), 0, 0, 0);
			parentDataView.setRulesChanged(true);
			
			// This must run before the new parameters are set, because flowControlsAfterID reads
			// the element's old BELOW anchor to find its row.
			flowControlsAfterID(formElement.getID(), lowestControlID);
			innerLayout.setLayoutParams(newLayoutParams);
		}
		return true;
	}
	
	/**
	 * The element before the flowed one gets the style's right padding as its row's end margin.
	 * Later elements in the old row move under the same lowest view, losing ALIGN_TOP and top
	 * margin but keeping RIGHT_OF, so they trail the flowed element; the first element from
	 * another row stops the walk.
	 */
	public void flowControlsAfterID(int id, int lowestControlID) {
		int oldAlignBelow = -1;
		boolean startedFlowing = false;
		int size = formElementsArray.size();
		IFormElement lastFormElement = null;
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			if (formElement.getID() == id) {
				oldAlignBelow = ((LayoutParams)formElement.getInnerLayout().getLayoutParams()).getRules()[RelativeLayout.BELOW];
				startedFlowing = true;
				if (lastFormElement != null) {
					((LayoutParams)lastFormElement.getInnerLayout().getLayoutParams()).rightMargin = styleConfig.getPaddingRight();
				}
				continue;
			} else if (!startedFlowing){
				lastFormElement = formElement;
				continue;
			}
			View innerLayout = formElement.getInnerLayout();
			LayoutParams elementParams = (LayoutParams) innerLayout.getLayoutParams();
			if (elementParams.getRules()[RelativeLayout.BELOW] != oldAlignBelow) {
				break;
			}
			elementParams.topMargin = 0;
			elementParams.addRule(RelativeLayout.ALIGN_TOP, 0);
			elementParams.addRule(RelativeLayout.BELOW, lowestControlID);
		}
	}
	
	@Override
	public void setFlowed(boolean flowed) {
		this.flowed = flowed;
		if (flowed) {
			flowReset();
			parentDataView.getFormRegionById(controlConfig.getSectionControlID()).flowResetControlsAfterId(getID());
		} else if (myOriginalRules !=null) {
			LayoutParams params = (LayoutParams)getInnerLayout().getLayoutParams();
			int size = myOriginalRules.length;
			for (int i = 0; i < size; i++) {
				params.addRule(i, myOriginalRules[i]);
			}
		} 
	}
	
	@Override
	public void flowReset() {
		resetChildParams();
		clearMaxWidthAndHeight();
		isDoneFlowing = false;
		isConstrained = false;
	}
	
	public void flowResetControlsAfterId(int Id) {
		// Resets only the siblings after the matching ID; nothing happens when the ID is absent.
		boolean foundId = false;
		int size = formElementsArray.size();
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			if (formElement.getID() == Id) {
				foundId = true;
			} else if (foundId) {
				formElement.flowReset();
			}
		}
	}
	
	private void clearMaxWidthAndHeight() {
		myMaxWidth = -1;
		myMaxHeight = -1;

		int size = formElementsArray.size();
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			// Nested regions of type COLLAPSIBLE_FIELD also lose their limits, recursively.
			if (formElement.getControlConfig().getType() == Enums.EControlType.COLLAPSIBLE_FIELD) {
				((FormRegion)formElement).clearMaxWidthAndHeight();
			}
		}
	}
	
	/**
	 * Plain children get fresh parameters with their original rules and their current margins,
	 * which undoes flow rules; nested regions recurse without touching their own frame parameters.
	 */
	private void resetChildParams() {
		int size = formElementsArray.size();
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			if (formElement.getControlConfig().getType() == Enums.EControlType.COLLAPSIBLE_FIELD) {
				((FormRegion)formElement).resetChildParams();
			} else {
				LayoutParams params = formElement.createLayoutParams();
				formElement.attachOriginalRules(params);
				LayoutParams oldParams = (RelativeLayout.LayoutParams) formElement.getInnerLayout().getLayoutParams();
				params.leftMargin = oldParams.leftMargin;
				params.topMargin = oldParams.topMargin;
				params.rightMargin = oldParams.rightMargin;
				params.bottomMargin = oldParams.bottomMargin;
				
				formElement.getInnerLayout().setLayoutParams(params);
			}
		}
	}
	
	@Override
	public void reinitialize() {
		// Keeps the current collapse state across the rebuild.
		initCollapseState = collapsed;
		init();
	}
	
	public int getControlIdBeforeId(int id) {
		// Returns the ID of the child just before the given one in add order, 0 when it is first,
		// and the last child's ID when the ID is not found.
		int lastFormElementID = 0;
		int size = formElementsArray.size();
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			if (formElement.getID() == id) break;
			lastFormElementID = formElement.getID();
		}
		return lastFormElementID;
	}
	
	private void setChildrenFocused(boolean hasFocus) {
		// Direct children only; nested regions decide how to pass focus on.
		int size = formElementsArray.size();
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			formElement.setPyxisFocused(hasFocus);
		}
	}

	@Override
	public boolean isWidthFillParent() {
		if (getConfigWidth() > 0) return false;
		
		if (flowLayout) return true;
		
		if (!vertical && (centerAlignedControls.size() > 0 || 
				rightAlignedControls.size() > 0)) {
			return true;
		}
		int size = formElementsArray.size();
		for (int i = 0; i < size; i++) {
			IFormElement formElement = formElementsArray.get(i);
			if (formElement.isWidthFillParent()) return true;
		}
		return false;
	}

	@Override
	public boolean isFinishedLayout() {
		// Non-flow regions are always finished.
		return (!flowLayout ? true : isDoneFlowing);
	}

	public boolean isFlowLayout() {
		return flowLayout;
	}

	public int getRightBound() {
		return myRightBound;
	}
	
	@Override
	public boolean isConstrained() {
		// Constrained only counts once flowing is finished, so flow checks on a parent ignore it
		// mid-flow.
		return (isConstrained && isFinishedLayout());
	}
	
	@Override
	public boolean hasConfigWidth() {
		return (getConfigWidth() > 0);
	}

	@Override
	public StyleConfig getLabelStyleConfig() {
		return labelStyleConfig;
	}
	
	@Override
	public int getInnerLayoutRightBound() {
		// The frame's right edge, clipped to the region's right bound.
		return Math.min(getInnerLayout().getRight(), myRightBound);
	}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public void setValue(String data) {
		// A region's value is its label text.
		setDefaultLabelText(data);
	}

	@Override
	protected boolean isEmpty() {
		boolean empty = true;
		ArrayList<IFormElement> allControls = getAllRegionControls();
		for (int i = 0, size = allControls.size(); i < size; i++) {
			IFormElement formElement = allControls.get(i);
			if (formElement instanceof FormRegion) {
				if (!((FormRegion)formElement).isEmpty()) {
					empty = false;
					break;
				}
			} else {
				String val = formElement.getValue();
				if (val != null && val.length() > 0) {
					empty = false;
					break;
				}
			}
		}
		return empty;
	}
	
	
	/**
	 * Refresh the header's action state and conditional visibility.
	 */
	@Override
	public void refresh() {
		if (executor != null) {
			executor.setContextValues(mContextValues);
			AbstractFormElement targetControl = null;
			if (controlConfig != null && parentDataView != null) {
				targetControl = parentDataView.getFormControlById(controlConfig.getTargetScreenHostID());
			}
			if ((targetControl == null) || (targetControl instanceof ScreenHostControl)) {
				executor.setDataControl(null);
			} else {
				executor.setDataControl(targetControl);
				executor.setContextValues(targetControl.mContextValues);
			}
			executor.update();
			setConditionallyHidden(!executor.isValid());
		}
	}
	
	@Override
	protected void makeMeVisible() {
		// Shows title and content together, but only if the region should be visible.
		if (shouldBeVisible()) {
			setVisibility(View.VISIBLE, true);
		}
	}
	
	@Override
	protected void makeMeInvisible() {
		if (!shouldBeVisible()) {
			PyxisLog.d("Pyxis", "Hiding Control: " + (controlConfig != null ? controlConfig.getControlName() : getLabel()));
			setVisibility(View.GONE, true);
		}
	}

	@Override
	public int[] getFramePadding() {
		return framePadding;
	}
	
	@Override
	public boolean isActionable() {
		return ((executor != null) && (executor.getCommand() != Enums.EMenuCommand.COMMAND_NONE) && executor.isValid());
	}

	@Override
	public void setRequired(boolean isrequired) {
		// Do nothing
	}
	
	@Override
	public void setEditable(boolean iseditable) {
		// Do nothing
	}

	@Override
	public ArrayList<IFormElement> getChildControls() {
		return formElementsArray;
	}
	
	@Override
	public void setFramePadding(int[] value) {
		framePadding = value;
		StyleFactory.setPadding(frameContainer, value[0], value[1], value[2], value[3]);
	}

	/**
	 * Only regions without an action pass focus on. The first call picks the first child, one
	 * level into a nested region, and that choice is kept for later calls.
	 */
	public void focusChild() {
		if ((getAction() == Enums.EMenuCommand.COMMAND_NONE) || (getAction() == null)) {
			if (previousFocusedChild == null) {
				previousFocusedChild = getFirstFormElement();
				if (previousFocusedChild instanceof FormRegion) {
					previousFocusedChild = ((FormRegion)previousFocusedChild).getFirstFormElement();
				}
			}
			if (previousFocusedChild != null) {
				previousFocusedChild.setFocus();
			}
		}
	}
	
	public IFormElement getFirstFormElement() {
		// Null when the list is empty or has been cleared away by dispose.
		return (formElementsArray != null ? (formElementsArray.size() > 0 ? formElementsArray.get(0) : null) : null);
	}
}
