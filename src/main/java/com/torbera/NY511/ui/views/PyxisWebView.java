package com.torbera.NY511.ui.views;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.PyxisLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Web view that adds Save Image and View Image context menu items for images and keeps touch
 * events from being taken by parent views.
 */
public class PyxisWebView extends WebView {
	private final static int ID_SAVEIMAGE	= Menu.FIRST;
    private final static int ID_VIEWIMAGE	= Menu.FIRST+1;
	
	private BaseActivity activity;
	
	private class MenuHandler implements MenuItem.OnMenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item) {
			return onWebViewContextMenuItem(item.getItemId());
		}
	}
	
	public PyxisWebView(BaseActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		HitTestResult result = this.getHitTestResult();
		
		MenuHandler handler = new MenuHandler();
		
		// The image items are added only when the long-pressed element is an image or an image
		// link.
		if ((result.getType() == HitTestResult.IMAGE_TYPE) ||
			(result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
	        // Show the image menu
	        menu.setHeaderTitle(result.getExtra());
	        // Add a menu item for saving the image
	        menu.add(0, ID_SAVEIMAGE, 0, "Save Image").setOnMenuItemClickListener(handler);
	        menu.add(0, ID_VIEWIMAGE, 0, "View Image").setOnMenuItemClickListener(handler);
		}
	}
	
	/**
	 * Returns true when the item id is one of the image actions, false otherwise.
	 */
	public boolean onWebViewContextMenuItem(int id) {
		HitTestResult result = this.getHitTestResult();
		
		switch (id) {
			case ID_VIEWIMAGE: // Just do a switch to the image being linked to
			{
				// For image hits, getExtra holds the image URL.
				this.loadUrl(result.getExtra());
			}
			return true;
			case ID_SAVEIMAGE: // Save an image somewhere
			{
				// The image is read off the UI thread, where a network read is not allowed.
				new Thread(new Runnable() {
				public void run() {
					try {
						// Get the filename from the url
						URL url = new URL(result.getExtra());
						// getFile keeps any query string, e.g. "/img/a.png?x=1" becomes "/a.png?x=1".
						// The leading slash is kept by substring.
						String filename = url.getFile();
						int temp = filename.lastIndexOf("/");
						if (temp >= 0) {
							filename = filename.substring(temp);
						}
						File saveFile = new File(activity.getCacheDir(), filename);
					
						if (!saveFile.exists()) {
							saveFile.createNewFile();
						}
					
						// Open a connection to that URL and get the data
						URLConnection ucon = url.openConnection();
						InputStream is = ucon.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
					
						ByteArrayBuffer baf = new ByteArrayBuffer(50);
						int current = 0;
						// The whole image is read into memory one byte at a time before anything is
						// written.
						while((current = bis.read()) != -1) {
							baf.append((byte)current);
						}
					
						// Save it, then insert it into the media store
						FileOutputStream fos = new FileOutputStream(saveFile);
						fos.write(baf.toByteArray());
						fos.close();
						// The media store keeps its own copy, so the temporary file in the app's
						// cache is deleted afterwards.
						String saveUrl = MediaStore.Images.Media.insertImage(
								  activity.getContentResolver(), saveFile.getAbsolutePath(), filename, filename);
						if (saveUrl == null) {
							throw new FileNotFoundException("Media store insert returned no Uri.");
						}
					
						activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(saveUrl)));
						activity.showToast(activity.getString(R.string.saved_image_gallery));
					
						if (saveFile.exists()) {
							saveFile.delete();
						}
					} catch (FileNotFoundException fnfe) {
						PyxisLog.d("Pyxis", "File not found when trying to write to it", fnfe);
					} catch (IOException e) {
						PyxisLog.d("Pyxis", "IOException trying to write a file", e);
					}
				}
				}, "SaveImageThread").start();
				
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
    	// Claims the gesture from its first event so scrolling parents do not intercept it.
    	if(ev.getAction() == MotionEvent.ACTION_DOWN){
            // Disallow the parent to intercept touch events.
            this.requestDisallowInterceptTouchEvent(true);
        }
    	
    	this.requestFocusFromTouch();
    	
        return super.onTouchEvent(ev);
    }
}
