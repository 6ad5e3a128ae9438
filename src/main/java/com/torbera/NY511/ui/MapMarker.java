/*
 * A map overlay item that also carries the data table row it was built from, so a marker can be
 * traced back to its row.
 */
package com.torbera.NY511.ui;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.torbera.NY511.datatable.IDataTableRow;

public class MapMarker extends OverlayItem
{

    protected IDataTableRow dataRow;

    public MapMarker(IDataTableRow dataRow, GeoPoint loc, String title, String snippet)
    {
        super(loc, title, snippet);
        this.dataRow = dataRow;
    }

    public IDataTableRow getDataRow()
    {
        return dataRow;
    }
    

}
