/*
 * Groups the app's enumerations, most paired with a static convert method that turns a numeric
 * string, parsed by Utilities.IntValue, into a constant. Two lookup styles recur: most converters
 * index values() by position after a range check, while enums that carry their own number scan
 * values() for a matching getID. A few converters return a fixed default for a null or empty
 * string instead of parsing it. EUploadCacheState and EMenuCommand override toString to return a
 * localized label from AppController.getString, falling back to the constant name when their
 * resource id is 0.
 */
package com.torbera.NY511.constant;

import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.Utilities;

/**
 * Declares no fields or methods of its own, so every member is a nested enum reached as
 * Enums.EName and needs no instance of this class.
 */
public class Enums
{
	public	enum EListBuilderChangeType
	{
		ADD, UPDATE, DELETE,
	}
	public enum ESnapshotScheduleType
	{
		NOW, RESET, RESTORE_STATE
	}
	public	enum ESnapshotActionType
	{
		STARTUP, INTERVAL, MANUAL,
	}
	public	enum EUploadCacheState
	{
		PENDING   (R.string.upload_cache_state_pending), 
		FAILED    (R.string.upload_cache_state_failed), 
		SUCCEEDED (R.string.upload_cache_state_successful),
		;
		/**
		 * Android string resource id shown by toString; the value 0 means no label, and toString
		 * then falls back to the constant name.
		 */
		int resourceId;
		
		EUploadCacheState (final int resourceId)
		{
			this.resourceId = resourceId;
		}
		@Override
        public String toString()
        {
        	// When resourceId is 0, super.toString() gives Enum's default, the constant name such
        	// as "PENDING". Otherwise the text comes from the resources, so this is a display
        	// label and cannot be fed back to valueOf, which matches on name().
        	return (this.resourceId==0 ? super.toString() : AppController.getString(this.resourceId));
        }
	}
	/**
	 * Each code is a distinct single bit, from 0x01 for BES through 0x20 for AllDisabled, so the
	 * codes of different constants never overlap when combined with bitwise OR.
	 */
	public enum EPushMode
	{	
		BES             (0x01),
		BIS             (0x02),
		DisabledBlackberry (0x04),
		iPhone          (0x08),
		Android         (0x10),
		AllDisabled     (0x20),
		;
	
		private	int code;
	
		EPushMode(int c)
		{
			code = c;
		}

		/**
		 * Returns the bit value given in the constant's declaration, not its ordinal; for example,
		 * Android has ordinal 4 but code 0x10, which is 16.
		 */
		public int getCode() {
			return code;
		}

		public static EPushMode convert(String str)
		{   
			int i = Utilities.IntValue( str );
			if( 0 <= i && i < values().length )
			{
			   return values()[ i ];
			}   

			//should never be reached
		   throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	};	
	public enum EAdMode
	{   
	   DISABLED, ENABLED, ENABLED_TEST_MODE, LOCATION_ENABLED, LOCATION_ENABLED_TEST_MODE,
	   ;
	   
	   /**
	    * Uses the parsed integer as a declaration position: "0" gives DISABLED, "4" gives
	    * LOCATION_ENABLED_TEST_MODE, and "5" or "-1" throws ArrayIndexOutOfBoundsException.
	    * Because position is the key, inserting or reordering constants changes what every
	    * previously stored value means, so new constants must go at the end.
	    */
	   public static EAdMode convert(String str)
	   {   
	      int i = Utilities.IntValue( str );
	
	      // Both bounds are checked before indexing, so a negative number or one past the last
	      // ordinal reaches the throw below instead of failing on the array access.
	      if( 0 <= i && i < values().length )
	      {
	         return values()[i];
	      }
	
	      // should never happen
	      throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
	   }
	}
	
	
	public enum EClearDataPolicy
	{   
		CACHE, LOCAL_DATA, ALL_RECORDS
	}
	public enum EScaleType
	{   
		NONE, UP, DOWN, BOTH,
		;
		
		/**
		 * Same positional lookup over four constants: "0" gives NONE, "3" gives BOTH, and "4"
		 * throws.
		 */
		public static EScaleType convert(String str)
		{   
			int i = Utilities.IntValue( str );
			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}
	
			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	};
	/**
	 * Each constant stores an explicit ID (0, 1, 2) that happens to equal its ordinal. Because
	 * convert matches on the ID, reordering the constants would not change how stored numbers
	 * parse, as long as the IDs stay the same.
	 */
	public	enum ELocationAnswer {
		NOT_ANSWERED(0), YES(1), NO(2),
		;

		int mLocationAnswer;

		ELocationAnswer(int locationAnswer) {
			mLocationAnswer = locationAnswer;
		}

		/**
		 * Parses the string, then delegates to the int overload, so both entry points share the
		 * same matching and the same exception.
		 */
		public static ELocationAnswer convert(String value)
		{
			int iValue = Utilities.IntValue(value);
			return convert(iValue);
		}

		/**
		 * Scans values() linearly and returns the first constant whose ID equals value; for
		 * example, 2 gives NO, and 3 matches nothing and throws IllegalArgumentException.
		 */
		public static ELocationAnswer convert(int value)
		{
			for (ELocationAnswer type : values())
			{
				if (type.getID() == value)
				{
					return type;
				}
			}
			throw new IllegalArgumentException("Invalid ordinal");
		}

		/**
		 * Returns the explicit number that convert matches against, which makes it the value to
		 * persist when this answer must be parsed back later.
		 */
		public int getID()
		{
			return mLocationAnswer;
		}

	};
	public enum EGpsAccuracy
	{   
		DISABLE_GPS, COARSE, FINE, LAST_KNOWN,
		;

		/**
		 * Positional lookup: "3" gives LAST_KNOWN, and anything outside 0 through 3 throws.
		 */
		public static EGpsAccuracy convert(String str)
		{   
			int i = Utilities.IntValue( str );
			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}
	
			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	};
	public enum EWidestValueLocation
	{   
		FIXEDWIDTH, CONTEXT, HEADER,
		AGGREGATE,
	};
	public enum EGlobalSearchScreenMode
	{   
		APP_DEFAULT, SHOW_GLOBAL_SEARCH, HIDE_GLOBAL_SEARCH,
		;
		
		/**
		 * Positional lookup over three modes: "1" gives SHOW_GLOBAL_SEARCH, and "3" throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public	static EGlobalSearchScreenMode convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	} ;
	public enum EGlobalSearchAppMode
	{   
		OFF, TOP, POPUP,
		;
		
		/**
		 * Positional lookup: "0" gives OFF and "2" gives POPUP; any other number throws.
		 */
		public	static EGlobalSearchAppMode convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	};
	public enum EGlobalSearchOption
	{   
		ALL_SCREENS, SELECT_SCREEN, ALL_OR_SELECT_SCREEN,
		;
		
		/**
		 * Positional lookup: "2" gives ALL_OR_SELECT_SCREEN, and "3" throws.
		 */
		public	static EGlobalSearchOption convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	} ;	
	public enum EDrilldownBehavior
	{   
		DRILL_DOWN, HIDE_AND_NAVIGATE, DISABLE,
		;
		
		/**
		 * Positional lookup: "1" gives HIDE_AND_NAVIGATE, and values outside 0 through 2 throw.
		 */
		public	static EDrilldownBehavior convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	} ;
	public enum EFindDataBehavior
	{   
		USE_PREVIOUS_SEARCH, PREFILL_FROM_PREVIOUS, INVALID, NEW_SEARCH,
		;
		
		/**
		 * INVALID is an ordinary constant at ordinal 2, so "2" returns it rather than throwing;
		 * only numbers outside 0 through 3 reach the exception.
		 */
		public	static EFindDataBehavior convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	}
	public enum EDataBehavior
	{
		SERVER, PREFILL, SHARE_VIEW_DATA, NO_DATA, PREFILL_AND_REFRESH, PREFILL_AND_LOCAL, LOCAL,
	
		;
	
		/**
		 * Seven constants: "6" gives LOCAL and "7" throws. The ordinals follow declaration order,
		 * so PREFILL_AND_REFRESH is 4, not a combination of PREFILL and SERVER.
		 */
		public	static EDataBehavior convert(String str)
		{   
			int i = Utilities.IntValue( str );
	
			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}
	
			// should never happen
			throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	}
	public enum EBackGroundImageMode
	{   
		NONE, FIT_CONTROL_TO_IMAGE, FIT_IMAGE_TO_CONTROL, TILE,
		CENTER, TOP_LEFT,
		;
		
		/**
		 * Positional lookup over six modes: "5" gives TOP_LEFT, and "6" throws.
		 */
		public static EBackGroundImageMode convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	}
	public enum ETransitionStyle
	{	
		DEFAULT,
		NOTHING,
		COVER_FROM_LEFT,
		COVER_FROM_RIGHT,
		COVER_FROM_BOTTOM,
		COVER_FROM_TOP,
		REVEAL_FROM_LEFT,
		REVEAL_FROM_RIGHT,
		REVEAL_FROM_BOTTOM,
		REVEAL_FROM_TOP,
		PUSH_LEFT,
		PUSH_RIGHT,
		PUSH_UP,
		PUSH_DOWN,
		FLIP_LEFT,
		FLIP_RIGHT,
		CURL_UP,
		CURL_DOWN,
		CROSS_FADE,
		ZOOM_IN,
		ZOOM_OUT,
		DOUBLE_FLIP_LEFT_TO_RIGHT,
		DOUBLE_FLIP_RIGHT_TO_LEFT,
		;
		
		/**
		 * Positional lookup over 23 styles, ordinals 0 through 22: "0" gives DEFAULT, "22" gives
		 * DOUBLE_FLIP_RIGHT_TO_LEFT, and anything else throws ArrayIndexOutOfBoundsException.
		 */
		public	static	ETransitionStyle	convert(String	str)
		{
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
		/**
		 * Compares each constant's ordinal with value, so it returns the same constant as the
		 * string overload for 0 through 22. Out-of-range input throws IllegalArgumentException
		 * carrying the number instead, so a caller that catches one overload's exception type will
		 * not catch the other's.
		 */
		public	static	ETransitionStyle	convert(final	int	value)
		{
			for( ETransitionStyle	transition	:	ETransitionStyle.values()	)
			{
				if( transition.ordinal()	==	value	)
				{
					return	transition;
				}
			}
			throw new IllegalArgumentException("Invalid ordinal: "	+	Integer.toString(value));
		}
	};
	public enum EAuthMode
	{   
	   NOTAUTHENTICATED, SERVER, LOCAL
	};
	public enum EShowLabelMode
	{   
		HIDE, SHOWHORIZONTAL, SHOWVERTICAL,
		;
		
		/**
		 * Positional lookup: "2" gives SHOWVERTICAL, and "3" throws.
		 */
		public	static EShowLabelMode convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	};
	public enum ELocalAuthMode
	{   
		OFF, OFFLINE, ALWAYS
	,
		;
		
		/**
		 * Positional lookup over three modes; the comma before the semicolon above is a legal
		 * trailing comma and adds no constant. "1" gives OFFLINE, and "3" throws.
		 */
		public	static ELocalAuthMode convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	};
	public enum EListActivityType
	{   
	   LIST, ASSOCIATION, LOOKUP
	};
	
	public enum ELookupMode
	{   
	   PREFETCH_ONLY, PREFETCH_AND_SEARCH, SEARCH_ONLY,
	};
	
	public enum EImagePropertyType
	{   
	   LOGIN_BACKGROUND, SPLASH_BACKGROUND,
	   ;
	   
		/**
		 * Only two constants, so "0" and "1" are the only inputs that do not throw.
		 */
		public static EImagePropertyType convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
	   		throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	};
	public enum EGestureType
	{   
		NONE, TAP, SWIPE_TO_DELETE, SWIPE_LEFT_TO_RIGHT,
		SWIPE_RIGHT_TO_LEFT, SHAKE,
		ADD_WITH_PLUS_BUTTON, BANNER_TAP,
		FIND_WITH_SEARCH_BUTTON, PULL_TO_REFRESH,
		;
		
		/**
		 * Positional lookup over ten gestures: "9" gives PULL_TO_REFRESH, and "10" throws.
		 */
		public	static EGestureType convert(String str){
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
			throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		};
	};
	/**
	 * Stored IDs are 0, 1, 2 and 4, and lookup is by ID, not position: 4 gives SPLIT even though
	 * its ordinal is 3, while 3 matches nothing and throws IllegalArgumentException.
	 */
	public enum EHybridButtonJustification
	{   
		CENTER (0x00), LEFT (0x01),
		RIGHT (0x02), SPLIT (0x04),
		;

		int mHybridButtonJustification;

		EHybridButtonJustification (final int hybridButtonJustification) 
		{
			mHybridButtonJustification = hybridButtonJustification;
		}

		/**
		 * Parses, then delegates to the int overload, so string and int callers get identical
		 * matching and errors.
		 */
		public static EHybridButtonJustification convert(String value)
		{
			int iValue = Utilities.IntValue(value);
			return convert(iValue);
		}

		public static EHybridButtonJustification convert(int value)
		{
		    for( EHybridButtonJustification type : EHybridButtonJustification.values() )
		    {
		        if( type.getID() == value )
		        {
		            return type;
		        }
		    }
		    throw new IllegalArgumentException( "Invalid menu command ID" );
		}

		public int getID()
		{
		    return mHybridButtonJustification;
		}

	};
	
	public enum EJustification
	{
		LEFT, CENTER, RIGHT;
		/**
		 * A null or empty string returns LEFT without parsing. Any other string is parsed and sent
		 * to the int overload, so "2" gives RIGHT and "5" throws.
		 */
		public static EJustification convert(final String str)
		{
			EJustification justification;

			// Only null and zero length take the default; a non-empty string such as a single
			// space still goes to Utilities.IntValue.
			if (str != null && 1 <= str.length())
			{
				final int i = Utilities.IntValue(str);
				justification = convert(i);
			}
			else
			{
				justification = EJustification.LEFT;
			}

			return justification;
		}

		/**
		 * Rejects out-of-range numbers before indexing, for example -1 or 3 with three constants.
		 */
		public static EJustification convert(int i)
		{
			if (i < 0
					|| i >= values().length)
			{
				throw new ArrayIndexOutOfBoundsException("Invalid ordinal");
			}
			return values()[i];
		}
	};
	
	public enum EPane
	{
		LIST, FORM, FIND, HEADER;
		/**
		 * Follows the same pattern as EJustification.convert, but the range check is inline: null
		 * or empty gives LIST, "3" gives HEADER, and "4" throws.
		 */
		public static EPane convert(final String str)
		{
			EPane pane;

			if (str != null && 1 <= str.length())
			{
				final int i = Utilities.IntValue(str);
				if (i < 0
						|| i >= values().length)
				{
					throw new ArrayIndexOutOfBoundsException("Invalid ordinal");
				}
				pane = values()[i];
			}
			else
			{
				pane = EPane.LIST;
			}

			return pane;
		}
	};
	public enum ECalendarProperty
	{
		NONE, START, DURATION, END, SUMMARY, LOCATION, NOTE;

		/**
		 * Null or empty gives NONE; otherwise it uses the positional lookup, so "6" gives NOTE and
		 * "7" throws ArrayIndexOutOfBoundsException.
		 */
		public static ECalendarProperty convert(final String str)
		{
			ECalendarProperty property;

			if (str != null && 1 <= str.length())
			{
				final int i = Utilities.IntValue(str);
				if (i < 0
						|| i >= values().length)
				{
					throw new ArrayIndexOutOfBoundsException("Invalid ordinal");
				}
				property = values()[i];
			}
			else
			{
				property = ECalendarProperty.NONE;
			}

			return property;
		}
	};
	public enum EEditableType
	{   
		NONEDITABLE, EDITABLE, REQUIRED,
		;
	   
		/**
		 * Positional lookup: "0" gives NONEDITABLE and "2" gives REQUIRED; anything else throws.
		 */
		public static EEditableType convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[i];
			}

			// should never happen
				throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	}
	/**
	 * IDs are 0, 1, 2, 16, 17, 18, 8, 9 and 10, declared out of numeric order and matched exactly,
	 * so ordinals play no part in parsing. For example, "17" (0x11) gives HORIZONTAL_EXPANDED, and
	 * "3" matches nothing and throws IllegalArgumentException.
	 */
	public enum ERegionType
	{
		VERTICAL_COLLAPSED( 0x0 ), VERTICAL_EXPANDED( 0x1 ), VERTICAL_ALWAYSEXPAND( 0x2 ),
		HORIZONTAL_COLLAPSED( 0x10 ), HORIZONTAL_EXPANDED( 0x11 ), HORIZONTAL_ALWAYSEXPAND( 0x12 ),
		FLOW_COLLAPSED( 0x8 ), FLOW_EXPANDED( 0x9 ), FLOW_ALWAYSEXPAND( 0xa )
		;

		int regionType;
	
		ERegionType( final int regionType )
		{
			this.regionType = regionType;
		}
	
		/**
		 * Parses, then runs the same linear ID scan as the int overload below, so both overloads
		 * accept and reject the same numbers.
		 */
		public static ERegionType convert( final String value )
		{
			int iValue = Utilities.IntValue( value );
	        
		    for( ERegionType type : ERegionType.values() )
		    {
		        if( type.getID() == iValue )
		        {
		            return type;
		        }
		    }
		    throw new IllegalArgumentException( "Invalid menu command ID" );
		}
	
		public static ERegionType convert( final int value )
		{
		    for( ERegionType type : ERegionType.values() )
		    {
		        if( type.getID() == value )
		        {
		            return type;
		        }
		    }
		    throw new IllegalArgumentException( "Invalid menu command ID" );
		}

		/**
		 * Returns the hex value from the declaration, the number both converters compare against.
		 */
		public int getID()
		{
		    return regionType;
		}
	};

	
	/**
	 * Each command pairs a numeric ID with a label resource. IDs run 0 through 56 without 33, then
	 * 101 through 142 without 119 and 141. Because convert matches IDs exactly, numbers in those
	 * gaps throw. Commands with resource 0 display their constant name.
	 */
	public enum EMenuCommand
	{
        COMMAND_NONE (0, 0),
          COMMAND_NAVIGATION (1, 0),

        ////////////////////////////////////////////////////////////////////////
        // menu commands
        ////////////////////////////////////////////////////////////////////////
        COMMAND_BROWSE                 (2, R.string.menu_browse),
        COMMAND_CANCEL                 (3, R.string.menu_cancel),
        COMMAND_CLEAR_ALL              (4, R.string.menu_clear_all),
        COMMAND_CLEAR_SELECTED         (5, R.string.menu_clear_selected),
        COMMAND_COMPARE                (6, R.string.menu_compare),
        COMMAND_DIAL                   (7, R.string.menu_dial),
        COMMAND_EMAIL                  (8, R.string.menu_email),
        COMMAND_FIND                   (9, R.string.menu_find),
        COMMAND_GO_TO_DATE            (10, R.string.menu_go_to_date),
        COMMAND_HIDE                  (11, R.string.menu_hide),
        COMMAND_MAP                   (12, R.string.menu_map),
        COMMAND_NEXT                  (13, R.string.menu_next),
        COMMAND_NEXT_DAY              (14, R.string.menu_next_day),
        COMMAND_NEXT_MONTH            (15, R.string.menu_next_month),
        COMMAND_NEXT_WEEK             (16, R.string.menu_next_week),
        COMMAND_PREV_DAY              (17, R.string.menu_prev_day),
        COMMAND_PREV_MONTH            (18, R.string.menu_prev_month),
        COMMAND_PREV_WEEK             (19, R.string.menu_prev_week),
        COMMAND_PREVIOUS              (20, R.string.menu_previous),
        COMMAND_REFRESH_SCREEN        (21, R.string.menu_refresh_screen),
        COMMAND_SAVE                  (22, R.string.menu_save),
        COMMAND_SELECT_ALL            (23, R.string.menu_select_all),
        COMMAND_SELECTED_ITEMS        (24, R.string.menu_selected_items),
        COMMAND_SEPARATOR             (25, 0),
        COMMAND_TODAY                 (26, R.string.menu_today),
        COMMAND_VIEW_AGENDA           (27, R.string.menu_view_agenda),
        COMMAND_VIEW_DAY              (28, R.string.menu_view_day),
        COMMAND_VIEW_MONTH            (29, R.string.menu_view_month),
        COMMAND_VIEW_WEEK             (30, R.string.menu_view_week),

        COMMAND_ASSOCIATE             (31, R.string.menu_associate),
        COMMAND_RETRIEVE_ALL          (32, R.string.menu_retrieve_all),
        COMMAND_VIEW_NOTE             (34, R.string.menu_view_note),
        COMMAND_UPLOAD_STATUS         (35, R.string.upload_status),
        COMMAND_ABOUT                 (36, R.string.menu_about),
        COMMAND_SMS                   (37, R.string.menu_sms),
        COMMAND_MMS                   (38, R.string.menu_mms),
        COMMAND_PIN                   (39, R.string.menu_pin),
        COMMAND_OPEN_QUERY            (40, R.string.menu_open_query),
        COMMAND_GET_QUERY             (41, R.string.menu_get_query),
        COMMAND_REPORT_FIND           (42, R.string.menu_reportfind),
        COMMAND_CHANGE_SORT           (43, R.string.menu_change_sort),
        COMMAND_GRAPHICAL_MENU        (44, 0),
        COMMAND_EXPLODE               (45, R.string.menu_explode_row),
        COMMAND_PENDING_UPLOADS       (46, R.string.pending_uploads),
        COMMAND_INVOKE                (47, R.string.menu_invoke),
        COMMAND_MORE                  (48, R.string.menu_more),
        COMMAND_DISPLAY_MENU	      (49, R.string.menu_display_menu),
        COMMAND_SAVE_AND_DIAL         (50, R.string.menu_save_and_dial),
        /**
         * Shares its label with COMMAND_BROWSE, as COMMAND_SELECT_ALL2 does with
         * COMMAND_SELECT_ALL, so toString cannot tell these commands apart; compare constants or
         * use getID instead.
         */
        COMMAND_OUT_OF_APP_BROWSE     (51, R.string.menu_browse),
        COMMAND_MY_LOCATION           (52, R.string.menu_my_location),
        COMMAND_PUSH_REGISTER         (53, R.string.push_register),
        COMMAND_PUSH_UNREGISTER       (54, R.string.push_unregister),
        COMMAND_SNAPSHOT              (55, R.string.menu_snapshot),
        COMMAND_QRCODE_SCAN           (56, R.string.qrcode_scan),        

        ////////////////////////////////////////////////////////////////////////
        // internal commands
        ////////////////////////////////////////////////////////////////////////
        COMMAND_AUTH_SETTINGS       ( 101, R.string.menu_auth_settings),
        COMMAND_CHOOSE              ( 102, R.string.menu_choose),
        COMMAND_CLEAR_CACHE         ( 103, R.string.menu_clear_cache),
        COMMAND_COLLAPSE            ( 104, R.string.menu_collapse),
        COMMAND_COPY_TO_CALENDAR    ( 105, R.string.menu_copy_to_calendar),
        COMMAND_DELETE_ALL_RECORDS  ( 106, R.string.menu_delete_all_records),
        COMMAND_DELETE_ALL_UPLOADS  ( 107, R.string.menu_delete_all_uploads),
        COMMAND_DELETE_UPLOAD       ( 108, R.string.menu_delete_upload),
        COMMAND_DRILLDOWN           ( 109, R.string.menu_drilldown),
        COMMAND_EDIT_UPLOAD         ( 110, R.string.menu_edit_upload),
        COMMAND_EMAIL_TO_ADMIN      ( 111, R.string.menu_email_to_admin),
        COMMAND_EXIT                ( 112, R.string.menu_exit),
        COMMAND_EXPAND              ( 113, R.string.menu_expand),
        COMMAND_GOTO                ( 114, 0),
        COMMAND_HIDE_ALERTS         ( 115, 0),
        COMMAND_INVOKE_LMM          ( 116, 0),
        COMMAND_NEW_CONFIG          ( 117, R.string.menu_new_config),
        COMMAND_OPTIONS             ( 118, R.string.menu_options),
        COMMAND_QUICKFIND           ( 120, R.string.menu_quickfind),
        COMMAND_REFRESH_CONFIG      ( 121, R.string.menu_refresh_config),
        COMMAND_RESUME_PUSH         ( 122, R.string.menu_resume_push),
        COMMAND_RETRY_ALL_UPLOADS   ( 123, R.string.menu_retry_all_uploads),
        COMMAND_RETRY_UPLOAD        ( 124, R.string.menu_retry_upload),
        COMMAND_SAVE_AUTH           ( 125, R.string.menu_save_auth),
        COMMAND_SELECT_ALL2         ( 126, R.string.menu_select_all),
        COMMAND_SEND			    ( 127, R.string.menu_send),
        COMMAND_SUSPEND_PUSH        ( 128, R.string.menu_suspend_push),
        COMMAND_TOP_REPORT          ( 129, 0),
        COMMAND_VIEW_STATUS         ( 130, R.string.menu_view_status),
        COMMAND_SELECT_PICTURE      ( 131, R.string.menu_select_pic),
        COMMAND_TAKE_PICTURE        ( 132, R.string.menu_take_pic),
        COMMAND_CLEAR_PICTURE       ( 133, R.string.menu_clear_pic),
        COMMAND_APP_LAUNCHER        ( 134, R.string.menu_app_launcher),
        COMMAND_LOOKUP_SEARCH       ( 135, R.string.lookup_search ),
        COMMAND_LOOKUP_OPTIONS      ( 136, R.string.lookup_options ),
        COMMAND_LOOK_UP_EMAIL       ( 137, R.string.look_up_email ),
        COMMAND_USE_CURRENT_LOCATION ( 138, R.string.use_current_location ),
        COMMAND_SPECIFY_ADDRESS      ( 139, R.string.specify_address ),
        COMMAND_CONTENT_AUTH_LOGOUT ( 140, R.string.content_auth_logout ),
        COMMAND_DELETE_LIST_BUILDER_ROW ( 142, R.string.list_builder_delete ),

        ;

        /**
         * The number convert matches on; it is unrelated to the ordinal, since ordinal 30 is
         * COMMAND_ASSOCIATE, whose ID is 31.
         */
        int commandId;
        /**
         * A value of 0 makes toString fall back to the constant name, as with COMMAND_SEPARATOR
         * and COMMAND_GOTO.
         */
        int resourceId;

        EMenuCommand( final int commandId, final int resourceId )
        {
            this.commandId  = commandId;
            this.resourceId = resourceId;
        }

        /**
         * Null or empty gives COMMAND_NONE. Otherwise the string is parsed and resolved by ID, so
         * "7" gives COMMAND_DIAL and "33" throws IllegalArgumentException naming 33.
         */
        public static EMenuCommand convert( final String value )
        {
            EMenuCommand command;

            if( value == null || value.length() < 1 ) {
                command = COMMAND_NONE;
            } else {
                final int iValue = Utilities.IntValue( value );
                command = convert( iValue );
            }

            return command;
        }

        public static EMenuCommand convert( final int value )
        {
            // Linear scan over about ninety constants; the first ID match wins, so each ID must
            // stay unique for the lookup to be unambiguous.
            for( final EMenuCommand type : EMenuCommand.values() )
            {
                if( type.getID() == value )
                {
                    return type;
                }
            }
            throw new IllegalArgumentException( "Invalid menu command ID: " + value );
        }
        /**
         * True for exactly ten commands: both browse variants, dial, email, map, my location, SMS,
         * MMS, PIN and invoke. Comparison is by identity, so a null argument matches nothing and
         * returns false.
         */
        public static boolean isClickTo( final EMenuCommand command)
        {
        	return  command == COMMAND_BROWSE 			  
        		 || command == COMMAND_OUT_OF_APP_BROWSE  
        		 || command == COMMAND_DIAL               
        		 || command == COMMAND_EMAIL              
        		 || command == COMMAND_MAP                
        		 || command == COMMAND_MY_LOCATION        
        		 || command == COMMAND_SMS                
        		 || command == COMMAND_MMS                
        		 || command == COMMAND_PIN
        		 || command == COMMAND_INVOKE   
        	;
        }
        public static boolean isClickTo( final int value)
        {
        	boolean tf = false;
        	try
        	{
        		// convert throws for an ID with no command, and the catch below turns that into
        		// false: 7 gives true through COMMAND_DIAL, while 33 gives false instead of an
        		// exception.
        		tf = isClickTo(EMenuCommand.convert(value));
        	}
        	catch( Exception e )
        	{
        	}
        	return tf;
        }
        public int getID()
        {
            // Returns the declared ID, not the ordinal; this value round-trips through
            // convert(int).
            return  this.commandId;
        }

        @Override
        public String toString()
        {
            // Same fallback as EUploadCacheState: resource 0 yields the constant name, such as
            // "COMMAND_SEPARATOR"; otherwise the localized menu text is returned.
            return (this.resourceId==0 ? super.toString() : AppController.getString( this.resourceId ));
        }
	};

	
	public enum ResponseType
	{   
		DATA, IMAGE,
	};
	
	
	public enum EAuthType
	{   
		NONE(0), INTEGRATED (1), PROPRIETARY (2), DEVICEID (3),
		;

		int authType;
		
		EAuthType(int authType)
		{
			this.authType = authType;
		}
		
		
		/**
		 * Looks up by position; the stored authType equals the ordinal for all four constants, so
		 * "3" gives DEVICEID either way, and "4" throws.
		 */
		public static EAuthType convert(String str)
		{   
			int i = Utilities.IntValue( str );
	
			if( 0 <= i && i < values().length )
			{
			   return values()[ i ];
			}
	
			//should never be reached
			throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	}
	
	
	public enum EUploadMode
	{   
		ASYNCHRONOUS,
		SYNCHRONOUS_WITH_POPUP,
		SYNCHRONOUS,
		BEST_AVAILABLE_WITH_POPUP,
		BEST_AVAILABLE,
		;
	
		// must be static
		public	static EUploadMode convert(String	str )
		{   
			// Positional lookup over five modes: "2" gives SYNCHRONOUS, "4" gives BEST_AVAILABLE,
			// and "5" throws.
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[ i ];
			}

			//should never be reached
			throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
	}
	
	

    public enum EGraphType
    {
        NONE, PIE, BAR, BAR_STACKED, BAR_OVERLAYED, LINE,
        AREA, PRICE_VOLUME, CANDLESTICK, CANDLESTICK_ONLY,
        BINARY, OHLC, JAPANESE_CANDLESTICK,
        BAR_STACK_SUM, OHLC_ONLY, JAPANESE_CANDLESTICK_ONLY,
        ;
        
        /**
         * Sixteen graph types at ordinals 0 through 15: "12" gives JAPANESE_CANDLESTICK, "15"
         * gives JAPANESE_CANDLESTICK_ONLY, and "16" throws.
         */
        public static EGraphType convert(String	str )
        {   
            int i = Utilities.IntValue( str );

            if( 0 <= i && i < values().length )
            {
               return values()[ i ];
            }

            //should never be reached
            throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
        }
    };


	public enum EEditMode
	{   
		STANDARD,ACTION_ONLY,EDIT_ONLY,
		;
		
		/**
		 * Positional lookup: "1" gives ACTION_ONLY, and "3" throws.
		 */
		public static EEditMode convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[ i ];
			}

			// should never be reached
		   throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}

	};
	public enum ELocalSearchMode
	{   
		OFF,SEARCH_QUICK_FIND_FIELD,SEARCH_ON_ALL_FIELDS,
		;
		
		/**
		 * Positional lookup: "2" gives SEARCH_ON_ALL_FIELDS, and anything outside 0 through 2
		 * throws.
		 */
		public static ELocalSearchMode convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[ i ];
			}

			// should never be reached
		   throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}

	}
	public enum EComparePrefillMode
	{   
		NONE,ALL_RECORDS,SELECTED_RECORD,
		;
		
		/**
		 * Positional lookup: "0" gives NONE and "2" gives SELECTED_RECORD; other numbers throw.
		 */
		public static EComparePrefillMode convert(String str)
		{   
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[ i ];
			}

			// should never be reached
		   throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}

	}
	
	
	/**
	 * IDs run 0 through 8 and 11 through 26; 9 and 10 belong to no constant. Because lookup is by
	 * ID, declaration order does not affect parsing.
	 */
	public enum EControlType
	{
		COLUMN                      (0),
		CHECKBOX_FIELD_LEFT         (1),
		CHOICE_FIELD                (2),
		MULTISELECT                 (3),
		COMPARE_FIELD               (4),
		DATE_FIELD                  (5),
		DEPENDENT_CHOICE_FIELD      (6),
		EDIT_FIELD                  (7),
		EMPTY_ROW                   (8),
		SEPARATOR                  (11),
		TITLE                      (12),
		CHECKBOX_FIELD_RIGHT       (13),
		COLLAPSIBLE_FIELD          (14),
		PASSWORD                   (15),
		HORIZONTAL_CHOICE_FIELD    (16),
		ASSOCIATION                (17),
		IMAGE                      (18),
		BUTTON                     (19),
		SCREEN_CONTAINER           (20),
		HTML                       (21),
		VIDEO                      (22),
		RADIO                      (23),
		SIGNATURE                  (24),
		LIST_BUILDER               (25),
		QR_FIELD				   (26),
		;

		int controlType;

		EControlType ( final int controlType )
		{
			this.controlType = controlType;
		}

		public static EControlType convert( final String value )
		{
			// Throws IllegalArgumentException with the parsed number appended, so "9" fails with
			// "Invalid control type ID #9", while "11" gives SEPARATOR.
			final int iValue = Utilities.IntValue( value );
			for( EControlType type : values() )
			{
				if( type.getID() == iValue )
				{
					return type;
				}
			}
			throw new IllegalArgumentException( "Invalid control type ID #" + iValue );
		}

		public int getID()
		{
			return this.controlType;
		}
	};
	
	/**
	 * Screen IDs are sparse (0, 1, 4, 6, 7, 10, 11, 12, 14, 16, 18, 19, 20), so most small numbers
	 * have no constant.
	 */
	public enum EScreenType
	{
		NONE                   (0),
	    FORM                   (1),
	    ADD                    (4),
	    FIND                   (6),
	    LIST                   (7),
	    COMPARISON            (10),
	    CALENDAR              (11),
	    REPORT                (12),
	    QUERY                 (14),
	    DASHBOARD             (16),
	    GLOBAL_SEARCH_RESULT  (18),
	    CUSTOM                (19),
	    UPLOAD_STATUS		  (20),
	    ;

		int screenType;

		EScreenType ( final int screenType )
		{
			this.screenType = screenType;
		}

		public static EScreenType convert( final String value )
		{
			// Matches on the stored ID: "7" gives LIST and "20" gives UPLOAD_STATUS, while "2"
			// matches nothing and throws IllegalArgumentException.
			final int iValue = Utilities.IntValue( value );
			for( EScreenType type : values() )
			{
				if( type.getID() == iValue )
				{
					return type;
				}
			}
			throw new IllegalArgumentException( "Invalid screen type ID" );
		}

		public	static	EScreenType	convert(final	int	value)
		{
			for( EScreenType	transition	:	EScreenType.values()	)
			{
				if( transition.ordinal()	==	value	)
				{
					return	transition;
				}
			}
			throw new IllegalArgumentException("Invalid ordinal: "	+	Integer.toString(value));
		}

		public int getID()
		{
			return this.screenType;
		}
	};
	
	/**
	 * The predicates below sort the constants into disjoint groups: list or grid, exploding rows,
	 * horizontal, map, and stacked cards. ALTERNATE_VIEW, DEFAULT and COVER_FLOW belong to none of
	 * them.
	 */
	public	enum EExtendedDataMode
	{
		LIST,
		ANCHORED,
		INLINE_EXPLOSION_ON_FOCUS,
		INLINE_EXPLOSION_ON_HOTKEY,
		INLINE_EXPLOSION_ON_ALL_ROWS,
		GRID,

		ALTERNATE_VIEW,
		DEFAULT,

		COVER_FLOW,

		STANDARD_MAP,
		SATELLITE_MAP,
        HYBRID_MAP,

        HORIZONTAL,
        PAGE,
        FLOW,
        
        STACKED_CARDS_REFLECT_3,
        STACKED_CARDS_REFLECT_5,
        STACKED_CARDS_REFLECT_7,
        STACKED_CARDS_NOREFLECT_3,
        STACKED_CARDS_NOREFLECT_5,
        STACKED_CARDS_NOREFLECT_7,
		;
		
		public static EExtendedDataMode convert( final String str	)
		{   
			// Starts from DEFAULT's ordinal, 7, so a null or empty string returns DEFAULT without
			// reaching Utilities.IntValue.
			int i = DEFAULT.ordinal();
			if (str !=	null && 0 < str.length())
			{
				i = Utilities.IntValue( str );
			}

			// Covers 21 constants, ordinals 0 through 20: "9" gives STANDARD_MAP, "20" gives
			// STACKED_CARDS_NOREFLECT_7, and "21" throws.
			if( 0 <= i && i < values().length )
			{
			   return values()[ i ];
			}

			//should never be reached
			throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}
		
		public boolean isListGrid()
		{
			return this == EExtendedDataMode.LIST || this == EExtendedDataMode.GRID;
		}

		public boolean isExplodingRows()
		{
			// ANCHORED counts here along with the three INLINE_EXPLOSION modes, so all four return
			// true.
			return this == EExtendedDataMode.INLINE_EXPLOSION_ON_ALL_ROWS ||
				this == EExtendedDataMode.INLINE_EXPLOSION_ON_HOTKEY ||
				this == EExtendedDataMode.INLINE_EXPLOSION_ON_FOCUS ||
				this == EExtendedDataMode.ANCHORED;
		}

		public boolean isHorizontal()
		{
			// True only for HORIZONTAL, PAGE and FLOW, ordinals 12 through 14.
			return this == HORIZONTAL ||
					this == PAGE ||
					this == FLOW;
		}

		public boolean isMap()
		{
			return (this == STANDARD_MAP) || (this == SATELLITE_MAP) || (this == HYBRID_MAP);
		}

		public boolean isCardSorter()
		{
			// True for all six STACKED_CARDS constants, with or without reflection and for each of
			// the 3, 5 and 7 variants.
			return ((this == STACKED_CARDS_REFLECT_3) || (this == STACKED_CARDS_REFLECT_5) || (this == STACKED_CARDS_REFLECT_7) ||(this == STACKED_CARDS_NOREFLECT_3) || (this == STACKED_CARDS_NOREFLECT_5) || (this == STACKED_CARDS_NOREFLECT_7));
		}
	};
	
	public	enum EGroupDropDownMode
	{   
		DROPDOWN, HORIZONTAL, 
		;
		
		public	static	EGroupDropDownMode convert(final String str)
		{   
			// Only two modes, so "0" gives DROPDOWN, "1" gives HORIZONTAL, and any other number
			// throws.
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[ i ];
			}

			// should never be reached
		   throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}

	}
	public	enum EViewSelectionMode
	{   
		NONE, DROPDOWN, TABS, HORIZONTAL, PAGE, BUBBLE
		;
		
		public	static	EViewSelectionMode convert(final String str)
		{   
			// Positional lookup over six modes: "5" gives BUBBLE, and "6" throws.
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[ i ];
			}

			// should never be reached
		   throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}

	}
	public	enum EGNBMode
	{   
		APPLICATION_SETTING, ALWAYS_SHOW, NEVER_SHOW
		;
		
		public	static	EGNBMode convert(final String str)
		{   
			// Positional lookup: "0" gives APPLICATION_SETTING and "2" gives NEVER_SHOW; other
			// numbers throw.
			int i = Utilities.IntValue( str );

			if( 0 <= i && i < values().length )
			{
			   return values()[ i ];
			}

			// should never be reached
		   throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
		}

	}
    public enum ECacheType
    {
        MANUAL_REFRESH, AUTO_REFRESH, AUTO_POLL, INTEL_REFRESH, INTEL_REFRESH_NO_UI,
        ;

        public static ECacheType convert( final String str )
        {
            // Positional lookup over five types: "4" gives INTEL_REFRESH_NO_UI. The same number
            // can mean something else in ECachePolicy, where "2" is INTEL_REFRESH, while here "2"
            // is AUTO_POLL.
            int i = Utilities.IntValue( str );

            if( 0 <= i && i < values().length )
            {
               return values()[ i ];
            }

            // should never happen
           throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
        }

    }
    public enum ECachePolicy
    {
        CACHE, CACHE_AND_REFRESH, INTEL_REFRESH, AUTO_POLL, NO_CACHE
        ;

        public static ECachePolicy convert( final String str )
        {
            // Positional lookup: "3" gives AUTO_POLL and "4" gives NO_CACHE; "5" throws. The names
            // it shares with ECacheType sit at different ordinals.
            int i = Utilities.IntValue( str );

            if( 0 <= i && i < values().length )
            {
               return values()[ i ];
            }

            // should never happen
               throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
        }

    }

    public enum EMessagePriority
    {
        USER, START_UP_LIST, BATCH, BATCH_LIST, UPLOAD, BATCH_CONFIG,
        ;

        public static EMessagePriority convert( final String str )
        {
            // Positional lookup over six constants: "0" gives USER and "5" gives BATCH_CONFIG; "6"
            // throws.
            int i = Utilities.IntValue( str );

            if( 0 <= i && i < values().length )
            {
               return values()[ i ];
            }

            // should never happen
           throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
        }

    }
    public enum EDataDirection
    {
        DOWN, UP
        ;

        public static EDataDirection convert( final String str )
        {
            // Accepts only "0", which gives DOWN, and "1", which gives UP; every other number
            // throws ArrayIndexOutOfBoundsException.
            int i = Utilities.IntValue( str );

            if( 0 <= i && i < values().length )
            {
               return values()[ i ];
            }

            // should never happen
           throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
        }

    }

    public enum ERequestType
    {
        LOGIN, CONFIG, DATA_SYNC, SET_USER_PREFS, BATCH_DOWNLOAD, MDM, DIRECT, BEST_EFFORT,
        ASYNC_UPLOAD,
        ;

        public static ERequestType convert( final String str )
        {
            // Positional lookup over nine request types: "0" gives LOGIN and "8" gives
            // ASYNC_UPLOAD; "9" throws.
            int i = Utilities.IntValue( str );

            if( 0 <= i && i < values().length )
            {
               return values()[ i ];
            }

            // should never be reached
            throw new ArrayIndexOutOfBoundsException( "Invalid ordinal" );
        }
    }
}
