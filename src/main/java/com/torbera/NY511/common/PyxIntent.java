/*
 * Holds an Android Intent's target class, flags, screen and view IDs and extras in serializable
 * form, so the Intent can be stored and rebuilt later. The constructor copies these values out of
 * a live Intent, and getAndroidIntent builds a new Intent against the application context.
 * updateScreenAndViewID changes both the stored fields and the copied extras, but the rebuilt
 * Intent carries the values from the fields.
 */
package com.torbera.NY511.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.ui.activity.FindActivity;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Set;

/**
 * Wrapper for the Android Intent class.
 * Contains all the info to construct the android Intent
 * with a given context.
 */
public class PyxIntent implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	int screenID;
	int viewID;
	int intentFlags;
	Hashtable<String, Object> extras;
	String componentName;
	
	public PyxIntent (Intent intent) {
		// A missing ID defaults to 10. The intent must name a component, because its class name is
		// read directly.
		screenID = intent.getIntExtra("ScreenID", 10);
		viewID = intent.getIntExtra("ViewID", 10);
		componentName = intent.getComponent().getClassName();
		Bundle e = intent.getExtras();
		if(e == null) {
			e = new Bundle();
		}
		int extraSize = 0;
		if(e.size() > 0) {
			extraSize = e.size();
		}
		extras = new Hashtable<String, Object>(extraSize);
		Set<String> keys = e.keySet();
		for(String key : keys) {
			// Hashtable rejects null values, so bundle entries with a null value are dropped.
			if(e.get(key) != null) {
				extras.put(key, e.get(key));
			}
		}
		intentFlags = intent.getFlags();
	}
	
	public Intent getAndroidIntent() {
		Intent intent = new Intent();
		intent.setClassName(AppController.getAppContext(), componentName);
		Set<String> keys = extras.keySet();
		for(String key : keys) {
			// Only the find parameters and the context values keep their object type; every other
			// extra comes back as its toString text.
			if(key.equals(FindActivity.findParamsKey)) {
				Serializable findParams = (Serializable)extras.get(key);
				intent.putExtra(key, findParams);
			}
			else if(key.equals("com.torbera.NY511.contextValues")) {
				ContextValues contextVals = (ContextValues)extras.get(key);
				intent.putExtra(key, (Parcelable)contextVals);
			}
			else {
				//screen id and view id are added after this
				if(!(key.equals("ScreenID")) && !(key.equals("ViewID"))) {
					if(extras.get(key) != null) {
						String stringValue = extras.get(key).toString();
						intent.putExtra(key, stringValue);
					}
				}
			}
		}
		// These are written last from the fields, so they carry the int values held here rather
		// than any values in extras.
		intent.putExtra("ScreenID", screenID);
		intent.putExtra("ViewID", viewID);
		intent.addFlags(intentFlags);
		return intent;
	}
	
	public void updateScreenAndViewID(int screenID, int viewID) {
		extras.put("ScreenID", screenID);
		extras.put("ViewID", viewID);
		this.screenID = screenID;
		this.viewID = viewID;
	}
	
	public String getStringExtra(String key) {
		return extras.get(key) == null ? null : extras.get(key).toString();
	}
	
	public Object getExtra(String key) {
		return extras.get(key);
	}
	
	public int getScreenID() {
		return this.screenID;
	}
	
	public int getViewID() {
		return this.viewID;
	}
	
	public String getComponentName() {
		return this.componentName;
	}
}
