/*
 * Gives Lua scripts a "thisview" global wrapping the current BaseView, with lookups that wrap
 * controls in ControlScriptWrapper and accessors for title, status, styles, screen type and
 * list-builder rows. Reads touch the view directly on the calling thread; title, status, style,
 * row add/delete and add-allowed changes are handed to the script engine's runUiOperation with
 * this view as source, while setRowDeletable and setAllRowsDeletable act directly. Row numbers are
 * one-based on the Lua side and shifted down by one before reaching ListBuilderView, and row maps
 * use Double keys to match Lua numbers. Methods needing a particular view subtype fall back to
 * empty maps, null or fixed defaults.
 */
package com.torbera.NY511.scripting;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.controls.ConfiguredFormElement;
import com.torbera.NY511.ui.controls.IFormElement;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.IFormView;
import com.torbera.NY511.ui.views.ListBuilderView;
import com.torbera.NY511.ui.views.ListGridView;

import java.util.ArrayList;
import java.util.HashMap;

import se.krka.kahlua.integration.annotations.LuaClass;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.LuaState;

@LuaClass
public class FormViewScriptWrapper
{
	private static final String thisView = "thisview";
	
	public static void registerThisView(LuaState s, BaseView view, IScriptEngine scriptEngine)
	{
		// A null view registers nothing, so any previous thisview value stays in place.
		if (view != null)
		{
			s.getEnvironment().rawset(thisView, new FormViewScriptWrapper(view, scriptEngine));
		}
	}
	
	public static void deregisterThisView(LuaState s)
	{
		s.getEnvironment().rawset(thisView, null);
	}
	
	private BaseView view;
	private IScriptEngine scriptEngine;
	
	public FormViewScriptWrapper(BaseView view, IScriptEngine scriptEngine)
	{
		// Rejecting null here lets every method dereference view; scriptEngine is not checked, yet
		// every UI-changing setter calls it.
		if (view == null)
		{
			throw new IllegalArgumentException("view given to constructor must not be null");
		}
		this.view = view;
		this.scriptEngine = scriptEngine;
	}
	
	/**
	 * Builds row number to control-name map for a ListBuilderView; with two rows holding qty and
	 * price this gives {1.0={qty,price}, 2.0={qty,price}}, and other views yield an empty map.
	 */
	@LuaMethod
	public HashMap<Double, HashMap<String, ControlScriptWrapper>> getAllRowControls()
	{
		HashMap<Double, HashMap<String, ControlScriptWrapper>> result = 
			new HashMap<Double, HashMap<String, ControlScriptWrapper>>();
		
		if(view instanceof ListBuilderView)
		{
			ArrayList<ArrayList<ConfiguredFormElement>> allRows = ((ListBuilderView)view).getAllRowControls();
			
			if(allRows != null && allRows.size() > 0)
			{
				for(int ii = 0; ii < allRows.size(); ii++)
				{
					ArrayList<ConfiguredFormElement> currentRow = allRows.get(ii);
					
					// Every row gets an entry before its controls are added, so even a row with no
					// controls appears and Lua sees indices 1..n without gaps.
					if(!result.containsKey((double) (ii + 1))) result.put(new Double(ii + 1), 
						new HashMap<String, ControlScriptWrapper>());
					
					for(ConfiguredFormElement currentElement : currentRow)
					{
						HashMap<String, ControlScriptWrapper> currentRowResult = 
							result.get((double) (ii + 1));
						
						// Controls sharing a name within one row overwrite each other; the last
						// one in the row wins.
						currentRowResult.put(currentElement.getControlName(), 
							new ControlScriptWrapper(currentElement, view, scriptEngine));
					}
				}
			}
		}
		
		return result;
	}
	
	@LuaMethod
	public HashMap<String, ControlScriptWrapper> getAllControls()
	{
		HashMap<String, ControlScriptWrapper> controls = 
			new HashMap<String, ControlScriptWrapper>();
		
		// Reads controls from the current data view; duplicate control names keep the last
		// wrapper, and non-form views yield an empty map.
		if (view instanceof IFormView)
		{
			ArrayList<IFormElement> formElements = 
				((IFormView)view).getCurrentDataView().getAllFormControls();
			
			if (formElements != null && formElements.size() > 0)
			{
				for (IFormElement control : formElements)
				{
					controls.put(control.getControlName(), new ControlScriptWrapper(control, view, scriptEngine));
				}
			}
		}
		
		return controls;
	}
	
	@LuaMethod
	public HashMap<Double, ControlScriptWrapper> getRowControls(String controlName)
	{
		HashMap<Double, ControlScriptWrapper> controls = 
			new HashMap<Double, ControlScriptWrapper>();
		
		if(view instanceof ListBuilderView)
		{
			ArrayList<ArrayList<ConfiguredFormElement>> allRows = ((ListBuilderView)view).getAllRowControls();
			
			if(allRows != null && allRows.size() > 0)
			{
				for(int ii = 0; ii < allRows.size(); ii++)
				{
					ArrayList<ConfiguredFormElement> currentRow = allRows.get(ii);
					
					for(ConfiguredFormElement currentControl : currentRow)
					{
						if(currentControl.getControlName().equals(controlName))
						{
							controls.put(new Double(ii + 1), new ControlScriptWrapper(
								currentControl, view, scriptEngine));
						}
					}
				}
			}
		}
		
		return controls;
	}
	
	@LuaMethod
	public ControlScriptWrapper getControl(String controlName)
	{		
		// Returns a wrapper for the first control with a matching name, or null when none matches
		// or the view is not an IFormView.
		if (view instanceof IFormView)
		{
			ArrayList<IFormElement> controls = 
				((IFormView)view).getCurrentDataView().getAllFormControls();
			
			for(IFormElement control : controls)
			{
				if (control.getControlName().equals(controlName))
				{
					return new ControlScriptWrapper(control, view, scriptEngine);
				}
			}
		}
		return null;
	}
	
	@LuaMethod
	public String getTitle()
	{
		return view.getTitleText();
	}
	
	@LuaMethod
	public void setTitle(final String title)
	{
		// The title change goes through the engine's runUiOperation with this view as source
		// instead of touching the view directly.
		scriptEngine.runUiOperation(new Runnable()
		{
			@Override
			public void run()
			{
				view.setTitleText(title);
			}			
		}, view);
	}
	
	@LuaMethod
	public String getStatus()
	{
		return view.getStatusText();
	}
	
	@LuaMethod
	public void setStatus(final String status)
	{
		scriptEngine.runUiOperation(new Runnable()
		{
			@Override
			public void run()
			{
				view.setStatusText(status);
			}			
		}, view);
	}
	
	@LuaMethod
	public void clearStatus()
	{
		// Clearing is setting the status to an empty string, routed through the same UI operation.
		setStatus("");
	}
	
	@LuaMethod
	public String getStatusStyleName()
	{
		StyleConfig style = view.getStatusStyle();
		// A view with no status style gives an empty string, never null.
		return style == null ? "" : style.getStyleName();
	}
	
	@LuaMethod
	public void setStatusStyle(final String stylename)
	{
		scriptEngine.runUiOperation(new Runnable()
		{			
			@Override
			public void run()
			{
				// The style name is resolved through DBConfig inside the runnable, when the UI
				// operation runs.
				StyleConfig style = DBConfig.getInstance().getStyleConfig(stylename);
				view.setStatusStyle(style);
			}
		}, view);		
	}
	
	@LuaMethod
	public String getTitleStyleName()
	{
		StyleConfig style = view.getTitleStyle();
		return style == null ? "" : style.getStyleName();
	}
	
	@LuaMethod
	public void setTitleStyle(final String stylename)
	{
		scriptEngine.runUiOperation(new Runnable()
		{			
			@Override
			public void run()
			{
				StyleConfig style = DBConfig.getInstance().getStyleConfig(stylename);
				view.setTitleStyle(style);
			}
		}, view);
	}
	
	@LuaMethod
	public String getScreenStyleName()
	{
		StyleConfig style = view.getScreenStyle();
		return style == null ? "" : style.getStyleName();		
	}
	
	@LuaMethod
	public void setScreenStyle(final String stylename)
	{
		scriptEngine.runUiOperation(new Runnable()
		{
			@Override
			public void run()
			{				
				StyleConfig style = DBConfig.getInstance().getStyleConfig(stylename);
				view.setScreenStyle(style);
			}			
		}, view);
	}
	
	@LuaMethod
	public Enums.EScreenType getViewType()
	{
		Enums.EScreenType type = view.getScreenType();
		
		// Collapses detailed screen types to FORM, LIST or NONE: DASHBOARD gives FORM, REPORT
		// gives LIST, and any type not listed gives NONE.
		switch (type)
		{
			case ADD:
			case FORM:
			case FIND:
			case GLOBAL_SEARCH_RESULT:
			case CALENDAR:
			case COMPARISON:
			case CUSTOM:
			case DASHBOARD:
				return Enums.EScreenType.FORM;
			case LIST:
			case REPORT:
			case UPLOAD_STATUS:
			case QUERY:
				return Enums.EScreenType.LIST;
			default:
				return Enums.EScreenType.NONE;
		}
	}
	
	@LuaMethod
	public void addRow()
	{
		scriptEngine.runUiOperation(new Runnable()
		{
			@Override
			public void run()
			{
				if(view != null)
				{
					if(view instanceof ListBuilderView)
					{
						((ListBuilderView)view).addNewRow();
					}
				}
			}			
		}, view);
	}
	
	@LuaMethod
	public void deleteRow(final int index)
	{
		scriptEngine.runUiOperation(new Runnable()
		{
			@Override
			public void run()
			{
				if(view != null)
				{
					if(view instanceof ListBuilderView)
					{
						((ListBuilderView)view).deleteRow(index - 1);
					}
				}
			}
		}, view);
	}
	
	@LuaMethod
	public int getRowCount()
	{
		// A ListGridView reports its own row count; any other view counts as one row.
		return view != null && view instanceof ListGridView ? 
			((ListGridView)view).getRowCount() : 1;
	}
	
	@LuaMethod
	public boolean isRowDeletable(int index)
	{
		// Views other than ListBuilderView report no row as deletable.
		return view != null && view instanceof ListBuilderView ?
			((ListBuilderView)view).isRowDeletable(index - 1) : false;
	}
	
	@LuaMethod
	public void setRowDeletable(boolean value, int index)
	{
		// Applied directly on the calling thread, not through runUiOperation.
		if(view != null && view instanceof ListBuilderView)
		{
			((ListBuilderView)view).setRowDeletable(value, index - 1);
		}
	}
	
	@LuaMethod
	public void setAllRowsDeletable(boolean value)
	{
		if(view != null && view instanceof ListBuilderView)
		{
			((ListBuilderView)view).setAllRowsDeletable(value);
		}
	}
	
	@LuaMethod
	public boolean isAddRowAllowed()
	{
		// Views other than ListBuilderView report adding rows as allowed.
		return view != null && view instanceof ListBuilderView ?
			((ListBuilderView)view).isAddRowAllowed() : true;
	}
	
	@LuaMethod
	public void setAddRowAllowed(final boolean value)
	{
		scriptEngine.runUiOperation(new Runnable()
		{
			@Override
			public void run()
			{
				if(view != null && view instanceof ListBuilderView)
				{
					((ListBuilderView)view).setAddRowAllowed(value);
				}
			}
		}, view);
	}
}
