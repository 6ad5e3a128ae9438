/*
 * An image view that shows a picture fetched by URL, loading it lazily when the view is first
 * drawn rather than when the URL is set. setImageUrl stores the URL and clears the loaded flag;
 * onDraw then calls processAsyncData, which calls loadImage. loadImage tries the response cache
 * through setCachedAsyncImage and otherwise asks DataServer, passing this view as the callback.
 * Both the cache path and onDataResponseSuccess optionally add a reflection, then post
 * setValueAsBitmap to the UI thread, which scales the bitmap with scaleIfNeeded before display.
 * mImageURL is the shared state that responses are compared against, read and written under the
 * view's lock.
 */
package com.torbera.NY511.ui.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ListView;

import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.communications.ICommunicable;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.AsyncImageResponse;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.IListRow;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 *	The image in an AsyncImageView may have already been newly set by subsequent calls
 *	to setImageUrl after initial calls were made, but when those initial calls return
 *	they can not "unset" the new image.
 *	The way this is handled is by storing the current url of the image in this class
 *	and having the response check if the requested url matches what is currently held.
 *	If the request was from an older attempt, it will be ignored.
 */
public class AsyncImageView extends ImageView
	implements ICommunicable, IListRow
{
	/**
	 * Number of pixel rows taken from the bottom of the source image and mirrored beneath it; the
	 * copied rows start at height minus this value.
	 */
	public static final int REFLECTION_HEIGHT = 40;
	
	protected Control controlConfig;
	protected IDataTableRow mDataRow;
	/**
	 * Shown whenever setValueAsBitmap receives null; a value of zero or below clears the drawable
	 * instead.
	 */
	protected int defaultResource = R.drawable.default_blank_image;
	protected String mImageURL;
	/**
	 * Stays false from setImageUrl until onDraw has handled the URL, so each URL triggers only one
	 * load rather than one per redraw.
	 */
	protected boolean mAsyncImageLoaded;
	protected Enums.EScaleType mScaleType;
	protected boolean reflection = false;
	protected boolean isAsync = false;
	
	protected final BaseActivity activity;
	protected final BaseView parent;
	/**
	 * Non-null only when the parent is a ListGridView; onDraw uses it to hold back loads while the
	 * list is flinging.
	 */
	protected final ListGridView parentList;
	
	public AsyncImageView(BaseActivity activity, BaseView parent)
	{
		super(activity);
		
		this.activity = activity;
		this.parent = parent;
		
		if (parent instanceof ListGridView) {
			parentList = (ListGridView)parent; 
		} else {
			parentList = null;
		}
	}
	
	public void setReflection(boolean reflection) {
		this.reflection = reflection;
	}
	
	public Screen getScreenConfig() {
		return parent.getScreenConfig();
	}
	
	public ViewConfig getViewConfig() {
		return parent.getCurrentViewConfig();
	}
	
	public Control getControlConfig() {
		return controlConfig;
	}
	public void setControlConfig(Control controlConfig) {
		this.controlConfig = controlConfig;
	}
	
	public IDataTableRow getDataRow() {
		return mDataRow;
	}
	public void setDataRow(IDataTableRow dataRow) {
		mDataRow = dataRow;
	}

	public Enums.EScaleType getPyxisScaleType() {
		return mScaleType;
	}
	public void setPyxisScaleType(Enums.EScaleType scaleType) {
		mScaleType = scaleType;
	}

	public int getDefaultResource() {
		return defaultResource;
	}
	public void setDefaultResource(int defaultResource) {
		this.defaultResource = defaultResource;
	}

	public String getImageURL() {
		return mImageURL;
	}
	/**
	 * Issues no request itself: it only records the URL and resets the flag so the next onDraw
	 * loads it. The method is synchronized because response callbacks compare against mImageURL
	 * under the same lock.
	 */
	public synchronized void setImageUrl(String value) {
		mImageURL = value;
		mAsyncImageLoaded = false;
		isAsync = true;
	}
	public boolean isAsyncImageLoaded() {
		return mAsyncImageLoaded;
	}

	private int imageWidth;
	private int imageHeight;
	/**
	 * A zero in either dimension leaves that dimension unconstrained when scaleIfNeeded runs.
	 */
	public void setImageSize(int width, int height){
		imageWidth = width;
		imageHeight = height;
	}
	
	/**
	 * A null or zero-length array falls through to setValueAsBitmap(null), which shows the default
	 * resource.
	 */
	public void setValueAsByteArray(byte[] byteArray) {
		if (byteArray != null && byteArray.length > 0) {
			setValueAsBitmap(this.activity.decodeImage(byteArray));
		}
		else {
			setValueAsBitmap(null);
		}
	}
	
	public void setValueAsBitmap(Bitmap bm) {
		if (bm == null)
		{
			if (defaultResource > 0) {
				setImageResource(defaultResource);
			}
			else {
				setImageDrawable(null);
			}
		}
		else {
			setImageBitmap(scaleIfNeeded(bm));
		}
	}
	
	/**
	 * Returns the same bitmap when no size change is needed; otherwise it returns a new scaled
	 * copy that keeps the aspect ratio.
	 */
	protected Bitmap scaleIfNeeded(Bitmap bm) {
		if (mScaleType == Enums.EScaleType.NONE) {
			return bm;
		}
		else {
			float dWidth = bm.getWidth();
			float dHeight = bm.getHeight();
			
			float originalWidth = bm.getWidth();
			float originalHeight = bm.getHeight();
			float ratio = originalWidth / originalHeight;
			
			// The size already matches, or no box was given, so the dimensions keep their original
			// values.
			if ((dWidth == imageWidth || imageWidth == 0) && (dHeight == imageHeight || imageHeight == 0)) {
				// Good to go then.
			}
			else {				
				// In case we need it.
				float resizedWidth = imageHeight == 0 ? imageWidth : imageHeight * ratio;
				float resizedHeight = imageWidth == 0 ? imageHeight : imageWidth / ratio;
				
				// Example with a 200x100 bitmap (ratio 2) and a 150x150 box: resizedWidth = 150*2
				// = 300 and resizedHeight = 150/2 = 75. Under BOTH, 300 > 150, so the result is
				// 75*2 x 75 = 150x75, fitted to the width.
				switch (mScaleType) {
					// Fits the image inside the box whether that means growing or shrinking it.
					case BOTH:
						if (resizedWidth > imageWidth && imageWidth != 0) {
							dWidth = resizedHeight * ratio;
							dHeight = resizedHeight;
						}
						else {
							dWidth = resizedWidth;
							dHeight = resizedWidth / ratio;
						}
						break;
						
					// Scales only when every constrained side is already smaller than the box. For
					// example, 200x100 in a 300x300 box gives resizedWidth 600 > 300, so the
					// result is 300x150.
					case UP:
						boolean widthDone = (imageWidth == 0 ? true : dWidth < imageWidth);
						boolean heightDone = (imageHeight == 0 ? true : dHeight < imageHeight);
						
						if (widthDone && heightDone) {
							if (resizedWidth > imageWidth && imageWidth != 0) {
								dWidth = resizedHeight * ratio;
								dHeight = resizedHeight;
							}
							else {
								dWidth = resizedWidth;
								dHeight = resizedWidth / ratio;
							}
						}
						break;
						
					// Scales only when a constrained side is larger than the box, using the same
					// fit rule as BOTH.
					case DOWN:
						if (dWidth > imageWidth && imageWidth != 0 || dHeight > imageHeight && imageHeight != 0) {
							if (resizedWidth > imageWidth && imageWidth != 0) {
								dWidth = resizedHeight * ratio;
								dHeight = resizedHeight;
							}
							else {
								dWidth = resizedWidth;
								dHeight = resizedWidth / ratio;
							}
						}
						break;
				}
			}
			
			// Just to be sure that we don't end up somehow trying to set 0 as the width or height
			if (dWidth <= 1 || dHeight <= 1) {
				// A computed side of 1 pixel or less is logged, and the unscaled original is
				// returned.
				PyxisLog.e("Pyxis",
						String.format(
							"Width and/or height is 0 while scaling an image!  Scale type was %s, prescribed size was %dx%d, scaling was %.0fx%.0f -> %.0fx%.0f %n",
							mScaleType, imageWidth, imageHeight, originalWidth, originalHeight, dWidth, dHeight));
				return bm;
			}
			
			// Returning the same instance avoids allocating a copy when the fit gives the original
			// size.
			if (dWidth == originalWidth && dHeight == originalHeight) {
				return bm;
			}
			else {
				
				PyxisLog.v("Pyxis",
						String.format(
								"Scaling image control for prescribed size of %dx%d: %.0fx%.0f -> %.0fx%.0f %n",								
								imageWidth,
								imageHeight,
								originalWidth,
								originalHeight,
								dWidth,
								dHeight));
				// The float sizes are truncated by the int cast, so 149.9 becomes 149; passing
				// false turns off bilinear filtering.
				Bitmap dst = Bitmap.createScaledBitmap(bm, (int)dWidth, (int)dHeight, false);
				return dst;
			}
		}
	}
	
    @Override
	public void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
		
		// While the parent list flings, the load is skipped and the flag stays false, so a later
		// draw performs it.
		if ((parentList == null 
			|| parentList.getScrollState() != ListView.OnScrollListener.SCROLL_STATE_FLING) 
			&& !mAsyncImageLoaded)
			processAsyncData();
    }
    
	/**
	 * The flag is set even when the URL is null or a request has only been issued, so neither case
	 * retries on every draw.
	 */
	protected synchronized void processAsyncData()
	{
		if (mImageURL != null)
			loadImage();
    	
		mAsyncImageLoaded = true;
	}
	
	/**
	 * The request uses MANUAL_REFRESH caching and passes this view, so the result arrives through
	 * onDataResponseSuccess or onDataResponseError.
	 */
	protected void loadImage() {
		if (!setCachedAsyncImage()) {
			// Load this asynchronously.
			DataServer.Instance().requestAsyncImage(mImageURL, Enums.ECacheType.MANUAL_REFRESH, false, this);
		}
	}
	
	@Override
	public void onDataResponseSuccess(MessageEnvelope envelope) {
		DataServerResponse serverResponse = envelope.getDataServerResponse();
    	if (serverResponse != null && serverResponse instanceof AsyncImageResponse) {
    		boolean current = false;
    		// The request URL is compared with the current one under the view's lock, because
    		// setImageUrl may have replaced it since the request was made.
    		synchronized (this) {
        		current = envelope.getDataServerRequest().getFullURL().equals(mImageURL);
    		}
    		if (current) {
    			AsyncImageResponse response = (AsyncImageResponse)serverResponse;
    			final Bitmap bitmap;
    			// The reflection is built on the callback thread, so the UI thread only has to
    			// assign the bitmap.
    			if (!reflection) {
    				bitmap = response.getBitmap();
    			} else {
    				bitmap = createReflectedImage(response.getBitmap());
    			}
    			activity.runOnUiThread(
    	        		new Runnable() {
    	        			@Override
    	    				public void run() {
    	        				boolean passedCurrent = false;
    	    	        		synchronized (this) {
    	    	            		// The URL is checked again on the UI thread, because it can
    	    	            		// change between posting this Runnable and running it.
    	    	            		passedCurrent = envelope.getDataServerRequest().getFullURL().equals(mImageURL);
    	    	        		}
    	    	        		if (passedCurrent) {
    	    	        			setValueAsBitmap(bitmap);
    	    	        		}
    	    				}
    	        		}
    	        	);
    		}
    	}
	}
	
	@Override
	public void onDataResponseError(MessageEnvelope envelope) {
		// Errors are only logged; mAsyncImageLoaded is already true, so nothing retries until a
		// new URL is set.
		PyxisLog.w("Pyxis", "Error loading async image");
	}
	
	/**
	 * Sets the cached image for the url (if it is found in the cache).  
	 * @return True if the cached image is found, false otherwise.
	 */
	public boolean setCachedAsyncImage() {
		boolean result = false;
		DataServerResponse dsResponse = DSResponseCacheManager.Instance().getCachedAsyncImage(mImageURL);
		if(dsResponse != null && dsResponse instanceof AsyncImageResponse){
			AsyncImageResponse imgResponse = (AsyncImageResponse)dsResponse;
			final Bitmap bitmap;
			if (!reflection) {
				bitmap = imgResponse.getBitmap();
			} else {
				bitmap = createReflectedImage(imgResponse.getBitmap());
			}
			// The image is shown later, on the UI thread, so this method returns true before the
			// bitmap is actually displayed.
			activity.runOnUiThread(
            		new Runnable() {
            			@Override
        				public void run() {
            				setValueAsBitmap(bitmap);
        				}
            		}
            	);
			// Marking the image as loaded here keeps onDraw from starting another load for the
			// same URL.
			mAsyncImageLoaded = true;
			result = true;
		}
		return result;
	}

	@Override
	public synchronized boolean isDisposed() {
		return false;
	}
	
	/**
	 * The result is width x (height + 1 + REFLECTION_HEIGHT). A 100x80 image becomes 100x121: the
	 * original in rows 0–79, a blank row at 80, and the mirrored strip in rows 81–120.
	 */
	private Bitmap createReflectedImage(Bitmap originalImage) {
		if (originalImage == null) {
			return null;
		}
		
		// Get image width and height.
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        // Create inverted image.
    	Matrix matrix = new Matrix();
    	// A y-scale of -1 flips the copied bottom strip upside down.
    	matrix.preScale(1, -1);
    	
        Bitmap invertedImage = Utilities.createBitmap(
        	originalImage,
        	0,
        	height - REFLECTION_HEIGHT,
        	width,
        	REFLECTION_HEIGHT, 
        	matrix, 
        	true,
    		mImageURL);
        
        // Create reflected image.
        Bitmap reflectedImage = Utilities.createBitmap(width, height + 1 + REFLECTION_HEIGHT, Bitmap.Config.ARGB_8888, mImageURL);
        DisplayMetrics displayMetrics = Device.getInstance().getDisplayMetrics();
        reflectedImage.setDensity( displayMetrics.densityDpi );
        
        Canvas canvas = new Canvas(reflectedImage);
        canvas.drawBitmap(originalImage, 0f, 0f, null);
        // Drawing at height + 1 leaves one transparent row between the image and its reflection.
        canvas.drawBitmap(invertedImage, 0f, height + 1, null);
        
        // Fade inverted image.
        Paint paint = new Paint();
        // The gradient runs over the reflection strip from alpha 0xa0 down to fully transparent.
        LinearGradient shader =
        		new LinearGradient(
        			0f,
        			height + 1,
        			0f, 
            		height + 1 + REFLECTION_HEIGHT, 
            		0xa0ffffff, 
            		0x00ffffff, 
            		Shader.TileMode.CLAMP);
        
        paint.setShader(shader);
        // DST_IN keeps the pixels already drawn but multiplies them by the gradient's alpha, which
        // fades the reflection out.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0f, height + 1, width, height + 1 + REFLECTION_HEIGHT, paint);

        // The flipped strip is only a temporary; after it is drawn, only reflectedImage is
        // returned.
        Utilities.clearBitmap(invertedImage);
        
        return reflectedImage;
	}
	
	/**
	 * Keyed by the resource id as a string. Soft references let the system reclaim these bitmaps,
	 * in which case they are decoded again on the next call.
	 */
	protected static HashMap<String, SoftReference<Bitmap>> _DefaultImageBitmaps = null;
	protected static Bitmap getDefaultImageBitmap(BaseActivity activity, int resourceID) {
		if (_DefaultImageBitmaps == null) {
			_DefaultImageBitmaps = new HashMap<String, SoftReference<Bitmap>>(2);
		}
		SoftReference<Bitmap> ref = _DefaultImageBitmaps.get(String.valueOf(resourceID));
		Bitmap defaultImage = null;
		if (ref != null)
			defaultImage = ref.get();
		if (defaultImage == null) {
			// If decoding fails, a reference to null is stored and null is returned, so the next
			// call tries to decode again.
			defaultImage = BitmapFactory.decodeResource(activity.getResources(), resourceID);
			if (defaultImage == null) {
				PyxisLog.e("Pyxis",
						String.format("Default Image failed to load from resource. %d", resourceID));
			}

			ref = new SoftReference<Bitmap>(defaultImage);
			_DefaultImageBitmaps.put(String.valueOf(resourceID), ref);
		}
		return defaultImage;
	}
	
	@Override
	public ListGridView getListView() {
		return parentList;
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The measured size is only ever enlarged to the drawable's intrinsic size, never shrunk.
		// For example, a 50x50 measurement with a 100x40 drawable becomes 100x50.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Drawable image = getDrawable();
		if (image != null)
		{
			boolean expand = false;
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			
			if (width < image.getIntrinsicWidth())
			{
				width = image.getIntrinsicWidth();
				expand = true;
			}
			
			if (height < image.getIntrinsicHeight())
			{
				height = image.getIntrinsicHeight();
				expand = true;
			}
			
			if (expand)
				setMeasuredDimension(width, height);
		}
	}
}
