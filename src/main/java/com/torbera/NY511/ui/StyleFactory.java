/*
 * Applies style settings (colours, borders, padding and font flags) to Android views, Paints and
 * canvases. Background colours go through createBackground, which returns a solid PaintDrawable, a
 * top-to-bottom gradient or null. setBackgroundStyle layers that drawable under an optional image
 * and wraps a normal and a rollover version in a StateListDrawable. The canvas methods
 * drawBackground, setBorder and drawDefinedBackground share one lazily built Paint plus scratch
 * Rect, RectF and colour array, and each call overwrites them. Several methods treat 0xFF00FF as
 * an unset colour, and the background code treats 0 as no colour.
 */
package com.torbera.NY511.ui;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.util.Utilities;

public class StyleFactory {
	
	/**
	 * Android state attributes used in state sets. A negated value in a set means that state must
	 * be absent.
	 */
	public static final int selected = android.R.attr.state_selected;
	public static final int pressed = android.R.attr.state_pressed;
	public static final int focused = android.R.attr.state_focused;
	public static final int windowFocused = android.R.attr.state_window_focused;
	public static final int enabled = android.R.attr.state_enabled;

	/**
	 * The radius scales the same way as other Utilities sizes. The rounded backgrounds and borders
	 * use it.
	 */
	public static final int cornerRadius = Utilities.getScaledPixels(8);
	public static final int topCornerRadii = Utilities.getScaledPixels(5);
	/**
	 * Four (x, y) radius pairs in the order top-left, top-right, bottom-right, bottom-left, so
	 * only the two top corners are rounded.
	 */
	public static final float roundOnlyTopCornerRadii[] = new float[] { topCornerRadii, topCornerRadii, topCornerRadii, topCornerRadii,
						0, 0, 0, 0 };
	
	/**
	 * Created on first use by initializePaint and then reused, so its colour and style are
	 * whatever the last drawing call set.
	 */
	private static Paint paint;
	/**
	 * Scratch buffers that drawBackground and drawDefinedBackground overwrite with the two
	 * gradient colours.
	 */
	private static int colors[] = new int[2];
	private static Rect rect = new Rect();
	private static RectF rectF = new RectF();

	/**
	 * Multiplies by white, which leaves the colour unchanged, and adds 0x22 to each RGB channel,
	 * clamped at 255, which lightens the colour slightly.
	 */
	public static final ColorFilter pressedFilter = new LightingColorFilter(0xFFFFFFFF, 0x222222);
	
	/**
	 * The stroke width is one scaled border pixel and is set only here, so later changes to
	 * getBorderSize do not reach an existing paint.
	 */
	private static void initializePaint(){
		paint = new Paint();
		int width = StyleFactory.getBorderSize();
		paint.setStrokeWidth(width);
		paint.setAntiAlias(true);
	}
	
	public static final void setBaseLineFontSize(TextView target) {
		int fontSize = DBConfig.getInstance().getAppPropertyInt(AppProperty.BASE_TEXT_SIZE);
		Utilities.setFontSize(target, fontSize);
	}
	
	public static final void setBaseLineFontSize(Paint target) {
		int fontSize = DBConfig.getInstance().getAppPropertyInt(AppProperty.BASE_TEXT_SIZE);
		Utilities.setFontSize(target, fontSize);
	}

	/**
	 * A 0xFF00FF argument is replaced by the view's current default text colour, so passing it for
	 * both keeps the existing colour in every state.
	 */
	public static final void setFontColor(TextView target, int color, int rollOverFontColor) {
		if (color==0xFF00FF){
			color=target.getTextColors().getDefaultColor();
		}
		if (rollOverFontColor==0xFF00FF){
			rollOverFontColor=target.getTextColors().getDefaultColor();
		}
		
		// ColorStateList uses the first matching set, so the first entry covers only the plain
		// state and any selected, pressed or focused state gets the rollover colour.
		ColorStateList colorState = new ColorStateList(
				new int[][] { 
						new int[] { -StyleFactory.selected,-StyleFactory.pressed,-StyleFactory.focused },
						new int[] { StyleFactory.selected  },
						new int[] { StyleFactory.pressed  },
						new int[] { StyleFactory.focused  }},
				new int[] { color, rollOverFontColor, rollOverFontColor, rollOverFontColor });
		target.setTextColor(colorState);
	}
	
	/**
	 * Changes the paint colour only for colours other than 0xFF00FF. The rollover argument is not
	 * read.
	 */
	public static final void setColor(Paint target, int color, int rollOverFontColor){
		if (color!=0xFF00FF){
			target.setColor(color);
		}
	}
	
	/**
	 * The offset is in points. It is converted to pixels and added to the current size, so
	 * repeated calls add up, and a negative offset shrinks the text.
	 */
	public static final void setFontSizeOffset(TextView target, int fontSizeOffset) {
		int fontSizeOffsetPixels = Utilities.getPixelsFromPoints(fontSizeOffset);
		float fontSize = target.getTextSize();
		// getTextSize returns pixels, so the new size must also be set in pixel units, not scaled
		// units.
		target.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize + fontSizeOffsetPixels);
	}
	
	public static final void setFontSizeOffset(Paint target, int fontSizeOffset) {
		int fontSizeOffsetPixels = Utilities.getPixelsFromPoints(fontSizeOffset);
		float fontSize = target.getTextSize();
		target.setTextSize(fontSize + fontSizeOffsetPixels);
	}

	public static final void setFontTypeFace(TextView target, boolean bold,
			boolean italic, boolean underlined) {
		// A null typeface with a style makes Android use its default family in that style.
		if (bold && italic) {
			target.setTypeface(null, Typeface.BOLD_ITALIC);
		} else if (bold) {
			target.setTypeface(null, Typeface.BOLD);
		} else if (italic) {
			target.setTypeface(null, Typeface.ITALIC);
		} else {
			target.setTypeface(null, Typeface.NORMAL);
		}
		Paint paint = target.getPaint();
		paint.setUnderlineText(underlined);
	}
	
	public static final void setFontTypeFace(Paint target, boolean bold,
			boolean italic, boolean underlined) {
		if (bold && italic) {
			target.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
		} else if (bold) {
			target.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		} else if (italic) {
			target.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		} else {
			target.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
		target.setUnderlineText(underlined);
	}

	/**
	 * If the style sets no background colour (both are 0xFF00FF), each side keeps the larger of
	 * the view's padding and the style's padding, so the existing background's padding is not
	 * reduced. For example, view left 10 and style left 4 gives 10. Otherwise the style padding
	 * replaces the view padding.
	 */
	public static final void setPadding(View target, StyleConfig style) {
		if (style.getBackgroundColor() == 0xFF00FF
				&& style.getBackgroundColor2() == 0xFF00FF) {
			setPadding(target, 
					Math.max(target.getPaddingLeft(), style.getPaddingLeft()), 
					Math.max(target.getPaddingTop(), style.getPaddingTop()),
					Math.max(target.getPaddingRight(), style.getPaddingRight()),
					Math.max(target.getPaddingBottom(), style.getPaddingBottom()));
		} else {
			setPadding(target, style.getPaddingLeft(), style.getPaddingTop(),
					style.getPaddingRight(), style.getPaddingBottom());
		}
	}

	public static final void setPadding(View target, int left, int top,
			int right, int bottom) {
		target.setPadding(left, top, right, bottom);
	}

	/**
	 * Any non-null background replaces the current one. When both colours are 0, createBackground
	 * returns null and the old background stays.
	 */
	public static final void setBackgroundStyle(View target,
			int backgroundColor1, int backgroundColor2, int borderStyle,
			boolean borderEnabled) {
		Drawable drawable = StyleFactory.createBackground(backgroundColor1,
				backgroundColor2, borderStyle, borderEnabled, false);
		target.setWillNotDraw(false);
		if (drawable != null) {
			target.setBackgroundDrawable(drawable);
		}
	}

	public static final void setBackgroundStyle(final View target, StyleConfig bgStyle,
			StyleConfig bgStyleRollOver, Drawable image, Drawable imageRollover,
			boolean isListTop, boolean wrapNullRollover) {

		// With no style colour, an existing background and no image, the view is left as it is.
		if (bgStyle.getBackgroundColor() == 0xFF00FF
				&& bgStyle.getBackgroundColor2() == 0xFF00FF
				&& target.getBackground() != null && image==null) {
			return;
		}
		
		// A missing rollover image falls back to the normal image. A missing rollover style falls
		// back to the default style or to the normal style, depending on wrapNullRollover.
		if (imageRollover==null)imageRollover=image;
		
		if (bgStyleRollOver==null){
			if (wrapNullRollover)
				bgStyleRollOver=BaseView.getDefaultStyle();
			else
				bgStyleRollOver=bgStyle;
		}
			
		Drawable drawable = null, drawableRollover = null;
		if (bgStyle!=null){
			drawable = createBackground(bgStyle.getBackgroundColor(),
				bgStyle.getBackgroundColor2(),
				bgStyle.getBorderStyle(),
				bgStyle.hasBorder(),
				isListTop);
			target.setWillNotDraw(false);
			if (image!=null){
				if (drawable==null){
					drawable=image;
				}else{
					// The colour background is drawn first and the image is drawn over it.
					drawable = new LayerDrawable(new Drawable[]{drawable, image});
				}
			}
		}
		if (bgStyleRollOver!=null){
			drawableRollover = createBackground(bgStyleRollOver.getBackgroundColor(),
					bgStyleRollOver.getBackgroundColor2(),
						bgStyleRollOver.getBorderStyle(),
						bgStyleRollOver.hasBorder(),
						isListTop);
			target.setWillNotDraw(false);
			if (imageRollover!=null){
				if (drawableRollover==null){
					drawableRollover=imageRollover;
				}else{
					drawableRollover = new LayerDrawable(new Drawable[]{drawableRollover, imageRollover});
				}
			}
		}
		
		// Returning the view's own padding means that setting this drawable as the background
		// keeps the view's padding instead of taking padding from the layers.
		StateListDrawable sd = new StateListDrawable() {
			@Override
			public boolean getPadding(Rect padding) {
				padding.set(target.getPaddingLeft(), target.getPaddingTop(),
						target.getPaddingRight(), target.getPaddingBottom());
				return true;
			}
		};
		// If only one side exists, a transparent drawable stands in for the other so that those
		// states show nothing. If neither exists, the empty list still replaces the background.
		if (drawable!=null || drawableRollover!=null){
			if (drawable==null)drawable=new ColorDrawable(Color.TRANSPARENT);
			if (drawableRollover==null)drawableRollover=new ColorDrawable(Color.TRANSPARENT);
			// The first matching entry wins. For example, pressed, enabled and not selected or
			// focused fails the first five entries and reaches the last one, so it shows the
			// rollover drawable.
			sd.addState(new int[]{
					StyleFactory.selected, StyleFactory.enabled}
				, drawableRollover);
			sd.addState(new int[] {
					-StyleFactory.focused,-StyleFactory.pressed,-StyleFactory.selected, StyleFactory.enabled}
				, drawable);
			sd.addState(new int[] {
					-StyleFactory.focused,-StyleFactory.enabled}
				, drawable);
			sd.addState(new int[] {
					StyleFactory.focused,StyleFactory.enabled}
				, drawableRollover);
			sd.addState(new int[] {
					StyleFactory.focused,-StyleFactory.enabled}
				, drawableRollover);
			sd.addState(new int[] {
					StyleFactory.pressed }
				, drawableRollover);
		}
		target.setBackgroundDrawable(sd);
		
	}
	
	/**
	 * Equal, non-zero colours give a solid PaintDrawable. Otherwise, if either colour is non-zero,
	 * the result is a top-to-bottom gradient, and a 0 end fades to transparent. Both colours 0
	 * gives null. borderStyle 1 rounds every corner, or only the top corners when isListTop is
	 * set.
	 */
	public static final Drawable createBackground(int backgroundColor1,
			int backgroundColor2, int borderStyle, boolean borderEnabled, boolean isListTop) {

		Drawable drawable = null;

		// single color
		if (backgroundColor1 != 0x00 && backgroundColor2 != 0x00
				&& backgroundColor1 == backgroundColor2) {
			PaintDrawable pd = new PaintDrawable(backgroundColor1);
			drawable = pd;
			// add the corner radius
			if (borderStyle == 1) {
				if (isListTop){
					pd.setCornerRadii(StyleFactory.roundOnlyTopCornerRadii);
				}else{
					pd.setCornerRadius(StyleFactory.cornerRadius);
				}
			}

			// gradient; no background when both colors are 0
		}else if (backgroundColor1 != 0x00
				|| backgroundColor2 != 0x00){
			// A new array is built here because the shared colors field is reused by the draw
			// methods.
			int[] colors = new int[2];
			colors[0] = backgroundColor1;
			colors[1] = backgroundColor2;

			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, colors);
			drawable = gd;

			// add the corner radius
			if (borderStyle == 1) {
				if (isListTop){
					gd.setCornerRadii(StyleFactory.roundOnlyTopCornerRadii);
				}else{
					gd.setCornerRadius(StyleFactory.cornerRadius);
				}
			}
		}
		
		return drawable;
	}
	
	/**
	 * Returns an empty result (null drawable, size 0 by 0) when the control is null or has neither
	 * bitmap.
	 */
	public static final PyxisDrawableObject createImageRolloverDrawable(Control control){
		Bitmap defaultBitmap=null, rollOverBitmap=null;
		StateListDrawable stateListDrawable = null;
		
		if (control!=null){
			defaultBitmap=control.getDefaultImageBitmap();
			rollOverBitmap=control.getRollOverImageBitmap();
		}
		
		int defaultWidth=0, defaultHeight=0, rollOverWidth=0, rollOverHeight=0;
		
		BitmapDrawable image = null;
		if (defaultBitmap!=null || rollOverBitmap!=null){
			stateListDrawable = new StateListDrawable();
			if (defaultBitmap!=null){
				defaultWidth = defaultBitmap.getWidth();
				defaultHeight = defaultBitmap.getHeight();
				
				image = new BitmapDrawable(AppController.getAppContext().getResources(), defaultBitmap);
				image.setBounds(0, 0, defaultWidth, defaultHeight);
				image.setGravity(Gravity.CENTER);
				// The default image is used only in idle states, enabled or not. If there is only
				// a rollover bitmap, idle states have no drawable.
				stateListDrawable.addState(new int[] {
						-StyleFactory.focused,-StyleFactory.pressed,-StyleFactory.selected, StyleFactory.enabled}
						, image);
				stateListDrawable.addState(new int[] {
						-StyleFactory.focused,-StyleFactory.pressed,-StyleFactory.selected, -StyleFactory.enabled}
						, image);
			}
			
			// When there is no rollover bitmap, image still refers to the default BitmapDrawable,
			// so the focused, pressed and selected states reuse it.
			if (rollOverBitmap!=null){
				rollOverWidth = rollOverBitmap.getWidth();
				rollOverHeight = rollOverBitmap.getHeight();

				image = new BitmapDrawable(AppController.getAppContext().getResources(), rollOverBitmap);
				image.setBounds(0, 0, rollOverWidth, rollOverHeight);
				image.setGravity(Gravity.CENTER);
			}else{
				//reuse the default image and its dimensions
				rollOverWidth=defaultWidth;
				rollOverHeight=defaultHeight;
			}
			
			stateListDrawable.addState(new int[] {
					StyleFactory.focused,-StyleFactory.enabled}
					, image);
			stateListDrawable.addState(new int[] {
					StyleFactory.focused,StyleFactory.enabled}
					, image);
			stateListDrawable.addState(new int[] {
					StyleFactory.pressed,StyleFactory.enabled}
					, image);
			stateListDrawable.addState(new int[] {
					StyleFactory.selected,StyleFactory.enabled}
					, image);
			
			// The bounds cover the larger of the two images. For example, default 40x20 and
			// rollover 32x32 give 40x32.
			stateListDrawable.setBounds(new Rect(0, 0,
					Math.max(defaultWidth, rollOverWidth), 
					Math.max(rollOverHeight, defaultHeight)));
		}
		return new PyxisDrawableObject(stateListDrawable, 
				Math.max(defaultWidth, rollOverWidth), 
				Math.max(rollOverHeight, defaultHeight));
	}

	/**
	 * A non-zero second colour always gives a gradient, even when the first colour is 0. Otherwise
	 * a non-zero first colour fills a rectangle, or a rounded one for borderStyle 1, and any other
	 * borderStyle draws nothing. The area is the view's local bounds inset by the paddings.
	 */
	public static final void drawBackground(final View target, Canvas canvas,
			int backgroundColor1, int backgroundColor2, int borderStyle,
			int leftPadding, int topPadding, int rightPadding, int bottomPadding) {
		if (backgroundColor2 != 0x00) {
			colors[0] = backgroundColor1;
			colors[1] = backgroundColor2;
			GradientDrawable background = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, colors);
			if (borderStyle == 1) {
				background.setCornerRadius(StyleFactory.cornerRadius);
			}

			StyleFactory.rect.set(0 + leftPadding, 0 + topPadding, target.getWidth() - rightPadding,
					target.getHeight() - bottomPadding);

			background.setBounds(StyleFactory.rect);
			background.draw(canvas);
		} else if (backgroundColor1 != 0x00) {
			if (paint==null){
				initializePaint();
			}
			paint.setColor(backgroundColor1);
			paint.setStyle(Paint.Style.FILL);
			if (borderStyle == 0) {
				StyleFactory.rect.set(0 + leftPadding, 0 + topPadding, target.getWidth()
						- rightPadding, target.getHeight() - bottomPadding);
						
				canvas.drawRect(StyleFactory.rect, paint);
			} else if (borderStyle == 1) {

				StyleFactory.rectF.set(0 + leftPadding, 0 + topPadding, 
						target.getWidth() - rightPadding, 
						target.getHeight() - bottomPadding);
				canvas.drawRoundRect(StyleFactory.rectF, StyleFactory.cornerRadius,
						StyleFactory.cornerRadius, paint);
			}
		}
	}

	/**
	 * Draws nothing for colour 0 or 0xFF00FF. The right and bottom values are added to the far
	 * edges, so a negative value moves the edge inward.
	 */
	public static final void setBorder(final View target, Canvas canvas, 
			int borderColor, int borderStyle, boolean borderFromZero, int leftPadding, int topPadding, 
			int rightPadding, int bottomPadding){
	
		if (borderColor != 0x00 && borderColor!=0xFF00FF){
			
			if (paint==null){
				initializePaint();
			}
			paint.setColor(borderColor);
			paint.setStyle(Paint.Style.STROKE);
			
			// A stroke is centred on the rectangle edge, so the rectangle is moved in by half the
			// stroke width to keep the line inside. For example, a 3-pixel border gives an offset
			// of 1, and with right 0 the right edge becomes width - 1.
			int paintSizeOffset=(int)Math.floor(StyleFactory.getBorderSize()/2);
			leftPadding+=paintSizeOffset;
			rightPadding-=paintSizeOffset;
			
			topPadding+=paintSizeOffset;
			bottomPadding-=paintSizeOffset;
			
			if (borderStyle == 0) {
				if (borderFromZero){
					StyleFactory.rect.set(
							0 +leftPadding, 
							0 +topPadding, 
							target.getWidth()+rightPadding, 
							target.getHeight()+bottomPadding);
				}else{
					// getLeft, getTop, getRight and getBottom are positions in the parent, so this
					// branch suits drawing on the parent's canvas.
					StyleFactory.rect.set(
							target.getLeft()+leftPadding, 
							target.getTop()+topPadding, 
							target.getRight()+rightPadding, 
							target.getBottom()+bottomPadding);
				}
	
				canvas.drawRect(StyleFactory.rect, paint);
				
			}else if (borderStyle == 1) {
				// The corner radius is one scaled pixel smaller than cornerRadius in local
				// coordinates and one scaled pixel larger in parent coordinates.
				int resizeScale=Utilities.getScaledPixels(1);
				
				if (borderFromZero){
					StyleFactory.rectF.set(
							0 +leftPadding, 
							0 +topPadding, 
							target.getWidth()+rightPadding, 
							target.getHeight()+bottomPadding);
				}else{
					resizeScale*=-1;
					StyleFactory.rectF.set(
							target.getLeft()+leftPadding, 
							target.getTop()+topPadding, 
							target.getRight()+rightPadding, 
							target.getBottom()+bottomPadding);
				}
				canvas.drawRoundRect(StyleFactory.rectF, StyleFactory.cornerRadius-resizeScale, 
						StyleFactory.cornerRadius-resizeScale, paint);
			}
		}
		
	}
	
	/**
	 * Uses the same colour and shape rules as drawBackground, but on a rectangle the caller gives
	 * instead of one taken from a view.
	 */
	public static final void drawDefinedBackground(Canvas canvas, int backgroundColor1,
			int backgroundColor2, int borderStyle, int r_left, int r_top,
			int r_right, int r_bottom) {
		if (backgroundColor2 != 0x00) {
			colors[0] = backgroundColor1;
			colors[1] = backgroundColor2;
			GradientDrawable background = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, colors);
			if (borderStyle == 1) {
				background.setCornerRadius(StyleFactory.cornerRadius);
			}

			StyleFactory.rect.set(r_left, r_top, r_right, r_bottom);

			background.setBounds(StyleFactory.rect);
			background.draw(canvas);
		} else if (backgroundColor1 != 0x00) {
			if (paint==null){
				initializePaint();
			}
			paint.setColor(backgroundColor1);
			paint.setStyle(Paint.Style.FILL);
			if (borderStyle == 0) {
				StyleFactory.rect.set(r_left, r_top, r_right, r_bottom);
						
				canvas.drawRect(StyleFactory.rect, paint);
			} else if (borderStyle == 1) {

				StyleFactory.rectF.set(r_left, r_top, r_right, r_bottom);
				canvas.drawRoundRect(StyleFactory.rectF, StyleFactory.cornerRadius,
						StyleFactory.cornerRadius, paint);
			}
		}
	}
	
	/**
	 * One pixel after Utilities scaling. Both the paint stroke width and the border inset are
	 * based on it.
	 */
	public static final int getBorderSize(){
		return Utilities.getScaledPixels((float)1);
	}

	/**
	 * Decodes the placeholder resource again on every call.
	 */
	public static final Bitmap getErrorBitmap() {
		Bitmap errBitmap = BitmapFactory.decodeResource(AppController
				.getAppContext().getResources(), R.drawable.default_blank_image);
		return errBitmap;
	}
}
