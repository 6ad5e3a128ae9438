/*
 * Declares the contract every form element meets, so forms can handle elements without knowing
 * their concrete types. It covers identity and label, value and display value, normal and rollover
 * styles, visibility and editability, layout (original rules, layout params, frame padding, size
 * and configured width), focus, and navigation targets with their transition and menu action. It
 * also covers the state used while a form is built and flowed: form-load enable and disable, the
 * flowed flag, expansion and adapter updates. Child elements are returned as IFormElement too, so
 * containers are handled through the same contract.
 */
package com.torbera.NY511.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.constant.Enums;

import java.util.ArrayList;
import java.util.HashMap;

public interface IFormElement {
	
	public abstract String getControlName();
	public abstract String getLabel();
	public abstract void setLabel(String theLabel);
	public abstract void setLabelStyleConfig(StyleConfig sc);
	public abstract void setLabelRolloverStyleConfig(StyleConfig sc);
	public abstract StyleConfig getLabelStyleConfig();
	public abstract StyleConfig getLabelRollOverStyleConfig();
	/**
	 * The stored value and the text shown to the user are read separately, through getValue and
	 * getDisplayValue.
	 */
	public abstract void setValue(String theValue);
	public abstract String getValue();
	public abstract StyleConfig getStyleConfig();
	public abstract void setStyleConfig(StyleConfig sc);
	public abstract StyleConfig getRollOverStyleConfig();
	public abstract void setRolloverStyleConfig(StyleConfig sc);
	public abstract boolean isFinishedLayout();
	public abstract String getDisplayValue();
	public abstract boolean isWidthFillParent();
	public abstract int getVisibility();
	public abstract boolean isEditable();
	public abstract void setVisibility(int visibility);
	public abstract void resetVisibility();
	public abstract void setEditable(boolean editable);
	public abstract int getInnerLayoutRightBound();
	public abstract View getInnerControl();
	/**
	 * Children use this same interface, so a walk over a form can recurse through the returned
	 * list.
	 */
	public abstract ArrayList<IFormElement> getChildControls();
	public abstract void refresh();
	public abstract void reinitialize();
	public abstract void attachOriginalRules(RelativeLayout.LayoutParams params);
	public abstract void setMyOriginalRules(int[] rules);
	public abstract boolean hasConfigWidth();
	public abstract boolean shouldAlign();
	public abstract boolean isVisible();
	public abstract void setVisible(boolean visible);
	public abstract int getSectionControlID();
	public abstract void enableFromFormLoad();
	public abstract void disableForFormLoad();
	public abstract boolean isEncryptedControl();
	public abstract boolean isRequired();
	public abstract void onSizeChanged();
	public abstract boolean isExpanded();
	public abstract void setExpanded(boolean expand);
	public abstract boolean isConstrained();
	public abstract RelativeLayout.LayoutParams createLayoutParams();
	public abstract boolean isFocused();
	public abstract void setFocus();
	public abstract void flowReset();
	public abstract int getTargetScreenID();
	public abstract int getTargetViewID();
	public abstract Control getControlConfig();	
	public abstract String getTargetScreenName();
	public abstract String getTargetViewName();
	/**
	 * Targets are set by name but can be read both by name and by ID.
	 */
	public abstract void setTargetScreen(String targetScreen);
	public abstract void setTargetView(String targetView);
	public abstract void stopUpdateAdapter(boolean stop);
	public abstract Enums.ETransitionStyle getTransition();
	public abstract void setTransition(Enums.ETransitionStyle transition);
	public abstract boolean hasBeenFlowed();
	public abstract Enums.EMenuCommand getAction();
	public abstract void setFlowed(boolean flowed);
	public abstract void setAction(Enums.EMenuCommand action);
	public abstract View getInnerLayout();
	public abstract void setFramePadding(int[] padding);
	public abstract int[] getFramePadding();
	public abstract int getBaseConfigWidth();
	/**
	 * Size is read back as a map keyed by string, while setSize takes width and height as two
	 * ints.
	 */
	public abstract HashMap<String, Integer> getSize();
	public abstract void setSize(int width, int height);
	public abstract void setPyxisFocused(boolean focused);
	public abstract void setRequired(boolean required);
	public abstract void applyState(ConfiguredFormElement element);
	public abstract void setHiddenFromParent(boolean horizontallyHiddenFromParent);
	public abstract int getID();
	public abstract int getRowIndex(); 
}
