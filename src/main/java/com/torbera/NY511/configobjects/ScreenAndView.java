/*
 * Pairs a Screen with one of its ViewConfigs; the ID constructor resolves both through DBConfig,
 * the other takes them as given, and the setters replace either one independently.
 */
package com.torbera.NY511.configobjects;

import com.torbera.NY511.config.DBConfig;

public class ScreenAndView {
	private Screen screen;
	private ViewConfig view;
	public ScreenAndView(int screenID, int viewID){
		screen = DBConfig.getInstance().getScreenConfig(screenID);
		view = screen.getViewOrDefault(viewID);
	}
	public ScreenAndView(Screen s, ViewConfig v)
	{
		screen = s;
		view = v;
	}
	public void setView(ViewConfig view) {
		this.view = view;
	}
	public ViewConfig getView() {
		return view;
	}
	public void setScreen(Screen screen) {
		this.screen = screen;
	}
	public Screen getScreen() {
		return screen;
	}
}
