/*
 * Holds one schedule (daily, weekly or monthly, day numbers, HH:mm time, active flag) and decides
 * whether the current minute matches it. Backup refills it from the config and polls
 * isMatchSchedule each pass, so a match holds for the whole minute.
 */
package com.zenbetia.backup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScheduleConfig {
	public static final int DAILY = 0;
	public static final int WEEKLY = 1;
	public static final int MONTHLY = 2;

	private int _iType;
	private int[] _iDaySeqs;
	private String _strTime;
	private boolean _isActive;
	
	public ScheduleConfig() {
		
	}
	
	public int getType() {
		return _iType;
	}
	
	public void setType(int iType) {
		_iType = iType;
	}
	
	/**
	 * Both getters return -1 when no days are set or the index is out of range, so unset days
	 * never equal a calendar day.
	 */
	public int getDaySeq() {
		try {
			return _iDaySeqs[0];
		} catch (Exception e) {
			return -1;
		}
	}

	public int getDaySeq(int iIndex) {
		try {
			return _iDaySeqs[iIndex];
		} catch (Exception e) {
			return -1;
		}
	}

	public int getDaySeqCount() {
		try {
			return _iDaySeqs.length;
		} catch (Exception e) {
			return 0;
		}
	}
	
	public void setDaySeq(int iDaySeq) {
		_iDaySeqs =  new int[]{ iDaySeq };
	}
	
	/**
	 * Parses a list such as 2,4,6; a non-number throws NumberFormatException after _iDaySeqs
	 * already holds the new, partly filled array.
	 */
	public void setDaySeqs(String strDaySeq) {
    	String strDaySeqs[] = strDaySeq.split(",");
    	_iDaySeqs = new int[strDaySeqs.length];
    	for (int i = 0;i < strDaySeqs.length; i++) {
    		_iDaySeqs[i] = Integer.parseInt(strDaySeqs[i]);
    	}
	}
	
	public String getTime() {
		return _strTime;
	}
	
	public void setTime(String strTime) {
		_strTime = strTime;
	}
	
	public void setActive(boolean isActive) {
		_isActive = isActive;
	}
	
	public boolean isActive() {
		return _isActive;
	}
	
	public boolean isMatchSchedule() {
        GregorianCalendar current = new GregorianCalendar();
        String strTime = (new SimpleDateFormat("HH:mm")).format(current.getTime());
        // Finds the current month's last day; Calendar.MONTH counts from 0, so case 1 is February.
        int iLastDay = 31;
        int iToday = current.get(Calendar.DAY_OF_MONTH);
        int iDayOfWeek = current.get(Calendar.DAY_OF_WEEK);
        switch(current.get(Calendar.MONTH)) {
        	case 1://2月
        		if (current.isLeapYear(current.get(Calendar.YEAR))) {
        			iLastDay = 29;
        		} else {
        			iLastDay = 28;
        		}
        		break;
        	case 3://4月
        	case 5://6月
        	case 8://9月
        	case 10://11月
        		iLastDay = 30;
        		break;
        }
        switch (getType()) {
			case DAILY://每日
				return strTime.equals(getTime());
			// Weekly days use Calendar.DAY_OF_WEEK numbering, 1 for Sunday through 7 for Saturday.
			case WEEKLY://每週
				for(int i=0;i<getDaySeqCount();i++) {
					if (iDayOfWeek == getDaySeq(i)) {
						if (strTime.equals(getTime())) {
							return true;
						}
					}
				}
				return false;
			case MONTHLY://每月
				// Monthly uses only the first day number. A day past this month's end, such as 31
				// in April (last day 30), skips the day test, so the time alone decides on each
				// day of that month.
				if (getDaySeq() <= iLastDay && getDaySeq() != iToday) {
					return false;
				} else {
					return strTime.equals(getTime());
				}
		}
        // Any other type never matches.
        return false;
	}
}
