package com.torbera.NY511.ui.controls;

import android.view.View;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.datatable.DataTableCell;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.RelativeDataView;

/**
 * Form element that emulates a configured form control without a real view
 */
public class ConfiguredFormElement extends AbstractFormElement {

  /**
   * Position of row this element sits on, in the table
   */
  protected int rowPosition;
  
  /**
   * View visibility state
   */
  protected int visibility;
  
  /**
   * Has the current control gained focus
   */
  protected boolean focused;
  
  /**
   * Value of the cell, for data based values
   */
  protected DataTableCell cell;
  
  /**
   * Current display value.
   * Either set by user or copied from the source control
   */
  protected String displayValue;
  
  protected int[] framePadding;
  
  /**
   * Creates a configured form element.  This object retains the visibility,
   * focus and display value of a source control, and reads and writes its
   * value through the given cell.
   * 
   * @param activity
   * @param config
   *          control configuration
   * @param parentDataView
   *          possibly null
   * @param deepCopy
   *          the source control whose state is copied
   * @param cellToWorkOn
   *          the cell holding the value, possibly null
   */
  public ConfiguredFormElement( BaseActivity activity, Control config,
      RelativeDataView parentDataView, AbstractFormElement deepCopy, DataTableCell cellToWorkOn )
  {
    super(activity, config, parentDataView);

    // deepCopy must not be null. Its visibility, focus and display value are copied once and do
    // not follow later changes of the source.
    this.visibility = deepCopy.getVisibility();
    this.focused = deepCopy.isFocused();
    this.displayValue = deepCopy.getDisplayValue();
    
    this.cell = cellToWorkOn;
  }

  @Override
  public void setVisibility( int v )
  {
    visibility = v;
  }

  @Override
  public int getVisibility()
  {
    return visibility;
  }

  @Override
  protected View createInnerField()
  {
    return null;
  }

  /**
   * Gets the cell value
   */
  @Override
  public String getValue()
  {
    // Without a cell, reads give an empty string and writes are dropped.
    return cell == null ? "" : cell.getValue();
  }

  @Override
  public void setValue( String data )
  {
    if( cell != null )
    {
      cell.setValue(data);
    }
  }

  public void setDisplayValue(String setter)
  {
      this.displayValue = setter;
  }
  
  @Override
  public String getDisplayValue()
  {
      return displayValue;
  }

  @Override
  public boolean isFocused()
  {
    return focused;
  }

  @Override
  public void setFocus()
  {
    // Only sets the flag; nothing in this class clears it.
    focused = true;
  }

  @Override
  public void init()
  {
      /* This class does not do any init chores because it is an emulation of a
       real UI control.
       */
  }

  @Override
  public int getInnerLayoutRightBound()
  {
    // No real view exists, so the right bound is 0.
    return 0;
  }

  @Override
  public void setFramePadding( int[] padding )
  {
    if( padding != null )
    {
      if( framePadding == null )
      {
        // Allocated once, on the first non-null array; later arrays are copied into it, so they
        // must be no longer than the first. A null array leaves the padding unchanged.
        framePadding = new int[padding.length];
      }
      for( int ii = 0; ii < padding.length; ii++ ) framePadding[ii] = padding[ii];
    }
  }

  @Override
  public int[] getFramePadding()
  {
    return framePadding;
  }
  
  public BaseActivity getActivity()
  {
      return activity;
  }
}
