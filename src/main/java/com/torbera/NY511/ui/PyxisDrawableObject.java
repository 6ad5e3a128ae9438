/*
 * Keeps a state-list drawable together with the largest width and height among its images, so a
 * layout can reserve room for the biggest state before any state is shown. All three values are
 * fixed at construction, and the getter hands out the drawable as a plain Drawable.
 */
package com.torbera.NY511.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * A rollover drawable with the largest width and height of its images; the drawable is null
 * and the size 0x0 when there are no images.
 */
public class PyxisDrawableObject {
	private final StateListDrawable myDrawable;
	private final int maxWidth;
	private final int maxHeight;

	public PyxisDrawableObject(StateListDrawable drawable, int maxWidth, int maxHeight) {
		this.myDrawable = drawable;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public Drawable getMyDrawable() {
		return myDrawable;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getMaxHeight() {
		return maxHeight;
	}
}
