/*
 * Turns horizontal flings on a view into menu actions. Swipe limits given in density-independent
 * pixels are converted to screen pixels once, in the constructor. Touch events go to a
 * GestureDetector, whose inner listener checks each fling against those limits and runs the first
 * menu item bound to the fling's direction. The item list can be replaced at any time and is read
 * on each fling.
 */
package com.torbera.NY511.ui;

import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;

public class PyxisGestureListener implements View.OnTouchListener {

    protected static final float SWIPE_MIN_DISTANCE_DIP = 120;
    protected static final float SWIPE_MAX_OFF_PATH_DIP = 150;
    protected static final float SWIPE_THRESHOLD_VELOCITY_DIP = 450;

    private float minDistancePix;
    private float maxOffPathPix;
    private float minVelocityPix;
    private ArrayList<BaseMenuItem> menuItems;
    final GestureDetector detector;

    public PyxisGestureListener(ArrayList<BaseMenuItem> items) {
        this(items, false);
    }

    public PyxisGestureListener(ArrayList<BaseMenuItem> items, boolean alwaysUseDefaultOnDown) {

        DisplayMetrics dm = AppController.getAppContext().getResources().getDisplayMetrics();
        // Converts dip to pixels with a half-pixel bias; at density 1.5, 120 dip becomes 180.5
        // pixels, kept as a float.
        minDistancePix = (SWIPE_MIN_DISTANCE_DIP * dm.density + 0.5f);
        // The largest vertical drift a fling may have before it is ignored.
        maxOffPathPix = (SWIPE_MAX_OFF_PATH_DIP * dm.density + 0.5f);
        // Compared with the detector's velocity, which is in pixels per second; at density 1.5
        // this is 675.5.
        minVelocityPix = (SWIPE_THRESHOLD_VELOCITY_DIP * dm.density + 0.5f);

        menuItems = items;

        detector = new GestureDetector(new MyGestureDetector(alwaysUseDefaultOnDown));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Whether the down event counts as handled decides if this view keeps getting the rest of
        // the gesture, and onDown below controls that.
        return detector.onTouchEvent(event);
    }

    /**
     * Takes effect on the next fling; a null or empty list makes flings do nothing.
     */
    public void setMenuItems(ArrayList<BaseMenuItem> items) {
        menuItems = items;
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        
        private boolean useDefaultOnDown = false;
        
        public MyGestureDetector(boolean useDefaultOnDown){
            this.useDefaultOnDown = useDefaultOnDown; 
        }
      
        @Override
		public boolean onDown(MotionEvent e) {            
		    // On this path the superclass returns false; otherwise true is returned, so the down
		    // is consumed and the later events needed to detect a fling keep arriving.
		    if (Utilities.isOSVersionCompatible(8, true) || useDefaultOnDown){
                return super.onDown(e);
		    }else {
		        return true;
		    }
		}

		@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;
            try {
                if (e1 == null || e2 == null) {
                    result = false;
                } else if (Math.abs(e1.getY() - e2.getY()) > maxOffPathPix) {

                    result = false;
                } else if (menuItems != null && menuItems.size() >= 1 && Math.abs(velocityX) >= minVelocityPix) {
                    BaseMenuItem item = null;
                    // At density 1, a fling starting at x 400 and ending at 250 gives 150, which
                    // is above 120.5, so it is a right to left swipe; a move under the limit in
                    // both directions leaves item null.
                    if (e1.getX() - e2.getX() > minDistancePix) {
                        // right to left swipe
                        synchronized (this) {
                            // The first item with a matching gesture wins.
                            for (BaseMenuItem m : menuItems) {
                                if (m.getGesture() == Enums.EGestureType.SWIPE_RIGHT_TO_LEFT) {
                                    item = m;
                                    break;
                                }
                            }
                        }
                    } else if (-1 * (e1.getX() - e2.getX()) > minDistancePix) {
                        // left to right swipe
                        synchronized (this) {
                            for (BaseMenuItem m : menuItems) {
                                if (m.getGesture() == Enums.EGestureType.SWIPE_LEFT_TO_RIGHT) {
                                    item = m;
                                    break;
                                }
                            }
                        }
                    }

                    // true is returned only when an item ran; an exception from run is caught and
                    // logged, leaving false.
                    if (item != null) {
                        PyxisLog.d("Pyxis", "Running swipe gesture menu item: " + item.getAlias());
                        item.run();
                        result = true;
                    }
                }
            } catch (Exception e) {
                PyxisLog.w("Pyxis", "Error On Gesture: " + e.toString());
            }

            return result;
        }
    };

}
