/*
 * Maps one GraphicalNavConfig row to a navigation entry: screen and view IDs, a display name, and
 * selected and unselected icon resource IDs. Unlike Entity, the constructor loads nothing, so the
 * caller must run populate(). populate(Cursor) then reads the five fields by column position.
 */
package com.torbera.NY511.configobjects;

import android.database.Cursor;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.configobjects.annotations.Field;
import com.torbera.NY511.util.PyxisLog;

@ConfigSection(name="GraphicalNavConfig", primaryKey="DisplayName")
public class GNBConfig extends ConfigBase {

	private static final long serialVersionUID = 2043722907640664818L;
	
	private int screenID;
	private int viewID;
	private String displayName;
	private int selectedIconID;
	private int unselectedIconID;
	
	public GNBConfig(final int configID) {
		super(configID);
	}
	@Field(name="ScreenID",type="int")
	public void setScreenID(int value) {this.screenID = value;}
	public int getScreenID() {return this.screenID;}
	
	@Field(name="ViewID",type="int")
	public void setViewID(int value) {this.viewID = value;}
	public int getViewID() {return this.viewID; }
	
	@Field(name="DisplayName",type="String")
	public void setDisplayName(String value) {this.displayName = value;}
	public String getDisplayName() {return this.displayName;}
	
	@Field(name="SelectedIconID",type="int")
	public void setSelectedIconID(int value) {this.selectedIconID = value;}
	/**
	 * Icons are resolved from their IDs through DBConfig on each call.
	 */
	public byte[] getSelectedIcon() {
		DBConfig dbs = DBConfig.getInstance();
		 return dbs.getResourceByID(this.selectedIconID);
	}
	
	@Field(name="UnselectedIconID",type="int")
	public void setUnselectedIconID(int value) {this.unselectedIconID = value; }
	public byte[] getUnselectedIcon() {
		DBConfig dbs = DBConfig.getInstance();
		 return dbs.getResourceByID(this.unselectedIconID);
	}
	
	@Override
	public void populate(final Cursor configCursor) throws BadConfigException {
		// Columns are read by index 0 to 4, so the query must return them in exactly this order;
		// any extra columns are ignored.
		if (configCursor.getColumnCount() < 5) {
			PyxisLog.e("Pyxis", "Bad config trying to populate the cursor");
			throw new BadConfigException("Control with fewer than 5 columns");
		}
		
		this.setScreenID(configCursor.getInt(0));
		this.setViewID(configCursor.getInt(1));
		this.setDisplayName(configCursor.getString(2));
		this.setSelectedIconID(configCursor.getInt(3));
		this.setUnselectedIconID(configCursor.getInt(4));
	}
}
