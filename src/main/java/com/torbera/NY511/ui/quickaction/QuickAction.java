/*
 * Builds its content once in the constructor from the track layout. addActionItem then adds one
 * row per item to the tracks container, in call order. show measures the content and opens the
 * window on the side of the anchor with more room. If the list is taller than that room, the
 * window is cut down to it. show also points the matching arrow at the centre of the anchor and
 * picks an animation. Items have to be added before show, because the size is measured there, and
 * the same PopupWindow is used again on every show.
 */
package com.torbera.NY511.ui.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbera.NY511.ui.activity.R;

/**
 * A popup beside its anchor view that lists items, each an icon and a title. It opens below the
 * anchor, or above it when there is more room there, with an arrow pointing at the anchor. A
 * click on an item runs the item's listener and closes the popup.
 */
public class QuickAction {
	private final View anchor;
	private final int animationStyle;
	private final LayoutInflater inflater;
	private final View root;
	private final ViewGroup tracks;
	private final PopupWindow window;

	/**
	 * @param animationStyle style of the popup's animations; 0 takes Animations_PopDownMenu_Left
	 *            or Animations_PopUpMenu_Left, by the side the popup opens on
	 */
	public QuickAction(View anchor, int animationStyle) {
		this.anchor = anchor;
		this.animationStyle = animationStyle;
		Context context = anchor.getContext();
		inflater = LayoutInflater.from(context);
		// Inflated without a parent, because the PopupWindow hosts the content rather than a view
		// group.
		root = inflater.inflate(R.layout.quickaction_track, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);

		window = new PopupWindow(context);
		window.setContentView(root);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside the popup close it.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setTouchable(true);
		// A focusable popup takes key events, so the Back key closes it.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final QuickActionItem item) {
		// With attachToRoot false the row gets the layout params of tracks but is only added by
		// addView at the end.
		View itemView = inflater.inflate(R.layout.action_item_vertical, tracks, false);
		ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
		TextView title = (TextView) itemView.findViewById(R.id.title);
		if (item.getIcon() != null) {
			icon.setImageDrawable(item.getIcon());
		} else {
			// Without an icon the image view leaves the layout, so the title does not move aside
			// for an empty image.
			icon.setVisibility(View.GONE);
		}
		title.setText(item.getTitle());
		itemView.setFocusable(true);
		itemView.setClickable(true);
		itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener is read at click time, so one set on the item after it was added
				// still runs; the window closes whether or not there is a listener.
				if (item.getOnClickListener() != null) {
					item.getOnClickListener().onClick(v);
				}
				window.dismiss();
			}
		});
		tracks.addView(itemView);
	}

	public void show() {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		// UNSPECIFIED lets the content take its full natural size, which is then checked against
		// the room beside the anchor.
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();
		DisplayMetrics dm = anchor.getResources().getDisplayMetrics();

		// The popup starts at the anchor's left edge and stays on the screen.
		int x = Math.max(0, Math.min(anchorRect.left, dm.widthPixels - rootWidth));
		int roomAbove = anchorRect.top;
		int roomBelow = dm.heightPixels - anchorRect.bottom;
		// A tie opens below. Example: screen 1000 high, anchor from 600 to 650: 600 above against
		// 350 below, so the popup opens on top.
		boolean onTop = roomAbove > roomBelow;
		int y;
		// A list taller than the room scrolls.
		if (onTop) {
			if (rootHeight > roomAbove) {
				window.setHeight(roomAbove);
				// rootHeight is lowered too, so that y puts the bottom of the popup at the top of
				// the anchor.
				rootHeight = roomAbove;
			}
			y = anchorRect.top - rootHeight;
		} else {
			if (rootHeight > roomBelow) {
				// Below the anchor, y is the anchor's bottom whatever the height, so rootHeight
				// needs no change.
				window.setHeight(roomBelow);
			}
			y = anchorRect.bottom;
		}

		// The arrow offset is counted from the popup's left edge: an anchor centred at 700 with x
		// at 500 puts the middle of the arrow 200 pixels in. Above the anchor the down arrow
		// shows, below it the up arrow.
		showArrow(onTop ? R.id.arrow_down : R.id.arrow_up, anchorRect.centerX() - x);
		if (animationStyle != 0) {
			window.setAnimationStyle(animationStyle);
		} else {
			window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
		}
		// With NO_GRAVITY, x and y are screen positions; the anchor only supplies the window to
		// attach to.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Shows the arrow on the anchor's side, centred at arrowX from the popup's left edge, and
	 * hides the other one.
	 */
	private void showArrow(int arrowId, int arrowX) {
		View arrow = root.findViewById(arrowId);
		View otherArrow = root.findViewById(arrowId == R.id.arrow_up ? R.id.arrow_down : R.id.arrow_up);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		// The measured width comes from the measure in show, and the margin is held at 0 or more
		// when the anchor's centre lies near the popup's left edge.
		params.leftMargin = Math.max(0, arrowX - arrow.getMeasuredWidth() / 2);
		arrow.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the room of the hidden arrow, so the content has the
		// same height whichever side it opens on.
		otherArrow.setVisibility(View.INVISIBLE);
	}
}
