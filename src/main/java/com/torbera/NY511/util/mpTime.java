/*
 * Converts between Java milliseconds and a tick count of 10000 ticks per millisecond counted from
 * a fixed offset, correcting for the device time zone where local wall-clock values are involved.
 * It also builds SimpleDateFormat instances from format strings written with other token letters,
 * including a "fmtSmartTime" form that picks a pattern by how near the value is to today. It
 * supplies start-of-period calendars and in-place field additions.
 */
package com.torbera.NY511.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class mpTime
{
	/**
	 * Added after dividing ticks by 10000 and subtracted before multiplying by 10000, so the two
	 * plain conversions invert each other apart from the truncated sub-millisecond remainder.
	 */
	public static final long timeDifferenceTicks = -62135596800000L;
	
	public static DateFormat getDisplayDateFormat(String format, Calendar value)
	{
		DateFormat tempDateFormat = null;
		
		if (format.startsWith("fmtSmartTime"))
		{
			// "fmtSmartTime|A|B|C" splits into four parts. Part 1 is used for a value today, part
			// 2 for any other day of the current year (past or future), and part 3 for any other
			// year. Any other part count leaves the whole string as the pattern.
			String[] timeFormats = format.split("\\|");
			Calendar begOfToday = GetStartOfCurrentDay();
			Calendar begOfTomorrow = (Calendar)begOfToday.clone();
			begOfTomorrow.add(Calendar.DAY_OF_MONTH, 1);
			Calendar begOfYear = GetStartOfCurrentYear();
			Calendar begOfNextYear = (Calendar)begOfYear.clone();
			begOfNextYear.add(Calendar.YEAR, 1);
			if (timeFormats.length == 4)
				if (value.after(begOfToday)||value.equals(begOfToday))
					if (value.after(begOfNextYear)||value.equals(begOfNextYear))
						format = timeFormats[3];
					else
					if (value.after(begOfTomorrow)||value.equals(begOfTomorrow))
						format = timeFormats[2];
					else
						format = timeFormats[1];
				else
					if (value.after(begOfYear)||value.equals(begOfYear))
						format = timeFormats[2];
					else
						format = timeFormats[3];
		}
		
		// Maps tokens to SimpleDateFormat letters. "dddd" must be replaced before "ddd", or it
		// would become "Ed". The letters f, F, z and g are removed wherever they appear. For
		// example, "dddd h:mm tt" becomes "EEEE h:mm aa".
		format = format.replace("dddd", "EEEE").replace("ddd", "E").replace("tt", "aa").replace("t", "a").replace("f", "").replace("F", "").replace("z", "").replace("g", "");
		try
		{
			tempDateFormat = new SimpleDateFormat(format);
		}
		catch (Exception e) {  }
		
		// A pattern that SimpleDateFormat rejects, or one that the replacements emptied, falls
		// back to the locale default.
		if (tempDateFormat == null || format.length() == 0)
		{
			PyxisLog.e("Pyxis", "Unknown format: " + format);
			tempDateFormat = getDefaultFormat();
		}
		
		return tempDateFormat;
	}
	
	public static DateFormat getDefaultFormat()
	{
		return SimpleDateFormat.getInstance();
	}
	
	public static long convertTicksToMilliseconds(long ticks)
	{
		// Integer division drops any sub-millisecond ticks, truncating toward zero.
		return (ticks / 10000) + timeDifferenceTicks;
	}
	
	public static long convertTicksToMillisecondsGMT(long ticks)
	{
		long millis = convertTicksToMilliseconds(ticks);
		// Treats the ticks as local wall-clock time and subtracts that zone's offset to get a UTC
		// instant.
		return millis - getDeviceTimezoneOffsetAtDateLocalTime(millis);
	}
	
	public static long getDeviceTimezoneOffsetAtDateLocalTime(long milliIn)
	{
		// The first lookup treats the local value as if it were UTC. Shifting by that offset lands
		// near the real instant, so the second lookup picks the correct side of a daylight-saving
		// change. For example, at UTC-5 the first offset is -18000000, so the second lookup is
		// made 5 hours later.
		long firstOffset = getMilliOffsetUnsafeAtDate(milliIn);
		long secondOffset = getMilliOffsetUnsafeAtDate(milliIn - firstOffset);
		return secondOffset; // assumes first attempt may be in DST or out and second attempt will be correct
	}
	
	public static long getDeviceTimezoneOffsetAtDateGMT(long milliIn)
	{
		long firstOffset = getMilliOffsetUnsafeAtDate(milliIn);
		return firstOffset;
	}
	
	private static long getMilliOffsetUnsafeAtDate(long milliIn) {
		
		return TimeZone.getDefault().getOffset(milliIn);
	}

	public static long convertMillisecondsToTicks(long milliseconds)
	{
		return (milliseconds - timeDifferenceTicks) * 10000;
	}
	
	public static long convertMillisecondsToTicksGMT(long milliseconds)
	{
		// Adds the offset from the two-step lookup before converting, yielding wall-clock ticks.
		long realMsecs = milliseconds + getDeviceTimezoneOffsetAtDateLocalTime(milliseconds);
		return convertMillisecondsToTicks(realMsecs);
		}
	
	public static long getTimeInTicks(Calendar cal)
	{
		// The calendar's instant is already UTC, so one lookup is enough. The result is local
		// wall-clock time expressed in ticks.
		long offsetInMillis = getDeviceTimezoneOffsetAtDateGMT(cal.getTimeInMillis());
		return mpTime.convertMillisecondsToTicks(cal.getTimeInMillis() + offsetInMillis);
	}
	
	public static long getTimeInTicks(long milliSeconds) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(milliSeconds);
		cal.setTimeZone(TimeZone.getDefault());
		return getTimeInTicks(cal);
	}

	public static Calendar GetStartOfCurrentQuarter()
	{
		Calendar cal = new GregorianCalendar();
		// MONTH is zero-based, and each case snaps to the first month of its quarter; for example,
		// May (4) becomes April (3).
		switch (cal.get(Calendar.MONTH))
		{
		case 0:
		case 1:
		case 2:
			cal.set(Calendar.MONTH, 0);
			break;
		case 3:
		case 4:
		case 5:
			cal.set(Calendar.MONTH, 3);
			break;			
		case 6:
		case 7:
		case 8:
			cal.set(Calendar.MONTH, 6);
			break;
		case 9:
		case 10:
		case 11:
			cal.set(Calendar.MONTH, 9);
			break;			
		}
		cal.set(Calendar.DAY_OF_MONTH, 1); 	
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static Calendar GetStartOfCurrentYear()
	{
		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static Calendar GetStartOfCurrentMonth()
	{
		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static Calendar GetStartOfCurrentWeek()
	{
		Calendar cal = new GregorianCalendar();
		// DAY_OF_WEEK is 1 for Sunday, so this steps back to Sunday. A day of 0 or less rolls into
		// the previous month because GregorianCalendar is lenient by default; for example, Tuesday
		// the 2nd gives 0, the last day of the previous month.
		cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - (cal.get(Calendar.DAY_OF_WEEK) - 1));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static Calendar GetStartOfCurrentDay()
	{
		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * These add methods change value in place, and negative counts move it backward.
	 */
	public static void AddDays(Calendar value, int parseInt)
	{
		value.add(Calendar.DAY_OF_MONTH, parseInt);
	}

	/**
	 * A week is added as 7 days.
	 */
	public static void AddWeeks(Calendar value, int parseInt)
	{
		value.add(Calendar.DAY_OF_MONTH, parseInt * 7);		
	}

	/**
	 * Calendar.add clamps the day when the target month is shorter, so January 31 plus one month
	 * gives the last day of February.
	 */
	public static void AddMonths(Calendar value, int parseInt)
	{
		value.add(Calendar.MONTH, parseInt);		
	}

	/**
	 * A quarter is added as three months, with the same end-of-month clamping.
	 */
	public static void AddQuarters(Calendar value, int parseInt)
	{
		value.add(Calendar.MONTH, parseInt * 3);		
	}

	public static void AddYears(Calendar value, int parseInt)
	{
		value.add(Calendar.YEAR, parseInt);		
	}

	public static void AddHours(Calendar value, int parseInt)
	{
		value.add(Calendar.HOUR_OF_DAY, parseInt);		
	}

	public static void AddMinutes(Calendar value, int parseInt)
	{
		value.add(Calendar.MINUTE, parseInt);		
	}

	public static void AddSeconds(Calendar value, int parseInt)
	{
		value.add(Calendar.SECOND, parseInt);		
	}
}
