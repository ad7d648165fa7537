/*
 * Formats either the current moment or a given Calendar with a SimpleDateFormat pattern, and
 * compares dates by comparing their formatted text, so the pattern decides how fine the match is.
 */
package com.apps.oneplansoftware.oneplan;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateFormatter2 {

	/**
	 * Formats now with the same pattern and compares the text, so a date written in another
	 * pattern or with other padding gives false.
	 */
	public boolean matchesNow(String format, String date) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		if (sdf.format(cal.getTime()).equals(date)) {
			return true;
		}
		return false;
	}

	/**
	 * The two times match only if their text matches; for example "dd/MM/yyyy" ignores the time of
	 * day, while "HH:mm" would compare clock times and not days.
	 */
	public boolean isSameDayAs(String format,Calendar compareDay)
	{
		Calendar nowTime = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String s1 = sdf.format(compareDay.getTime());
		String s2 = sdf.format(nowTime.getTime());

		if(s1.equals(s2)){
			return true;
		}else{
			return false;
		}
	}

	public String formatDate(String format,Calendar date){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date.getTime());
	}

	public String formatNow(String format){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(cal.getTime());
	}

}
