/*
 * Hosts a whole configured screen inside a form as one control. The screen type read from DBConfig
 * decides which BaseView is built and prepared: a form view, a find view, a list grid or a list
 * builder. That view becomes the control's inner field, and an empty View is used when none is
 * built. Changing the target screen or view removes the current field from its parent, builds a
 * new one in the same child slot with the old layout rules, and asks it for data. Disposal, image
 * resets, sizing, focus and menus all go through the shared mBaseView field.
 */
package com.torbera.NY511.ui.controls;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.IMenuDonor;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.FindView;
import com.torbera.NY511.ui.views.FormView;
import com.torbera.NY511.ui.views.ISelectorView;
import com.torbera.NY511.ui.views.ListBuilderView;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.EnumMap;

public class ScreenHostControl extends FormControl
{
	/**
	 * The view built for the hosted screen. It is null before creation, after dispose, and when
	 * the last build returned nothing.
	 */
	protected BaseView mBaseView;
	
	public ScreenHostControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}
	
	/**
	 * Only the three-argument createFieldWithTarget sets this, and it does so before the view is
	 * built, so the flag is already in place when prepare runs.
	 */
	public boolean stopDataRequestOnPrepare = false;

	@Override
	public synchronized void dispose() {
		// The flag is raised before the hosted view is disposed, and the references are dropped
		// before super.dispose runs.
		isDisposed = true;
		if(mBaseView !=null)
			this.mBaseView.dispose();
		this.mBaseView = null;
		this.requestContextValues = null;
		super.dispose();
	}
	
	public synchronized void resetAllAsyncImageControls() {
		if(mBaseView != null)
			mBaseView.resetAllAsyncImageControls();
	}

	@Override
	protected View createInnerField() {
		// This path builds from the launch IDs already stored on the control.
		mBaseView = null;
		mBaseView = createInnerField(launchScreenID, launchViewID);
		
		View toReturn = mBaseView;
		
		//be sure to setup invisibility if it is the case
		if(!this.isVisible() && this.mBaseView != null) {
			this.mBaseView.setVisibility(View.GONE);
		}
		
		// A null result means the screen has no view config, so a plain View is returned and the
		// layout still gets a child.
		if(toReturn == null)
			toReturn = new View(this.activity);
		return toReturn;
	}
	
	protected BaseView createInnerField(int screenID, int viewID) {
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(screenID);
		// A view ID of 0 selects the screen's default view. Its real ID then replaces 0 for the
		// view constructor.
		if(viewID == 0) {
			ViewConfig viewConfig = screenConfig.getViewOrDefault(viewID);				
			if(viewConfig == null) {
				PyxisLog.e("Pyxis", String.format("Could not find view for screen #" + screenID));
				return null;
			}
			
			viewID = viewConfig.getID();
		}
		
		mBaseView = null;
		
		//create the necessary base view depending on the screen type
		Enums.EScreenType type = screenConfig.getScreenType();
		switch (type) {
		case FORM:
		case ADD:
			mBaseView = new FormView(this.activity, screenConfig, viewID, this);
			break;
		case FIND:
			mBaseView = new FindView(this.activity, screenConfig, viewID, this);
			break;
		case LIST:
		case REPORT:
			// The last constructor argument is true only when the control's MinValue parses to 0.
			// For example, MinValue 0 on a plain host gives a ListGridView with true, while
			// MinValue 3 on a ListBuilderControl gives a ListBuilderView with false.
			if(Utilities.IntValue(controlConfig.getMinValue()) == 0) {
				if(this instanceof ListBuilderControl)
					mBaseView = new ListBuilderView(this.activity, screenConfig, viewID, this, true);
				else
					mBaseView = new ListGridView(this.activity, screenConfig, viewID, this, true);
			} else {
				if(this instanceof ListBuilderControl)
					mBaseView = new ListBuilderView(this.activity, screenConfig, viewID, this, false);
				else
					mBaseView = new ListGridView(this.activity, screenConfig, viewID, this, false);
			}
			break;
		// Any other screen type is logged and then raised as BadConfigException, so a bad config
		// fails when the control is built.
		default:
			String msg = "Unrecognized screen type: " + type;
			PyxisLog.e("Pyxis", msg);
			throw new BadConfigException(msg);
		}
		
		
		//skip the title when the label is hidden
		if(controlConfig.getShowLabel() == Enums.EShowLabelMode.HIDE) {
			// This must be set before prepare below, which uses the view's fields.
			mBaseView.doNotCreateTitle = true;
		}

		mBaseView.prepare();
		
		return mBaseView;
	}
	
	/**
	 * Stores the data-request flag first, then builds the field with the given targets.
	 */
	public void createFieldWithTarget(int screenID, int viewID, boolean stopDataRequest) {
		this.stopDataRequestOnPrepare = stopDataRequest;
		this.createFieldWithTarget(screenID, viewID);
	}
	
	/**
	 * Replaces value with a freshly built view carrying this control's id. Any justification not
	 * listed falls through to LEFT gravity.
	 */
	public void createFieldWithTarget(int screenID, int viewID) {
		value = createInnerField(screenID, viewID);
		if(value == null)
			value = new View(this.activity);
		value.setId(this.controlId);

		switch(controlConfig.getJustification()) {
		case CENTER: setGravity(Gravity.CENTER_HORIZONTAL); break;
		case RIGHT : setGravity(Gravity.RIGHT); break;
		default:
		case LEFT  : setGravity(Gravity.LEFT); break;
		}

		if(!this.isVisible()) {
			this.value.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
		setWidthAndHeightParams(params, true);
	}
	
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params, boolean changeHeight) {
		if(changeHeight) {
			// The fallback height passed to getConfigHeight is 0 when no view exists, which
			// collapses an empty host. With a view it is WRAP_CONTENT.
			int i=  mBaseView == null ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = getConfigHeight(activity, baseConfigHeight, i);
		}
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public boolean isEditable() {
		// The host holds no value of its own. getValue returns null, and setValue, setRequired and
		// updateRules do nothing.
		return false;
	}

	@Override
	public void setRequired(boolean isrequired) {}

	@Override
	public void applyStyle() {
		super.applyLabelStyle();
	}
	
	/**
	 * This reads launchScreenID, not the view currently built.
	 */
	public boolean isList() {
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(launchScreenID);
		Enums.EScreenType type = screenConfig.getScreenType();
		return type == Enums.EScreenType.LIST || type == Enums.EScreenType.REPORT;
	}
	
	@Override
	public void onSizeChanged() {
		super.onSizeChanged();

		// The inner layout's recomputed width is copied onto the tab control when the view has a
		// selector, and onto the current content view otherwise. Height stays WRAP_CONTENT if the
		// layout wraps, and is otherwise -1, which is MATCH_PARENT.
		setWidthAndHeightParams(getInnerLayout().getLayoutParams());
		
		if(mBaseView != null) {
			ViewGroup.LayoutParams baseViewParams = getInnerLayout().getLayoutParams();
			ViewGroup.LayoutParams contentParams = null;
			ISelectorView selectorView = mBaseView.getSelectorView();
			if(selectorView != null)
				contentParams = selectorView.getTabControl().getLayoutParams();
			else
				contentParams = mBaseView.getCurrentContentView().getContentView().getLayoutParams();
			contentParams.width = baseViewParams.width;
			contentParams.height = baseViewParams.height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT: -1;
		}
	}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public void setValue(String data) {}

	@Override
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenus() {
		// Menus come from the inner view only when it implements IMenuDonor. An empty View gives
		// null.
		return (value instanceof IMenuDonor) ? ((IMenuDonor)value).getValidMenus() : null;
	}

	public BaseView getBaseView() { return mBaseView; }
	@Override
	public void updateRules() {} 
	public void scrollView(int bottom, int height) {
		parentDataView.scrollView(bottom, height);
	}
	
	/**
	 * Context values handed in by callers. They are cleared on dispose.
	 */
	private IContextValues requestContextValues;
	public void setRequestContextValues(IContextValues contextValues) {
		this.requestContextValues = contextValues;
	}
	public IContextValues getRequestContextValues() {
		return requestContextValues;
	}
	
	@Override
	public void setTargetScreen(String value) {
		// Each target setter rebuilds at once, so setting both the screen and the view rebuilds
		// twice.
		super.setTargetScreen(value);
		reloadScreenHostTarget();
	}

	@Override
	public void setTargetView(String value) {
		super.setTargetView(value);
		reloadScreenHostTarget();
	}
	/**
	 * These setters do not rebuild. Call reloadScreenHostTarget afterwards to apply the change.
	 */
	public void setLaunchScreenID(int id) {this.launchScreenID = id;}
	public void setLaunchViewID(int id) {this.launchViewID = id;}
	
	public void reloadScreenHostTarget() {
		try {
			BaseView base = getBaseView();
			// The old params are captured before the view is replaced, so its RelativeLayout rules
			// can be carried over.
			RelativeLayout.LayoutParams oldParams = null;
			if(base != null)
				oldParams = (RelativeLayout.LayoutParams) base.getLayoutParams();
			View oldView = getInnerLayout();
			ViewGroup parentView = (ViewGroup) oldView.getParent();
			int index = parentView.indexOfChild(oldView);
			// The child index is kept so the new field goes back into the same slot.
			parentView.removeViewAt(index);
			
			createFieldWithTarget(launchScreenID, launchViewID);
			RelativeLayout.LayoutParams newParams = createLayoutParams();
			if(oldParams != null) {
				int[] rules = oldParams.getRules();
				// getRules is indexed by rule verb, so each slot copies that verb's anchor id to
				// the new params.
				for(int rule=0; rule<rules.length; rule++) {
					newParams.addRule(rule, rules[rule]);
				}
			}
			parentView.addView(value, index, newParams);
			base = getBaseView();
			if(base != null) {
				// The new view requests its data only after it has been attached to the parent.
				base.requestData(false);
			}
		} catch(IllegalArgumentException ilex) {
			// Only IllegalArgumentException is caught here, and it is only logged.
			PyxisLog.e("Pyxis", String.format("Error creating inner field: %s", ilex.getMessage()));
		}
	}

	
	/**
	 * The focus child is cached on the first focusChild call and reused by later calls.
	 */
	private View previousFocusedChild;
	public void focusChild() {
		if(previousFocusedChild == null) {
			previousFocusedChild = mBaseView.getFocusChild();
		}
		previousFocusedChild.requestFocus();
	}
	
	/**
	 * Reports the hosted view's top, not this control's own.
	 */
	public int getTop() {
		return mBaseView.getTop();
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		// The hosted view's dummy title and its inner title follow the control's visibility.
		if(mBaseView != null && mBaseView.dummyTitleView != null) {
			int visibility = visible ? View.VISIBLE: View.GONE;
			mBaseView.dummyTitleView.setVisibility(visibility);
			mBaseView.dummyTitleView.getTitleView().setVisibility(visibility);
		} 
	}
}
