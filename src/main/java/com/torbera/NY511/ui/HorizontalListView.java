/*
 * Lays out adapter items side by side in a horizontally scrolling row. It adds views for positions
 * that scroll into sight and drops views that scroll out, and it turns touches into clicks, long
 * presses, drags and flings. Touch handling only changes mListLeft and calls requestLayout.
 * onLayout then trims off-screen children, fills gaps on the right and left from the adapter, and
 * positions the children from mListLeft plus mListLeftOffset. mListRightOffset holds the total
 * list width once the last item is attached, and it bounds both dragging and the fling's minimum
 * position. When built as unsized, the view shrinks its own measured height to its tallest child.
 */
package com.torbera.NY511.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.Utilities;

import java.util.LinkedList;

public class HorizontalListView extends AdapterView<Adapter> implements IHorizontallyScrollable{ 

	/**
	 * Value of mLastItemPosition while no item is attached, so that fillListRight's first
	 * increment starts at position 0.
	 */
	private static final int INVALID = -1;
	/**
	 * Returned by getContainingChildIndex when no child contains the point.
	 */
	private static final int INVALID_INDEX = -1;
	
	/**
	 * Where addAndMeasureChild inserts a new child: RIGHT_OF appends at the end, and LEFT_OF
	 * inserts at index 0.
	 */
	private static final int LAYOUT_MODE_RIGHT_OF = 0;
	private static final int LAYOUT_MODE_LEFT_OF = 1;
	
	/**
	 * In DOWN the gesture may still become a click, long press or scroll. DONE_WAITING follows a
	 * long press that nothing handled. FLING means mDynamicsRunnable is animating the list.
	 */
	private static final int TOUCH_STATE_RESTING = -1;
	private static final int TOUCH_STATE_DOWN = 0;
	private static final int TOUCH_STATE_TAP = 1;
	private static final int TOUCH_STATE_DONE_WAITING = 2;
	private static final int TOUCH_STATE_SCROLL = 3;
	private static final int TOUCH_STATE_FLING = 4;
	
	/**
	 * Speed in pixels per second below which a release or a running fling counts as stopped.
	 */
	private static final float VELOCITY_TOLERANCE = 50;
	private static final float POSITION_TOLERANCE = 0;
	
	/**
	 * Share of the inner width a child may take before it is measured again with a width cap.
	 */
	private static final float MAX_WIDTH_FACTOR = 0.80F;
	
	/**
	 * Units for computeCurrentVelocity, so velocities are in pixels per second.
	 */
	private static final int PIXELS_PER_SECOND = 1000;
	
	/**
	 * Tallest measured child so far. It only grows, and an unsized list uses it as its own height.
	 */
	private int maxChildHeight;
	
	private boolean isUnsized;
	
	private Adapter mAdapter;
	
	/**
	 * Menu info for the last long-pressed item, returned by getContextMenuInfo.
	 */
	private ContextMenu.ContextMenuInfo mContextMenuInfo = null;
	
    private int mMarginLeft = 0;
    private int mMarginTop= 0;
    private int mMarginRight = 0;
    private int mMarginBottom = 0;
    private int mSpacing = 0;
	/**
	 * Adapter positions of the first and last attached children; child index i shows position
	 * mFirstItemPosition + i.
	 */
	private int mFirstItemPosition;
    private int mLastItemPosition;
    /**
     * List left taken at touch down or at each fling frame; scrollList adds the drag distance to
     * it.
     */
    private int mListLeftStart;
    /**
     * Current scroll position as the x of the list's left edge; scrollList keeps it at zero or
     * below.
     */
    private int mListLeft;
	/**
	 * Width of the items before mFirstItemPosition, so the first child sits at mListLeft +
	 * mListLeftOffset.
	 */
	private int mListLeftOffset;
    /**
     * Total list width once the last item has been laid out; Integer.MAX_VALUE means unknown and
     * leaves the right side unbounded.
     */
    private int mListRightOffset = Integer.MAX_VALUE;
	/**
	 * Views removed from the left or right end during layout.
	 */
	private final LinkedList<View> mCachedItemViews = new LinkedList<View>();
	private DataSetObserver mDataSetObserver;
	private ScrollDynamics mDynamics;
	private Runnable mDynamicsRunnable;
	
	private VelocityTracker mVelocityTracker;
	private int mTouchState = TOUCH_STATE_RESTING;
	/**
	 * Replaced in init by the device's scaled touch slop.
	 */
	private int mTouchSlop = 10;
	private int mMinVelocity;
	private int mMaxVelocity;
	
	private int mTouchStartX;
	private int mTouchStartY;
	
	/**
	 * Size forced by measureChild for an unsized list. onMeasure reports it while both values are
	 * set, and a configuration change resets both to -1.
	 */
	private int currentSetHeight = -1;
	private int currentSetWidth = -1;
	
	/**
	 * When both this and the inner height are zero, measureChild lets children take an effectively
	 * unlimited height.
	 */
	private int configuredHeight = -1;
	
	private Runnable mLongPressRunnable;
	
	/**
	 * Reused for hit tests so a tap does not allocate a new Rect.
	 */
	private Rect mRect;
	
	public HorizontalListView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	public HorizontalListView(Context context, boolean isUnsized){
		super(context);
		init(context);
		
		// Set after init, which leaves this flag untouched.
		this.isUnsized = isUnsized;
	}
	
	/**
	 * Reads the touch slop and the fling velocity bounds, scaled for the display.
	 */
	private void init(Context ctx){
		ViewConfiguration config = ViewConfiguration.get(ctx);
		mTouchSlop = config.getScaledTouchSlop();
		mMinVelocity = config.getScaledMinimumFlingVelocity();
		mMaxVelocity = config.getScaledMaximumFlingVelocity();
	}
	
	/**
	 * Copies the old dynamics' position and velocity into the new one so a running fling carries
	 * on. The max position of 0 matches scrollList, which keeps the list left at or below zero.
	 */
	public void setDynamics(ScrollDynamics dynamics)
	{
		if (mDynamics != null)
		{
			dynamics.setState(mDynamics.getPosition(), mDynamics.getVelocity(),
					AnimationUtils.currentAnimationTimeMillis());
		}
		mDynamics = dynamics;
		if (mDynamics != null)
		{
			mDynamics.setMaxPosition(0.0f);
		}
	}
	
	public Adapter getAdapter()
	{
		return mAdapter;
	}
	
	/**
	 * Detaches the shared observer from the old adapter, drops all children and requests a fresh
	 * layout. On a data change, the observer resets positions and offsets to the start, stops any
	 * fling and lays out again.
	 */
	public void setAdapter(Adapter adapter)
	{
		if (mAdapter != null)
		{
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		
		mAdapter = adapter;
		// The new data's width is unknown until its last item is laid out.
		mListRightOffset = Integer.MAX_VALUE;
		
		removeAllViewsInLayout();
		requestLayout();
		
		if (mAdapter != null)
		{
			if (mDataSetObserver == null)
			{
				mDataSetObserver = new DataSetObserver()
				{
					@Override
					public void onChanged()
					{
						removeAllViewsInLayout();
						mFirstItemPosition = 0;
						mLastItemPosition = 0;
						mListLeft = 0;
						mListLeftOffset = 0;
						mListRightOffset = Integer.MAX_VALUE;
						removeCallbacks(mDynamicsRunnable);
						requestLayout();
					}
				};
			}
			
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
	}
	
	public void setMargin(final int left, final int top, final int right,
			final int bottom)
	{
		mMarginLeft = left;
		mMarginTop = top;
		mMarginRight = right;
		mMarginBottom = bottom;
	}
	
	public int getSpacing()
	{
		return mSpacing;
	}
	
	public void setSpacing(int spacing)
	{
		mSpacing = spacing;
	}
	
	/**
	 * Selection is not supported, so this always throws.
	 */
	public View getSelectedView()
	{
		throw new UnsupportedOperationException("Not supported");
	}
	
	public void setSelection(int index)
	{
		throw new UnsupportedOperationException("Not supported");
	}
	
	/**
	 * Claims every ACTION_DOWN, so the rest of the gesture comes to onTouchEvent. A move is
	 * claimed only from the DOWN state once it passes the slop. Any other action ends the touch
	 * without a fling.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean intercepted = false;
		
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				intercepted = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchState == TOUCH_STATE_DOWN)
				{
					intercepted = startScrollIfNeeded(ev);
				}
				break;
			default:
				endTouch(0.0f);
		}
		return intercepted;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean handled = false;
		// startTouch reads child 0, so with no children the event is left unhandled.
		if (getChildCount() == 0)
		{
			return handled;
		}
		
		handled = true;
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				switch (mTouchState)
				{
					case TOUCH_STATE_DOWN:
					case TOUCH_STATE_TAP:
					case TOUCH_STATE_DONE_WAITING:
						startScrollIfNeeded(ev);
						break;
					case TOUCH_STATE_SCROLL:
						mVelocityTracker.addMovement(ev);
						// Drag distance from the touch-down x. For example, down at 300 and now at
						// 220 gives -80, which moves the list 80 pixels left.
						scrollList(((int) ev.getX()) - mTouchStartX);
						break;
					case TOUCH_STATE_FLING:
					default:
						break;
				}
				break;
			case MotionEvent.ACTION_UP:
				float velocity = 0;
				switch (mTouchState)
				{
					case TOUCH_STATE_DOWN:
					case TOUCH_STATE_TAP:
					case TOUCH_STATE_DONE_WAITING:
						performClickAt((int) ev.getX(), (int) ev.getY());
						break;
					case TOUCH_STATE_SCROLL:
						mVelocityTracker.addMovement(ev);
						mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND,
								mMaxVelocity);
						
						velocity = mVelocityTracker.getXVelocity();
						if (Math.abs(velocity) < mMinVelocity)
						{
							// Too slow to fling, so endTouch just brings the list to rest.
							velocity = 0;
						}
						break;
					case TOUCH_STATE_FLING:
					default:
						break;
				}
				endTouch(velocity);
				break;
			default:
				endTouch(0.0f);
				break;
		}
		
		return handled;
	}
	
	/**
	 * Touching during a fling goes straight to SCROLL, so the finger catches the list without a
	 * click or long press.
	 */
	private void startTouch(MotionEvent ev)
	{
		removeCallbacks(mDynamicsRunnable);
		
		mTouchStartX = (int) ev.getX();
		mTouchStartY = (int) ev.getY();
		
		// The first child's left minus the width of earlier items gives the list's left edge. With
		// zero spacing, a first child at -30 after 400 pixels of earlier items gives -430.
		mListLeftStart = getChildLeft(getChildAt(0), mFirstItemPosition)
				- mListLeftOffset;
		
		mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		
		if (mTouchState != TOUCH_STATE_FLING)
		{
			startLongPressCheck();
			mTouchState = TOUCH_STATE_DOWN;
		}
		else
		{
			mTouchState = TOUCH_STATE_SCROLL;
		}
	}
	
	/**
	 * Releases the tracker and cancels any pending long press. It rests when |velocity| is under
	 * VELOCITY_TOLERANCE or no dynamics are set; otherwise it starts a fling.
	 */
	private void endTouch(float velocity)
	{
		if (mVelocityTracker != null)
		{
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		
		removeCallbacks(mLongPressRunnable);
		
		if (Math.abs(velocity) < VELOCITY_TOLERANCE)
		{
			{
				mTouchState = TOUCH_STATE_RESTING;
			}
		}
		else
		{
			if (mDynamicsRunnable == null)
			{
				// Each frame re-derives the list left from the children, advances the dynamics to
				// now and scrolls to the dynamics' position. It reposts itself until the speed
				// drops below the tolerance. It also stops once the state leaves FLING, for
				// example when a new touch arrives.
				mDynamicsRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						if (mDynamics != null && mTouchState == TOUCH_STATE_FLING
								&& getChildAt(0) != null)
						{
							mListLeftStart = getChildLeft(getChildAt(0), mFirstItemPosition)
									- mListLeftOffset;
							mDynamics.update(AnimationUtils
									.currentAnimationTimeMillis());
							scrollList(((int) mDynamics.getPosition())
									- mListLeftStart);
							if (Math.abs(mDynamics.getVelocity()) < VELOCITY_TOLERANCE)
							{
								mTouchState = TOUCH_STATE_RESTING;
							}
							else
							{
								post(this);
							}
						}
					}
				};
			}
			
			if (mDynamics != null)
			{
				mTouchState = TOUCH_STATE_FLING;
				// The fling starts from the current scroll position.
				mDynamics.setState(mListLeft, velocity,
						AnimationUtils.currentAnimationTimeMillis());
				post(mDynamicsRunnable);
			}
			else
			{
				mTouchState = TOUCH_STATE_RESTING;
			}
		}
	}
	
	private void scrollList(int scrolledDistance)
	{
		mListLeft = mListLeftStart + scrolledDistance;
		// The first item cannot move right of x 0. Once the total width is known, the list's end
		// cannot move left of the view's right edge: a width of 1000 in a 480-pixel view clamps
		// mListLeft to -520. While the width is Integer.MAX_VALUE, the sum stays above getWidth(),
		// so no right clamp applies.
		if (mListLeft > 0)
		{
			mListLeft = 0;
		}
		else if ((mListRightOffset + mListLeft) < getWidth())
		{
			mListLeft = getWidth() - mListRightOffset;
		}
		
		// The actual moving of children happens in onLayout.
		requestLayout();
	}
	
	/**
	 * After the long-press timeout, if the touch is still DOWN, this long-presses the child under
	 * the down point. A handled press ends the gesture as RESTING. Otherwise the state becomes
	 * DONE_WAITING, so a later release still clicks.
	 */
	private void startLongPressCheck()
	{
		if (mLongPressRunnable == null)
		{
			mLongPressRunnable = new Runnable()
			{
				public void run()
				{
					if (mTouchState == TOUCH_STATE_DOWN)
					{
						int index = getContainingChildIndex(mTouchStartX, mTouchStartY);
						if (index != INVALID_INDEX)
						{
							boolean handled = performLongPress(index);
							if (handled)
							{
								mTouchState = TOUCH_STATE_RESTING;
							}
							else
							{
								mTouchState = TOUCH_STATE_DONE_WAITING;
							}
						}
					}
				}
			};
		}
		postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
	}
	
	/**
	 * Switches to SCROLL once the finger leaves a slop box around the down point, and cancels the
	 * long press. With slop 16, a 20-pixel horizontal move starts the scroll.
	 */
	private boolean startScrollIfNeeded(MotionEvent ev)
	{
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int xDiff = x - mTouchStartX;
		int yDiff = y - mTouchStartY;
		
		boolean startScroll = false;
		if (!(xDiff >= -mTouchSlop && xDiff <= mTouchSlop) ||
				!(yDiff >= -mTouchSlop && y <= mTouchStartY + mTouchSlop))
		{
			removeCallbacks(mLongPressRunnable);
			mTouchState = TOUCH_STATE_SCROLL;
			startScroll = true;
		}
		return startScroll;
	}
	
	/**
	 * Returns the first child whose hit rectangle, in this view's coordinates, contains the point.
	 */
	private int getContainingChildIndex(int x, int y)
	{
		if (mRect == null)
		{
			mRect = new Rect();
		}
		
		for (int index = 0; index < getChildCount(); index++) {
			getChildAt(index).getHitRect(mRect);
			if (mRect.contains(x, y))
			{
				return index;
			}
		}
		return INVALID_INDEX;
	}
	
	private void performClickAt(int x, int y)
	{
		int index = getContainingChildIndex(x, y);
		if (index != INVALID_INDEX)
		{
			View itemView = getChildAt(index);
			// A child index maps to an adapter position by adding mFirstItemPosition.
			int position = mFirstItemPosition + index;
			long id = mAdapter.getItemId(position);
			performItemClick(itemView, position, id);
		}
	}
	
	/**
	 * Offers the long press first to the item long-click listener, then to the context menu with
	 * this item's info. It vibrates only when one of them handled it.
	 */
	private boolean performLongPress(int index)
	{
		boolean handled = false;
		
		View view = getChildAt(index);
		int position = mFirstItemPosition + index;
		long id = mAdapter.getItemId(position);
		OnItemLongClickListener longClickListener = getOnItemLongClickListener();
		if (longClickListener != null)
		{
			handled = longClickListener.onItemLongClick(this, view, position,
					id);
		}
		
		if (!handled)
		{
			mContextMenuInfo = createContextMenuInfo(view, position, id);
			handled = super.showContextMenuForChild(this);
		}
		
		if (handled)
		{
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
		return handled;
	}
	
	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo()
	{
		return mContextMenuInfo;
	}
	
	ContextMenu.ContextMenuInfo createContextMenuInfo(View view, int position, long id)
	{
		return new AdapterContextMenuInfo(view, position, id);
	}
	
	/**
	 * Runs when a descendant asks for a context menu. It maps the view to its adapter position and
	 * tries the long-click listener before the menu. A view not found gives a negative position,
	 * and nothing happens.
	 */
	public boolean showContextMenuForChild(View originalView)
	{
		boolean handled = false;
		int position = getPositionForView(originalView);
		if (position >= 0)
		{
			long id = mAdapter.getItemId(position);
			OnItemLongClickListener longClickListener = getOnItemLongClickListener();
			if (longClickListener != null)
			{
				handled = longClickListener.onItemLongClick(this, originalView,
						position, id);
			}
			if (!handled)
			{
				mContextMenuInfo = createContextMenuInfo(
						getChildAt(position - mFirstItemPosition), position, id);
				handled = super.showContextMenuForChild(originalView);
			}
		}
		return handled;
	}
	
	/**
	 * With no children, the list is rebuilt rightward from mListLeft. Otherwise, offset is how far
	 * the list scrolled since the last layout, and it decides which children to drop and which
	 * gaps to fill before positioning.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		if (mAdapter == null)
		{
			return;
		}
		
		int offset;
		if (getChildCount() == 0)
		{
			// Marks that nothing is attached, so filling restarts at position 0 and the total
			// width is unknown again.
			mLastItemPosition = INVALID;
			updateListRight(Integer.MAX_VALUE);
			fillListRight(mListLeft, 0);
		}
		else
		{
			// For example, with first child at 0, mListLeftOffset 0 and mListLeft moved to -50,
			// offset is -50.
			offset = mListLeft + mListLeftOffset
					- getChildLeft(getChildAt(0), mFirstItemPosition);
			removeNonVisibleViews(offset);
			fillList(offset);
		}
		
		positionItems();
		invalidate();
	}
	
	/**
	 * First removes children that the offset pushes fully past the left edge, adding their widths
	 * to mListLeftOffset. Then it removes children pushed past the right edge. Each pass keeps at
	 * least one child. The left pass is skipped while the last item is attached, and the right
	 * pass while the first item is attached.
	 */
	private void removeNonVisibleViews(int offset)
	{
		int childCount = getChildCount();
		if (mLastItemPosition != (mAdapter.getCount() - 1) && childCount > 1)
		{
			View child = getChildAt(0);
			while (child != null
					&& (getChildRight(child, mFirstItemPosition) + offset) < 0)
			{
				removeViewInLayout(child);
				childCount--;
				cacheView(child);
				mListLeftOffset += getChildWidth(child, mFirstItemPosition);
				mFirstItemPosition += 1;
				if (childCount > 1)
				{
					child = getChildAt(0);
				}
				else
				{
					child = null;
				}
			}
		}
		
		if (mFirstItemPosition != 0 && childCount > 1)
		{
			View child = getChildAt(childCount - 1);
			while (child != null
					&& (getChildLeft(child, mFirstItemPosition + childCount - 1) + offset > getWidth()))
			{
				removeViewInLayout(child);
				childCount--;
				cacheView(child);
				mLastItemPosition -= 1;
				// The list's end is no longer attached, so its total width is unknown again.
				updateListRight(Integer.MAX_VALUE);
				
				if (childCount > 1)
				{
					child = getChildAt(childCount - 1);
				}
				else
				{
					child = null;
				}
			}
		}
	}
	
	/**
	 * Extends the list beyond the current last child, then before the current first child.
	 */
	private void fillList(int offset)
	{
		int index = getChildCount() - 1;
		int right = getChildRight(getChildAt(index), mFirstItemPosition + index);
		fillListRight(right, offset);
		
		index = 0;
		int left = getChildLeft(getChildAt(index), mFirstItemPosition + index);
		fillListLeft(left, offset);
	}
	
	/**
	 * Appends items while the shifted right edge is inside the view and items remain. The total
	 * width is recorded when the last item is added, and also after any RelativeDataView that is
	 * in its rules-changed layout.
	 */
	private void fillListRight(int rightEdge, final int offset)
	{
		while ((rightEdge + offset) < getWidth()
				&& mLastItemPosition < (mAdapter.getCount() - 1))
		{
			mLastItemPosition++;
			View newRightChild = mAdapter.getView(mLastItemPosition,
					getCachedView(), this);
			addAndMeasureChild(newRightChild, mLastItemPosition,
					LAYOUT_MODE_RIGHT_OF);
			rightEdge += getChildWidth(newRightChild, mLastItemPosition);
			
			if ((newRightChild instanceof RelativeDataView) 
					&& ((RelativeDataView)newRightChild).isInRulesChangedLayout() || mLastItemPosition == mAdapter.getCount() - 1)
			{
				updateListRight(rightEdge + offset);
			}
		}
	}
	
	/**
	 * Prepends earlier items while the shifted left edge is still inside the view. Each width
	 * comes off mListLeftOffset, and reaching position 0 resets the offset to zero.
	 */
	private void fillListLeft(int leftEdge, final int offset)
	{
		while ((leftEdge + offset) > 0 && mFirstItemPosition > 0)
		{
			mFirstItemPosition--;
			View newLeftChild = mAdapter.getView(mFirstItemPosition,
					getCachedView(), this);
			addAndMeasureChild(newLeftChild, mFirstItemPosition,
					LAYOUT_MODE_LEFT_OF);
			final int childWidth = getChildWidth(newLeftChild, mFirstItemPosition);
			leftEdge -= childWidth;
			mListLeftOffset -= childWidth;
			
			if ((mFirstItemPosition == 0))
			{
				mListLeftOffset = 0;
			}
		}
	}
	
	private void addAndMeasureChild(View child, int itemPosition,
			int layoutMode)
	{
		LayoutParams params = child.getLayoutParams();
		if (params == null)
		{
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(params);
		}
		
		// Index 0 puts a left-filled child first; -1 appends a right-filled child.
		final int index = (layoutMode == LAYOUT_MODE_LEFT_OF) ? 0 : -1;
		
		child.setDrawingCacheEnabled(true);
		
		measureChild(child);
		
		// Children are measured before being added, and adding them in layout avoids requesting
		// another layout pass.
		addViewInLayout(child, index, params, true);
	}
	
	/**
	 * Measures first with no width limit and at most the inner height, which is at least 20 scaled
	 * pixels. If the child is wider than 80% of the inner width, it is measured again capped
	 * there, so an inner width of 500 caps a 450-pixel child at 400.
	 */
	private void measureChild(View child)
	{
		int maxInnerHeight = getActualHeight();
		int height = maxInnerHeight;
		float actualWidth = getActualWidth();
		int maxInnerWidth = (int)(actualWidth * MAX_WIDTH_FACTOR);
		int minDimension = Utilities.getScaledPixels(20.0F);
		
		if (configuredHeight == 0 && height == 0)
		{
			// Keeps the size within the bits a MeasureSpec can hold.
			maxInnerHeight = Integer.MAX_VALUE / 4;
		}
		else
		{
			maxInnerHeight = Math.max(height, minDimension);
		}
		
		child.measure(0, MeasureSpec.makeMeasureSpec(maxInnerHeight, MeasureSpec.AT_MOST));
		
		if (child.getMeasuredWidth() > maxInnerWidth)
		{
			child.measure(MeasureSpec.makeMeasureSpec(maxInnerWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(maxInnerHeight, MeasureSpec.AT_MOST));
		}
		
		if (child.getMeasuredHeight() > maxChildHeight)
		{
			maxChildHeight = child.getMeasuredHeight();
		}
		
		// For an unsized list, shrinks the measured height to the tallest child. This happens when
		// the recorded or measured height is larger, or nothing is measured yet. It records that
		// size for onMeasure, raised to at least 20 scaled pixels, and asks for a new layout.
		if ((currentSetHeight > maxChildHeight || getMeasuredHeight() > maxChildHeight || getMeasuredHeight() == 0) && isUnsized)
		{
			currentSetWidth = getMeasuredWidth();
			
			this.setMeasuredDimension(currentSetWidth, maxChildHeight);
			currentSetHeight = maxChildHeight;
			
			if (currentSetHeight < minDimension)
			{
				currentSetHeight = minDimension;
			}

			this.requestLayout();
			this.invalidate();
		}
	}
	
	/**
	 * Places children left to right from the list left plus offsets, margin and padding. Half the
	 * spacing goes before each child, except none before item 0, and the rest goes after, so
	 * spacing 5 puts 2 before and 3 after. Children in a rules-changed layout are measured again
	 * here. A width change of the first child shifts mListLeftOffset, and a width change of the
	 * last item adjusts the stored total width.
	 */
	private void positionItems()
	{
        int spacing;
		int left = mListLeft + mMarginLeft + getPaddingLeft() + mListLeftOffset;
		for (int index = 0; index < getChildCount(); index++)
		{
			View child = getChildAt(index);
			
			if (child instanceof RelativeDataView && ((RelativeDataView) child).isInRulesChangedLayout())
			{
				int oldWidth = child.getMeasuredWidth();
				
				measureChild(child);
				
				if (index == 0)
				{
					int newWidth = child.getMeasuredWidth() ;
					int diff = newWidth - oldWidth;
					if (Math.abs(diff) > 0)
					{
						mListLeftOffset -= diff;
						
						// Falls back to zero when the offset goes negative or the list has not
						// scrolled past the new first width.
						if (mListLeftOffset < 0 || -mListLeft < newWidth)
						{
							mListLeftOffset = 0;
						}
						
						left = mListLeft + mMarginLeft + getPaddingLeft() + mListLeftOffset;
					}
				}
				else if (index == getChildCount() - 1 && (mLastItemPosition == mAdapter.getCount() - 1))
				{
					int newWidth = child.getMeasuredWidth() ;
					int diff = newWidth - oldWidth;
					
					if (Math.abs(diff) > 0)
					{
						updateListRight(diff, true);
					}
				}
			}

			spacing = mSpacing /2;
			spacing = (index == 0 && mFirstItemPosition == 0) ? 0 : spacing;
			left += spacing;
			int width = child.getMeasuredWidth();
			int top = getPaddingTop() + mMarginTop;
			int dim = Utilities.getScaledPixels(20.0F);
			int right = left + width;
			// Bottom is at least 20 scaled pixels, so children never get a zero height.
			int bottom = Math.max(getMeasuredHeight() - getPaddingBottom() - mMarginBottom, dim);
			
			child.layout(left, top, right, bottom);
			
			spacing = mSpacing / 2;
			spacing = mSpacing % 2 != 0 ? spacing + 1 : spacing;
			left += width + spacing;
		}
	}
	
	private void updateListRight(int listRight)
	{
		updateListRight(listRight, false);
	}
	
	/**
	 * Integer.MAX_VALUE marks the width as unknown. Otherwise, a right edge in view coordinates
	 * becomes the total width by adding right margin, padding and the scrolled distance; with
	 * addTo, the value is a change added to the stored width. The fling's minimum position
	 * follows: a width of 1000 in a 480-pixel view gives -520.
	 */
	private void updateListRight(int listRight, boolean addTo)
	{
		if (listRight == Integer.MAX_VALUE)
		{
			mListRightOffset = Integer.MAX_VALUE;
		}
		else
		{
			if (addTo)
			{
				mListRightOffset += listRight;
			}
			else
			{
				mListRightOffset = listRight + mMarginRight
						+ getPaddingRight() - mListLeft;
			}
			
			System.err.printf("New right offset: %d = %d - %d%n",
					mListRightOffset, listRight, mListLeft);
		}
		
		if (mDynamics != null)
		{
			if (mListRightOffset == Integer.MAX_VALUE)
			{
				mDynamics.setMinPosition(-Float.MAX_VALUE);
			}
			else
			{
				mDynamics.setMinPosition(-mListRightOffset + getWidth());
			}
		}
	}
	
	/**
	 * The adapter receives null as convertView here; a non-empty cache only loses its oldest
	 * entry.
	 */
	private View getCachedView()
	{
		if (mCachedItemViews.size() == 0)
		{
			return null;
		}
		else
		{
			mCachedItemViews.removeFirst();
		}
		return null;
	}
	
	private void cacheView(View toBeCached)
	{
		mCachedItemViews.addLast(toBeCached);
	}
	
	/**
	 * Inner size after padding and margins on both sides.
	 */
	private int getActualWidth()
	{
		return getWidth() - getPaddingLeft() - getPaddingRight()
				- mMarginLeft - mMarginRight;
	}
	
	private int getActualHeight()
	{
		return getHeight() - getPaddingTop() - getPaddingBottom()
				- mMarginTop - mMarginBottom;
	}
	
	/**
	 * Item edges include half the spacing, except none left of item 0. With spacing 5, the left
	 * edge is the view's left minus 2.
	 */
	private int getChildLeft(View v, int itemPosition)
	{
		int spacing = (itemPosition == 0) ? 0 : mSpacing;
		spacing = spacing == 0 ?  spacing : spacing / 2;
		return v.getLeft() - spacing;
	}
	
	/**
	 * Adds the larger half of the spacing, 3 for spacing 5, except nothing after the last item.
	 */
	private int getChildRight(View v, int itemPosition)
	{
		int spacing = (itemPosition == (mAdapter.getCount() - 1)) ? 0
				: mSpacing;
		if (spacing != 0)
		{
			spacing = spacing / 2;
			spacing = mSpacing % 2 != 0 ? spacing + 1 : spacing;
		}
		return v.getRight() + spacing;
	}
	
	/**
	 * The view's width plus full spacing, or half spacing for the first or last item.
	 */
	private int getChildWidth(View v, int itemPosition)
	{
		int spacing = (itemPosition == 0 || itemPosition == (mAdapter.getCount() - 1)) ? mSpacing / 2
				: mSpacing;
		return v.getMeasuredWidth() + spacing;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Clears the forced size so the next measure uses the parent's specs.
		currentSetHeight = -1;
		currentSetWidth = -1;
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if ((currentSetHeight != -1 && currentSetWidth != -1))
		{
			setMeasuredDimension(currentSetWidth, currentSetHeight);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Read by measureChild when choosing a child's height limit.
	 */
	public void setConfiguredHeight(int baseConfigHeight)
	{
		configuredHeight = baseConfigHeight;
	}
}
