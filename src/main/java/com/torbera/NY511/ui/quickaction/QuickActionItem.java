/*
 * A mutable entry that QuickAction.addActionItem reads: a null icon hides the image, the title
 * becomes the row's text, and a null listener means a click only closes the popup. The listener is
 * fetched on every click, so it can be replaced after the item has been added.
 */
package com.torbera.NY511.ui.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction: an icon, a title and what a click on it does.
 */
public class QuickActionItem {
	private Drawable icon;
	private String title;
	private View.OnClickListener listener;

	public QuickActionItem() {
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public View.OnClickListener getOnClickListener() {
		return listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
