/*
 * Keeps a bounded, persistent list of RecentItem entries in a PersistentCache named RECENTITEMS,
 * reached through a lazily created singleton. addOrUpdate builds a new item stamped with the
 * current time. An item with the same id replaces the old one, while a new id first evicts the
 * oldest item when the cache is full. getData turns the items into a DataTable whose columns
 * follow the given view's controls plus a trailing RVI_ACTIVITY_KEY column, and sorts the rows
 * newest first by access ticks.
 */
package com.torbera.NY511.localobjects;

import android.content.Intent;
import android.text.format.Time;

import com.torbera.NY511.cache.PersistentCache;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.ScreenAndView;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableColumn;

public class RecentItemController{
	
	private static RecentItemController _instance = null;
	
	/**
	 * Default of 10 is only used to build the cache; Init then replaces it with the configured
	 * property.
	 */
	private int maxRecentItems = 10;
	private int maxRecentItemAge = 0;
	private PersistentCache<RecentItem> recentItems = null;
	
	private RecentItemController() {
		// The cache is created before Init runs, so Init can resize it to the configured maximum.
		this.recentItems = new PersistentCache<RecentItem>("RECENTITEMS", this.maxRecentItems, this.maxRecentItemAge, false);
		Init();
	}
	
	public void Init(){
		maxRecentItems = DBConfig.getInstance().getAppPropertyInt(AppProperty.MAX_RECENT_TEMS);
		if (recentItems != null) {
			recentItems.setMaxSize(maxRecentItems);
		}
	}
	
	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static RecentItemController getInstance(){
		if (_instance == null){
			_instance = new RecentItemController();
		}
		return _instance;
	}
	
	public void addOrUpdate( String screenName, String viewName, Intent activityIntent, String title, String activityTag)
	{
		Time now = new Time();
		now.setToNow();
		RecentItem item = new RecentItem(screenName, viewName, activityIntent, now, title, activityTag );
		String key = item.getID();
		
		// An existing key needs no eviction; the new item, with the current time, replaces it.
		if (recentItems.contains(key))
		{
			recentItems.remove(key);
		}
		else
		{
			// With a maximum of 10 and 10 items stored, one item is evicted and the put brings the
			// count back to 10.
			if (recentItems.size() >= maxRecentItems)
			{
				removeLastAccessedItem();
			}
		}
		
		recentItems.put(item);
	}
	
	private void removeLastAccessedItem()
	{
		// Linear scan for the earliest lastAccessedTime; because after() is strict, the first of
		// equally old items is kept as the candidate, and an empty cache removes nothing.
		RecentItem removeCandidate = null;
		
		for (RecentItem item: recentItems.getAll())
		{
			if (removeCandidate == null)
			{
				removeCandidate = item;
			}
			else
			{
				if (removeCandidate.getLastAccessedTime().after(item.getLastAccessedTime()) )
				{
					removeCandidate = item;
				}
			}
		}
		
		if (removeCandidate != null)
		{
			recentItems.remove(removeCandidate.getID());
		}
	}
	
	public RecentItem getItemAt( String activityTag )
	{
		RecentItem item = null;
		if (recentItems != null)
		{
			// The argument is used as the cache key, which is the item id in tag-screen-view form
			// rather than the bare activity tag.
			item = recentItems.get(activityTag);
		}
		
		return item;
	}

	public DataTable getData( ScreenAndView recentItemSV )
	{
		DataTable result = new DataTable();

		// One column per configured control, in control order.
		ArrayConfigCollection<Control> controls = recentItemSV.getView().getControls();
		for( int i = 0; i < controls.size(); i++ )
		{
			Control control = controls.getItemAt( i );

			DataTableColumn column = result.newColumn();
			String controlName = control.getControlName();
			
			//make sure recentitem dates are sorted by value and not by string
			if ((controlName != null) && controlName.equals("RVI_ACCESS_DATE"))
			{
				// The renamed column is filled with tick values from getLastAccessedTimeString in
				// the row loop below.
				controlName = "RVI_ACCESS_DATE_sort";
			}
			
			column.setName( controlName );
			column.setLabel( control.getLabel() );
			if( (controlName != null) && controlName.equals( "RVI_ICON" ) )
			{
				column.setDataType( "Byte[]" );
			}
			else
			{
				column.setDataType( "String" );
			}
		}

		// Appended after all control columns so every row carries the item id, the key that
		// getItemAt expects.
		DataTableColumn activityTagColumn = result.newColumn();
		activityTagColumn.setName( "RVI_ACTIVITY_KEY" );
		activityTagColumn.setLabel( "RVI_ACTIVITY_KEY" );
		activityTagColumn.setDataType( "String" );
		// With no items, the table keeps its columns but gets no rows, digest or sort.
		if( this.recentItems != null && this.recentItems.size() != 0 )
		{
			int columnCount = result.getColumnCount();
			// Tracked separately from the loop because null items are skipped and add no row.
			int rowIndex = 0;
			for( RecentItem item : this.recentItems.getAll() )
			{
				if( item != null )
				{
					result.newRow();
					for( int columnIndex = 0; columnIndex < columnCount; columnIndex++ )
					{
						DataTableColumn column = result.getColumn( columnIndex );
						// Columns whose names match none of the cases below get a null value.
						String value = null;

						if( column.getName().equals( "RVI_TITLE_TEXT" ) )
						{
							value = item.getTitle();
						}
						else if( column.getName().equals( "RVI_SUBTITLE" ) )
						{
							value = item.getSubTitle();
						}
						else if( column.getName().equals( "RVI_ACCESS_DATE_sort" ) )
						{
							value = item.getLastAccessedTimeString();
						}
						else if( column.getName().equals( "RVI_ICON" ) )
						{
							value = item.getIcon();
						}
						else if( column.getName().equals( "RVI_ACTIVITY_KEY" ) )
						{
							value = item.getID();
						}

						if( column.isImage() )
						{
							// Image cells hold an index into the table's image list instead of the
							// value.
							int imageIndex = result.addImage( value );
							result.getCell( columnIndex, rowIndex ).setImageIndex( imageIndex );
						}
						else
						{
							result.getCell( columnIndex, rowIndex ).setValue( value );
						}
					}
					rowIndex++;
				}
			}
			// The digest is derived from the table's hashCode once all rows are filled.
			result.setResponseDigest( String.valueOf( result.hashCode() ) );
			result.clearSortColumns();
			if (result.hasColumn("RVI_ACCESS_DATE_sort"))
			{
				// Reversing the ascending tick sort puts the largest tick value, the most recently
				// accessed item, first.
				result.addSortColumn("RVI_ACCESS_DATE_sort");
				result.reverseSort();
			}
		}

		return result;
	}
	
	/*
	 * Clears all recent items
	 */
	public void clearRecentItems(){
		this.recentItems.removeAll();
	}
	
}
