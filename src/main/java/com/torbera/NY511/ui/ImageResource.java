package com.torbera.NY511.ui;

import android.graphics.Bitmap;

/* Pairs a bitmap with the resource id it was loaded from.
 */
public class ImageResource
{
	private final Bitmap bmp;
	private final int resId;
	
	/**
	 * Stores the given bitmap reference without copying it, so callers share it.
	 */
	public ImageResource(Bitmap bmp, int resId)
	{
		this.bmp = bmp;
		this.resId = resId;
	}
	
	public Bitmap getBitmap()
	{
		return bmp;
	}
	
	public int getResId()
	{
		return resId;
	}
}
