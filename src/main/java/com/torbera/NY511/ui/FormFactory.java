/*
 * Builds the controls of a configured screen inside a RelativeDataView, places them, and pushes
 * data values into them. addControls creates one control per configured Control in a given pane
 * and hands each to addControl, which places it either in the container or in the collapsible
 * region named by its section id; it also decides each new control's clean or dirty state from its
 * upload default. addExistingControls re-places controls the container already holds, without
 * creating new ones. updateData reads each control's column from the context values and passes it
 * through setControlValue, which falls back to the element's own value or its upload default and
 * expands the #LastSyncTime# macro; it then refreshes every control. The remaining static helpers
 * apply style configs to views and paints, convert configured widths to pixels, and split out date
 * macros.
 */
package com.torbera.NY511.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.AssociationControl;
import com.torbera.NY511.ui.controls.ButtonControl;
import com.torbera.NY511.ui.controls.CheckBoxControl;
import com.torbera.NY511.ui.controls.DatePickerControl;
import com.torbera.NY511.ui.controls.EmptyRowControl;
import com.torbera.NY511.ui.controls.FormControl;
import com.torbera.NY511.ui.controls.FormRegion;
import com.torbera.NY511.ui.controls.IFormElement;
import com.torbera.NY511.ui.controls.IListControl;
import com.torbera.NY511.ui.controls.ImageControl;
import com.torbera.NY511.ui.controls.ListBuilderControl;
import com.torbera.NY511.ui.controls.LookupControl;
import com.torbera.NY511.ui.controls.MultiSelectControl;
import com.torbera.NY511.ui.controls.QRFieldControl;
import com.torbera.NY511.ui.controls.ScreenHostControl;
import com.torbera.NY511.ui.controls.SeparatorControl;
import com.torbera.NY511.ui.controls.SignatureControl;
import com.torbera.NY511.ui.controls.SpinnerControl;
import com.torbera.NY511.ui.controls.TextControl;
import com.torbera.NY511.ui.controls.WebViewControl;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.FindDataView;
import com.torbera.NY511.ui.views.FormDataView;
import com.torbera.NY511.ui.views.FormView;
import com.torbera.NY511.ui.views.ListBuilderView;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.ui.views.SelectionSharingView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;
import com.torbera.NY511.util.mpTime;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Holds only static methods and no fields; every method works on the container, view or activity
 * passed to it.
 */
public class FormFactory {

	/**
	 * Walks the configs in order and builds a control only for configs whose pane equals
	 * whichPane. The returned array keeps config order and holds only FormControls that were built
	 * here; collapsible regions are placed in the layout but left out of it, and TITLE, VIDEO and
	 * COLUMN configs produce nothing.
	 */
	public static final FormControl[] addControls(ArrayConfigCollection<Control> configControls, RelativeDataView container, BaseActivity activity,  BaseView baseView, Enums.EPane whichPane){
		FormControl control = null;
		ArrayList<FormControl> controls = new ArrayList<FormControl>();
		for (Control config : configControls) {
			// The null test is repeated here because getType would otherwise be called on a null
			// entry; a screen container is dropped when isSupported rejects the screen it
			// launches.
			if(config != null && config.getType() == Enums.EControlType.SCREEN_CONTAINER && !FormFactory.isSupported(config)) {
				continue;
			}
			if (config == null) {
				PyxisLog.e("Pyxis", "This screen " + activity + " has a null control!");
				continue;
			}
			Enums.EControlType type = config.getType();
			if (config.getPane() == whichPane) {
				// control is declared outside the loop, so it is reset here; the COLLAPSIBLE_FIELD
				// branch leaves it null, and the block after the switch is then skipped for
				// regions.
				control = null;
				switch (type) {
				
				case CHECKBOX_FIELD_LEFT:
				case CHECKBOX_FIELD_RIGHT:
					control = new CheckBoxControl(activity, config, container);
					break;
				case DATE_FIELD:
					control = new DatePickerControl(activity, config, container);
					break;
				case RADIO:
				case CHOICE_FIELD:
				case DEPENDENT_CHOICE_FIELD:
				case HORIZONTAL_CHOICE_FIELD:
					control = new SpinnerControl(activity, config, container);
					break;
				case MULTISELECT:
					control = new MultiSelectControl(activity, config, container);
					break;
				case IMAGE:
					control = new ImageControl(activity, config, container);
					break;
				case QR_FIELD:
					control = new QRFieldControl(activity, config, container);
					break;
				case BUTTON:
					control = new ButtonControl(activity, config, container);
					break;
				case EDIT_FIELD:
					// An edit field becomes a LookupControl when LookupControl.isLookupControl
					// accepts its config, and a plain TextControl otherwise.
					if(LookupControl.isLookupControl(config)){
						control = new LookupControl(activity, config, container);
					} else {
						control = new TextControl(activity, config, container);
					}
					break;
				case COLLAPSIBLE_FIELD:
					// A region is placed with null params, so addControl uses the one-argument
					// add. Its upload default becomes its default label text, not a value.
					FormRegion region = new FormRegion(activity, config, container);
                    addControl(container, region, null);
                    if(config.getUploadDefault() != null) {
                    	region.setDefaultLabelText(config.getUploadDefault());
                    }
                    break;
				case EMPTY_ROW:
					control = new EmptyRowControl(activity, config, container);
					break;
				case SEPARATOR:
					control = new SeparatorControl(activity, config, container);
					break;
				case SCREEN_CONTAINER:
					control = new ScreenHostControl(activity, config, container);
					break;
				case LIST_BUILDER:
					control = new ListBuilderControl(activity, config, container);
					break;
				case TITLE:
				case VIDEO:
				case COLUMN:
					// continue skips the whole post-switch block, so these types are never placed
					// or returned.
					continue;
				case ASSOCIATION:
					control = new AssociationControl(activity, config, container);
					break;
				case HTML:
					// The activity is flagged as holding a web view before the WebViewControl is
					// built.
					activity.setContainsWebView(true);
					control = new WebViewControl(activity, config, container);
					break;
				case SIGNATURE:
					control = new SignatureControl(activity, config, container);
					break;
				default:
					control = new TextControl(activity, config, container);
					break;
				}
				if (control != null) {
					// stopUpdateAdapter(true) here and stopUpdateAdapter(false) at the end bracket
					// the new control's preparation, placement and default-value setup.
					control.stopUpdateAdapter(true);
					control.prepare();
					RelativeLayout.LayoutParams params = control.createLayoutParams();
					addControl(container, control, params);
					// The upload default is applied with statusScreen false; the code below then
					// decides whether that default leaves the control dirty or clean.
					if (config.getUploadDefault() != null) {
						FormFactory.setControlValue(control, config.getUploadDefault(), baseView, false);
						
						String currValue = null;
						boolean currentValExists = false;
						// Only a FormView that is an add screen can leave a defaulted control
						// dirty; on any other view the control is marked clean.
						if (baseView instanceof FormView  && ((FormView)baseView).thisIsAnAddScreen()) {
							BaseActivity parentActivity = baseView.getActivity();
							ContextValues cv = parentActivity.getParentContextValues();
							Screen screenConfig = baseView.getScreenConfig();
							Enums.EDataBehavior dataBehavior = screenConfig.getDataBehavior();
							// A context value is looked up only for the three prefill data
							// behaviors and only when parent context values exist.
							if (cv != null && (dataBehavior == Enums.EDataBehavior.PREFILL || dataBehavior == Enums.EDataBehavior.PREFILL_AND_LOCAL
									|| dataBehavior == Enums.EDataBehavior.PREFILL_AND_REFRESH)) {
								currValue = cv.getValue(control.getControlName());
							}

							// Spinner-style controls are compared by display value, and other
							// controls by value. For example, an editable spinner with upload
							// default "Open" that shows "Open" is marked dirty.
							if (control instanceof SpinnerControl && control.isEditable()
									&& control.getDisplayValue() != null
									&& (control.getDisplayValue().equals(config.getUploadDefault()) 
											|| (currentValExists && currValue.equals(control.getDisplayValue())) )) {
								control.setDirty();
							} else if (control.isEditable() && control.getValue() != null
									&& (control.getValue().equals(config.getUploadDefault())
											|| (currentValExists && currValue.equals(control.getValue())) )) {
								control.setDirty();
							} else {
								control.setClean();
							}
						} else {
							control.setClean();
						}
					} else {
						// With no upload default, an image control gets a null clean value when it
						// sits in a FindDataView, or in a FormDataView whose base view is a
						// FormView add screen.
						if ((container instanceof FindDataView || container instanceof FormDataView )
								&& control instanceof ImageControl) {

							if (container instanceof FormDataView 
									&& (((FormDataView)container).getBaseView() != null 
												&& ((FormDataView)container).getBaseView() instanceof FormView 
												&& ((FormView)((FormDataView)container).getBaseView()).thisIsAnAddScreen())) {
								control.setCleanValue(null);	
							} else if (container instanceof FindDataView) {
								control.setCleanValue(null);
							}
						}
					}
					controls.add(control);
					control.stopUpdateAdapter(false);
				}
			}
		}
		return controls.toArray(new FormControl[controls.size()]);
	}
	
	/**
	 * For each config id, looks up a form control first and a region second, and refreshes
	 * whichever it finds; ids with neither are ignored.
	 */
	public static final void refreshAllControls(ArrayConfigCollection<Control> configControls, RelativeDataView container) {
		for (Control config : configControls) {
			FormControl control = container.getFormControlById(config.getID());
			if (control != null) {
				control.refresh();
			} else {
				FormRegion region = container.getFormRegionById(config.getID());
				if (region != null) {
					region.refresh();
				}
			}
		}
	}
	
	/**
	 * A null config counts as supported; otherwise the answer depends on the screen the control
	 * launches.
	 */
	private static final boolean isSupported(Control config) {
		if (config == null) {
			return true;
		}
		return isSupportedScreen(config.getLaunchScreenID());
	}
	
	/**
	 * An id of -1 means no launched screen, and it is accepted. Calendar, dashboard, query and
	 * custom screens are rejected, and a BadConfigException while loading the screen counts as
	 * supported.
	 */
	public static final boolean isSupportedScreen(int screenID) {
		boolean result = true;
		Screen screen = null;
		if (screenID != -1) {
			try {
				screen = DBConfig.getInstance().getScreenConfig(screenID);
				Enums.EScreenType scrType = screen.getScreenType();
				if (scrType == Enums.EScreenType.CALENDAR ||
						scrType == Enums.EScreenType.DASHBOARD ||
						scrType == Enums.EScreenType.QUERY ||
						scrType == Enums.EScreenType.CUSTOM) {
					result = false;
				}
			} catch (BadConfigException e) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Re-places controls and regions the container already holds for the given pane, in config
	 * order; configs with no matching element are skipped.
	 */
	public static final void addExistingControls(RelativeDataView container, ArrayConfigCollection<Control> configControls, Enums.EPane whichPane) {
		
		for (Control config : configControls) {
			if (config.getPane() == whichPane) {
				// A found region is prepared again and its views are re-added before the region
				// itself is placed.
				if (config.getType() == Enums.EControlType.COLLAPSIBLE_FIELD) {
					FormRegion region = container.getFormRegionById(config.getID());
					if (region != null) {
						region.prepare();
						region.addMyViews();
						addControl(container, region, null);
					}
					continue;
				} else {
					FormControl control = container.getFormControlById(config.getID());
					if (control != null) {
						// A control whose inner layout is GONE is handed to addInvisibleControl
						// and not placed in the layout.
						if (control.getInnerLayout().getVisibility() == View.GONE) {
							container.addInvisibleControl(control);
							continue;
						}
					}
					if (control != null) {
						RelativeLayout.LayoutParams params = null;
						// A screen container keeps its current layout params with the margins
						// zeroed. The cast requires those params to already be
						// RelativeLayout.LayoutParams, while every other control gets fresh params
						// from createLayoutParams.
						if (config.getType() == Enums.EControlType.SCREEN_CONTAINER) {
							params = (RelativeLayout.LayoutParams)control.getInnerLayout().getLayoutParams();
							params.setMargins(0, 0, 0, 0);
						} else {
							params = control.createLayoutParams();
						}
						addControl(container, control, params);
					}
				}
			}
		}
	}
	
	/**
	 * A section control id above 0 sends the element into the region with that id, looked up in
	 * the container. Otherwise only a FormControl is added to the container directly. Null params
	 * pick the one-argument add overload in both cases.
	 */
	private static final void addControl(RelativeDataView container, IFormElement control, RelativeLayout.LayoutParams params) {
		int regionID = control.getSectionControlID();
		if (regionID > 0) {
			FormRegion region = container.getFormRegionById(regionID);
			View innerLayout = control.getInnerLayout();
			// A SelectionSharingView is told which region hosts it before it is added to that
			// region.
			if (innerLayout instanceof SelectionSharingView) {
				((SelectionSharingView)innerLayout).setHostingFormRegion(region);
			}
			if (params == null) {
				region.addControl(control);
			} else {
				region.addControl(control, params);
			}
		} else if (control instanceof FormControl){
			if (params == null) {
				container.addControl((FormControl)control);
			} else {
				container.addControl((FormControl)control, params);
			}
		}
	}
	
	/**
	 * For every config, a TITLE config overrides the container title and a status-text config
	 * overrides the form status; both take precedence over any control with that id. Any other
	 * config whose control or region exists gets its context values and a value. After all values
	 * are set, every control is refreshed, and PREFILL or NO_DATA screens flagged for the recent
	 * stack are added to it.
	 */
	public static final void updateData(ArrayConfigCollection<Control> configControls, IContextValues data, RelativeDataView container, BaseView baseView, int updatingViewId, boolean statusScreen) {
		AbstractFormElement control = null;

		for (Control config : configControls) {
			control = null;
			if (config.getType() == Enums.EControlType.COLLAPSIBLE_FIELD) {
				// A region gets its context values here and, unless it is a title or status
				// config, again in the branch below.
				control = container.getFormRegionById(config.getID());
				if (control != null) {
					control.setContextValues(data);
				}
			} else{
				control = container.getFormControlById(config.getID());
			}
			if (config.getType() == Enums.EControlType.TITLE) {
				container.setFormTitleOverride(config);
			} else if (config.isStatusTextControl()) {
				container.setFormStatusOverride(config);
			}else if (control != null) {
				String columnName = control.getControlName();
				control.setContextValues(data);
				String value = null;
				Screen screer = container.getScreenConfig();
				// With null data the value stays null, so setControlValue falls back to the
				// element's own value or its upload default.
				if (data != null) {
					if (control.getType() == Enums.EControlType.DATE_FIELD) {
						//Context Values have two value types for dates.  One value represents the Ticks and the other represents copy and paste ready DateTimeString.
						//If we have a date here, an we have a local/plus local datasource, we don't care about the pretty printed value
						//On the other hand, if we have a server originating datasource, we DO care about the pretty format and don't need the non-displayable ticks value

						if (screer != null 
								&& (screer.getDataBehavior() != Enums.EDataBehavior.LOCAL && screer.getDataBehavior() != Enums.EDataBehavior.PREFILL_AND_LOCAL)
								&& !statusScreen) {
							//Get the server value
							value = data.getValue(columnName+"_sort");
						} else {
							//use local alternative
							value = data.getValue(columnName);
						}
					} else {
						value = data.getValue(columnName);
					}
				}
				setControlValue(control, value, baseView, statusScreen);
				
				// A null column value is forced clean here even when setControlValue filled in an
				// upload default. For example, a missing value with default "0" shows "0" but is
				// not dirty.
				if (value == null) {
					control.setClean();
				}
				control.updateRules();
			}
		}
		// The refresh runs only after the loop, so each control's refresh happens once every value
		// has been set.
		refreshAllControls(configControls, container);
		Enums.EDataBehavior behavior = baseView.getScreenConfig().getDataBehavior();
		if ((behavior == Enums.EDataBehavior.PREFILL
				|| behavior == Enums.EDataBehavior.NO_DATA) && baseView.getScreenConfig().shouldAddToRecentStack()) {
			baseView.addToRecent();
		}
	}

	
	/**
	 * A null value is first replaced by the element's current value (only for prefill behaviors
	 * with a matching context column) and then by the config's upload default. Macros are expanded
	 * next, and the result is applied according to the element's type. The element ends with its
	 * rules updated.
	 */
	public static final void setControlValue(AbstractFormElement formElem, String value, BaseView baseView, boolean statusScreen) {
		Control config = formElem.getControlConfig();
		String mpFormat = config.getMpFormat();
		Screen screen = baseView.getScreenConfig();

		if (value == null) {

			// Covers PREFILL, PREFILL_AND_LOCAL and PREFILL_AND_REFRESH.
			boolean useContext = screen.getDataBehavior() == Enums.EDataBehavior.PREFILL ||
					screen.getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL 
					|| screen.getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_REFRESH;
			if (useContext == true && formElem.hasMatchingContextColumn() && formElem != null 
					&& formElem.getValue() != null) {

				value = formElem.getValue();

			}

			if (config != null && value == null) {
				value = config.getUploadDefault();
			}
			
		}
		
		//Perform date macro replacements
		boolean dateFormat = (config.getType() == Enums.EControlType.DATE_FIELD);
		// For date fields, #LastSyncTime# becomes a ticks string rather than display text.
		value = replaceLocalMacros(value, dateFormat);

		switch (formElem.getType()) {
		case DATE_FIELD:
			if ((value != null || formElem.getControlConfig().getUploadDefault() == null)) {
				formElem.setValue(value);
			}
			break;
		case RADIO:
		case CHOICE_FIELD:
		case DEPENDENT_CHOICE_FIELD:
		case HORIZONTAL_CHOICE_FIELD:
		case MULTISELECT:
			// nameValue is passed as the second argument of IListControl.setValue; it is false for
			// LOCAL and PREFILL_AND_LOCAL screens and for any ListBuilderView.
			boolean nameValue = true;
			if (screen.getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL || screen.getDataBehavior() == Enums.EDataBehavior.LOCAL || baseView instanceof ListBuilderView) {
				nameValue = false;
			}
			// Adapter updates are bracketed while the list control's selection is set, as they are
			// in addControls.
			formElem.stopUpdateAdapter(true);
			if (value != null || formElem.getControlConfig().getUploadDefault() == null) {
				IListControl choiceControl = (IListControl)formElem;
				choiceControl.setValue(value, nameValue);
			} else {
				if ((value == null && formElem.getControlConfig().getUploadDefault() != null && formElem.getControlConfig().getUploadDefault().length() > 0)) {
					IListControl choiceControl = (IListControl)formElem;
					choiceControl.setValue(formElem.getControlConfig().getUploadDefault(), true);
				} else if (value == null && formElem.getControlConfig().IsHideIfEmpty()) {
					formElem.setValue(null);
				}
				
			}
			formElem.stopUpdateAdapter(false);
			break;
		case IMAGE:
		case BUTTON:
		case ASSOCIATION:
			// Image, button and association controls take no value here; only an
			// AssociationControl on a status screen uses the value, to restore user selections.
			if ((formElem.getType() == Enums.EControlType.ASSOCIATION) && statusScreen && formElem instanceof AssociationControl) {
				AssociationControl ctrl = (AssociationControl) formElem;
				ctrl.restoreUserSelections(value);
			}
			break;
		default:
			// Lookup controls get the same adapter bracketing as list controls; other text-like
			// controls do not.
			if (formElem instanceof LookupControl) {
				formElem.stopUpdateAdapter(true);
			}
			if (value == null && config.getUploadDefault() != null ) {
				if (value == null && formElem.getControlConfig().IsHideIfEmpty()) {
					formElem.setValue(null);
				}
			} else {
				// mpFormat is applied only for LOCAL and PREFILL_AND_LOCAL screens. A
				// NumberFormatException is logged, and the unformatted value is still set on the
				// next step.
				if (mpFormat != null && mpFormat.length() > 0 
						&& (screen.getDataBehavior() == Enums.EDataBehavior.LOCAL || screen.getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL ) ) {
					try {
						value = Utilities.applyMpFormat(value, mpFormat);
					} catch (NumberFormatException e) {
						PyxisLog.w("Pyxis", "An exception was thrown attempting to format "+value+" to "+mpFormat+" for control named '"+formElem.getControlName()+".'  \nThis exception is being handled and '"+formElem.getControlName()+"' may be updated in a future pass.", e);
					}
				}
				formElem.setValue(value);
			}
			if (formElem instanceof LookupControl) {
				formElem.stopUpdateAdapter(false);
			}
			break;
		}

		// An element whose final value is null is marked clean, whichever branch ran.
		if (value == null) {
			formElem.setClean();
		}
		formElem.updateRules();
	}
	
	/**
	 * Finds the first '#' and the next '#' after it. If the text between them is LastSyncTime, in
	 * any letter case, the whole value is replaced by the sync time, not just the macro. For
	 * example, "Synced #lastsynctime#" becomes only the time. Any other macro, or a lone '#',
	 * leaves the value unchanged.
	 */
	public static final String replaceLocalMacros(String value, boolean dateField){
		if(value != null){
			String startChar = "#";
			String endChar = "#";
			int startIndex = value.indexOf(startChar.charAt(0));

			if (startIndex >= 0) {
				int endIndex = value.indexOf(endChar.charAt(0), startIndex+1);
				if( endIndex >= 0){
					String macroString = value.substring(startIndex+1, endIndex);
					if("LastSyncTime".equalsIgnoreCase(macroString)){
						Calendar nowDateTime = DataServer.getSnapshotDateTime();
						// With no snapshot time yet, the epoch (0 ms) is used instead.
						if (nowDateTime == null) {
							nowDateTime = new GregorianCalendar();
							nowDateTime.setTimeInMillis(0);
						}
						String format = "fmtSmartTime|h:mm tt|MM/dd|M/d/yyyy";
						if(dateField){
							value = String.valueOf(mpTime.convertMillisecondsToTicksGMT(nowDateTime.getTimeInMillis()));
						}else{
							DateFormat formatter = mpTime.getDisplayDateFormat(format ,nowDateTime);
							value = formatter.format(nowDateTime.getTime());
						}
					}
				}
			}
		}

		return value;
	}
	
	//applies the configured background style to a view
	public static final void setBackgroundStyle(View element, StyleConfig styleConfig, StyleConfig rolloverConfig, Drawable defaultImage, Drawable rollOverImage, boolean isListView){
		// Nothing is applied when styleConfig is null; every call passes false as
		// StyleFactory.setBackgroundStyle's sixth argument.
		if(styleConfig != null){
			StyleFactory.setBackgroundStyle(element, styleConfig, rolloverConfig, defaultImage, rollOverImage, false, isListView);
		}
	}
	
	public static final void setStyle(View element, StyleConfig styleConfig, StyleConfig rolloverConfig, Drawable defaultImage, Drawable rollOverImage, boolean isListView){
		// Padding is set before the background, and both are skipped if either the style or the
		// view is null.
		if(styleConfig != null && element != null){
			StyleFactory.setPadding(element, styleConfig);
			 
			setBackgroundStyle(element, styleConfig, rolloverConfig, defaultImage, rollOverImage, isListView);
		}
	}
	
	/**
	 * The label style draws its border on the inner layout with covered true and zero offsets. The
	 * value style draws on the inner control; when it is not covered, the offsets are minus,
	 * minus, plus, plus the border size. For example, a border size of 2 gives -2, -2, 2, 2, and a
	 * covered control gets all zeros.
	 */
	public static final void setBorders(Canvas canvas, IFormElement element,
			StyleConfig styleConfig, StyleConfig labelConfig, boolean covered){
		int border = 0;
		View layout = element.getInnerLayout();
		View value = element.getInnerControl();
		if(labelConfig != null){
			StyleFactory.setBorder(layout, canvas, labelConfig.getBorderColor(), labelConfig.getBorderStyle(), true, 0, 0, 0, 0);	
		}

		if(styleConfig != null){
			if(!covered){
				border = StyleFactory.getBorderSize();
				border *= -1;
			}
			StyleFactory.setBorder(value, canvas, styleConfig.getBorderColor(), styleConfig.getBorderStyle(), covered, border, border, (border * -1), (border * -1));
		}
	}
	
	/**
	 * Same as the four-argument form with a size offset of 0.
	 */
	public static final void setTextStyle(View control, StyleConfig styleConfig, StyleConfig rolloverConfig){
		setTextStyle(control, styleConfig, rolloverConfig, 0);
	}
	
	/**
	 * Only TextViews are styled. The rollover font color becomes the tap color when a rollover
	 * config exists; otherwise the normal color is used for both. The size is font point plus
	 * offset, for example 12 + 2 = 14.
	 */
	public static final void setTextStyle(View control, StyleConfig styleConfig, StyleConfig rolloverConfig, int sizeOffset){
		if(styleConfig != null){
			if(control instanceof TextView){
				TextView view = (TextView)control;
				int color = styleConfig.getFontColor();
				int tap = color;
				if(rolloverConfig != null){
					tap = rolloverConfig.getFontColor();
				}
				StyleFactory.setFontColor(view, color, tap);
				StyleFactory.setFontTypeFace(view, styleConfig.isFontBold(), styleConfig.isFontItalic(), styleConfig.isFontUnderline());
				StyleFactory.setFontSizeOffset(view, styleConfig.getFontPoint() + sizeOffset);

			}
		}
	}
	
	public static final void setTextStyle(Paint paint, StyleConfig styleConfig, StyleConfig rolloverConfig){
		setTextStyle(paint, styleConfig, rolloverConfig, 0);
	}
	
	/**
	 * Paint counterpart of the TextView version, using the same color, typeface and size rules.
	 */
	public static final void setTextStyle(Paint paint, StyleConfig styleConfig, StyleConfig rolloverConfig, int sizeOffset){
		if(styleConfig != null){
			int color = styleConfig.getFontColor();
			int tap = color;
			if(rolloverConfig != null){
				tap = rolloverConfig.getFontColor();
			}
			StyleFactory.setColor(paint, color, tap);
			StyleFactory.setFontTypeFace(paint, styleConfig.isFontBold(), styleConfig.isFontItalic(), styleConfig.isFontUnderline());
			StyleFactory.setFontSizeOffset(paint, styleConfig.getFontPoint() + sizeOffset);
		}
	}
	
	/**
	 * A positive config is a percentage of the activity width, truncated: 33 on a width of 1000
	 * gives 330. A negative config is a magnitude converted by getScaledPixels, so -40 becomes
	 * getScaledPixels(40). A zero config, or a result that ends up 0, falls back to sizeUsed, and
	 * a negative result is logged and reset to 0 first.
	 */
	public static final int getConfigWidth(BaseActivity activity, int widthConfig, Control control, int sizeUsed){
		int result = widthConfig;
		if(result != 0){
			if(result > 0){
				result = (int)((activity.getWidth() * result) * .01);
			} else {
				result *= -1;
				result = activity.getScaledPixels(result);
			}
		}
		if(result < 0){
			PyxisLog.e("Pyxis", "Configured width for "+control.getControlName()+" came out negative! Resetting width to 0...");
			result = 0;
		}
		if(result == 0){
			result = sizeUsed;
		}
		return result;
	}
	
	/**
	 * Returns null, not the input, when value is null, has no '#' pair, or parsing throws (the
	 * exception is logged). endIndex points one past the closing '#': for "#Today#", startIndex is
	 * 0, endIndex is 7 and the macro is "Today". Both indices are passed to
	 * Utilities.getDateMacroValue along with the full value and data.
	 */
	public static final String applyDateMacroReplacement(String value, HashMap<String, String> data) {
		String result = null;
		if(value != null){
			try{	
				String startChar = "#";
				String endChar = "#";

				int startIndex = value.indexOf(startChar);

				if (startIndex >= 0) {
					int endIndex = value.indexOf(endChar, startIndex+1)+1;

					if (endIndex > 0) 
					{
						String Macro = value.substring(startIndex+1, endIndex-1);
						result = Utilities.getDateMacroValue(Macro, value, data,startIndex,endIndex);
					}
				}
			}
			catch(Exception e)
			{
				PyxisLog.e("Pyxis", "Error while Parsing Date Macro : "+value+" "+e.getMessage());
			}
		}
		return result;
	}

}
