// Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps Android API v1): draws the
// markers of a list of OverlayItems, and a tap on a marker focuses its item and calls onTap(int).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
	public interface OnFocusChangeListener
	{
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private Item focus;
	private OnFocusChangeListener listener;

	/** defaultMarker is drawn for items without a marker of their own, offset by its bounds. */
	public ItemizedOverlay(Drawable defaultMarker)
	{
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads size() and createItem(i) and keeps the items until the next populate(). */
	protected final void populate()
	{
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	/** This stand-in has no next/previous focus stepping, so the index is not kept. */
	protected void setLastFocusedIndex(int i)
	{
	}

	/** Focuses item (null clears); the listener hears only of real changes, and items not in the overlay are ignored. */
	public void setFocus(Item item)
	{
		if (item == focus || (item != null && !items.contains(item)))
			return;
		focus = item;
		if (listener != null)
			listener.onFocusChanged(this, item);
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener)
	{
		this.listener = listener;
	}

	/** Called after a tap on the marker of item index has focused it; true stops the tap there. */
	protected boolean onTap(int index)
	{
		return true;
	}

	private Drawable markerOf(Item item)
	{
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// The library draws each marker's shadow on the shadow pass; this stub draws nothing then.
		if (shadow)
			return;
		Point p = new Point();
		// Markers are drawn in list order here, whereas the library by default draws them from
		// north to south.
		for (int i = 0; i < items.size(); i++)
		{
			mapView.getProjection().toPixels(items.get(i).getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(items.get(i)).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView)
	{
		Point t = mapView.getProjection().toPixels(tapped, null);
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--)
		{
			mapView.getProjection().toPixels(items.get(i).getPoint(), p);
			if (markerOf(items.get(i)).getBounds().contains(t.x - p.x, t.y - p.y))
			{
				setFocus(items.get(i));
				return onTap(i);
			}
		}
		return false;
	}

	protected static Drawable boundCenter(Drawable d)
	{
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	protected static Drawable boundCenterBottom(Drawable d)
	{
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}
}
