/*
 * A RelativeLayout that hosts one form element and copies its own selected and pressed state onto
 * a registered list of descendant views, the step children. drawableStateChanged tints the
 * background and pushes state to those views through shareSelected and sharePressed. onDraw picks
 * value and label styles from the element, using rollover styles when active, and draws borders
 * according to container kind. onMeasure pads editable elements up to a minimum tap size, keeping
 * the pre-enlargement padding in originalPadding so it can restore it later. After dispose the
 * step-child list is null, so step-child methods must not be called afterwards.
 */
package com.torbera.NY511.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.ButtonControl;
import com.torbera.NY511.ui.controls.FormRegion;
import com.torbera.NY511.ui.controls.ScreenHostControl;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;

public class SelectionSharingView extends RelativeLayout {
	/**
	 * Marks a padding slot in originalPadding that holds no saved value.
	 */
	private final static int INVALID = -1;

	private AbstractFormElement formElement;

	/**
	 * Set while state is being pushed to step children, so a re-entrant drawableStateChanged only
	 * runs the default handling and does not share again.
	 */
	private boolean settingChildren; // Prevent recursion

	private boolean shareState;
	private boolean isRegionContainer;
	private boolean isFrameContainer;
	private FormRegion hostingFormRegion;
	
	private boolean blockBorderDrawing = false;

	protected boolean isDisposed = false;

	/**
	 * Indexed left, top, right, bottom, as passed to setPadding; each slot holds the padding from
	 * before onMeasure enlarged that side, or INVALID.
	 */
	private final int[] originalPadding = new int[4];
	/**
	 * Views that receive this view's selected and pressed state; they need not be direct children.
	 */
	private ArrayList<View> stepChildren = new ArrayList<View>();

	public SelectionSharingView(Context context, AbstractFormElement parent) {
		super(context);
		setHostingFormRegion(null);
		this.settingChildren = false;
		this.shareState = true;
		formElement = parent;
		// Every slot starts as INVALID, meaning no side has been enlarged yet.
		for (int i = 3; i >= 0; i--) {
			originalPadding[i] = -1;
		}
	}

	/**
	 * Clears the background tint and drops the element, region and step-child references;
	 * drawableStateChanged does nothing once isDisposed is set.
	 */
	public synchronized void dispose() {
		isDisposed = true;
		Drawable draw = getBackground();
		if (draw != null) {
			draw.setColorFilter(null);
		}

		if (stepChildren != null) {
			stepChildren.clear();
		}
		stepChildren = null;
		formElement = null;
		hostingFormRegion = null;

		removeAllViews();
	}

	public synchronized boolean isDisposed() {
		return isDisposed;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// For a FormRegion the default focus handling runs before focus is passed to a child; for
		// a ScreenHostControl the super call is skipped entirely.
		if (this.formElement instanceof FormRegion) {
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
			((FormRegion) this.formElement).focusChild();
		} else if (this.formElement instanceof ScreenHostControl) {
			((ScreenHostControl) this.formElement).focusChild();
		} else {
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.formElement != null) {
			boolean rolledOver = false;
			if (this.isPressed() || this.isSelected() || this.isFocused()) {
				rolledOver = true;
			}

			StyleConfig valueStyle = this.formElement.getStyleConfig();
			StyleConfig labelStyle = this.formElement.getLabelStyleConfig();
			boolean listExplodingHeader = this.formElement.isInListExplodingRow();

			// A rollover style replaces the normal one when present; without it, rows in a list
			// exploding row fall back to BaseView's default style, otherwise the normal style
			// stays.
			if (rolledOver) {
				if (this.formElement.getRollOverStyleConfig() != null) {
					valueStyle = this.formElement.getRollOverStyleConfig();
				} else if (listExplodingHeader) {
					valueStyle = BaseView.getDefaultStyle();
				}

				if (this.formElement.getLabelRollOverStyleConfig() != null) {
					labelStyle = this.formElement.getLabelRollOverStyleConfig();
				} else if (listExplodingHeader) {
					labelStyle = BaseView.getDefaultStyle();
				}
			}

			if (!blockBorderDrawing) {
				// Frame containers and buttons draw borders from the label style only, region
				// containers from the value style only, and other elements from both with the last
				// flag false.
				if (this.isFrameContainer || this.formElement instanceof ButtonControl) {
					FormFactory.setBorders(canvas, this.formElement, null, labelStyle, true);
				} else if (this.isRegionContainer) {
					FormFactory.setBorders(canvas, this.formElement, valueStyle, null, true);
				} else {
					FormFactory.setBorders(canvas, this.formElement, valueStyle, labelStyle, false);
				}
			}
		}

		super.onDraw(canvas);
	}

	@Override
	public void drawableStateChanged() {
		if (!isDisposed) {
			Drawable d = getBackground();
			if (d != null) {
				// The pressed filter is used only when pressed while selected or focused; every
				// other combination clears the tint.
				if (this.isSelected() || this.isFocused()) {
					if (this.isPressed()) {
						d.setColorFilter(StyleFactory.pressedFilter);
						invalidate();
					} else {
						d.setColorFilter(null);
					}
				} else {
					d.setColorFilter(null);
				}
			}

			if (!this.settingChildren && this.shareState) {
				// The flag is set before sharing so that state changes caused in step children
				// cannot loop back into another share.
				this.settingChildren = true;

				final boolean selected, pressed;
				// Focus counts as selection for step children.
				selected = this.isSelected() || this.isFocused();

				pressed = this.isPressed();

				shareSelected(selected);
				sharePressed(pressed);

				super.drawableStateChanged();
				this.settingChildren = false;
			} else {
				super.drawableStateChanged();
			}
		}
	}

	/**
	 * Registers the view and, through recursion, every descendant of a ViewGroup, so a whole
	 * subtree follows this view's state; null is ignored and duplicates are not filtered.
	 */
	public void addStepChild(View v) {
		if (v == null) {
			return;
		}

		this.stepChildren.add(v);

		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = vg.getChildCount() - 1; i >= 0; i--) {
				addStepChild(vg.getChildAt(i));
			}
		}
	}

	@Override
	public void removeView(View v) {
		// Removes only the first registration of v itself; descendants added by addStepChild stay
		// registered.
		this.stepChildren.remove(v);
		super.removeView(v);
	}

	public void shareSelected(boolean selected) {
		for (int i = this.stepChildren.size() - 1; i >= 0; i--) {
			this.stepChildren.get(i).setSelected(selected);
		}
	}

	public void sharePressed(boolean selected) {
		for (int i = this.stepChildren.size() - 1; i >= 0; i--) {
			this.stepChildren.get(i).setPressed(selected);
		}
	}

	public void clearStepChildren() {
		this.stepChildren.clear();
	}

	/**
	 * Turns sharing off for good, since nothing in this class turns it back on.
	 */
	public void stopSharing() {
		this.shareState = false;
	}

	public void setHostingFormRegion(FormRegion hostingFormRegion) {
		this.hostingFormRegion = hostingFormRegion;
	}

	public FormRegion getHostingFormRegion() {
		return this.hostingFormRegion;
	}

	public void setIsRegionContainer() {
		this.isRegionContainer = true;
	}

	public void setIsFrameContainer() {
		this.isFrameContainer = true;
	}
	
	public void blockBorderDrawing() {
		blockBorderDrawing = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The effective condition is a non-null, editable element that is neither a collapsible
		// field nor a button and not in a list exploding row.
		if ((this.formElement == null || (this.formElement.getType() != Enums.EControlType.COLLAPSIBLE_FIELD && this.formElement.getType() != Enums.EControlType.BUTTON))
				&& this.formElement != null && this.formElement.isEditable() && !this.formElement.isInListExplodingRow()) {
			// make sure that the view is no smaller than Min Tap Size, but only
			// add padding at the top/bottom or left/right.

			boolean changed = false;

			// Rebuilds the height the content would have with the saved original padding, e.g.
			// measured 30 with top padding 8 and saved original 3 gives 25.
			int finalHeight = this.getMeasuredHeight();
			if (this.originalPadding[1] != INVALID) {
				finalHeight = finalHeight - this.getPaddingTop() + this.originalPadding[1];
			}
			if (this.originalPadding[3] != INVALID) {
				finalHeight = finalHeight - this.getPaddingBottom() + this.originalPadding[3];
			}

			int finalWidth = this.getMeasuredWidth();
			if (this.originalPadding[0] != INVALID) {
				finalWidth = finalWidth - this.getPaddingLeft() + this.originalPadding[0];
			}
			if (this.originalPadding[2] != INVALID) {
				finalWidth = finalWidth - this.getPaddingRight() + this.originalPadding[2];
			}

			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			// An EXACTLY height is left as given; otherwise the minimum is 20 scaled pixels,
			// lowered to the AT_MOST limit when that is smaller.
			if (heightMode != MeasureSpec.EXACTLY) {

				int minSize = Utilities.getScaledPixels(20.0F); // Min tap size
				if (heightMode == MeasureSpec.AT_MOST) {
					int temp = MeasureSpec.getSize(heightMeasureSpec);

					if (temp < minSize) {
						minSize = temp;
					}
				}

				if (finalHeight < minSize) {
					int diffHeight = minSize - finalHeight;
					// Rounds an odd gap up before halving, e.g. a gap of 5 becomes 6 and adds 3
					// per side, covering the gap; a gap of 4 adds 2 per side.
					diffHeight = diffHeight + (diffHeight % 2);
					diffHeight = diffHeight / 2; // This should add up the
													// difference even if we're
													// 1px short.

					int newPaddingTop, newPaddingBottom;
					// Starting from the saved original, when one exists, keeps repeated measure
					// passes from stacking extra padding.
					if (this.originalPadding[1] == -1) {
						newPaddingTop = getPaddingTop() + diffHeight;
					} else {
						newPaddingTop = this.originalPadding[1] + diffHeight;
					}
					if (this.originalPadding[3] == -1) {
						newPaddingBottom = getPaddingBottom() + diffHeight;
					} else {
						newPaddingBottom = this.originalPadding[3] + diffHeight;
					}

					// Originals are saved only the first time this side's padding actually
					// changes.
					if (getPaddingTop() != newPaddingTop || getPaddingBottom() != newPaddingBottom) {
						if (this.originalPadding[1] == -1) {
							this.originalPadding[1] = getPaddingTop();
						}
						if (this.originalPadding[3] == -1) {
							this.originalPadding[3] = getPaddingBottom();
						}
						setPadding(getPaddingLeft(), newPaddingTop, getPaddingRight(), newPaddingBottom);
						changed = true;
					}

					finalHeight += diffHeight * 2; // re-add the difference
													// to the original
													// measuredHeight.
				} else {
					// Once the content alone meets the minimum, the saved padding is restored and
					// the slots reset to INVALID.
					if (this.originalPadding[1] != -1 || this.originalPadding[3] != -1) {
						setPadding(getPaddingLeft(), this.originalPadding[1], getPaddingRight(), this.originalPadding[3]);
						this.originalPadding[1] = -1;
						this.originalPadding[3] = -1;
						changed = true;
					}
				}
			} else {
				finalHeight = this.getMeasuredHeight();
			}

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			// Width follows the same steps as height, using the left and right slots.
			if (widthMode != MeasureSpec.EXACTLY) {

				int minSize = Utilities.getScaledPixels(20.0F); // Min tap size
				if (widthMode == MeasureSpec.AT_MOST) {
					int temp = MeasureSpec.getSize(widthMeasureSpec);

					if (temp < minSize) {
						minSize = temp;
					}
				}

				if (finalWidth < minSize) {
					int diffWidth = minSize - finalWidth;
					diffWidth = diffWidth + (diffWidth % 2);
					diffWidth = diffWidth / 2; // This should add up the
												// difference even if we're 1px
												// short.

					int newPaddingLeft, newPaddingRight;
					if (this.originalPadding[0] == -1) {
						newPaddingLeft = getPaddingLeft() + diffWidth;
					} else {
						newPaddingLeft = this.originalPadding[0] + diffWidth;
					}
					if (this.originalPadding[2] == -1) {
						newPaddingRight = getPaddingRight() + diffWidth;
					} else {
						newPaddingRight = this.originalPadding[2] + diffWidth;
					}

					if (getPaddingLeft() != newPaddingLeft || getPaddingRight() != newPaddingRight) {
						if (this.originalPadding[0] == -1) {
							this.originalPadding[0] = getPaddingLeft();
						}
						if (this.originalPadding[2] == -1) {
							this.originalPadding[2] = getPaddingRight();
						}
						setPadding(newPaddingLeft, getPaddingTop(), newPaddingRight, getPaddingBottom());
						changed = true;
					}

					finalWidth += diffWidth * 2; // re-add the difference to
													// the original
													// measuredWidth.
				} else {
					if (this.originalPadding[0] != -1 || this.originalPadding[2] != -1) {
						setPadding(this.originalPadding[0], getPaddingTop(), this.originalPadding[2], getPaddingBottom());
						this.originalPadding[0] = -1;
						this.originalPadding[2] = -1;
						changed = true;
					}
				}
			} else {
				finalWidth = this.getMeasuredWidth();
			}

			// The measured size is replaced only when padding changed in this pass; otherwise the
			// measurement from super stands.
			if (changed) {
				setMeasuredDimension(finalWidth, finalHeight);
			}
		}
	}
}
