/*
 * Checks the friends' birthday store on a fresh database for each test. getAllRecords runs from
 * today round the year, with a title on each group's first row. selectBirthLast10Records gives
 * flat rows with group codes and "Day, dd" labels. getFriendBirthdayYear tells whether a year was
 * stored. Dates are built from the current date, so some checks run only on days when their dates
 * fall in this month.
 */
package com.jalvovik.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvovik.messages.BdayBean;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

	private static String two(int n) {
		// Zero-padded to two digits, as the tests store days and months. Locale.US keeps the
		// digits ASCII.
		return String.format(Locale.US, "%02d", n);
	}

	@Test
	public void allRecordsRunFromTodayWithGroupHeadersAndWrapAround() {
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		Calendar today = Calendar.getInstance();
		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		int m = today.get(Calendar.MONTH) + 1;
		// These are the 1-based months after and before m, wrapping at the year's end. For m = 12,
		// next = 12 % 12 + 1 = 1; for m = 1, prev = 11 % 12 + 1 = 12.
		int next = m % 12 + 1, prev = (m + 10) % 12 + 1;
		// Inserted out of order: the query sorts by month and day, then wraps at today.
		dh.insert("prev", "Earlier", "15", two(prev), "1970");
		dh.insert("next", "Later", "15", two(next), null);
		dh.insert("tom", "Tomorrow", two(tomorrow.get(Calendar.DAY_OF_MONTH)), two(tomorrow.get(Calendar.MONTH) + 1), null);
		dh.insert("today", "Today", two(today.get(Calendar.DAY_OF_MONTH)), two(m), "1985");

		List<String> ids = new ArrayList<>(), names = new ArrayList<>(), titles = new ArrayList<>();
		for (BdayBean b : dh.getAllRecords()) {
			ids.add(b.getId());
			names.add(b.getSName());
			titles.add(b.getTitle());
		}
		// The previous month comes last because its date has passed this year, so it is almost a
		// year away.
		assertEquals(Arrays.asList("today", "tom", "next", "prev"), ids);
		assertEquals(Arrays.asList("Today", "Tomorrow", "Later", "Earlier"), names);
		// Next month's group is "Next Month", except January seen from December (a later year's
		// month, titled by its name). Tomorrow on the 1st falls in that group and takes its title.
		boolean sameMonth = tomorrow.get(Calendar.MONTH) + 1 == m;
		String nextTitle = m < 12 ? "Next Month" : "January";
		String prevTitle = new DateFormatSymbols(Locale.ENGLISH).getMonths()[prev - 1];
		// When tomorrow lies in another month, the Later row shares its group, so that row has no
		// title of its own (null).
		assertEquals(Arrays.asList("Today", sameMonth ? "Tomorrow" : nextTitle, sameMonth ? nextTitle : null, prevTitle), titles);
		assertEquals("Today", dh.getAllRecords().get(0).copy().getTitle());
	}

	/** Weekday name as the list shows it: "Sun" to "Sat". */
	private static String weekday(Calendar c) {
		// getShortWeekdays is indexed by Calendar's day constants (SUNDAY = 1), so DAY_OF_WEEK
		// indexes it directly.
		return new DateFormatSymbols(Locale.ENGLISH).getShortWeekdays()[c.get(Calendar.DAY_OF_WEEK)];
	}

	@Test
	public void weekGroupsRunSundayToSaturdayAndEachBirthdayShowsItsOwnWeekday() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// Today is a different weekday in one of these zones a day apart at least.
			for (String id : new String[] { "Etc/GMT+12", "Etc/GMT-14" }) {
				// Etc zone signs are inverted: Etc/GMT+12 is twelve hours behind UTC and
				// Etc/GMT-14 is fourteen hours ahead. Being 26 hours apart, their dates always
				// differ.
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
				// The second zone's pass would otherwise see the rows left by the first.
				dh.deleteAll();
				Calendar today = Calendar.getInstance();
				// Days left until Saturday. For example, on a Wednesday (4) it is 7 − 4 = 3.
				int toSaturday = Calendar.SATURDAY - today.get(Calendar.DAY_OF_WEEK);
				// From the day after tomorrow to two weeks on, within this month.
				List<String> codes = new ArrayList<>(), days = new ArrayList<>(), titles = new ArrayList<>();
				// Starting at 2 keeps today and tomorrow, which have groups of their own, out of
				// this check.
				for (int k = 2; k <= 15; k++) {
					Calendar c = (Calendar) today.clone();
					c.add(Calendar.DAY_OF_MONTH, k);
					if (c.get(Calendar.MONTH) != today.get(Calendar.MONTH))
						break;
					dh.insert("k" + k, "Friend", two(c.get(Calendar.DAY_OF_MONTH)), two(c.get(Calendar.MONTH) + 1), null);
					// The expected group code is "000" through this Saturday, "0000" through the
					// next Saturday, then "00000". For example, on a Wednesday, k = 2 to 3 give
					// "000", 4 to 10 give "0000", and 11 to 15 give "00000".
					String code = k <= toSaturday ? "000" : k <= toSaturday + 7 ? "0000" : "00000";
					// Only a group's first row carries a title, so a code already seen gives null.
					titles.add(codes.contains(code) ? null : code.length() == 3 ? "This Week" : code.length() == 4 ? "Next Week" : "This Month");
					codes.add(code);
					days.add(weekday(c) + ", " + two(c.get(Calendar.DAY_OF_MONTH)));
				}
				// The paged list gives each row's group code; the full list titles each group's first row.
				List<String> rows = dh.selectBirthLast10Records(1, 100);
				List<BdayBean> all = dh.getAllRecords();
				for (int i = 0; i < codes.size(); i++) {
					assertEquals(id + " " + days.get(i), codes.get(i), rows.get(i * 5 + 3));
					assertTrue(id + " " + rows.get(i * 5 + 2), rows.get(i * 5 + 2).startsWith(days.get(i)));
					assertEquals(id + " " + days.get(i), titles.get(i), all.get(i).getTitle());
					assertTrue(id + " " + all.get(i).getName(), all.get(i).getName().startsWith(days.get(i)));
				}
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aPageCountsTheDaysAlreadyPastThisMonth() {
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		Calendar later = Calendar.getInstance(), past = Calendar.getInstance();
		later.add(Calendar.MONTH, 1);
		past.add(Calendar.DAY_OF_MONTH, -1);
		// On the 1st no day of this month is past.
		if (past.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)) {
			dh.insert("later", "Later", two(later.get(Calendar.DAY_OF_MONTH)), two(later.get(Calendar.MONTH) + 1), null);
			dh.insert("past", "Past", two(past.get(Calendar.DAY_OF_MONTH)), two(past.get(Calendar.MONTH) + 1), null);
			// Rows count from 2: "later" is 2 and "past", a year away, is 3.
			assertEquals("past", dh.selectBirthLast10Records(3, 3).get(0));
		}
	}

	@Test
	public void laterThisMonthIsTitledThisMonthAndPastDaysByTheMonthsName() {
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		// The Sunday after next week; on days when it falls in the next month there is no such date.
		Calendar later = Calendar.getInstance();
		int m = later.get(Calendar.MONTH);
		// Moving 15 − DAY_OF_WEEK days on reaches the Sunday after next: 11 days from a Wednesday
		// (4), or 14 from a Sunday.
		later.add(Calendar.DAY_OF_MONTH, 15 - later.get(Calendar.DAY_OF_WEEK));
		if (later.get(Calendar.MONTH) == m) {
			dh.insert("later", "Later", two(later.get(Calendar.DAY_OF_MONTH)), two(m + 1), null);
			assertEquals("This Month", dh.getAllRecords().get(0).getTitle());
		}
		// Two days past in this month is a year away, last in the list (none on the 1st and 2nd).
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -2);
		if (past.get(Calendar.MONTH) == m) {
			dh.insert("past", "Past", two(past.get(Calendar.DAY_OF_MONTH)), two(m + 1), null);
			List<BdayBean> all = dh.getAllRecords();
			assertEquals("past", all.get(all.size() - 1).getId());
			// getMonths is 0-based like Calendar.MONTH, so index m is this month's name.
			assertEquals(new DateFormatSymbols(Locale.ENGLISH).getMonths()[m], all.get(all.size() - 1).getTitle());
		}
	}

	@Test
	public void birthYearKnownOnlyWhenStored() {
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		dh.insert("with", "With Year", "10", "05", "1990");
		dh.insert("without", "No Year", "11", "06", null);
		// Expected true only when a year was stored. A null year and an unknown id both give
		// false.
		assertTrue(dh.getFriendBirthdayYear("with"));
		assertFalse(dh.getFriendBirthdayYear("without"));
		assertFalse(dh.getFriendBirthdayYear("unknown"));
	}
}
