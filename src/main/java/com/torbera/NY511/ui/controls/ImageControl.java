/*
 * Provides a form control that shows an image and turns it into a form value. The image comes from
 * one of four sources: base64 text given to setValue, a bitmap or http(s) URL from the row values
 * in setContextValues, or a picture the user picks or takes through the context menu. The flags
 * isAsync and isUsingStoredImage, together with mImageData and mMediaImageUri, record which source
 * is current, and getValue and hasValue read the matching field. createInnerField must run before
 * any method that touches mImageView, and onCreationFinished installs the ImageMenuListener whose
 * items drive the select, take and clear actions.
 */
package com.torbera.NY511.ui.controls;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.MenuController;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.ActivityCallback;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageControl extends FormControlContainer {

	/**
	 * Used as BitmapFactory inSampleSize in getValue, so each dimension is divided by 4 and the
	 * pixel count by 16; for example, a 4000x3000 photo is decoded at 1000x750.
	 */
	private static int CAMERA_IMAGE_UPLOAD_REDUCTION = 4;
	//for padding around image to indicate that the image control is editable
	private static int FRAME_PADDING = Utilities.getScaledPixels(3.0F);
	
	protected AsyncImageView mImageView;
	
	/**
	 * Set to true by setDefault and back to false by setValue and setDecodedImageFromServer.
	 */
	protected boolean isDefault = false;
	/**
	 * Changes depending if is a async image that is going to be
	 * retrieved at image loader. 
	 * 
	 * Async images are the ones that set with setImageUrl(url)
	 */
	protected boolean isAsync = false;
	
	/**
	 * True once displayImageFromFile has shown a picked or captured picture; getValue and hasValue
	 * then look at mMediaImageUri instead of mImageData or the URL.
	 */
	protected boolean isUsingStoredImage = false;
	
	/**
	 * Holds the base64 text passed to setValue or the raw data from the server; getValue returns
	 * it unchanged when the image is neither async nor stored.
	 */
	protected String mImageData;
	
	
	/**
	 * When an image stored in the media store is to be uploaded
	 * with a form, then this will be set to the data of the image.
	 */
	protected Uri mMediaImageUri = null;
	
	///////////////////
	// Constructor(s)
	///////////////////
	public ImageControl(final BaseActivity activity,
			final Control controlConfig,
			final RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}

	//////////////////
	// Public Methods
	//////////////////
	@Override
	public synchronized void dispose() {
		// The flag is set first and the bitmap is released before the references are nulled, so
		// nothing still holds the image when super.dispose runs.
		isDisposed = true;
		if (mInnerLayout != null) {
			mInnerLayout.setOnCreateContextMenuListener(null);
		}
		if (mImageView != null) {
			mImageView.setValueAsBitmap(null);
		}
		
		mImageView = null;
		mMediaImageUri = null;
		mImageData = null;
		super.dispose();
	}
	
	/**
	 * Requires mImageView, so only valid between createInnerField and dispose.
	 */
	public synchronized void resetAsyncImage() {
		//we need to reload image if
		//we are asyncImage and already set the asyncImage...
		if (isAsync && mImageView.isAsyncImageLoaded()) {
			// The same URL is set again and the default image is shown until the reload completes;
			// isAsync stays true because setDefault does not touch it.
			mImageView.setImageUrl(mImageView.getImageURL());
			setDefault();
		}
	}

	@Override
	protected View createInnerField() {
		mImageView = new AsyncImageView(activity,
				parentDataView.getParentBaseView());
		mImageView.setControlConfig(controlConfig);
		// The view neither takes focus nor handles clicks itself.
		mImageView.setFocusable(false);
		mImageView.setClickable(false);
		mImageView.setAdjustViewBounds(true);
		mImageView.setScaleType(ImageView.ScaleType.CENTER);
		mImageView.setDefaultResource(R.drawable.default_control_image);

		if (isEditable()) {
			mImageView.setBackgroundResource(android.R.drawable.gallery_thumb);
			mImageView.setPadding(FRAME_PADDING, FRAME_PADDING, FRAME_PADDING, FRAME_PADDING);
		}

		// Without a controlConfig the view gets size 0x0 and scale type NONE.
		int width = 0;
		int height = 0;
		Enums.EScaleType scaleType = Enums.EScaleType.NONE;
		if (controlConfig != null) {
			int[] size = getPrescribedSize();
			width = size[0];
			height = size[1];
			scaleType = controlConfig.getScaleType();
		}

		mImageView.setImageSize(width, height);
		mImageView.setPyxisScaleType(scaleType);
		return mImageView;
	}
	
	@Override
	public void setEditable(boolean iseditable) {
		boolean waseditable = isEditable();
		super.setEditable(iseditable);
		
		// The frame is only changed on a real transition; setting the same state twice leaves the
		// padding alone.
		if (!waseditable && iseditable) {
			//was not editable, now is editable
			mImageView.setBackgroundResource(android.R.drawable.gallery_thumb);
			mImageView.setPadding(FRAME_PADDING, FRAME_PADDING, FRAME_PADDING, FRAME_PADDING);
			mInnerLayout.requestLayout();
		} else if (waseditable && !iseditable) {
			//was editable, now is not editable
			mImageView.setBackgroundResource(0);
			// Removal subtracts FRAME_PADDING from the current padding instead of zeroing it,
			// reversing the frame padding set above.
			mImageView.setPadding(mImageView.getPaddingLeft() - FRAME_PADDING,
					mImageView.getPaddingTop() - FRAME_PADDING,
					mImageView.getPaddingRight() - FRAME_PADDING,
					mImageView.getPaddingBottom() - FRAME_PADDING);
			mInnerLayout.requestLayout();
		}
	}

	@Override
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
		// The outer size is the prescribed image size plus the padding and double border of both
		// the value style and the label style, then adjusted for the label; a dimension with no
		// prescribed size wraps its content.
		int[] size = getPrescribedSize();
		int configWidth = size[0];
		int configHeight = size[1];

		if (configWidth > 0) {
			params.width = configWidth;
			if (styleConfig != null) {
				params.width += styleConfig.getPaddingLeft()
						+ styleConfig.getPaddingRight();
				if (styleConfig.hasBorder()) {
					params.width += StyleFactory.getBorderSize() * 2;
				}
			}
			if (labelStyleConfig != null) {
				params.width += labelStyleConfig.getPaddingLeft()
						+ labelStyleConfig.getPaddingRight();
				if (labelStyleConfig.hasBorder()) {
					params.width += StyleFactory.getBorderSize() * 2;
				}
			}
			if (label != null) {
				boolean isTopLabel = (controlConfig != null)
						&& (controlConfig.getShowLabel() == Enums.EShowLabelMode.SHOWVERTICAL);
				// Example for width: an image 100 wide with value padding 5+5 gives 110; a label
				// above it that is 150 wide makes this 150, while a label beside it that is 80
				// wide makes 190.
				if (isTopLabel) {
					params.width = Math.max(params.width,
							label.getLayoutParams().width);
				} else {
					params.width += label.getLayoutParams().width;
				}
			}
		} else {
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		if (configHeight > 0) {
			params.height = configHeight;
			if (styleConfig != null) {
				params.height += styleConfig.getPaddingTop()
						+ styleConfig.getPaddingBottom();
				if (styleConfig.hasBorder()) {
					params.height += StyleFactory.getBorderSize() * 2;
				}
			}
			if (labelStyleConfig != null) {
				params.height += labelStyleConfig.getPaddingTop()
						+ labelStyleConfig.getPaddingBottom();
				if (labelStyleConfig.hasBorder()) {
					params.height += StyleFactory.getBorderSize() * 2;
				}
			}
			if (label != null) {
				boolean isTopLabel = (controlConfig != null)
						&& (controlConfig.getShowLabel() == Enums.EShowLabelMode.SHOWVERTICAL);
				// A label above the image adds its height, while a label beside it only enlarges
				// the height if it is taller than the image.
				if (isTopLabel) {
					// TODO: remove magic numbers
					final int MAX_SPEC_SIZE = 0x1FFFFFFF; // 2^29 - 1
					int expandSpec = View.MeasureSpec.makeMeasureSpec(MAX_SPEC_SIZE,
							View.MeasureSpec.AT_MOST);
					// A width spec of 0 is UNSPECIFIED, and the large AT_MOST height lets the
					// label report its natural height through getMeasuredHeight.
					label.measure(0, expandSpec);
					params.height += label.getMeasuredHeight();
				} else {
					final int MAX_SPEC_SIZE = 0x1FFFFFFF; // 2^29 - 1
					int expandSpec = View.MeasureSpec.makeMeasureSpec(MAX_SPEC_SIZE,
							View.MeasureSpec.AT_MOST);
					label.measure(0, expandSpec);
					params.height = Math.max(params.height,
							label.getMeasuredHeight());
				}
			}
		} else {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	/**
	 * Returns an array containing first the width, and second the height for
	 * use in layout. Negative configured sizes are returned as 0; when both
	 * are 0 the size of the default image is used, if there is one.
	 * 
	 * @return the prescribed size of this image.
	 */
	protected int[] getPrescribedSize() {
		int width = 0, height = 0;
		if (controlConfig != null) {
			width = FormFactory.getConfigWidth(activity, baseConfigWidth,
					controlConfig, 0);
			height = getConfigHeight(activity, baseConfigHeight, 0);

			if (width < 0) {
				width = 0;
			}
			if (height < 0) {
				height = 0;
			}

			// Example: width -1 and height 0 become 0 and 0, so a 64x48 default image yields {64,
			// 48}; width 50 with height 0 yields {50, 0} with no fallback.
			if (width == 0 && height == 0) {
				Bitmap defaultImage = controlConfig.getDefaultImageBitmap();
				if (defaultImage != null) {
					width = defaultImage.getWidth();
					height = defaultImage.getHeight();
				}
			}
		}
		return new int[] { width, height };
	}
	@Override
	protected RelativeLayout.LayoutParams createInnerControlParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int[] size = getPrescribedSize();
		int configWidth = size[0];
		int configHeight = size[1];

		//if we have a specified size, use it
		if (configWidth > 0) {
			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		if (configHeight > 0) {
			params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		return params;
	}

	@Override
	public String getValue() {
		/*
		 * Use Uri if user selects or takes an image. Otherwise
		 * it will have data. Both can not happen at the same time.
		 * The user can not select and take a picture at the
		 * same time. 
		 */
		String result;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		 
		try {
			// Async images return their URL, so the server gets the link rather than image bytes.
			if (!isUsingStoredImage) {
				if (isAsync) {
					result = mImageView.getImageURL();
				} else {
					result = mImageData;
				}
			} else if (mMediaImageUri != null) {
				is = activity.getContentResolver().openInputStream(mMediaImageUri);
				// The stored picture is read in full from the content resolver here, because only
				// its thumbnail was decoded when it was chosen.
				BitmapFactory.Options options = new BitmapFactory.Options();
				//the image is downsampled before upload to limit memory use
				options.inSampleSize = CAMERA_IMAGE_UPLOAD_REDUCTION;
				Bitmap quarterImage = BitmapFactory.decodeStream(is, null, options);
				baos = new ByteArrayOutputStream();
				// The downsampled bitmap is re-encoded as JPEG at quality 100 and sent as base64
				// text; a stored image with no Uri yields null.
				quarterImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				
				result = Utilities.toBase64String(baos.toByteArray());
				Utilities.clearBitmap(quarterImage);
			} else {
				result = null;
			}
		} catch (Exception e) {
			PyxisLog.e("Pyxis", "Unable to copy image file", e);
			result = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException ignore) {}
			}
		}
		
		return result;
	}

	@Override
	public void setValue(final String data) {
		// clearValue drops any stored-image Uri and fires the change script before the new data is
		// taken.
		clearValue();
		isDefault = false;
		isAsync = false;
		
		// The text is kept before decoding, so even after an out-of-memory error getValue still
		// returns the original string while the error bitmap is shown.
		mImageData = data;
		if (data == null) {
			setDefault();
		} else {
			byte[] bytes;
			try {
				bytes = Utilities.fromBase64String(data);
			} catch (OutOfMemoryError e) {
				System.gc();
				PyxisLog.d("Pyxis", "Caught OutOfMemoryError when trying to set the value of an image control.");
				mImageView.setValueAsBitmap(StyleFactory.getErrorBitmap());//we set error bitmap if we had memory problem
				return;
			}
			mImageView.setValueAsByteArray(bytes);
		}
	}

	@Override
	public void setContextValues(IContextValues args) {
		super.setContextValues(args);
		// With no row, or with a column index outside 0..getValueCount()-1 (getIndex gives -1 for
		// a missing name, for example), the default image is shown unless an upload default is
		// configured and data is already held.
		if (args == null) {
			if (controlConfig == null || controlConfig.getUploadDefault() == null || mImageData == null) {
				setDefault();
			}
		} else {
			int columnIndex = args.getIndex(getControlName());
			if (columnIndex < 0 || columnIndex >= args.getValueCount()) {
				if (controlConfig == null || controlConfig.getUploadDefault() == null || mImageData == null) {
					setDefault();
				}
			} else {
				if (args != null) {
					 Bitmap image = args.getImage(columnIndex);
					if (image != null) {
						String imageData = args.getImageData(columnIndex);
						setDecodedImageFromServer(image, imageData);
					} else {
						String data = args.getValue(columnIndex);
						if(data!= null && data.length() > 0 && (data.startsWith("http://") || data.startsWith("https://"))) {
							setImageUrl(data);
						} else if (controlConfig == null || controlConfig.getUploadDefault() == null || mImageData == null) {
							setDefault();
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * The raw server text is kept next to the decoded bitmap, so getValue hands back exactly what
	 * the server sent.
	 */
	private void setDecodedImageFromServer(Bitmap encodedImageAtIndex, String rawData) {
		clearValue();
		isDefault = false;
		isAsync = false;
		
		mImageData = rawData;
		
		mImageView.setValueAsBitmap(encodedImageAtIndex);
	}

	public void setImageUrl(String imageURL) {
		// The flag is set before the view takes the URL, and mImageData is not cleared, so
		// getValue returns the URL while isAsync stays true.
		isAsync = true;
		mImageView.setImageUrl(imageURL);
		// When no cached copy is available, the default image is shown until the async load
		// completes.
		if (!mImageView.setCachedAsyncImage()) {
			setDefault();
		}	
	}

	public void setDefault() {
		isDefault = true;
		clearValue();
		// When the control is hidden the bitmap is left cleared, since clearValue has already
		// emptied it.
		if (!isImageControlHidden()) {
			mImageView.setValueAsBitmap(controlConfig.getDefaultImageBitmap());
		}
	}

	/**
	 * Used by setValue, setDecodedImageFromServer, setDefault and the clear menu item; every path
	 * through here fires the change script.
	 */
	protected void clearValue() {
		isUsingStoredImage = false;
		mMediaImageUri = null;
		mImageData = null;
		mImageView.setValueAsBitmap(null);
		runOnChangeScript();
		
	}
	
	/**
	 * Loads a stored image as initiated by user either through
	 * camera or gallery, and shows its thumbnail.
	 */
	protected void loadStoredImage() {
		if (mMediaImageUri != null) {
			// The name is built from the control ID, e.g. ID 7 gives img_7.jpg, and is only used
			// for the log line.
			String imageFileName = String.format("img_%d.jpg",
					controlConfig.getID());
			PyxisLog.d("Pyxis", "Loading stored image: " + imageFileName);

			InputStream is = null;
			try {
				// The last Uri segment is parsed as the media store image ID; a Uri that does not
				// end in a number throws, and the error is logged and no thumbnail is shown.
				Long imageID = Long.parseLong(mMediaImageUri.getLastPathSegment());
				// Only the MICRO_KIND thumbnail is displayed; the full picture is decoded later in
				// getValue.
				Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), imageID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				displayImageFromFile(thumb);
				
				//change the control to be dirty
				setDirty();
				
				runOnChangeScript();
			} catch (Exception e) {
				PyxisLog.e("Pyxis", "Unable to load image content", e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						// continue
					}
				}
			}
			// The relayout runs whether or not the thumbnail loaded.
			parentDataView.relayout();
		}
	}
	
	public void displayImageFromFile(Bitmap bitmap) {
		// Marks the value as a stored image, so hasValue and getValue switch to mMediaImageUri.
		isUsingStoredImage = true;
		mImageData = null;
		mImageView.setValueAsBitmap(bitmap);
	}

	@Override
	public void updateRules() {
		// Visibility is only changed when it differs, and hideIfEmptyHidden records whether the
		// hiding came from this rule.
		if (isImageControlHidden()) {
			if (getInnerLayout().getVisibility() != View.GONE) {
				setVisibility(View.GONE);
				hideIfEmptyHidden = true;
			}
		} else {
			if (getInnerLayout().getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
				hideIfEmptyHidden = false;
			}
		}
	}

	@Override
	public void onCreationFinished() {
		// Installed after creation so the context menu opened by onClickAction has its items.
		mInnerLayout.setOnCreateContextMenuListener(new ImageMenuListener(this));

		super.onCreationFinished();
	}

	@Override
	public boolean sendInPostData() {
		return true;
	}

	@Override
	protected void applyValueStyle() {
		if (styleConfig != null) {
			if (value != null) {
				applyStyleToView(styleConfig, rolloverStyleConfig, value,
						null, null);
			}
		}
	}
	
	/**
	 * Async URLs are not counted here; isImageControlHidden checks them separately.
	 */
	private boolean hasValue() {
		boolean hasValue = true;
		if (isUsingStoredImage) {
			if (mMediaImageUri == null) {
				hasValue = false;
			}
		} else if (mImageData == null) {
			hasValue = false;
		}
		return hasValue;
	}

	/*
	 * Hidden when not visible, or when the control is set to hide
	 * if empty and has no image.
	 */
	private boolean isImageControlHidden() {
		// Example: with hide-if-empty on, a non-async control with no data is hidden, and so is an
		// async control whose URL is null or empty.
		return !isVisible() || //is not visible or
		(
			(controlConfig.IsHideIfEmpty() &&
				/*
				 * we hide when is not async and
				 * has no value
				 * or
				 * is async and has no url
				 */
				((!isAsync && !hasValue())
				|| 
				(isAsync && 
					(mImageView.getImageURL() == null || 
					mImageView.getImageURL().length() < 1)))
			)
		);
	}

	@Override
	protected void onClickAction() {
		boolean isInHeader = isInHeader();
		// Editable controls outside the header open the picture menu; read-only ones use the base
		// click action, and nothing happens in a header.
		if (isEditable() && !isInHeader) {
			activity.openContextMenu(mInnerLayout);
			
		} else if (!isInHeader) {
			super.onClickAction();
		}
	}

	@Override
	protected View createRightImage() {
		return null;
	}

	public void requestAsyncImage() {
		// Loading is only triggered for async images not yet loaded, so repeated calls do not
		// refetch.
		if (isAsync && !mImageView.mAsyncImageLoaded) {
			mImageView.processAsyncData();
		}
	}

	/**
	 * Builds the three picture actions once per control and chooses which ones to add each time
	 * the context menu opens.
	 */
	public static class ImageMenuListener implements View.OnCreateContextMenuListener {

		public final ImageControl control;

		private final BaseMenuItem selectPictureMenu;

		private final BaseMenuItem takePictureMenu;

		private final BaseMenuItem clearPictureMenu;

		public ImageMenuListener(final ImageControl control) {
			this.control = control;
			
			selectPictureMenu = new BaseMenuItem(Enums.EMenuCommand.COMMAND_SELECT_PICTURE,
					this.control.activity.getString(R.string.select_pic),
					this.control.activity) {
				@Override
				public void run() {
					// Lets the user pick any image content; a result that is not cancelled stores
					// the returned Uri and loads its thumbnail, and any failure is only logged.
					Intent selectImg = new Intent(Intent.ACTION_GET_CONTENT);
					selectImg.setType("image/*");

					ActivityCallback selectCallback = new ActivityCallback() {
						@Override
						public void onActivityResult(final BaseActivity source,
								final int resultCode, final Intent data) {
							if (resultCode != Activity.RESULT_CANCELED) {
								try {
									control.mMediaImageUri = data.getData(); 
									// allowOnChangeOnce is called right before the steps that run
									// the change script.
									control.allowOnChangeOnce();
									control.loadStoredImage();
								} catch (Exception e) {
									PyxisLog.e("Pyxis", "Unable to copy image file", e);
								}
							}
						}
					};

					PyxisLog.d("Pyxis", "Starting image selection...");
					control.activity.startActivityForResult(selectImg, selectCallback);
				}
			};
			
			takePictureMenu = new BaseMenuItem(Enums.EMenuCommand.COMMAND_TAKE_PICTURE,
					this.control.activity.getString(R.string.take_pic),
					this.control.activity) {
				
				@Override
				public void run() {
					Intent imgCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String imageFileName = String.format("img_%d.jpg",
							control.getControlConfig().getID());
					// The capture file name depends only on the control ID; an existing file is
					// deleted first, so the file read after capture comes from this capture.
					File tempImageFile = new File(Environment
							.getExternalStorageDirectory(), imageFileName);
					if (tempImageFile.exists()) {
						tempImageFile.delete();
					}

					imgCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(tempImageFile));
					imgCapture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

					ActivityCallback captureCallback = new ActivityCallback() {
						@Override
						public void onActivityResult(final BaseActivity source,
								final int resultCode, final Intent data) {
							if (resultCode != Activity.RESULT_CANCELED) {
								String imageFileName = String.format("img_%d.jpg",
										control.getControlConfig().getID());
								File tempImageFile = new File(Environment
										.getExternalStorageDirectory(), imageFileName);
								ContentResolver cr = control.activity.getContentResolver();
								try {
									// The captured file is copied into the media store and its Uri
									// kept; the temporary file is then removed from external
									// storage.
									String insertedUri = MediaStore.Images.Media.insertImage(cr, tempImageFile.getAbsolutePath(), imageFileName, imageFileName);
									if (insertedUri == null) {
										throw new FileNotFoundException("Media store insert returned no Uri.");
									}
									control.mMediaImageUri = Uri.parse(insertedUri);
									/*
									 * We already set uri from media store, lets delete
									 * the image if it so far exists. no need to have
									 * it in the users sd card lying around.
									 */
									if (tempImageFile.exists()) {
										tempImageFile.delete();
									}
								} catch (FileNotFoundException e) {
									// An insert failure is only logged, and loadStoredImage still
									// runs with whatever Uri the control already held; it does
									// nothing when that Uri is null.
									PyxisLog.d("Pyxis", "Error saving image in the media store.", e);
								}

								control.allowOnChangeOnce();
								control.loadStoredImage();
							}
						}
					};

					PyxisLog.d("Pyxis", "Starting image capture...");
					control.activity.startActivityForResult(imgCapture, captureCallback);	
				}
			};
			clearPictureMenu = new BaseMenuItem(Enums.EMenuCommand.COMMAND_CLEAR_PICTURE,
					this.control.activity.getString(R.string.menu_clear_pic),
					this.control.activity) {
				@Override
				public void run() {
					// Clearing resets all image state and marks the control dirty.
					control.allowOnChangeOnce();
					control.clearValue();
					control.setDirty();
				}
			};
			
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View v,
				final ContextMenu.ContextMenuInfo menuInfo) {
			if (control.isEditable()) {
				BaseActivity activity = control.activity;
				// Determine what the app should do based on the state of the
				// media store
				// The external storage may be mounted read-only, so we do a
				// check on it here
				String storageState = Environment.getExternalStorageState();
				// Select is offered when storage is mounted even read-only, take only when it is
				// writable, and clear only when hasValue is true; otherwise a warning is logged
				// and a toast is shown.
				if (Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY
								.equals(storageState)) {

					MenuController controller = activity.menuController;
					menu.setHeaderTitle(activity.getString(R.string.change_pic));
					controller.addMenuItem(menu, selectPictureMenu);

					// if we can't write to the media store, don't let us take a
					// pic
					if (!Environment.MEDIA_MOUNTED_READ_ONLY
							.equals(storageState)) {
						controller.addMenuItem(menu, takePictureMenu);
					}

					if (control.hasValue()) {
						controller.addMenuItem(menu, clearPictureMenu);
					}
				} else {
					PyxisLog.w("Pyxis",
							"Cannot work with pictures.  Media Storage State = "
									+ storageState);
					activity.showToast(activity.getString(R.string.no_sd_card));
				}
			}
		}
	}
}
