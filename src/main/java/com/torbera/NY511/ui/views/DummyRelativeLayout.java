package com.torbera.NY511.ui.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbera.NY511.ui.activity.BaseActivity;

import java.util.ArrayList;

/**
 * This class is a collapsed {@link RelativeLayout} that keeps track of it's associated title regions as well
 * as its immediate parent.
 * 
 */
public class DummyRelativeLayout extends RelativeLayout {

	//copies of the title view and contents for easy access
	RelativeLayout titleView, regionContents;
	BaseActivity baseActivity;

	public boolean stickyTitle; //whether this DummyRelativeLayout title should be sticky
	public boolean isScreenHostTitle; //flag indicating if this DummyRelativeLayout is the screen host title container
	private DummyRelativeLayout parentDummy; //keeps track of the parent TitleView
	/**
	 * -1 means not yet computed. getAncestryHeight fills this in once and then caches it.
	 */
	private int totalAncestryHeight = -1; //keeps track of the total parent ancestry height 
	ArrayList<DummyRelativeLayout> dummyChildren; //keeps track of immediate TitleView children
	private RelativeDataView immediateDataView;  //keep track of our the region the region is immediately contained within
	private int lastScrollChangeTop; //used to keep track of the last scroll change event

	/**
	 * Constructor
	 * @param context
	 * @param relatedTitle {@link RelativeLayout} containing the title object related to this DummyRelativeLayout
	 * @param relatedContents {@link RelativeLayout} containing the contents object related to this DummyRelativeLayout
	 * @param _isTitleSticky whether this DummyRelativeLayout title should be sticky
	 * @param _isScreenHostTitle whether this DummyRelativeLayout is the screen host title container
	 */
	public DummyRelativeLayout(Context context, RelativeLayout relatedTitle, RelativeLayout relatedContents, boolean _isTitleSticky, boolean _isScreenHostTitle) {
		super(context);
		titleView = relatedTitle;
		regionContents = relatedContents;
		stickyTitle = _isTitleSticky;
		isScreenHostTitle = _isScreenHostTitle;
		dummyChildren = new ArrayList<DummyRelativeLayout>();
	}

	/**
	 * Overridden so that the {@link DummyRelativeLayout} has the same height as the {@link #titleView},
	 * and the {@link #titleView} gets the width of this layout
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){  
		// lp.width only takes effect on the title's next measure; no layout is requested here.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
		if(titleView != null){  
			setMeasuredDimension( getMeasuredWidth(), titleView.getMeasuredHeight());
			ViewGroup.LayoutParams lp = titleView.getLayoutParams(); 
			if(lp != null){ 
				lp.width = getMeasuredWidth(); 
			}  
		}
	}

	/**
	 * Returns the related title related to this {@link DummyRelativeLayout}
	 * @return The titleView related to this {@link DummyRelativeLayout}
	 */
	public RelativeLayout getTitleView() { return titleView; }

	/**
	 * Returns the contents related to this {@link DummyRelativeLayout}
	 * @return The contents related to this {@link DummyRelativeLayout}
	 */
	public RelativeLayout getContents() { return regionContents; }

	/**
	 * Returns the last scroll top update event that this Dummy received
	 * @return
	 */
	public int getLastScrollChangeTop() { return lastScrollChangeTop; }

	/**
	 * Sets the last scroll top update event that this Dummy received
	 * @param input
	 */
	public void setLastScrollChangeTop(int input) { lastScrollChangeTop = input; }

	/**
	 * Returns the immediately previous content offset from this dummy region in regards to the host view.
	 * @return
	 */
	public int getAboveSiblingOffset() {
		int aboveContentOffset = 0;

		// Adds the host offset only when the data view, its BaseView and that BaseView's host are
		// all set; otherwise the result is 0.
		if(immediateDataView != null && immediateDataView.getBaseView() != null && immediateDataView.getBaseView().host != null)
			aboveContentOffset += immediateDataView.getHostTop();

		return aboveContentOffset;
	}

	/**
	 * Sets the immediate {@link RelativeDataView} containing this {@link RelativeLayout} 
	 * @param parentDataView
	 */
	public void setImmediateDataView(RelativeDataView parentDataView) { immediateDataView = parentDataView; }

	/**
	 * Sets the parent {@link DummyRelativeLayout} of this {@link RelativeLayout} 
	 * @param dummyTitleView
	 */
	public void setDummyParent(DummyRelativeLayout dummyTitleView) { parentDummy = dummyTitleView; }

	/**
	 * Gets the immediate parent of this {@link RelativeLayout} 
	 */
	public DummyRelativeLayout getDummyParent() { return parentDummy; }

	/**
	 * Returns the entire ancestry height of the titleContainer, to help calculate scroll positions.
	 */
	public int getAncestryHeight() {
		// Computed once and cached. Later changes to height, stickiness or parent are not
		// reflected, and a call before layout caches a height of 0. For example, sticky with
		// height 40 and parent ancestry 60 gives 100; a non-sticky title adds nothing of its own.
		if(totalAncestryHeight == -1){
			totalAncestryHeight = 0;

			if (stickyTitle)
				totalAncestryHeight += getHeight();

			if(parentDummy != null)
				totalAncestryHeight += parentDummy.getAncestryHeight();
		}

		return totalAncestryHeight;
	}
	/**
	 * Adds a sub {@link DummyRelativeLayout} as a child
	 * @param dummyTitleView 
	 */
	public void setDummyChild(DummyRelativeLayout dummyTitleView) {
		// Duplicates are ignored, so repeated registration of the same child is harmless.
		if(!dummyChildren.contains(dummyTitleView))
			dummyChildren.add(dummyTitleView);
	}
	/**
	 * Returns the list of associated child {@link DummyRelativeLayout} objects
	 * @return
	 */
	public ArrayList<DummyRelativeLayout> getDummyChildren() { return dummyChildren; }
}
