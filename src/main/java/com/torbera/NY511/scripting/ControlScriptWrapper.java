/*
 * Exposes one form control to Kahlua Lua scripts: registerThisControl binds a wrapper to the Lua
 * global "thiscontrol", and deregisterThisView clears it. Getters read the control directly on the
 * calling thread. Nearly every setter captures its arguments in final locals and passes a
 * Runnable, together with the owning view, to IScriptEngine.runUiOperation, which applies the
 * change to the control. Values are converted as they cross over: checkboxes as booleans against
 * "1"/"0", date fields as Lua seconds against tick strings, and Lua tables as maps for padding and
 * size. Child controls are wrapped with the same view and engine.
 */
package com.torbera.NY511.scripting;

import android.view.View;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.controls.IFormElement;
import com.torbera.NY511.ui.controls.ListBuilderControl;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.util.mpTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import se.krka.kahlua.integration.annotations.LuaClass;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.integration.expose.ReturnValues;
import se.krka.kahlua.vm.LuaState;

@LuaClass
public class ControlScriptWrapper {

	/**
	 * A null control registers nothing, leaving any earlier "thiscontrol" binding in place.
	 */
	public static void registerThisControl( LuaState luaState, IFormElement newControl, BaseView newView, IScriptEngine scriptEngine )
	{ 
		if(newControl != null)
		{
			luaState.getEnvironment().rawset("thiscontrol", new ControlScriptWrapper( newControl, newView, scriptEngine ));
		}
	}
	
	public static void deregisterThisView( LuaState luaState )
	{ 
		// Setting the raw value to null removes the "thiscontrol" binding from the Lua
		// environment.
		luaState.getEnvironment().rawset("thiscontrol", null);
	}
	
	private IFormElement control;
	private BaseView view;
	private IScriptEngine scriptEngine;
	
	/**
	 * Control and view are required here; scriptEngine is not checked, and every UI-queued setter
	 * calls it.
	 */
	public ControlScriptWrapper( IFormElement newControl, BaseView newView, IScriptEngine scriptEngine ) {
		if( newControl == null ) throw new IllegalArgumentException( "control given to constructor must not be null" );
		if( newView == null ) throw new IllegalArgumentException( "view given to contstructor must not be null" );
		this.control = newControl;
		this.view = newView;
		this.scriptEngine = scriptEngine;
	}	
	
	@LuaMethod
	public boolean isVisible()
	{
		// Only View.VISIBLE counts, so both INVISIBLE and GONE report false.
		return this.control.getVisibility() == View.VISIBLE;
	}
	
	@LuaMethod
	public void setVisible( final boolean visible )
	{
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				// Hiding uses GONE so the control gives up its layout space, and both the Android
				// visibility and the control's own flag are kept in step.
				ControlScriptWrapper.this.control.setVisibility( (visible ? View.VISIBLE : View.GONE) );
				ControlScriptWrapper.this.control.setVisible( visible );
			}
		}, this.view );
	}
	
	@LuaMethod
	public boolean isEditable()
	{
		return this.control.isEditable();
	}
	
	@LuaMethod
	public void setEditable( final boolean editable )
	{
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				ControlScriptWrapper.this.control.setEditable( editable );
			}
		}, this.view );
	}
	
	@LuaMethod
	public boolean isRequired()
	{
		return this.control.isRequired();
	}
	
	@LuaMethod
	public void setRequired( final boolean required )
	{
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				ControlScriptWrapper.this.control.setRequired( required );
			}
		}, this.view );
	}
	
	/*
	 * Get the name of this control within the database.
	 */
	@LuaMethod
	public String getName()
	{
		return this.control.getControlName();
	}
	
	@LuaMethod
	public String getLabel()
	{
		return this.control.getLabel();
	}
	
	@LuaMethod
	public void setLabel( final String label )
	{
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				ControlScriptWrapper.this.control.setLabel( label );
			}
		}, this.view );
	}
	
	@LuaMethod
	public void getValue( ReturnValues returnvals )
	{
		Object o;
		Enums.EControlType type = this.control.getControlConfig().getType();
		if (type == Enums.EControlType.CHECKBOX_FIELD_LEFT || type == Enums.EControlType.CHECKBOX_FIELD_RIGHT) {
			// A checkbox reads as true only when its stored value is exactly "1".
			o = new Boolean("1".equals(this.control.getValue()));
		} else if (type == Enums.EControlType.DATE_FIELD) {
			// Take the long value out of the field and convert it to milliseconds. Divide by 1000 to give
			// us seconds.
			String dateVal = this.control.getValue();
			// Ticks become milliseconds, and the long division by 1000 drops the fractional second
			// before the Double is built, so 1,234,567 ms becomes 1234.0; an empty field gives
			// null, which is pushed as "".
			o = (dateVal == null || dateVal.length() == 0) ? null : new Double(mpTime.convertTicksToMilliseconds(Long.parseLong(dateVal))/1000L);
		} else {
			o = this.control.getValue();
		}
		returnvals.push(o == null ? "" : o);
		String displayVal = this.control.getDisplayValue();
		if (displayVal == null) displayVal = "";
		returnvals.push(displayVal);
	}
	
	@LuaMethod
	public void setValue( final Object value )
	{
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				Enums.EControlType type = ControlScriptWrapper.this.control.getControlConfig().getType();
				if (type == Enums.EControlType.CHECKBOX_FIELD_LEFT || type == Enums.EControlType.CHECKBOX_FIELD_RIGHT) {
					// A checkbox needs a Lua boolean; a null value fails Boolean.TRUE.equals and
					// is stored as "0".
					Boolean bval = (Boolean) value;
					ControlScriptWrapper.this.control.setValue(Boolean.TRUE.equals(bval) ? "1" : "0");
				} else if (type == Enums.EControlType.DATE_FIELD) {
					// Scripting numbers are represented as doubles.  Ticks are in integer format, so they need
					// translation back to ticks and must be stored in String format.
					Double dval = (Double)value;
					// Fractional seconds are truncated first: 12.9 becomes 12 s, then 12000 ms,
					// then ticks stored as a string.
					long ticks = mpTime.convertMillisecondsToTicks( dval.longValue()*1000L );
					ControlScriptWrapper.this.control.setValue(Long.toString(ticks));
				} else {
					// Every other control type stores the value's toString form.
					ControlScriptWrapper.this.control.setValue(value.toString());
				}
			}
		}, this.view );
	}
	
	@LuaMethod
	public String getDisplayValue()
	{
		return this.control.getDisplayValue();
	}
	
	@LuaMethod
	public void setFocus()
	{
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				ControlScriptWrapper.this.control.setFocus();
			}
		}, this.view );
	}
	
	@LuaMethod
	public boolean hasFocus()
	{
		return this.control.isFocused();
	}
	
	@LuaMethod
	public boolean isExpanded()
	{
		return this.control.isExpanded();
	}
	
	@LuaMethod
	public void setExpanded( final boolean expanded )
	{
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				ControlScriptWrapper.this.control.setExpanded( expanded );
			}
		}, this.view );
	}
	
	@LuaMethod
	public String getStyleName()
	{
		StyleConfig styleConfig = this.control.getStyleConfig();
		return (styleConfig != null ? styleConfig.getStyleName() : ""); 
	}
	
	@LuaMethod
	public void setStyle( String stylename )
	{
		// Null or empty style names are ignored; the style lookup runs on the calling thread and
		// only the assignment is queued.
		if (stylename != null && stylename.length() > 0) {
			final StyleConfig config = DBConfig.getInstance().getStyleConfig(stylename);
			this.scriptEngine.runUiOperation(new Runnable() {
				public void run() {
					ControlScriptWrapper.this.control.setStyleConfig( config );
				}
			}, this.view );
		}
	}
	
	@LuaMethod
	public String getLabelStyleName()
	{
		StyleConfig styleConfig = this.control.getLabelStyleConfig();
		return (styleConfig != null ? styleConfig.getStyleName() : ""); 
	}
	
	@LuaMethod
	public void setLabelStyle( String stylename )
	{
		if (stylename != null && stylename.length() > 0) {
			final StyleConfig config = DBConfig.getInstance().getStyleConfig(stylename);
			this.scriptEngine.runUiOperation(new Runnable() {
				public void run() {
					ControlScriptWrapper.this.control.setLabelStyleConfig( config );
				}
			}, this.view );
		}
	}
	
	@LuaMethod
	public String getRolloverStyleName()
	{
		StyleConfig styleConfig = this.control.getRollOverStyleConfig();
		return (styleConfig != null ? styleConfig.getStyleName() : ""); 
	}
	
	@LuaMethod
	public void setRolloverStyle( String stylename )
	{
		if (stylename != null && stylename.length() > 0) {
			final StyleConfig config = DBConfig.getInstance().getStyleConfig(stylename);
			this.scriptEngine.runUiOperation(new Runnable() {
				public void run() {
					ControlScriptWrapper.this.control.setRolloverStyleConfig( config );
				}
			}, this.view );
		}
	}
	
	@LuaMethod
	public String getRolloverLabelStyleName()
	{
		StyleConfig styleConfig = this.control.getLabelRollOverStyleConfig();
		return (styleConfig != null ? styleConfig.getStyleName() : ""); 
	}
	
	@LuaMethod
	public void setRolloverLabelStyle( String stylename )
	{
		if (stylename != null && stylename.length() > 0) {
			final StyleConfig config = DBConfig.getInstance().getStyleConfig(stylename);
			this.scriptEngine.runUiOperation(new Runnable() {
				public void run() {
					ControlScriptWrapper.this.control.setLabelRolloverStyleConfig( config );
				}
			}, this.view );
		}
	}
	
	@LuaMethod
	public HashMap<String, Integer> getFramePadding()
	{
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		int[] paddings = this.control.getFramePadding();
		// The padding array is read in left, top, right, bottom order and needs at least four
		// entries.
		result.put( "left", paddings[0] );
		result.put( "top", paddings[1] );
		result.put( "right", paddings[2] );
		result.put( "bottom", paddings[3] );
		return result;
	}
	
	@LuaMethod
	public void setFramePadding( Map<String, Double> padding )
	{
		// Each side is read from the Lua table, and any missing side becomes 0.
		final int paddingArray[] = new int[] { getValueFromLuaTable( padding, "left" ),
				getValueFromLuaTable( padding, "top" ),
				getValueFromLuaTable( padding, "right" ),
				getValueFromLuaTable( padding, "bottom" ) };
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				ControlScriptWrapper.this.control.setFramePadding( paddingArray );
			}
		}, this.view );
	}
	
	// This is only a helper function that aides setFramePadding and setSize.
	private int getValueFromLuaTable( Map<String, Double> padding, String string ) {
		// Looks a key up first by its string name and then as a numeric key.
		if ( padding.containsKey( string ) ) {
			// intValue truncates toward zero, so 3.7 becomes 3.
			return padding.get( string ).intValue();
		}
		// Non-numeric keys that are missing fall back to 0
		try {
			// A numeric name such as "1" is retried as the Double key 1.0, which matches
			// array-style Lua entries; an absent numeric key also yields 0.
			return padding.containsKey( new Double( string ) ) ? padding.get( new Double( string ) ).intValue() : 0;
		} catch ( NumberFormatException e ) {
			return 0;
		}
	}
	
	@LuaMethod
	public void setFramePadding( int padding )
	{
		// A single number pads all four sides equally.
		final int paddingArray[] = new int[] { padding, padding, padding, padding };
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				ControlScriptWrapper.this.control.setFramePadding( paddingArray );
			}
		}, this.view );
	}
	
	@LuaMethod
	public HashMap<String, Integer> getSize()
	{
		return this.control.getSize();
	}
	
	@LuaMethod
	public void setSize( Map<String, Double> sizeinfo )
	{
		// Missing width, height or mode keys read as 0.
		int width = getValueFromLuaTable(sizeinfo, "width");
		int widthMode = getValueFromLuaTable(sizeinfo, "widthmode");
		int height = getValueFromLuaTable(sizeinfo, "height");
		int heightMode = getValueFromLuaTable(sizeinfo, "heightmode");
		
		// A mode of 2 is passed on as a negative size
		final int i = (widthMode == 2 ? -1 * width : width);
		final int heightFinal = (heightMode == 2 ? -1 * height : height);
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				ControlScriptWrapper.this.control.setSize(i,heightFinal);
			}
		}, this.view );
	}
	
	@LuaMethod
	public HashMap<String, ControlScriptWrapper> getChildControls()
	{
		// Keyed by control name, so a later child with a duplicate name replaces the earlier
		// wrapper.
		HashMap<String, ControlScriptWrapper> controls = new HashMap<String, ControlScriptWrapper>();
		ArrayList<IFormElement> childControls = this.control.getChildControls();
		if ( childControls != null && childControls.size() > 0 ) {
			for( IFormElement currentControl : childControls ) 
			{
				// Each child wrapper shares this wrapper's view and engine, so its setters run
				// against the same owning view.
				controls.put( currentControl.getControlName(), new ControlScriptWrapper( currentControl, this.view, this.scriptEngine ) );
			}
		}
		
		return controls;
	}
	
	@LuaMethod
	public String getTargetScreenName()
	{
		return this.control.getTargetScreenName();
	}
	
	@LuaMethod
	public void setTargetScreen( String screenName )
	{
		final String name = screenName;
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				ControlScriptWrapper.this.control.setTargetScreen(name);
			}
		}, this.view );
	}
	
	@LuaMethod
	public String getTargetViewName()
	{
		return this.control.getTargetViewName();
	}
	
	@LuaMethod
	public void setTargetView( String viewName )
	{
		final String name = viewName;
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				ControlScriptWrapper.this.control.setTargetView(name);
			}
		}, this.view );
	}
	
	@LuaMethod 
	public Enums.EMenuCommand getAction()
	{
		return this.control.getAction();
	}
	
	@LuaMethod 
	public void setAction( Enums.EMenuCommand action )
	{
		final Enums.EMenuCommand actionValue = action;
		this.scriptEngine.runUiOperation(new Runnable() {
			public void run() {
				ControlScriptWrapper.this.control.setAction(actionValue);
			}
		}, this.view );
	}
	
	@LuaMethod
	public Enums.ETransitionStyle getTransition()
	{
		return this.control.getTransition();
	}
	
	@LuaMethod
	public void setTransition( Enums.ETransitionStyle transition )
	{
		// Runs on the Lua thread rather than through the UI operation queue.
		this.control.setTransition( transition );
	}
	
	@LuaMethod
	public void addRow() {
		// Controls other than ListBuilderControl ignore the call.
		if( this.control instanceof ListBuilderControl ) {
			this.scriptEngine.runUiOperation(new Runnable() {
				public void run() {
					((ListBuilderControl)ControlScriptWrapper.this.control).addNewRow();
				}
			}, this.view );
		}
	}
	
	@LuaMethod
	public void deleteRow( final int index ) {
		if( this.control instanceof ListBuilderControl ) {
			this.scriptEngine.runUiOperation(new Runnable() {
				public void run() {
					((ListBuilderControl)ControlScriptWrapper.this.control).deleteRowAt( index - 1 );
				}
			}, this.view );
		}
	}
	
	@LuaMethod
	public int getRowCount() {
		if( this.control instanceof ListBuilderControl ) {
			return ((ListBuilderControl)this.control).getRowCount();
		}
		// Every control that is not a ListBuilderControl reports 0 rows.
		return 0;
	}
	
	@LuaMethod
	public int getRowIndex() {
		return this.control.getRowIndex();
	}
	
	@Override
	public String toString() 
	{
		// The string form of the wrapper is the control's database name.
		return getName();
	}
	
}
