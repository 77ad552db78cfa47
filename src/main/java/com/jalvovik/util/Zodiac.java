/*
 * Maps a birth day and month to a sign by comparing the day with that month's last day for its
 * opening sign.
 */
package com.jalvovik.util;

/**
 * Sign of a birth date, with the same day limits as the sign-up screen.
 */
public class Zodiac {

	// Last day of each month that still belongs to the sign starting the month.
	private static final int[] LAST_DAY = { 19, 18, 20, 19, 20, 20, 22, 22, 22, 22, 21, 21 };

	// Sign starting each month; the sign after a month's last day is the next entry.
	private static final String[] SIGNS = { "Capricorn", "Aquarius", "Pisces", "Aries", "Taurus",
			"Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn" };

	/**
	 * Takes a "ddMMyyyy" date (the year is not used, so "0000" is fine) and gives the sign
	 * name, spelled as on the forecast screen.
	 */
	public static String getZodiac(String date) {
		int day = Integer.parseInt(date.substring(0, 2));
		int month = Integer.parseInt(date.substring(2, 4));
		// Example: 21 March gives 21 > 20, so SIGNS[3], Aries. 25 December gives SIGNS[12],
		// Capricorn, which is why SIGNS has thirteen entries. A month outside 01 to 12 throws.
		if (day <= LAST_DAY[month - 1])
			return SIGNS[month - 1];
		return SIGNS[month];
	}
}
