/*
 * Base class for every configured form control: it builds one inner Android view, styles it and
 * tracks its visibility, dirty state and click action. The constructor resolves style, launch
 * target, background images and size from the Control config. prepare() then builds the view in a
 * fixed order: init, ids and fields, style, change listener, touch/focus/key listeners, layout
 * params. Visibility comes from four flags combined in shouldBeVisible. refresh() re-evaluates the
 * ActionItem executor, and applyState copies every differing attribute from a reference element
 * through the normal setters. Subclasses supply createInnerField, init, getValue and setValue.
 */
package com.torbera.NY511.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.Script;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.scripting.LuaScriptEngine;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.GNBActivity;
import com.torbera.NY511.ui.activity.IFormActivity;
import com.torbera.NY511.ui.menus.ActionItem;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.ISelectorView;
import com.torbera.NY511.ui.views.ListBuilderView;
import com.torbera.NY511.ui.views.ListExplodingRowView;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.ui.views.ListHeaderView;
import com.torbera.NY511.ui.views.ListHeaderViewCollection;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The inner view is held in value and is dereferenced by most methods, so they may only be used
 * after prepare() and before dispose(). Size, style and target fields can change after
 * construction through the setters and applyState.
 */
public abstract class AbstractFormElement implements IFormElement
{
    public static final int PYXIS_DEFAULT_TYPE = 161;
    public static final int PYXIS_NUMBER_TYPE = 12290;
    public static final int PYXIS_EMAIL_TYPE = 33;
    public static final int PYXIS_URL_TYPE = 17;
    public static final int PYXIS_PHONE_TYPE = 3;
    protected static final String SPACER = "w";
    
    /**
     * Aliases of the platform's drawable state attributes, so subclasses can build state arrays
     * without the android.R.attr prefix.
     */
    public static final int enabled = android.R.attr.state_enabled;
    public static final int pressed = android.R.attr.state_pressed;
    public static final int selected = android.R.attr.state_selected;
    public static final int windowFocused = android.R.attr.state_window_focused;
    public static final int focused = android.R.attr.state_focused;

    public static final int padLeft = 5;
    public static final int padTop = 5;
    public static final int padRight = 5;
    public static final int padBottom = 5;    
    
    /**
     * Used as the inner view id only on the config-less path (createFields); with a config,
     * generateIdsFromConfig replaces it with the config ID before the view is created.
     * setControlId can change it for the config-less path.
     */
    protected int controlId = 1;
    protected Control controlConfig;
    protected StyleConfig styleConfig;
    protected StyleConfig rolloverStyleConfig;
    protected StyleConfig labelStyleConfig;
    protected StyleConfig labelRolloverStyleConfig;
    /**
     * Configured visibility from the Control; one of the inputs to shouldBeVisible and
     * updateRules, separate from the view's actual visibility.
     */
    protected boolean visible;
    protected String labelString;
    protected boolean isDisposed = false;
    protected Enums.EShowLabelMode labelMode = Enums.EShowLabelMode.SHOWHORIZONTAL;
    protected IContextValues mContextValues;
    protected BitmapDrawable normalImage;
    protected BitmapDrawable rollOverImage;
    protected int launchScreenID;
    protected int launchViewID;
    
    /**
     * Set by refresh when the executor reports itself invalid.
     */
    private boolean conditionallyHidden;
    /**
     * Set by the parent through setHiddenFromParent; reinitialize clears it.
     */
    private boolean hiddenFromParent;
    
    /**
     * Null until prepare() and again after dispose().
     */
    public View value;
    protected StyledTextView label;
    
	protected final BaseActivity activity;
    protected final RelativeDataView parentDataView;
    /**
     * 0 for config-less elements, otherwise the config ID; getID is final, so this is the only id
     * callers see.
     */
    protected final int myId;

    protected boolean flowed;
    /**
     * Indexed by RelativeLayout rule verb, holding each rule's anchor or value; reapplied by
     * attachOriginalRules when flowing is undone.
     */
    protected int[] myOriginalRules;
    /**
     * Built at the end of prepare(); isWidthFillParent reads it, so that method must not run
     * before prepare().
     */
    protected RelativeLayout.LayoutParams myLayoutParams;
    protected boolean editable;
    protected boolean dirty;
    protected boolean required;
    /**
     * Remembers whether the view was enabled before disableForFormLoad, so enableFromFormLoad only
     * re-enables what it disabled.
     */
    protected boolean needsReenable;
    /**
     * Set by updateRules when the hide-if-empty rule hides the control; also a veto in
     * shouldBeVisible.
     */
    protected boolean hideIfEmptyHidden;
    /**
     * The sign encodes the sizing mode: positive is a percentage for height, negative a fixed
     * unscaled size, zero means unset. For example, -40 is reported by getSize as 40 with mode 2,
     * and getConfigHeight turns it into scaled pixels.
     */
    protected int baseConfigHeight, baseConfigWidth;

    /**
     * Only built when the config has an on-click behavior other than COMMAND_NONE; while null,
     * getAction and getTransition return null and refresh does nothing.
     */
    protected ActionItem executor;
    /**
     * When true, focus loss and key events no longer push this control's value into the
     * exploding-row adapter.
     */
    protected boolean stopUpdateAdapter = false;
    
    /**
     * 
     * This is called when a control is defined in the activity view, but there is no corresponding config
     */
    public AbstractFormElement(final BaseActivity activity)
    {
        // The config-less path leaves parentDataView null and myId 0, so every parent-, region-
        // and script-based feature below is skipped for such an element.
        if (activity == null)
        {
            throw new NullPointerException("Activity was null for a " + this.getClass().getSimpleName());
        }
        this.activity = activity;
        this.parentDataView = null;
        this.controlConfig = null;
        this.myId = 0;
    }
    
    public AbstractFormElement(final BaseActivity activity, Control controlConfig, RelativeDataView parentDataView)
    {
        if (controlConfig == null)
        {
            throw new NullPointerException("Control config was null for a " + this.getClass().getSimpleName());
        }
        if (activity == null)
        {
            throw new NullPointerException("Activity was null for " + controlConfig.getLabel() + " control");
        }
        setControlConfig(controlConfig);
        // Style IDs below 10 are not looked up, so the field stays null; applyValueStyle,
        // applyLabelStyle and setPyxisFocused then skip that style.
        if (controlConfig.getStyleID() >= 10)
        {
            styleConfig = DBConfig.getInstance().getStyleConfig(controlConfig.getStyleID());
        }
        if (controlConfig.getRolloverStyleID() >= 10)
        {
            rolloverStyleConfig = DBConfig.getInstance().getStyleConfig(controlConfig.getRolloverStyleID());
        }
        if (controlConfig.getLabelStyleID() >= 10)
        {
            labelStyleConfig = DBConfig.getInstance().getStyleConfig(controlConfig.getLabelStyleID());
        }
        if (controlConfig.getRolloverLabelStyleID() >= 10)
        {
            labelRolloverStyleConfig = DBConfig.getInstance().getStyleConfig(controlConfig.getRolloverLabelStyleID());
        }
        if(controlConfig.getLaunchScreenID() >= 10)
        {
          launchScreenID = controlConfig.getLaunchScreenID();
        }
        // A launch view is kept only when a launch screen is set and that screen's config actually
        // contains the view; otherwise launchViewID stays 0.
        if(controlConfig.getLaunchViewID() >= 10 && launchScreenID >= 10)
        {
          Screen screenConfig = DBConfig.getInstance().getScreenConfig(launchScreenID);
          if(screenConfig != null && screenConfig.getView(controlConfig.getLaunchViewID()) != null)
          {
            launchViewID = controlConfig.getLaunchViewID();
          }
        }
        this.activity = activity;
        this.parentDataView = parentDataView;
      
        // Images are only built when the background mode is not NONE. This runs before the min/max
        // values are read below because the FIT_CONTROL_TO_IMAGE mode rewrites them in the config.
        Bitmap normalBits = controlConfig.getDefaultImageBitmap();
        if (normalBits != null
                && controlConfig.getBackGroundImageMode() != Enums.EBackGroundImageMode.NONE)
        {
            normalImage = new BitmapDrawable(AppController.getAppContext().getResources(),  normalBits);
            applyBackgroundStyleToImage(normalImage, normalBits.getWidth(), normalBits.getHeight());
        }
        Bitmap rolloverBits = controlConfig.getRollOverImageBitmap();
        if (rolloverBits != null
                && controlConfig.getBackGroundImageMode() != Enums.EBackGroundImageMode.NONE)
        {
            rollOverImage = new BitmapDrawable(AppController.getAppContext().getResources(),  rolloverBits);
            applyBackgroundStyleToImage(rollOverImage, rolloverBits.getWidth(), rolloverBits.getHeight());
        }
        // The config's min value holds the height and its max value the width. Both carry the sign
        // convention described at the field declaration.
        baseConfigHeight = Utilities.IntValue(controlConfig.getMinValue());
        baseConfigWidth = Utilities.IntValue(controlConfig.getMaxValue());
        setVisible(controlConfig.isVisible());
        
        // The target host lookup here only seeds the ActionItem; refresh repeats it each time,
        // because the host may not be present yet.
        AbstractFormElement targetControl = null;
        if (parentDataView != null)
        {
            targetControl = parentDataView.getFormControlById(controlConfig.getTargetScreenHostID());
        }
        if (controlConfig.getOnClickBehavior() != Enums.EMenuCommand.COMMAND_NONE)
        {
            this.executor = new ActionItem(controlConfig, null, targetControl, activity, this);
        }
        else
        {
            this.executor = null;
        }

        // Assigned last because it is final and is only known once the config has been checked for
        // null.
        myId = controlConfig.getID();
    }
    
    /**
     * Listeners are detached first so the view can no longer call back into this element; after
     * that every reference is dropped. Synchronized together with isDisposed, so a caller checking
     * isDisposed sees a finished dispose.
     */
    public synchronized void dispose()
    {
        isDisposed = true;
    	if (value != null)
    	{
	    	value.setOnTouchListener(null);
	    	value.setOnFocusChangeListener(null);
	    	value.setOnKeyListener(null);
    	}
    	value = null;
    	label = null;
    	styleConfig = null;
    	rolloverStyleConfig = null;
    	labelStyleConfig = null;
    	labelRolloverStyleConfig = null;
    	normalImage = null;
    	rollOverImage = null;
    	labelString = null;
    	executor = null;
    	mContextValues = null;
    	myLayoutParams = null;
    }

    public synchronized boolean isDisposed()
    {
    	return isDisposed;
    }
    
    /**
     * Bounds are set to the bitmap's own size, and the mode picks the gravity.
     * FIT_CONTROL_TO_IMAGE also writes the negated unscaled image size into the config's min
     * (height) and max (width), which marks them as fixed sizes. For example, if the unscaled
     * height came out as 40, min becomes "-40", baseConfigHeight becomes -40 and getSize reports
     * height 40 with mode 2.
     */
    public void applyBackgroundStyleToImage(BitmapDrawable image, int bitmapWidth, int bitmapHeight)
    {
        if(image != null)
        {
            image.setBounds(0, 0, bitmapWidth, bitmapHeight);
            switch(controlConfig.getBackGroundImageMode())
            {
                case FIT_IMAGE_TO_CONTROL:
                    image.setGravity(Gravity.FILL);
                    break;
                case TILE:
                    image.setGravity(Gravity.TOP | Gravity.LEFT);
                    image.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    break;
                case TOP_LEFT:
                    image.setGravity(Gravity.TOP | Gravity.LEFT);
                    break;
                case FIT_CONTROL_TO_IMAGE:
                    image.setGravity(Gravity.TOP | Gravity.LEFT);
                    int unscaledHeight = Utilities.getUnscaledPixels(bitmapHeight);
                    int unscaledWidth = Utilities.getUnscaledPixels(bitmapWidth);
                    controlConfig.setMinValue(new Integer(unscaledHeight * -1).toString());
                    controlConfig.setMaxValue(new Integer(unscaledWidth * -1).toString());
                    break;                    
                default:
                    image.setGravity(Gravity.CENTER);
                    break;
            }
        }
    }
    
    private void superClassInit()
    {
    	init();        
    }
    
    /**
     * The order matters. init runs first so subclass state exists before createInnerField. Ids are
     * generated before the fields so the view gets the config ID. Style only runs when a value
     * style exists, and the layout params are built after the listeners. The returned view is
     * getInnerLayout, which is value unless a subclass overrides it.
     */
    public View prepare()
    {
        superClassInit();
        if (controlConfig != null)
        {
            generateIdsFromConfig();
            createFieldsFromConfig();
        }
        else
        {
            createFields();
        }
        if (styleConfig != null)
        {
            applyStyle();
        }
        setChangeListener();
        onCreationFinished();
        myLayoutParams = createLayoutParams();
        return getInnerLayout();
    }
    /**
     * setGravity is a no-op here, so justification only takes effect in subclasses that override
     * it. A config marked invisible makes the view GONE at creation.
     */
    protected void createFieldsFromConfig()
    {
        value = createInnerField();
        value.setId(controlId);
        // default to left, may be overridden by specific classes.
        switch (this.controlConfig.getJustification())
        {
            case CENTER:
                setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case RIGHT:
                setGravity(Gravity.RIGHT);
                break;
            default:
                setGravity(Gravity.LEFT);
                break;
        }
        if (!isVisible())
        {
            value.setVisibility(View.GONE);
        }
    }
    protected void generateIdsFromConfig()
    {
        controlId = controlConfig.getID();
    }
    /**
     * Config-less creation skips justification and visibility handling; the view gets controlId,
     * which is 1 unless setControlId changed it.
     */
    protected void createFields()
    {
        value = createInnerField();
        value.setId(controlId);
    }

    /**
     * Both here and in setWidthAndHeightParams the base class yields fill-parent width and
     * wrap-content height. As a result isWidthFillParent is true and hasConfigWidth false unless a
     * subclass overrides the sizing.
     */
    @Override
    public RelativeLayout.LayoutParams createLayoutParams()
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        setWidthAndHeightParams(layoutParams);
        return layoutParams;
    }

    protected void setWidthAndHeightParams(ViewGroup.LayoutParams layoutParams)
    {
        int width = RelativeLayout.LayoutParams.FILL_PARENT;
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = width;
        layoutParams.height = height;
    }

    protected RelativeLayout.LayoutParams createInnerControlParams()
    {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Called from prepare() after styling. The touch listener only reports the touch to the parent
     * data view and returns false, so the view still handles the event itself.
     */
    public void onCreationFinished()
    {
        // install our touch listener
        value.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final int controlID = getID();
                if (parentDataView != null)
                {
                    parentDataView.onControlTouched(controlID);
                }
                return false;
            }
        });
       
        // install the focus listener
        value.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus)
            {
                setPyxisFocused(hasFocus);
                runFocusScript(hasFocus);
                if(!hasFocus)
                {
                  if(parentDataView != null && parentDataView instanceof ListExplodingRowView)
                  {
                      if(!stopUpdateAdapter)
                      {
                        ((ListExplodingRowView)parentDataView).updateAdapterValues();
                      }
                  }
                  // wantsKeyboardDismissed is shared on the activity across all controls. A text
                  // field losing focus sets it, and a non-text control gaining focus while it is
                  // set hides the soft keyboard. Any gain of focus clears it. So moving from a
                  // text field to a spinner hides the keyboard, while moving between two text
                  // fields leaves it up.
                  if(value instanceof EditText)
                  {
                      activity.wantsKeyboardDismissed = true;
                  }
                }
                else
                {
                  if(activity.wantsKeyboardDismissed && !(value instanceof EditText))
                  {
                      InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);     
                  }
                  activity.wantsKeyboardDismissed = false;
                }
            }
        });
        // Returns false so the key still reaches the view. The adapter refresh runs on every key
        // event, both down and up, so a row's stored value follows typing.
        value.setOnKeyListener(new View.OnKeyListener() 
        {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) 
          {
              if(parentDataView != null && parentDataView instanceof ListExplodingRowView)
              {
                  if(!stopUpdateAdapter)
                  {
                    ((ListExplodingRowView)parentDataView).updateAdapterValues();
                  }
              }            

            return false;
          }
        });       
    }

    @Override
    public void stopUpdateAdapter(boolean b){
      stopUpdateAdapter = b;
    }
    
    @Override
    public boolean isFocused()
    {
        return this.value.isFocused();
    }

    @Override
    public void setFocus()
    {
        this.value.requestFocus();
    }

    /**
     * Base elements are always reported as expanded and ignore expansion changes.
     */
    @Override
    public boolean isExpanded()
    {
        return true;
    }

    @Override
    public void setExpanded(boolean value)
    {
        // do nothing
    }

    @Override
    public void onSizeChanged()
    { // template method, its up to the child to decide what to do or not
        // do nothing here.
    }
    
    /**
     * A view holds one key listener, so this replaces the adapter-refresh listener installed by
     * onCreationFinished.
     */
    public void setValueOnKeyListener(View.OnKeyListener listener)
    {
        value.setOnKeyListener(listener);
    }    
    
    /**
     * Hook called by prepare() just before the standard listeners are installed; empty here.
     */
    public void setChangeListener()
    {
    }

    @Override
    public final int getID()
    {
        return myId;
    }

    @Override
    public int getSectionControlID()
    {
        // 0 means the element is in no section region, which getParentRegion and
        // parentContainsHeight treat as having no region.
        return controlConfig == null ? 0 : controlConfig.getSectionControlID();
    }

    @Override
    public String getControlName()
    {
        return controlConfig == null ? "" : controlConfig.getControlName();
    }
    
    @Override
    public String getLabel()
    {
        return labelString;
    }
    
    @Override
    public void setLabel(String labelText)
    {
    	labelString = labelText;
    	if(this.label!=null)
    	{
    		label.setText(labelText);
    	}
    }

    /**
     * setClean runs after setValue, so the element ends clean whatever setValue did to the dirty
     * flag.
     */
    public void setCleanValue(final String data)
    {
        this.setValue(data);
        this.setClean();
    }

    
	/**
	 * Requires a config. The hide-if-empty rule wins over configured visibility. If the control is
	 * configured invisible and not hidden by that rule, neither the view nor the flag is touched.
	 * The view's visibility is set directly rather than through resetVisibility, and the change is
	 * then passed up so the enclosing region can re-evaluate.
	 */
	public void updateRules()
	{
		if (controlConfig.IsHideIfEmpty() && isEmpty())
		{
			hideIfEmptyHidden = true;
			if (getVisibility() != View.GONE)
			{
				setVisibility(View.GONE);
			}
		}
		else if (isVisible())
		{
			hideIfEmptyHidden = false;
			if (getVisibility() != View.VISIBLE)
			{
				setVisibility(View.VISIBLE);
			}
		}
		FormRegion parent = getParentRegion();
		if (parent != null)
		{
		    parent.updateRules();
		}
	}
	
	/**
	 * Only null and the empty string count as empty; a value of spaces is not empty.
	 */
	protected boolean isEmpty()
	{
		String value = getValue();
		return value == null || value.length() == 0;
	}

	public Enums.EControlType getType()
	{
		return controlConfig == null ? null : controlConfig.getType();
	}
	
	@Override
	public Enums.EMenuCommand getAction()
	{
		return executor == null ? null : executor.getCommand();
	}

	@Override
	public void setAction(Enums.EMenuCommand action)
	{
		executor.setCommand(action);
	}

	@Override
	public Enums.ETransitionStyle getTransition()
	{
		return executor == null ? null : executor.getTransition();
	}

	@Override
	public void setTransition(Enums.ETransitionStyle transition)
	{
		executor.setTransitionStyle(transition);
	}

	
	@Override
	public boolean isEditable()
	{
		return editable;
	}

	
	@Override
	public void setEditable(boolean value)
	{
		editable = value;
	}

	/**
	 * Without a config, required mirrors whether the view is enabled (false when there is no
	 * view). With one, it is the flag set from the config or by setRequired.
	 */
	@Override
	public boolean isRequired()
	{
		return controlConfig == null ? (value == null ? false : value.isEnabled()) : required; 
	}

	
	@Override
	public void setRequired(boolean value)
	{
		required = value;
	}

	
    /**
     * Also makes the activity rebuild its options menu. Inside an exploding row of a
     * ListBuilderView, the dirty state is pushed up to the hosting screen host, so the enclosing
     * form sees the edit as well.
     */
    public void setDirty()
    {
		activity.updateOptionsMenu = true;
		dirty = true;
    	if (parentDataView != null && parentDataView instanceof ListExplodingRowView)
    	{
    		ListGridView listGrid = ((ListExplodingRowView) parentDataView).getListView();
    		if (listGrid instanceof ListBuilderView)
    		{
    			ScreenHostControl host = listGrid.getParentScreenHost();
        		if (host != null)
        		{
        			host.setDirty();
        		}
    		}
    	}
    }

    public boolean isDirty()
    {
    	return dirty;
    }

    /**
     * Clears only this element; unlike setDirty it does not walk up to a screen host.
     */
    public void setClean()
    {
		activity.updateOptionsMenu = true;
    	dirty = false;
    }
    
    public void setJustification(String justification)
    {
        // do nothing
    }

    public void setDisabled()
    {
        value.setEnabled(false);
    }

    public void setEnabled()
    {
        value.setEnabled(true);
    }

    /**
     * The general style is applied first and text styling second, only for TextViews. The
     * exploding-row flag is passed through so the factory can style row controls differently.
     */
    protected void applyStyleToView(StyleConfig styleConfig, StyleConfig rolloverStyleConfig,
    		View view, Drawable normalDraw, Drawable rolloverDraw)
    {
        FormFactory.setStyle(view, styleConfig, rolloverStyleConfig, normalDraw, rolloverDraw, isInListExplodingRow());
        if (view instanceof TextView)
        {
            FormFactory.setTextStyle((TextView)view, styleConfig, rolloverStyleConfig);
        }
    }
    
    protected void applyValueStyle()
    {
        if (styleConfig != null && value != null)
        {
            applyStyleToView(this.styleConfig, this.rolloverStyleConfig, value, normalImage, rollOverImage);
        }
    }

    protected void applyLabelStyle()
    {
        if (labelStyleConfig != null && label != null)
        {
            applyStyleToView(this.labelStyleConfig, this.labelRolloverStyleConfig, label, null, null);
        }
    }

    /**
     * Label first, then value; each step is skipped when its style or view is missing.
     */
    public  void applyStyle()
    {
        applyLabelStyle();
        applyValueStyle();
    }
    public StyledTextView getLabelView()
    {
        return label;
    }

    @Override
    public void setVisibility(int visibility)
    {
        value.setVisibility(visibility);
    }

    @Override
    public int getVisibility()
    {
        return value.getVisibility();
    }

    public void setContextValues(IContextValues contextValues)
    {
        mContextValues = contextValues;
    }


    /**
     * Focus selects the label and value against their rollover styles, loss against their normal
     * styles. The config passed is only tested for null, so a view without the matching style
     * keeps its selected state.
     */
    @Override
    public void setPyxisFocused(boolean hasFocus)
    {
        if (hasFocus)
        {
            setPyxisFocused(hasFocus, label, labelRolloverStyleConfig);
            setPyxisFocused(hasFocus, value, rolloverStyleConfig);
        }
        else
        {
            setPyxisFocused(hasFocus, label, labelStyleConfig);
            setPyxisFocused(hasFocus, value, styleConfig);
        }
    }

    private void setPyxisFocused(boolean hasFocus, View view, StyleConfig config)
    {
        if(view != null && config != null)
        {
            view.setSelected(hasFocus);
        }
    }
    
    public void setGravity(int gravity)
    {
    }
    
    /**
     * Applies to the inner value view only, not to the label.
     */
    public void setPadding(int left, int top, int right, int bottom)
    {
        StyleFactory.setPadding(value, left, top, right, bottom);
    }

    @Override
    public Control getControlConfig()
    {
        return controlConfig;
    }

    /**
     * Editable unless the config says NONEDITABLE, required only for REQUIRED, and the label text
     * is copied. applyState uses this to swap configs after construction.
     */
    private void setControlConfig(Control controlConfig)
    {
    		this.controlConfig = controlConfig;
        if (this.controlConfig != null)
        {
            editable = this.controlConfig.getEditable() != Enums.EEditableType.NONEDITABLE;
            required = this.controlConfig.getEditable() == Enums.EEditableType.REQUIRED;
            labelString = this.controlConfig.getLabel();
        }
    }
    @Override
    public StyleConfig getStyleConfig()
    {
        return styleConfig;
    }
    
  /**
   * Called once per prepare() to build value; must not return null, since its id is set right
   * away.
   */
  protected abstract View createInnerField();
  

    @Override
    public abstract String getValue();

    public abstract void init();

    @Override
    public abstract void setValue(String newValue);

    public void setControlId(int controlId)
    {
        this.controlId = controlId;
    }

    public String getLabelString()
    {
        return labelString;
    }

    public void setLabelString(String labelString)
    {
        this.labelString = labelString;
    }

    public void setLabelMode(Enums.EShowLabelMode labelMode)
    {
        this.labelMode = labelMode;
    }

    public void setLabelModeVertical()
    {
        this.labelMode = Enums.EShowLabelMode.SHOWVERTICAL;
    }

    /**
     * SHOWVERTICAL puts the label on top, HIDE hides it; any other mode, including the
     * SHOWHORIZONTAL default, counts as neither.
     */
    protected boolean isTopLabel()
    {
      return this.labelMode == Enums.EShowLabelMode.SHOWVERTICAL;        
    }
    protected boolean isLabelHidden()
    {
        return this.labelMode == Enums.EShowLabelMode.HIDE;
    }
    @Override
    public View getInnerLayout()
    {
        return value;
    }

    @Override
    public View getInnerControl()
    {
        return value;
    }
    
    /**
     * A nonzero section ID needs parentDataView, which the config path can leave null if the
     * caller passed none.
     */
    public FormRegion getParentRegion()
    {
        return controlConfig != null && controlConfig.getSectionControlID() != 0 ? parentDataView.getFormRegionById(controlConfig.getSectionControlID())
                : null;
    }

    public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenus()
    {
      return null;
    }
    
    /**
     * Only label-less controls are aligned by the layout code.
     */
    @Override
    public boolean shouldAlign()
    {
        return this.getLabelView() == null;
    }
    
    public void onControlTouched(int controlID)
    {
        //do nothing here
    }
    
    @Override
    public boolean hasBeenFlowed()
    {
      return flowed;
    }
    
    public boolean isInListExplodingRow()
    {
    	return parentDataView instanceof ListExplodingRowView;
    }
    
    /**
     * Setting flowed to true only records it. Clearing it with saved rules rebuilds fresh params,
     * reapplies the original rules and keeps the current margins, so the control returns to its
     * configured position without losing spacing. The current params must be
     * RelativeLayout.LayoutParams.
     */
    @Override
    public void setFlowed(boolean flowed)
    {
      this.flowed = flowed;
      if(!flowed && myOriginalRules != null)
      {
        // rebuild the layout from the original rules, keeping the current margins
        RelativeLayout.LayoutParams oldLayout = (RelativeLayout.LayoutParams) getInnerLayout().getLayoutParams();
        RelativeLayout.LayoutParams newLayoutParams = createLayoutParams();
        attachOriginalRules(newLayoutParams);
        newLayoutParams.setMargins(oldLayout.leftMargin, oldLayout.topMargin, oldLayout.rightMargin, oldLayout.bottomMargin);
        getInnerLayout().setLayoutParams(newLayoutParams);
      }
    }

    @Override
    public void flowReset()
    {
    	// do nothing, subclass override
    }
    
    /**
     * Each array index is a RelativeLayout verb and each value its argument, for example
     * rules[RelativeLayout.BELOW] = anchor id. Entries of 0 leave that verb without an anchor.
     * myOriginalRules must be set first.
     */
    @Override
    public void attachOriginalRules(RelativeLayout.LayoutParams lay)
    {
      int size = myOriginalRules.length;
      for (int i = 0; i < size; ++i)
      {
        lay.addRule(i, myOriginalRules[i]);
      }
    }
    
    public RelativeDataView getParentDataView()
    {
    	return parentDataView;
    }

    /**
     * Undoes flowing and the parent's hide, then recomputes visibility; conditional and
     * hide-if-empty hiding are kept.
     */
    @Override
    public void reinitialize()
    {
    	this.setFlowed(false);
        hiddenFromParent = false;
    	resetVisibility();
    }

    @Override
    public boolean isWidthFillParent()
    {
        return myLayoutParams.width == RelativeLayout.LayoutParams.FILL_PARENT;
    }
    
    @Override
    public boolean isFinishedLayout()
    {
        return true;
    }

    @Override
    public boolean isConstrained()
    {
        return false;
    }

    /*
     * a control that fills its parent has no configured width.
     */
    @Override
    public boolean hasConfigWidth()
    {
        return !isWidthFillParent();
    }
    
    @Override
    public StyleConfig getRollOverStyleConfig()
    {
        return rolloverStyleConfig;
    }

    
    @Override
    public StyleConfig getLabelRollOverStyleConfig()
    {
        return labelRolloverStyleConfig;
    }
    
    @Override
    public StyleConfig getLabelStyleConfig()
    {
        return labelStyleConfig;
    }
    
    /**
     * The action's data control is the configured target host if found, otherwise this element.
     * Screen host targets get no data control. After update, an invalid action hides the control
     * through setConditionallyHidden, and a valid one lets it show again.
     */
    @Override
    public void refresh()
    {
        if (executor != null)
        {
            executor.setContextValues(mContextValues);
            AbstractFormElement targetControl = null;
            if (controlConfig != null && parentDataView != null)
            {
                targetControl = parentDataView.getFormControlById(controlConfig.getTargetScreenHostID());
            }
            if (targetControl == null)
            {
                targetControl = this;
            }
            if (!(targetControl instanceof ScreenHostControl))
            {
            	executor.setDataControl(targetControl);
            }
            else
            {
            	executor.setDataControl(null);
            }
            executor.update();
            setConditionallyHidden(!executor.isValid());
        }
    }
    
    /**
     * Only acts when the inner layout is not already visible. The label, inner control and inner
     * layout are all shown because a subclass may return different views for the last two.
     */
    protected void makeMeVisible()
    {
      if(shouldBeVisible())
      {
        View inner = getInnerLayout();
        if(inner.getVisibility() != View.VISIBLE)
        {
          if(label != null)
          {
            label.setVisibility(View.VISIBLE);
          }
          getInnerControl().setVisibility(View.VISIBLE);
          inner.setVisibility(View.VISIBLE);
        }
      }
    }
    /**
     * Only the inner layout is hidden; the label is left as it is.
     */
    protected void makeMeInvisible()
    {
      if(!shouldBeVisible())
      {
        String name = controlConfig != null ? controlConfig.getControlName() : getLabel();        
        PyxisLog.d("Pyxis", "Hiding Control: " + name);
        getInnerLayout().setVisibility(View.GONE);
      }
    }
    
    /**
     * Visible only when none of the four vetoes holds; config-less elements ignore the configured
     * flag. For example, a configured-visible control whose action went invalid stays hidden until
     * refresh finds it valid again.
     */
    public boolean shouldBeVisible()
    {
      return !(controlConfig != null && !isVisible()) && !conditionallyHidden && !hideIfEmptyHidden && !hiddenFromParent;
    }
      
    @Override
    public void resetVisibility()
    {
    	if (shouldBeVisible())
    	{
    	    makeMeVisible();
    	}
    	else
    	{
    	    makeMeInvisible();
    	}
    }
    
    /**
     * Visibility is only recomputed when the flag actually changes, so repeated refreshes with the
     * same validity do no view work.
     */
    protected void setConditionallyHidden(boolean isHidden)
    {
        if (conditionallyHidden != isHidden)
        {
            conditionallyHidden = isHidden;
            resetVisibility();
        }
    }
    
    protected boolean isConditionallyHidden()
    {
        return conditionallyHidden;
    }
    
    @Override
    public void setHiddenFromParent(boolean isHidden)
    {
        if (hiddenFromParent != isHidden)
        {
            hiddenFromParent = isHidden;
            resetVisibility();
        }
    }
    
    /**
     * Scripts only run inside an IFormActivity. In a ListHeaderView they act on the header's list
     * view, elsewhere on the parent's base view. Without a parent the view to act on is null.
     */
    public void runFocusScript(boolean focus)
    {
    	if(controlConfig != null)
    	{
					Script script;
					if (focus)
					{
						script = controlConfig.getOnFocusScript();
					}
					else
					{
						script = controlConfig.getOnUnFocusScript();
					}
					
    			if(activity instanceof IFormActivity)
    			{ 
                BaseView viewToActOn = null;
                if(parentDataView != null && !(parentDataView instanceof ListHeaderView))
                {
                    viewToActOn = parentDataView.getBaseView();
                }                
                else if(parentDataView != null && parentDataView instanceof ListHeaderView)
                {
                    viewToActOn = ((ListHeaderView)parentDataView).getListView();
                }
                LuaScriptEngine.getInstance().runScript(script, viewToActOn, this, null);
        }
    	}
    }
    
    public void invokeConfiguredAction()
    {
    	// The enabled check runs when the action fires, not when it is created, so a control
    	// disabled in the meantime does nothing.
    	Runnable r = new Runnable()
    	{
    	    @Override
    	    public void run()
    	    {
    	        // the action is only run while the control is enabled
                if(executor != null && value.isEnabled())
                {
                    executor.invoke(parentDataView);
                }
            }
        };
        // On a form screen with an on-change script, the script runs first and the action is
        // handed to the script engine with it. Otherwise the action runs at once on this thread.
        if(controlConfig != null
           && controlConfig.getOnChangeScript() != null
           && activity.getScreenConfig().isFormScreen())
        {
        	BaseView viewToActOn = null;
            if(parentDataView != null && !(parentDataView instanceof ListHeaderView))
            {
                viewToActOn = parentDataView.getBaseView();
            }                
            else if(parentDataView != null && parentDataView instanceof ListHeaderView)
            {
                viewToActOn = ((ListHeaderView)parentDataView).getListView();
            }
        	LuaScriptEngine.getInstance().runScript(controlConfig.getOnChangeScript(), viewToActOn, this, r);
        }
        else
        {
        	r.run();
        }
    }
    
    /**
     * True when a click behavior or an on-change script is configured; always false without a
     * config.
     */
    public boolean isActionable()
    {
    	return controlConfig != null && (controlConfig.getOnClickBehavior() != Enums.EMenuCommand.COMMAND_NONE ||
    			controlConfig.getOnChangeScript() != null);
    }
  
    @Override
    public boolean isEncryptedControl()
    {
        return false;
    }
    @Override
    public void setMyOriginalRules(int[] rules)
    {
        this.myOriginalRules = rules;
    }
  
    /**
     * Paired with enableFromFormLoad: a control that was already disabled stays disabled
     * afterwards. A second enableFromFormLoad does nothing because the flag is cleared.
     */
    @Override
    public void disableForFormLoad()
    {
        this.needsReenable = value.isEnabled();
        this.setDisabled();
    }
  
    @Override
    public void enableFromFormLoad()
    {
      if (this.needsReenable)
      {
          this.setEnabled();
      }
      this.needsReenable = false;
    }
    
    public int[] getMyOriginalRules()
    {
        return myOriginalRules;
    }

      @Override
      public String getDisplayValue()
      {
          return getValue();
      }

  /**
   * Each style setter re-applies its style at once. applyValueStyle needs the normal value style,
   * so setting only a rollover style while styleConfig is null changes nothing visible.
   */
  @Override
  public void setStyleConfig(StyleConfig config)
  {
    this.styleConfig = config;
    applyValueStyle();
  }
  
  @Override
  public void setLabelStyleConfig(StyleConfig config)
  {
    this.labelStyleConfig = config;
    applyLabelStyle();
  }
  
  @Override
  public void setRolloverStyleConfig(StyleConfig config)
  {
    this.rolloverStyleConfig = config;
    applyValueStyle();
  }
  
  @Override
  public void setLabelRolloverStyleConfig(StyleConfig config)
  {
    this.labelRolloverStyleConfig = config;
    applyLabelStyle();
  }

  @Override
  public ArrayList<IFormElement> getChildControls()
  {
    return null;
  }
  
  /**
   * Empty when there is no config or parent, or when the launch screen ID does not resolve.
   */
  @Override
  public String getTargetScreenName() 
  {
      if(controlConfig != null && parentDataView != null)
      {
        Screen screen = DBConfig.getInstance().getScreenConfig(launchScreenID);
        if (screen != null)
          return screen.getScreenName();
      }
      return "";
  }

  @Override
  public int getTargetScreenID() 
  {
      return launchScreenID;
  }

  /**
   * A changed screen resets the launch view to 0, because the old view ID belongs to the previous
   * screen. The executor is retargeted and updated even when the ID is unchanged.
   */
  @Override
  public void setTargetScreen(String screenName) 
  { 
      int screenID = DBConfig.getInstance().getScreenIDByName(screenName);
      if(screenID != launchScreenID)
      {
          launchScreenID = screenID;
          launchViewID = 0;
      }
      if (executor != null)
      {
          executor.setTargetScreen(screenID);
          executor.update();
      }
  }

  /**
   * A BadConfigException from the lookup yields the empty name, the same as an unknown view.
   */
  @Override
  public String getTargetViewName()
  {
    String viewName = "";
    try
    {
      ViewConfig vc = DBConfig.getInstance().getViewConfig(launchViewID);
      viewName = vc != null ? vc.getViewName() : "";
    }
    catch (BadConfigException e)
    {
    }
    
    return viewName;
  }

  @Override
  public int getTargetViewID()
  {
    return launchViewID;
  }

  @Override
  public void setTargetView(String viewName)
  {
      int viewID = DBConfig.getInstance().getViewIDByName(viewName);
      launchViewID = viewID;
      if(executor != null)
      {
          executor.setTargetView(viewID);
          executor.update();
      }    
  }
  
  @Override
  public int[] getFramePadding()
  {
    return null;
  }

  @Override
  public void setFramePadding(int[] padding)
  { //do nothing in general
  }

  /**
   * The sign of each stored size becomes a mode: positive is mode 1, negative is mode 2 with the
   * magnitude, zero is mode 0. For example, width -120 and height 50 give width 120/widthmode 2
   * and height 50/heightmode 1.
   */
  @Override
  public HashMap<String, Integer> getSize()
  {
    HashMap<String, Integer> tempSize = new HashMap<String, Integer>();
    if (baseConfigWidth > 0)
    {
    		tempSize.put("width", baseConfigWidth);
    		tempSize.put("widthmode", 1);
    }
    else if (baseConfigWidth < 0)
    {
	      tempSize.put("width", baseConfigWidth * -1); 
	      tempSize.put("widthmode", 2);
    }
    else
    {
    		tempSize.put("width", baseConfigWidth);
    		tempSize.put("widthmode", 0);
    }
    if (baseConfigHeight > 0)
    {
    		tempSize.put("height", baseConfigHeight);
    		tempSize.put("heightmode", 1);
    }
    else if (baseConfigHeight < 0)
    {
	      tempSize.put("height", baseConfigHeight * -1); 
	      tempSize.put("heightmode", 2);
    }
    else
    {
    		tempSize.put("height", baseConfigHeight);
    		tempSize.put("heightmode", 0);
    }
    return tempSize;
  }

  /**
   * Takes signed values as stored in the fields (negative for mode 2). Restyles and then relayouts
   * the parent, which must be set.
   */
  @Override
  public void setSize(int width, int height)
  {
    this.baseConfigWidth = width;
    this.baseConfigHeight = height;
    this.applyStyle();
    parentDataView.relayout();//force a refresh
  }

  @Override
  public int getBaseConfigWidth()
  {
  	return baseConfigWidth;
  }
  
  public int getBaseConfigHeight()
  {
    return baseConfigHeight;
  }

  /**
   * Reports the view's actual visibility, unlike isVisible, which returns the configured flag.
   */
  public boolean isVisbile()
  {
    return value.getVisibility() == View.VISIBLE;
  }
  /**
   * A positive maxV is a percentage of the height left after the notification bar, a visible tab
   * bar, the root view's title, banner, selector tabs and header, and any enclosing screen hosts'
   * chrome. For example, 25 with 800 pixels left gives (int)(25 * 800 * .01) = 200. A negative
   * maxV is a fixed size converted to scaled pixels. A result of 0 falls back to defaultVal, and a
   * negative one is clamped to 0 first.
   */
  public int getConfigHeight(BaseActivity activity, int maxV, int defaultVal)
  {
      if (maxV != 0)
      {
          if (maxV > 0)
          {
              int baseHeight = activity.getHeight() - AppController.getNotificationBarHeight();

              GNBActivity gnbActivity = ScreenFlowManager.getInstance().getGNBActivity();
              if (gnbActivity != null && gnbActivity.getTabVisibility() == View.VISIBLE)
              {
                  baseHeight -= gnbActivity.getTabWidgetHeight();
              }

              BaseView bv = activity.getRootBaseView();
              if (bv != null)
              {
                  View titleLayout = bv.getTitleView();

                  baseHeight -= Utilities.getRelativeLayoutHeight(titleLayout);
              }

              if (bv != null)
              {
                  ImageView bannerView = bv.getBannerView();
                  if (bannerView != null)
                  {
                      baseHeight -= Utilities.getRelativeLayoutHeight(bannerView);
                  }
              }

              if (bv != null)
              {
                  ISelectorView selectorView = bv.getSelectorView();
                  if (selectorView != null)
                  {
                      baseHeight -= selectorView.getTabHeight();
                  }
              }
                      
              if (bv != null)
              {
                  ListHeaderViewCollection headerTable = bv.getHeaderView();
                  if (headerTable != null)
                  {
                      baseHeight -= Utilities.getRelativeLayoutHeight(headerTable);
                  }
              }

              baseHeight -= calculateScreenHostHeight(this);
              
              maxV = (int)(maxV * baseHeight * .01);
          }
          else
          {
              maxV *= -1;
              maxV = activity.getScaledPixels(maxV);
          }
      }

      if (maxV < 0)
      {
          PyxisLog.e("Pyxis", "Configured height for " + controlConfig.getControlName() + " came out negative! " +
          		"Resetting height to 0...");
          maxV = 0;
      }      
      
      return maxV != 0 ? maxV : defaultVal;
  }
  
  /**
   * Adds the selector tabs, banner and header of the base view that holds this control, and then
   * recurses on the screen host containing that view. It stops with 0 at the first level without a
   * parent data view, base view or screen host.
   */
  private int calculateScreenHostHeight(AbstractFormElement control)
  {
      RelativeDataView relativeData = control.getParentDataView();
      int calculatedHeight = 0;

      if (relativeData != null)
      {
          BaseView controlBaseView = relativeData.getParentBaseView();
          if (controlBaseView != null)
          {
              ScreenHostControl controlScreenHost = controlBaseView.getParentScreenHost();

              if (controlScreenHost != null)
              {
                  int screenHostHeight = 0;
                  ISelectorView innerSelector = controlBaseView.getSelectorView();
                  ImageView bannerView = controlBaseView.getBannerView();
                  ListHeaderViewCollection header = controlBaseView.getHeaderView();

                  if (innerSelector != null)
                  {
                      screenHostHeight = innerSelector.getTabHeight();
                  }
                  if (bannerView != null)
                  {
                      screenHostHeight += Utilities.getRelativeLayoutHeight(bannerView);
                  }
                  if (header != null)
                  {
                      screenHostHeight += Utilities.getRelativeLayoutHeight(header);
                  }
                  
                  calculatedHeight = screenHostHeight + calculateScreenHostHeight(controlScreenHost);
              }
          }
      }
      
      return calculatedHeight;
  }
  
  /**
   * Without a section, the answer is whether a height (the config's min value) is set. Inside a
   * section, the region's answer replaces it.
   */
  public boolean parentContainsHeight()
  {
      boolean result = controlConfig.getMinValue() != null;
      final int sectionControlID = getSectionControlID();
      if (sectionControlID > 0)
      {
          FormRegion region = parentDataView.getFormRegionById(sectionControlID);
          result = region.parentContainsHeight();
      }

      return result;
  }

  /**
   * One-based: position + 1 inside an exploding row, otherwise always 1.
   */
  @Override
  public int getRowIndex()
  {
      return (parentDataView != null && parentDataView instanceof ListExplodingRowView) ? ((ListExplodingRowView)parentDataView).position + 1: 1;
  }
  
  /**
   * Every attribute is compared first and copied through its normal setter, so restyling,
   * retargeting and relayout side effects run only for real differences. Configs and labels are
   * compared by reference. Targets are copied by name and resolved back to IDs by the setters.
   */
  @Override
  public void applyState(ConfiguredFormElement currentReference)
  {
    boolean differenceExists;
    if (controlConfig != currentReference.getControlConfig())
    {
      setControlConfig(currentReference.getControlConfig());
    }
    if (styleConfig != currentReference.getStyleConfig())
    {
      setStyleConfig(currentReference.getStyleConfig());
    }
    if (rolloverStyleConfig != currentReference.getRollOverStyleConfig())
    {
      setRolloverStyleConfig(currentReference.getRollOverStyleConfig());
    }
    if (labelStyleConfig != currentReference.getLabelStyleConfig())
    {
      setLabelStyleConfig(currentReference.getLabelStyleConfig());
    }
    if (labelRolloverStyleConfig != currentReference.getLabelRollOverStyleConfig())
    {
      setLabelRolloverStyleConfig(currentReference.getLabelRollOverStyleConfig());
    }
    if(this.executor != null)
    {
      if(currentReference.getAction() != executor.getCommand())
      {
        this.executor.setCommand(currentReference.getAction());
      }
    }
    
    if (this.getVisibility() != currentReference.getVisibility())
    {
      setVisibility(currentReference.getVisibility());
    }
    if (this.isEditable() != currentReference.isEditable())
    {
      setEditable(currentReference.isEditable());
    }
    if (this.isRequired() != currentReference.isRequired())
    {
      setRequired(currentReference.isRequired());
    }
    if (this.getLabel() != currentReference.getLabel())
    {
      setLabel(currentReference.getLabel());
    }
    if (! this.isFocused() && currentReference.isFocused())
    {
      setFocus();
    }
    if (!this.isExpanded() && currentReference.isExpanded())
    {
      this.isExpanded();
    }
    if(this.getAction() != currentReference.getAction())
    {
        this.setAction(currentReference.getAction());
    }
    if(this.getTransition() != currentReference.getTransition()) 
    {
        this.setTransition(currentReference.getTransition());
    }
    if(this.getTargetScreenID() != currentReference.getTargetScreenID()) 
    {
        this.setTargetScreen(currentReference.getTargetScreenName());
    }
    if(this.getTargetViewID() != currentReference.getTargetViewID()) 
    {
        this.setTargetView(currentReference.getTargetViewName());
    }
    
    // Padding is only compared when this element reports any; the base class reports null, so only
    // overriding subclasses take part.
    int[] currentFramePadding = this.getFramePadding();
    int[] referenceFramePadding = currentReference.getFramePadding();
    differenceExists = false; //start with none
    if (currentFramePadding != null)
    {
      for (int ii = 0; ii < currentFramePadding.length; ii++)
      {
        if (referenceFramePadding[ii] != currentFramePadding[ii])
        {
          differenceExists = true;
          break;
        }
      }

      if (differenceExists)
      {
        this.setFramePadding(referenceFramePadding);
      }
    }        
    
    // Any differing size entry copies the whole reference size. Mode 2 values are negated back
    // into the stored sign form, so width 120 with widthmode 2 becomes setSize(-120, ...).
    differenceExists = false; //start with none
    HashMap<String, Integer> currentSize = this.getSize();
    HashMap<String, Integer> referenceSize = currentReference.getSize();
    if (currentSize != null)
    {
      Iterator<Map.Entry<String, Integer>> iii = currentSize.entrySet().iterator();
      while (iii.hasNext())
      {
        Map.Entry<String, Integer> currentEntry = iii.next();
        Integer currentValue = currentEntry.getValue();
        Integer referenceValue = referenceSize.get(currentEntry.getKey());
        if (currentValue == null ? referenceValue != null : !currentValue.equals(referenceValue))
        {
          differenceExists = true;
          break;
        }
      }

      if (differenceExists)
      {
        int width = referenceSize.get("width");
        int widthMode = referenceSize.get("widthmode");
        int height = referenceSize.get("height");
        int heightMode = referenceSize.get("heightmode");
        
        if(widthMode == 2)
        {
        	width *= -1;
        }
        if(heightMode == 2)
        {
        	height *= -1;
        }
        this.setSize(width, height);
      }
    }
  }

  @Override
  public boolean isVisible()
  {
      return visible;
  }

  @Override
  public void setVisible(boolean visible)
  {
      this.visible = visible;
  }
  
  /**
   * True when any ancestor of the inner control is a ListHeaderView.
   */
  public boolean isInHeader()
  {
      ViewParent foundView = Utilities.getParent(ListHeaderView.class, getInnerControl());
      return foundView != null;
  }
  
  /**
   * determine if the context values collection has a column matching this control's name.
   * @return true if a matching column was found
   */
  public boolean hasMatchingContextColumn()
  {
	  // Starts at -1, so an element without context values reports no match.
	  int contextColumn = -1;
	  if (mContextValues != null)
	  {	  
		  contextColumn = mContextValues.getIndex(getControlName());
	  }
	  return contextColumn >= 0;
  }
  
}
