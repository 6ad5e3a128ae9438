package com.torbera.NY511.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.util.Utilities;

/**
 * Used to style a field that is a button for the look as well as what actions it supports.  There are no onClickListeners assigned to <br>
 * this Button.
 *
 */
public class StyledButton extends Button {
	
	/**
	 * Null when built without a control. Touch handling, state changes and drawing then behave
	 * like a plain Button.
	 */
	private ButtonControl mFormElement;
	
	/**
	 * builds the button with only a context
	 * @param context
	 */
	public StyledButton(Context context) {
		super(context);
		StyleFactory.setBaseLineFontSize(this);
	}
	
	/**
	 * creates the Button
	 * @param context
	 * @param formElement
	 */
	public StyledButton(Context context, ButtonControl formElement) {
		super(context);
		mFormElement = formElement;
		StyleFactory.setBaseLineFontSize(this);
	}
	
	/**
	 * Custom contructor used when drawn on inner views via inflation 
	 * @param context
	 * @param attrs
	 */
	public StyledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		StyleFactory.setBaseLineFontSize(this);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.TextView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override  
	public boolean onTouchEvent(MotionEvent event) {  
		// Button clicks on ACTION_UP itself, except when that tap gives it focus: only then is the
		// click performed here, so a tap is one click.
		boolean wasFocused = isFocused();
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP && mFormElement != null && !wasFocused && isFocused()) {
			this.performClick();
		}
		return handled;
	}  
	
	/**
	 * used so that when the state changes, the background filter and the inner layout's selected/pressed state follow it
	 */
	@Override  
	public void drawableStateChanged() { 
		if (mFormElement == null) {
			super.drawableStateChanged();
			return;
		}
		Drawable background = getBackground();  
		if (background == null) {
			super.drawableStateChanged();
			return;
		}
		if (!isEnabled()) {  
			// When disabled, the background is darkened by multiplying with gray, whatever the
			// pressed or focus state.
			background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);  
		} else if (isSelected() || isFocused()) {  
			// The pressed filter applies only while also selected or focused. A press without
			// selection or focus clears the filter.
			if (isPressed()) {  
				background.setColorFilter(StyleFactory.pressedFilter);
				invalidate();
			} else { 
				background.setColorFilter(null);  
			}  
		} else { 
			background.setColorFilter(null);  
		}	
		
		//guards against re-entry while the inner layout's state is being updated
		if (!settingChildren) {
			// Set before touching the inner layout, because changing its selected/pressed state
			// can call back into this method. It is reset afterwards so the next state change
			// propagates.
			settingChildren = true;
			
			boolean innerSelected = isSelected() || isFocused();
			boolean isPressed = isPressed();
			View innerLayout = mFormElement.getInnerLayout();

			innerLayout.setSelected(innerSelected);
			innerLayout.setPressed(isPressed);
			
			super.drawableStateChanged();
			
			settingChildren = false;
		} else {
			super.drawableStateChanged();
		}
	} 
	
	private boolean settingChildren;
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mFormElement != null) {
			mFormElement.shouldDisable();
			
			// Borders use the rollover style while pressed, selected or focused, but only if a
			// rollover style exists.
			boolean rollState = isPressed() || isSelected() || isFocused();
			
			StyleConfig valueStyle = mFormElement.getStyleConfig();
			if (rollState && mFormElement.getRollOverStyleConfig() != null) {
				valueStyle = mFormElement.getRollOverStyleConfig();
			}
			
			FormFactory.setBorders(canvas, mFormElement, valueStyle, null, true);
		}
		
		super.onDraw(canvas);
	}
	
	/**
	 * Button doesn't allow top and bottom padding to be set through xml, so the padding is increased here<br>
	 * until the button reaches a minimum height of 20 scaled pixels (larger touch target), unless an AT_MOST constraint is smaller.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (mFormElement == null) return;
		if (!mFormElement.isActionable()) return;
		
		int measuredHeight = getMeasuredHeight();
		int measuredWidth = getMeasuredWidth();
		boolean shouldCallSetMeasured = false;
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int newMeasuredHeight = measuredHeight;
		// An EXACTLY height is never changed; only AT_MOST and UNSPECIFIED heights are padded up.
		if (mode != MeasureSpec.EXACTLY) {
			int measuredHeightConstraint = Utilities.getScaledPixels(20.0F);
			
			if (mode == MeasureSpec.AT_MOST) {
				int heightSize = MeasureSpec.getSize(heightMeasureSpec);
				// An AT_MOST limit below the 20-pixel target lowers the target to that limit.
				measuredHeightConstraint = Math.min(heightSize, measuredHeightConstraint);
			}
			
			if (measuredHeight < measuredHeightConstraint) {
				int heightDiff = measuredHeightConstraint - measuredHeight;
				// An odd difference is rounded up so top and bottom get equal padding. Measured 27
				// against a target of 30 gives 4, so 2 on each side and a final height of 31.
				if (heightDiff % 2 == 1) {	//even it out
					heightDiff++;
				}
				
				int heightPadding = heightDiff / 2;
				int top = getPaddingTop() + heightPadding;
				int bottom = getPaddingBottom() + heightPadding;
				
				setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);

				newMeasuredHeight = measuredHeight + heightDiff;
				shouldCallSetMeasured = true;
			}
			
		}
		
		if (shouldCallSetMeasured) {
			setMeasuredDimension(measuredWidth, newMeasuredHeight);
		}
	}
}
