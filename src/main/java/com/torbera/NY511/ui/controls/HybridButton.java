/*
 * Lays out an image and an optional caption as one clickable button inside a relative layout,
 * reading the caption's side and the horizontal justification from the control configuration. The
 * constructor calls createButton, which builds the children and runs setCaptionLocation before
 * setAlignment, because the alignment rules are added onto the first and second parameter objects
 * that the caption step picks. setAlignment only sets flags, and onMeasure and onLayout read them
 * later to widen the measured width and to place the children by hand when centering.
 * drawableStateChanged and onDraw tint and border the button from its pressed, selected and
 * focused states, which it also pushes down to its children.
 */
package com.torbera.NY511.ui.controls;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;

public class HybridButton extends RelativeLayout
{
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int INVALID = -1;
	
	private Enums.EHybridButtonJustification alignment;
	/**
	 * Caption position code read from the input mask: 0 means no caption, 1 left of the image, 2
	 * above, 3 right and 4 below.
	 */
	private int captionLocation;
	private TextView textView;
	private ImageView imageView;
	/**
	 * Left and right x positions of the image and caption chosen by the manual centering in
	 * onLayout; a left value of -1 means they must be computed again.
	 */
	private int[] savedImageBounds = new int[2];
	private int[] savedTextBounds = new int[2];
	/**
	 * Fixed child IDs, so the relative rules set in setCaptionLocation can name the image and the
	 * caption as anchors.
	 */
	private int textViewID = 1;
	private int imageViewID = 2;
	private RelativeLayout.LayoutParams imageParams, textParams;
	/**
	 * firstParams belongs to the child pinned to a parent edge, and secondParams to the child
	 * placed relative to it; secondParams stays null when the caption code is 0 or unknown,
	 * because then only the image is laid out.
	 */
	private RelativeLayout.LayoutParams firstParams, secondParams;
	/**
	 * When set, onMeasure recomputes the width even without a configured width or an image.
	 */
	private boolean overrideMeasurement;
	/**
	 * When set, onLayout positions the children itself instead of keeping the relative-layout
	 * result.
	 */
	private boolean needToLayoutCenter;
	private BaseActivity activity;
	private StyleConfig styleConfig;
	private StyleConfig rolloverStyleConfig;
	/**
	 * Guards drawableStateChanged so that a nested call made while the children's states are being
	 * set does not share them again.
	 */
	private boolean settingChildren;
	private ButtonControl buttonControl;
	private Control controlConfig;
	
	public HybridButton(BaseActivity activity, Control controlConfig, StyleConfig styleConfig, StyleConfig rolloverStyleConfig, ButtonControl formElement)
	{
		super(activity);
		this.activity = activity; this.styleConfig = styleConfig; this.rolloverStyleConfig = rolloverStyleConfig;
		this.buttonControl = formElement;this.controlConfig = controlConfig;
		createButton();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// The base class clicks on ACTION_UP itself, except when that tap gives it focus: only then
		// is the click performed here, so a tap is one click.
		boolean wasFocused = isFocused();
		// Focus is read before this call because the base class may give the view focus while
		// handling the event.
		boolean handled = super.onTouchEvent(event);
		if(event.getAction() == MotionEvent.ACTION_UP && !wasFocused && isFocused())
		{
			performClick();
		}
		return handled;
	}
	
	public void createButton()
	{
		if(this.controlConfig != null)
		{
			// The caption position comes from the input mask field of the configuration.
			captionLocation = controlConfig.getInputMask();
			alignment = controlConfig.getHybridButtonJustification();
		}

		// The text view exists only when there is a caption, so later code checks textView for
		// null.
		if(captionLocation != 0)
		{
			textView = new StyledTextView(this.activity, this.styleConfig, this.rolloverStyleConfig);
			this.buttonControl.setTextView(this.textView);
			textView.setId(textViewID);
			// With this set, the caption takes its pressed and selected look from the button.
			textView.setDuplicateParentStateEnabled(true);
		}
		textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		imageView = new ImageView(activity);
		this.buttonControl.setImageView(imageView);
		imageView.setId(imageViewID);
		imageView.setDuplicateParentStateEnabled(true);
		imageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// This must run before setAlignment, which dereferences firstParams and, in some cases,
		// secondParams.
		setCaptionLocation();		
		setAlignment();
		
		if(captionLocation != 0)
		{
			this.addView(textView, textParams);
		}
		this.addView(imageView, imageParams);	
	}
	
	public void setCaptionLocation()
	{
		switch(captionLocation)
		{
		case 1:
			//caption left of image
			if(alignment == Enums.EHybridButtonJustification.RIGHT)
			{
				firstParams = imageParams;
				secondParams = textParams;
				// With right justification the image is pinned to the right edge (in setAlignment)
				// and the caption hangs off its left side, so the pair stays in the
				// caption-then-image order.
				textParams.addRule(RelativeLayout.LEFT_OF, imageViewID);
			}
			else
			{
				firstParams = textParams;
				secondParams = imageParams;
				imageParams.addRule(RelativeLayout.RIGHT_OF, textViewID);
			}
			textParams.addRule(RelativeLayout.CENTER_VERTICAL);
			imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
		case 3:
			//caption right of image
			if(alignment == Enums.EHybridButtonJustification.RIGHT)
			{
				firstParams = textParams;
				secondParams = imageParams;
				imageParams.addRule(RelativeLayout.LEFT_OF, textViewID);
			}
			else
			{
				firstParams = imageParams;
				secondParams = textParams;
				// With left or centered justification the image comes first and the caption
				// follows to its right.
				textParams.addRule(RelativeLayout.RIGHT_OF, imageViewID);
			}
			textParams.addRule(RelativeLayout.CENTER_VERTICAL);
			imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
		case 4:
			//caption below image
			firstParams = imageParams;
			secondParams = textParams;
			// Vertical layouts set no first or second side rule here; the horizontal placement of
			// both children comes only from setAlignment.
			textParams.addRule(RelativeLayout.BELOW, imageViewID);
			break;
		case 2:
			//caption above image
			firstParams = textParams;
			secondParams = imageParams;
			imageParams.addRule(RelativeLayout.BELOW, textViewID);
			break;
		case 0:
			firstParams = imageParams;
			break;
		default:
			firstParams = imageParams;
			break;
		}
	}
	
	public void setAlignment()
	{
		switch(alignment)
		{
		case LEFT:
			firstParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Only stacked layouts pin the second child too; in side-by-side layouts it already
			// follows the first.
			if(this.isVerticalAlignment() && secondParams != null)
			{
				secondParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			setOverrideMeasurement();
			break;
		case CENTER:
			if(this.isVerticalAlignment())
			{
				firstParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if(secondParams != null)
				{
					secondParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
				// Stacked children centered by rules only need manual placement when a width is
				// configured, since the button can then be wider than its content.
				if(this.buttonControl.hasConfigWidth())
				{
					needToLayoutCenter();
				}
			}
			else
			{
				// Side-by-side children cannot be centered as a pair by relative rules, so
				// onLayout centers them by hand.
				needToLayoutCenter();
			}
			if(this.textView != null)
			{
				this.textView.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			break;
		case RIGHT:
			firstParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			if(this.isVerticalAlignment() && secondParams != null)
			{
				secondParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			setOverrideMeasurement();
			break;
		case SPLIT:
			if(captionLocation == 0)
			{
				firstParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else
			{	
				firstParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				secondParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// A zero anchor clears the LEFT_OF and RIGHT_OF rules set by setCaptionLocation,
				// so the two children can sit at opposite edges instead of next to each other.
				secondParams.addRule(RelativeLayout.LEFT_OF, 0);
				secondParams.addRule(RelativeLayout.RIGHT_OF, 0);
			}
			setOverrideMeasurement();
			break;
		default:
			break;
		}
	}
	
	public void setOverrideMeasurement()
	{
		this.overrideMeasurement = true;
	}
	
	public void needToLayoutCenter()
	{
		this.needToLayoutCenter = true;
	}
	
	@Override
	public void drawableStateChanged()
	{
		if(this.buttonControl == null)
		{
			super.drawableStateChanged();
		}
		else
		{
			// Both the button background and the image are tinted; either can be null and is then
			// skipped.
			Drawable[] backgrounds = {this.getBackground(), this.buttonControl.getImageView().getDrawable()};
			for(int i = 0; i < backgrounds.length; i++)
			{
				Drawable background = backgrounds[i];
				if(background != null)
				{
					// The pressed tint needs the button to be pressed and also selected or
					// focused; in every other state the filter is cleared.
					if((this.isSelected() || this.isFocused()) && this.isPressed())
					{
						background.setColorFilter(StyleFactory.pressedFilter);
						this.invalidate();
					}
					else background.setColorFilter(null);
				}
			}
			//pass the states to our children, so they can change their background appropriately
			if(settingChildren)
			{
				super.drawableStateChanged();
			}
			else
			{
				//set the flag that we're going to set the states of our children
				settingChildren = true;
				//pull these here, so the state doesn't change while we're setting children
				boolean isPressed = this.isPressed();
				boolean isSelected = this.isSelected() || this.isFocused();
				sharePressed(isPressed);
				shareSelected(isSelected);
				
				super.drawableStateChanged();
				settingChildren = false;
			}			
		}
	}
	
	private void shareSelected(boolean isSelected)
	{
		if(imageView != null)
		{
			imageView.setSelected(isSelected);
		}
		if(textView != null)
		{
			textView.setSelected(isSelected);
		}
		if(this.buttonControl != null && this.buttonControl.getInnerLayout() != null)
		{
			this.buttonControl.getInnerLayout().setSelected(isSelected);
		}
	}
	
	private void sharePressed(boolean isPressed)
	{
		if(imageView != null)
		{
			imageView.setPressed(isPressed);
		}
		if(textView != null)
		{
			textView.setPressed(isPressed);
		}
		if(this.buttonControl != null && this.buttonControl.getInnerLayout() != null)
		{
			this.buttonControl.getInnerLayout().setPressed(isPressed);
		}
	}	
	
	@Override
	protected void onMeasure(int measuredWidthSpec, int measuredHeightSpec)
	{
		// The base pass measures the children, so their measured widths can be read below; the
		// width it gives is used only for the center-gravity check.
		super.onMeasure(measuredWidthSpec, measuredHeightSpec);
		int measuredWidth = this.getMeasuredWidth();
		int imageWidth = 0;
		if(imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if(drawable != null)
			{
				// The drawable's intrinsic width is used, not the view's measured width, so an
				// image wider than its view still counts.
				imageWidth = drawable.getIntrinsicWidth();
			}
		}
		//only recompute the width when forced, when a width is configured or when an image is present
		if(this.overrideMeasurement || this.buttonControl.hasConfigWidth() || imageWidth > 0)
		{
			int textWidth = 0;
			TextView tv = this.buttonControl.getTextView();
			if(tv != null)
			{
				textWidth = tv.getMeasuredWidth();
			}
			
			//if horizontal hybrid button, add caption offset
			int totalW = 0;
			if(isVerticalAlignment())
			{
				totalW = Math.max(buttonControl.getImageView().getMeasuredWidth(), textWidth) + this.getPaddingLeft() + this.getPaddingRight();
				
			}
			else
			{
				// Example: paddings 4 and 4, image 32, gap 6 and caption 60 give 32 + 6 + 60 + 8 =
				// 106; a configured width of 120 then raises it to 120 on the next line.
				totalW = buttonControl.getImageView().getMeasuredWidth() + buttonControl.getPaddingBetweenCaptionAndImage() + textWidth + this.getPaddingLeft() + this.getPaddingRight();
			}
			int configWidth = FormFactory.getConfigWidth(activity, buttonControl.baseConfigWidth, buttonControl.getControlConfig(), 0);
			totalW = Math.max(configWidth, totalW);
			
			// The width never falls below the image's intrinsic width plus both paddings.
			totalW = Math.max(this.getPaddingLeft() + imageWidth + this.getPaddingRight(), totalW);
			
			//for center alignment, fall back to left gravity when the content is wider than the measured width
			if(this.alignment == Enums.EHybridButtonJustification.CENTER)
			{
				if(totalW > measuredWidth)
				{
					this.setGravity(Gravity.LEFT);
				}
				else this.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			
			// Only the width is replaced; the height from the base pass is kept.
			this.setMeasuredDimension(totalW, this.getMeasuredHeight());
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		int imageWidth = 0;
		if(imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if(drawable != null)
			{
				imageWidth = drawable.getIntrinsicWidth();
			}
		}

		if(l < 0 && (this.buttonControl.hasConfigWidth() || imageWidth > 0))
		{
			// The frame is moved so its left edge is 0 while keeping its width: l = -10 and r = 90
			// become 0 and 100. The nested layout call runs onLayout again, and because l is then
			// 0 this branch does not repeat.
			int newL = 0, newT = t, newR = r - l, newB = b;
			layout(newL, newT, newR, newB);
		}
		
		if(this.needToLayoutCenter)
		{
			TextView tv = buttonControl.getTextView();
			ImageView image = buttonControl.getImageView();
			if(image != null)
			{
				// A changed frame invalidates the saved positions, so they are computed again
				// below.
				if(changed)
				{
					savedImageBounds[0] = -1;
					savedImageBounds[1] = -1;
					savedTextBounds[0] = -1;
					savedTextBounds[1] = -1;
				}
				// The base layout above has just moved the children back to their rule positions,
				// so the saved positions are applied again on every pass.
				if(savedImageBounds[0] != -1 && savedTextBounds[0] != -1)
				{
					image.layout(savedImageBounds[0], image.getTop(), savedImageBounds[1], image.getBottom());
					if(tv != null)
					{
						tv.layout(savedTextBounds[0], tv.getTop(), savedTextBounds[1], tv.getBottom());
					}
				}
				else
				{
					int offset = buttonControl.getPaddingBetweenCaptionAndImage();
					int imageW = image.getWidth();
					int textW = tv == null ? 0 : tv.getWidth();
					int totalWidth = imageW + offset + textW;
					//the internal padding of the control is taken into account when centering
					int currentLeft = this.getPaddingLeft() + (this.getWidth() - totalWidth - this.getPaddingLeft() - this.getPaddingRight()) / 2;
					// This reads the caption position from buttonControl, not the field of the
					// same name.
					int captionLocation = this.buttonControl.getCaptionLocation();
					
					if(captionLocation == 3 && tv != null)
					{
						savedImageBounds[0] = currentLeft;
						currentLeft += image.getWidth();
						savedImageBounds[1] = currentLeft;
						// Caption on the right: image at 51 to 83 in the example, then the caption
						// from 89 to 149.
						image.layout(savedImageBounds[0], image.getTop(), savedImageBounds[1], image.getBottom());
						currentLeft += offset;
						savedTextBounds[0] = currentLeft;
						currentLeft += tv.getWidth();
						savedTextBounds[1] = currentLeft;
						tv.layout(savedTextBounds[0], tv.getTop(), savedTextBounds[1], tv.getBottom());
					}
					else if(captionLocation == 1 && tv != null)
					{
						savedTextBounds[0] = currentLeft;
						currentLeft += tv.getWidth();
						savedTextBounds[1] = currentLeft;
						tv.layout(savedTextBounds[0], tv.getTop(), savedTextBounds[1], tv.getBottom());
						currentLeft += offset;
						savedImageBounds[0] = currentLeft;
						currentLeft += image.getWidth();
						savedImageBounds[1] = currentLeft;
						image.layout(savedImageBounds[0], image.getTop(), savedImageBounds[1], image.getBottom());
					}
					//if this is a vertical alignment and one of the children has a set width, we have to take this into account
					else if(this.isVerticalAlignment() && (this.buttonControl.hasConfigWidth() || imageWidth > 0))
					{
						int configWidth = FormFactory.getConfigWidth(activity, buttonControl.getBaseConfigWidth(), this.controlConfig, 0);
						int totalConfigWidth = Math.max(configWidth, imageWidth);
						// Stacked children are recentered only when the button is narrower than
						// the configured or image width; each child is centered within that width,
						// and a negative left edge is clamped to 0.
						if(this.getWidth() < totalConfigWidth)
						{
							int imageLeft = (totalConfigWidth - image.getWidth()) / 2;
							if(imageLeft < 0) imageLeft = 0;
							savedImageBounds[0] = imageLeft;
							savedImageBounds[1] = imageLeft + image.getWidth();
							image.layout(savedImageBounds[0], image.getTop(), savedImageBounds[1], image.getBottom());
							if(tv != null)
							{
								TextPaint paint = tv.getPaint();
								Rect bounds = new Rect();
								paint.getTextBounds(tv.getText().toString(), 0, tv.getText().length(), bounds);
								// The caption width comes from the painted text bounds plus its
								// padding, rather than from the text view's laid-out width.
								int textWidth = bounds.right - bounds.left;
								textWidth += tv.getPaddingLeft() + tv.getPaddingRight();
								int textBottom = tv.getBottom();
								int tvLeft = (totalConfigWidth - textWidth) / 2;
								if(tvLeft < 0) tvLeft = 0;
								savedTextBounds[0] = tvLeft;
								savedTextBounds[1] = tvLeft + textWidth;
								tv.layout(savedTextBounds[0], tv.getTop(), savedTextBounds[1], textBottom);
							}
						}
					}
				}
			}
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(this.buttonControl != null)
		{
			this.buttonControl.shouldDisable();
			
			//use the rollover style when the button is pressed, selected or focused
			boolean isSelected = this.isPressed() || this.isSelected() || this.isFocused();
			
			StyleConfig sc = this.buttonControl.getStyleConfig();
			if(isSelected && this.buttonControl.getRollOverStyleConfig() != null) sc = this.buttonControl.getRollOverStyleConfig();
			
			// The border is drawn before the base draw, so anything the base class draws lies on
			// top of it.
			FormFactory.setBorders(canvas, this.buttonControl, null, sc, false);
		}
		super.onDraw(canvas);
	}
	
	private boolean isVerticalAlignment()
	{
		// Every code except 1 and 3, including 0 with no caption, counts as a stacked (vertical)
		// layout.
		return(this.captionLocation != 1 && this.captionLocation != 3);
	}
	
}
