package com.torbera.NY511.ui.views;

import android.graphics.Rect;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.torbera.NY511.common.Encrypt;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.AssociationControl;
import com.torbera.NY511.ui.controls.FormControl;
import com.torbera.NY511.ui.controls.IFormElement;

import java.util.HashMap;

/**
 * Relative DataView subclass used for Form screens.
 * This class contains methods for retrieving the data stored in the FormControls in its childview,
 * as well as an isDirty() method to determine if the user has changed anything on the form.
 * @see RelativeDataView
 */
public class FormDataView extends RelativeDataView 
{
	/**
	 * The parent form view this is attached to
	 */
	protected final FormView formView;
	/**
	 * Flag indicating whether the controls are disabled waiting for a refresh
	 */
	private volatile boolean waitingForEnable;
	/**
	 * The translucent layer that is used to prevent clicking while controls are disabled -- initialized to null
	 */
	private View disabledShadow;
	
	/**
	 * Constructor
	 * @param activity the current activity
	 * @param view the form view to which this is attached
	 * @param screenConfig the Screen config object for this view's screen
	 * @param viewConfig the View config object to which this is attached
	 */
	public FormDataView(BaseActivity activity, FormView view, Screen screenConfig, ViewConfig viewConfig)
	{
		super(activity, view, screenConfig, viewConfig);
		
		formView = view;
		
		waitingForEnable = false;
	}
		
	@Override
	protected void onPrepareFinish()
	{
		// A restored table is applied first. On form screens the fields are then cleaned, so
		// restored values are not reported as user edits.
		DataTable savedTable = baseView.getRestoredTableForView(viewConfig.getID());
		if (savedTable != null)
		{
			updateData(savedTable);
		}
		if (formView.thisIsAFormScreen())
		{
			cleanFields();
		}
	}
	
	@Override
	public void updateData(IContextValues dataRow)
	{
		// On form screens, loaded data resets the dirty state. Focus is requested only when this
		// form is not hosted inside another screen.
		super.updateData(dataRow);
		if (formView.thisIsAFormScreen())
		{
			cleanFields();
		}
		if (formView.host == null)
		{
			setRequestFocusFlag();
		}
	}

	/**
	 * Get the 'dirty' status of this view, i.e. whether there is any data in this form
	 * Should be true when 1)user has keyed new data into the form
	 * OR 2)user refreshed the form -- i.e. any data the user did see should be treated as 'new'
	 */
	@Override
	public boolean isDirty()
	{
		boolean dirty = false;
		if (formControls != null)
		{
			for (AbstractFormElement ctl : formControls)
			{
                // Collapsible and QR fields never count as dirty, and cleanFields never cleans
                // them. A null control array gives false.
                if (ctl.getType() != Enums.EControlType.COLLAPSIBLE_FIELD && ctl.getType() != Enums.EControlType.QR_FIELD && ctl.isDirty())
                {
					dirty = true;
					break;
				}
			}
		}
		return dirty;
	}

	/**
	 * Get all FormControls child controls on this view
	 */
	public AbstractFormElement[] getFormControls()
	{
		return formControls;
	}

	/**
	 * Clean all dirtied fields
	 */
	public void cleanFields()
	{
		for(AbstractFormElement ctl : formControls)
		{
            if (ctl.getType() != Enums.EControlType.COLLAPSIBLE_FIELD && ctl.getType() != Enums.EControlType.QR_FIELD)
            {
                ctl.setClean();
            }
		}
	}
	

	
	/**
	 * Given a hash map, fill the keys with each FormControl's Pyxis control ID
	 * and the data with the control's value, with encryption
	 * @param map The HashMap object to fill
	 */
	protected void addIDValuePairs(HashMap<String, String> map)
	{
		for (FormControl control : formControls)
		{
            Enums.EControlType t = control.getType();

			// A control is sent if it is dirty, marked send-on-upload, or is a required date field
			// (sent even when unchanged). Controls with sendInPostData() are excluded here and
			// handled by getUploadPostData.
			if (t != Enums.EControlType.COLLAPSIBLE_FIELD && t != Enums.EControlType.QR_FIELD && (control.isDirty() ||
                        control.getControlConfig().isSendOnUpload() ||
                        (t == Enums.EControlType.DATE_FIELD && control.getControlConfig().getEditable() == Enums.EEditableType.REQUIRED)))
			{
				if (!control.sendInPostData())
				{
					String value = control.getValue();
					// Empty values are never encrypted. A null value is sent as "" so the key is
					// always present. The key is the control ID as a decimal string.
					if (value != null && value.length() > 0)
					{
						if (control.isEncryptedControl())
						{
							value = Encrypt.getInstance().encrypt(value, true);
						}
					}
					if (value != null)
					{
						map.put(String.valueOf(control.getID()), value); //encrypted if necessary
					}
					else
					{
						map.put(String.valueOf(control.getID()), "");
					}
				}
			}
		}			
	}

	/**
	 * Given a hash map, fill the keys with each FormControl's Pyxis control ID
	 * and the data with the control's "old" value, i.e. allow the server to know what the last
	 * reported value of the data was (for conflict resolution)
	 * @param map The HashMap object to fill
	 */
	protected void addOldIDValuePairs(HashMap<String, String> map)
	{
		for (FormControl control : formControls)
		{
            Enums.EControlType t = control.getType();

            // This uses the same selection as addIDValuePairs, so each value sent has a matching
            // old value under ID + "_old" (ID 42 gives "42_old").
            if (t != Enums.EControlType.COLLAPSIBLE_FIELD && t != Enums.EControlType.QR_FIELD && (control.isDirty() ||
                    control.getControlConfig().isSendOnUpload() ||
                    (t == Enums.EControlType.DATE_FIELD && control.getControlConfig().getEditable() == Enums.EEditableType.REQUIRED)))
			{
				if (!control.sendInPostData())
				{
					String value = null;

                    // Associations keep their own old value. Other controls take theirs from the
                    // loaded context values by control name.
                    if (t == Enums.EControlType.ASSOCIATION)
					{
						value = ((AssociationControl)control).getOldValue();
					}
					else if (mContextValues != null)
					{
						value = mContextValues.getValue(control.getControlName());
					}
					if (value != null && value.length() > 0)
					{
						if (control.isEncryptedControl())
						{
							value = Encrypt.getInstance().encrypt(value, true);
						}
					}
					// Unlike current values, a null old value is left out rather than sent as "".
					if (value != null)
					{
						map.put(String.valueOf(control.getID() + "_old"), value); //encrypted if necessary
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Get a map object with key-value pairs for each control.
	 * The keys are the Pyxis IDs for the controls
	 * The data are the data in the controls, encrypted as necessary
	 * Returns null if there is no data.
	 */
	public HashMap<String,String> getUploadPostData()
	{
		HashMap<String, String> returnMap = new HashMap<String, String>();
		//fill the map object
		for (FormControl control : formControls)
		{
            // This is the complement of addIDValuePairs: only sendInPostData() controls, and
            // without the required-date rule.
            if (control.getType() != Enums.EControlType.COLLAPSIBLE_FIELD && control.getType() != Enums.EControlType.QR_FIELD && (control.isDirty() || control.getControlConfig().isSendOnUpload()))
			{
				if (control.sendInPostData())
				{
					String value = control.getValue();
					
					if (value != null && value.length() > 0)
					{
						if (control.isEncryptedControl())
						{
							value = Encrypt.getInstance().encrypt(value, true);
						}
					}
					if (value != null)
					{
						returnMap.put(String.valueOf(control.getID()), value); //encrypted if necessary
					}
					else
					{
						returnMap.put(String.valueOf(control.getID()), "");
					}
				}
			}
		}
		// Returns null rather than an empty map, so callers must handle null.
		return returnMap.isEmpty() ? null : returnMap;
	}	
	
	/**
	 * Disable all controls in advance of a form refresh
	 * so that the user will not be able to change anything
	 */
	public synchronized void disableControlsForLoad()
	{
		if (formControls == null)
		{
			throw new RuntimeException("Disable controls called with null FormControls");
		}
		
		// The flag keeps repeated calls from disabling the controls twice or adding the shadow
		// view a second time. Adding a view that already has a parent throws.
		if (!waitingForEnable)
		{
			waitingForEnable = true;
			
			for (IFormElement c : formElementsArray)
			{
				if (c != null)
				{
					c.disableForFormLoad();
				}
			}
			
			// One shadow view is reused across refreshes.
			if (disabledShadow == null)
			{
				//create new view
				disabledShadow = new View(activity);
				//make it a semi-transparent grey background
				disabledShadow.setBackgroundColor(0x80aaaaaa);
			}
			
			//add to the front
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// The shadow fills the whole view and is brought to the front so it covers the
			// controls and takes their touches.
			addView(disabledShadow, params);
			disabledShadow.bringToFront();
		}
	}
	
	/**
	 * Re-enable controls after a refresh. If they were already enabled, nothing happens.
	 */
	public synchronized void enableControlsWithLoad()
	{
		if (formControls == null)
		{
			throw new RuntimeException("Disable controls called with null FormControls");
		}
		else if (waitingForEnable)
		{
			// The flag is cleared before re-enabling. The shadow is removed only if it is still
			// attached to this view.
			waitingForEnable = false;
			for (IFormElement el : formElementsArray)
			{
				if (el != null)
				{
					el.enableFromFormLoad();
				}
			}
		
			if (disabledShadow != null)
			{
				ViewParent currentParent = disabledShadow.getParent();
			
				if (currentParent != null && currentParent == this)
				{
					removeView(disabledShadow);
				}
			}
		}
	}
	
	/**
	 * Allows for scrolling up and down this view. Finds the next control in the
	 * direction of the request and focuses it if it is not below the visible area.
	 */
	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
	{
		//NEED TO USE FOCUS FINDER to find which view to focus on;
		//ANDROID takes care of focusing and scrolling
		if (direction == FOCUS_FORWARD)
		{
			// FocusFinder is given directions, so forward and backward map to down and up.
			direction = FOCUS_DOWN;
		}
		else if (direction == FOCUS_BACKWARD)
		{
			direction = FOCUS_UP;
		}

	    View nextFocus = null;    
	    if (previouslyFocusedRect == null)
	    {
	        nextFocus = FocusFinder.getInstance().findNextFocus(this, null, direction);
	    }
	    else
	    {
	    	nextFocus = FocusFinder.getInstance().findNextFocusFromRect(this, previouslyFocusedRect, direction);
	    }

	    if (nextFocus != null)
	    {
	       // Find the top parent just below this ScrollingChildView.
	        View topChild = nextFocus;
	        // Walks up to the ancestor that is a direct child of this view. A non-View parent
	        // stops the walk.
	        for (ViewParent p = topChild.getParent(); p != null && p != this;
	        		p = topChild.getParent())
	        {
	        	if (p instanceof View)
	        	{
	        		topChild = (View)p;
	        	}
	        	else
	        	{
	        		break;
	        	}
	        }
	       
            // The parent's height is taken as the visible height. For example, with scrollY 200
            // and a height of 800, a child whose bottom is past 1000 is refused focus and false is
            // returned.
            int headerTotalHeight = ((View)getParent()).getHeight();
	       
            boolean offscreen = topChild.getBottom() > getScrollY() + headerTotalHeight; 
     	      
	        //only focus if the child is not below the visible area
	        return offscreen ? false : nextFocus.requestFocus(direction, previouslyFocusedRect);
	    }
	    return false;
	}
	
	public boolean isSaveAndDialActionConfigured()
	{
		// True if any control's click behavior is save-and-dial.
		for(int i = 0, count = formControls.length; i < count; i++)
		{
			AbstractFormElement control = formControls[i];
            if (control.getControlConfig().getOnClickBehavior() == Enums.EMenuCommand.COMMAND_SAVE_AND_DIAL)
            {
                return true;
            }
		}
		
		return false; 
	}

}
