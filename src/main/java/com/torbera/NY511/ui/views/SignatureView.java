/*
 * Provides a finger-drawn signature surface for a SignatureControl. Strokes are drawn into an
 * offscreen bitmap that onDraw copies to the screen. onSizeChanged only ever enlarges that bitmap
 * and keeps what was already drawn. Touches are ignored unless the control is editable, and any
 * touch marks the control dirty. getBitmap exports the strokes on a white background, while clear
 * and setBitmap reset or replace the drawing.
 */
package com.torbera.NY511.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.torbera.NY511.ui.controls.SignatureControl;
import com.torbera.NY511.util.Utilities;

@SuppressLint(
{ "NewApi", "DrawAllocation" })
public class SignatureView extends View
{

	// Base stroke width; the constructor adds the caller's textSizeOffset to it.
	private static final int DEFAULT_WIDTH = Utilities.getScaledPixels(2.0F);
	// ----------------------------------------------------------------------------
	// CLASS MEMBERS
	// ----------------------------------------------------------------------------
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private final Paint mPaint;
	private boolean mCurDown;
	// A position of (0, 0) means that no previous point exists, so drawPoint draws no line from
	// it.
	private int mCurX;
	private int mCurY;
	private final String bitmapName;
	private int mPaintColor;
	private SignatureControl sigControl;

	// ----------------------------------------------------------------------------
	// CONSTRUCTOR
	// ----------------------------------------------------------------------------
	public SignatureView(Context context, int paintColor, int textSizeOffset, SignatureControl sigControl)
	{
		super(context);
		this.sigControl = sigControl;
		bitmapName = sigControl.getControlName() + " (Signature View)";
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		// Fully transparent magenta marks an unset color.
		if (paintColor != 0x00FF00FF)
		{
			mPaintColor = paintColor;
		}
		else
		{
			mPaintColor = Color.GRAY;
		}

		mPaint.setColor(mPaintColor);
		mPaint.setStrokeWidth(DEFAULT_WIDTH + textSizeOffset);
	}

	// ----------------------------------------------------------------------------
	// PUBLIC METHODS
	// ----------------------------------------------------------------------------
	/**
	 * Erases and resets the current signature.
	 */
	public void clear()
	{
		sigControl.setClean();

		// With no canvas yet, no bitmap exists and nothing needs erasing.
		if (mCanvas != null)
		{
			mCurX = 0;
			mCurY = 0;

			if (mBitmap != null)
			{
				mBitmap.eraseColor(0);
			}

			invalidate();
		}
	}

	/**
	 * Shows a saved signature in place of the drawing; null leaves it blank.
	 */
	public void setBitmap(Bitmap bitmap)
	{
		if (mBitmap != null)
		{
			mBitmap.eraseColor(0);
		}
		if (bitmap != null)
		{
			// The bitmap is enlarged to fit both the saved image and the view before the image is
			// drawn at the origin.
			onSizeChanged(Math.max(bitmap.getWidth(), getWidth()), Math.max(bitmap.getHeight(), getHeight()), 0, 0);
			mCanvas.drawBitmap(bitmap, 0, 0, null);
		}
		invalidate();
	}

	// ----------------------------------------------------------------------------------
	/** CallBack */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		int curW = mBitmap != null ? mBitmap.getWidth() : 0;
		int curH = mBitmap != null ? mBitmap.getHeight() : 0;

		// The bitmap only grows. For example, a 300x200 bitmap resized to 400x150 becomes 400x200,
		// with the old pixels copied in before the old bitmap is recycled.
		if ((curW >= w) && (curH >= h))
		{
			return;
		}

		if (curW < w)
		{
			curW = w;
		}

		if (curH < h)
		{
			curH = h;
		}

		// With a zero width or height, no bitmap is created and drawing stays disabled.
		if ((curW != 0) && (curH != 0))
		{
			Bitmap newBitmap = Utilities.createBitmap(curW, curH, Bitmap.Config.ARGB_8888, bitmapName);
			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);

			if (mBitmap != null)
			{
				newCanvas.drawBitmap(mBitmap, 0, 0, null);
				mBitmap.recycle();
			}

			mBitmap = newBitmap;
			mCanvas = newCanvas;
		}
	}

	// ----------------------------------------------------------------------------------
	/** Callback */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mBitmap != null)
		{
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}

	// ----------------------------------------------------------------------------------
	/** Callback */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!sigControl.isEditable())
		{
			return false;
		}

		sigControl.setDirty();

		// Stops parent scroll containers from taking the gesture as a scroll while the user signs.
		getParent().requestDisallowInterceptTouchEvent(true);

		final int action = event.getAction();

		// DOWN and MOVE continue a stroke; any other action, such as UP, only updates the position
		// and then resets it to (0, 0).
		mCurDown = (action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE);

		final int N = event.getHistorySize();

		// Batched historical points are replayed so that fast strokes draw as connected segments
		// instead of gaps.
		for (int i = 0; i < N; i++)
		{
			drawPoint(event.getHistoricalX(i), event.getHistoricalY(i));
		}

		drawPoint(event.getX(), event.getY());

		if (!mCurDown)
		{
			mCurX = 0;
			mCurY = 0;
		}

		return true;
	}

	// ----------------------------------------------------------------------------------
	private void drawPoint(float x, float y)
	{
		int oldX = mCurX;
		int oldY = mCurY;

		mCurX = (int) x;
		mCurY = (int) y;

		// The first point of a stroke only seeds the position, because the previous position is
		// (0, 0).
		if (mCurDown && (mBitmap != null) && (oldX != 0) && (oldY != 0))
		{
			// The color is set again on every segment because getBitmap repaints mPaint in white.
			mPaint.setColor(mPaintColor);
			mCanvas.drawLine(oldX, oldY, mCurX, mCurY, mPaint);
			invalidate();
		}
	}

	// ----------------------------------------------------------------------------------
	public Bitmap getBitmap()
	{
		int curW = mBitmap != null ? mBitmap.getWidth() : 0;
		int curH = mBitmap != null ? mBitmap.getHeight() : 0;
		Bitmap newBitmap;

		if ((curW != 0) && (curH != 0))
		{
			// Returns a new bitmap with the strokes drawn over a white fill, or null when no
			// bitmap has been created yet.
			newBitmap = Utilities.createBitmap(curW, curH, Bitmap.Config.ARGB_8888, bitmapName);
			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
			mPaint.setColor(Color.WHITE);
			newCanvas.drawPaint(mPaint);

			if (mBitmap != null)
			{
				newCanvas.drawBitmap(mBitmap, 0, 0, null);
			}
		}
		else
		{
			newBitmap = null;
		}

		return newBitmap;
	}

}
