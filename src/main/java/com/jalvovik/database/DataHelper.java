/*
 * Stores birthdays in a local SQLite table whose uid, birthday, day, month and year columns all
 * hold text, and turns the rows into flat string lists and BdayBean lists for display. The
 * constructor or openme opens a writable database through the nested SQLiteOpenHelper and compiles
 * the insert statement, which insert then reuses. Most readers run one unfiltered query ordered by
 * month and day and then filter the rows in Java against today's date from java.util.Date. Several
 * readers split the rows into those from today to the end of the year and those earlier in the
 * year, label each row with a group code and a day string from buildBirthdayString, and
 * getAllRecords turns that list into titled beans. selectBirthDayMonth, selectBirthDayToday and
 * testAccount close the database when they finish, so getAllRecords reopens it through openme; the
 * other readers use the handle as it is.
 */
package com.jalvovik.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalvovik.astro.BdayListActivity;
import com.jalvovik.messages.BdayBean;
import com.jalvovik.util.LogSnap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every method shares one database handle and one compiled insert. The Date-based readers take the
 * month as getMonth()+1 and the day as getDate(), so both compare directly with the 1-to-12 month
 * and day numbers stored in the table.
 */
public class DataHelper {
	
	public static DataHelper CONNECTION=null;
   
	private static final String DATABASE_NAME = "jalvovik.db";
    /**
     * Raising this value makes OpenHelper.onUpgrade drop and recreate the table, which loses every
     * stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "birthdayfb";
    /**
     * Kept so that getAllRecords can hand it to openme when it has to reopen the database.
     */
    private Context context;
   
    /**
     * openme replaces this handle. The methods that close it leave insertStmt bound to the closed
     * connection until openme runs again.
     */
    private SQLiteDatabase db;
    private SQLiteStatement insertStmt;
    /**
     * The five placeholders are bound by position in insert. The id primary key column is left
     * out, so SQLite assigns it.
     */
    private static final String INSERT = "insert into birthdayfb(uid,birthday,day,month,year) values (?,?,?,?,?)";
   
    /**
     * Opens or creates the database and compiles the insert. If either step throws, any handle
     * already opened is closed and both steps are tried once more; a second failure propagates to
     * the caller.
     */
    public DataHelper(Context context) {
    	try{
    		  this.context = context;
    		  OpenHelper openHelper = new OpenHelper(this.context);
    		  this.db = openHelper.getWritableDatabase();
    		  this.insertStmt = this.db.compileStatement(INSERT); 
    	}catch (Exception e) {
    		if (this.db != null)
    			this.db.close();
    		  this.context = context;
    		  OpenHelper openHelper = new OpenHelper(this.context);
    		  this.db = openHelper.getWritableDatabase();
    		  this.insertStmt = this.db.compileStatement(INSERT);
		}
    }
    
    public void open(){
    	if (!db.isOpen()) {
			db.isOpen();
		} 
    }
    
    /**
     * Closes only an open handle, so a second call does nothing.
     */
    public void close(){
    	if (db.isOpen()) {
			db.close();
		} 
    }
    
    /**
     * Binds every column as text, so day, month and year keep whatever form the caller passes.
     * bindString rejects null, so a null year is stored as "0000", the marker that
     * getFriendBirthdayYear checks. Returns the new row id from executeInsert, or -1 if the insert
     * failed.
     */
    public long insert(String Uid,String BirDay,String d,String m,String y) {
        this.insertStmt.bindString(1, Uid);
        this.insertStmt.bindString(2, BirDay);
        this.insertStmt.bindString(3, d);
        this.insertStmt.bindString(4, m);
        if (y==null) {
        	this.insertStmt.bindString(5, "0000");	
		} else {
			this.insertStmt.bindString(5, y);
		}
        return this.insertStmt.executeInsert();
    }

    /**
     * Deletes every row, but only while the database is open; on a closed database it leaves the
     * table unchanged and raises no error.
     */
    public void deleteAll() {
    	if (db.isOpen()) {
    		db.delete(TABLE_NAME, null, null);
		}
    }
    
    /**
     * Opens the database again with the given context and recompiles insertStmt against the new
     * connection, replacing both handles. getAllRecords calls it after another reader has closed
     * the database.
     */
    public void openme(Context context){
    	try{
  		  this.context = context;
  		  OpenHelper openHelper = new OpenHelper(this.context);
  		  this.db = openHelper.getWritableDatabase();
  		  this.insertStmt = this.db.compileStatement(INSERT); 
  	}catch (Exception e) {
  		this.db.close();
  		  this.context = context;
  		  OpenHelper openHelper = new OpenHelper(this.context);
  		  this.db = openHelper.getWritableDatabase();
  		  this.insertStmt = this.db.compileStatement(INSERT);
		}
    }
    
    /**
     * Returns a flat list with five entries per row, read from positions 0 to 4 of the projection,
     * in month-then-day order. An empty table gives an empty list.
     */
    public List<String> selectAll() {
        List<String> list = new ArrayList<String>();
        Cursor cursor = this.db.query(TABLE_NAME, new String[] { "uid", "birthday", "day", "month", "month","year" }, 
        							null, null, null, null, "month, day asc");
        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(0));
                list.add(cursor.getString(1));
                list.add(cursor.getString(2));
                list.add(cursor.getString(3));
                list.add(cursor.getString(4));
            } while (cursor.moveToNext());
        }
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }    

    /**
     * Returns one page of records, five entries each: uid, birthday, the weekday-and-day string, a
     * group code and the month name. Rows from today to the end of the year come first, then rows
     * earlier in the year, and one counter numbers them across both passes. The counter starts at
     * 1 and is raised before the range test, so the first matching row gets 2, and lIndex 2 with
     * hIndex 11 returns the first ten rows.
     */
    public synchronized List<String> selectBirthLast10Records(int lIndex, int hIndex) {
    	
        List<String> listOne = new ArrayList<String>();
    	List<String> listTwo = new ArrayList<String>();
        
        Date date = new Date();
        int month = date.getMonth()+1;
        int day = date.getDate();
        int dayNumber = date.getDay();
        
        Cursor cursor = this.db.query(TABLE_NAME, new String[] { "uid", "birthday", "day", "month" }, 
        		null, null, null, null, "month, day asc");
    	// This is the number of rows in the whole table, not the size of the page returned.
    	BdayListActivity.TOTAL_RECORDS = cursor.getCount();
    	
    	int count = 1;
    	
    	// listOne: birthdays from today to the end of the year, listTwo: the rest
        if (cursor.moveToFirst()) {
            do {
            	// A month at or after this one with a day not before today's day. This covers the
            	// rest of this month from today, plus the same or later days of later months; the
            	// else branch adds the earlier days of later months.
            	if (Integer.parseInt(cursor.getString(3))>=month) {
            		if (day<=Integer.parseInt(cursor.getString(2))) {
            			count++;
    					if ((lIndex<=count)&&(count<=hIndex)) {
            					listOne.add(cursor.getString(0));//id
            					listOne.add(cursor.getString(1));//birthdate
                        		// weekdayOf with 0 uses this year, because these dates have not
                        		// passed yet.
                        		listOne.add(buildBirthdayString(weekdayOf(cursor, 0), cursor.getString(2), cursor.getString(3)));
                        		// Days since the last Saturday. With today Wednesday the 15th, resWeek
                        		// is 4, so "this week" is the 12th to the 18th (Sunday to
                        		// Saturday) and "next week" is the 19th to the 25th.
                        		int resWeek = dayNumber+1;
                        		int dayNbr = Integer.parseInt(cursor.getString(2)), monNbr = Integer.parseInt(cursor.getString(3));
    							// The group is carried by the length of the run of zeros, not its
    							// text: 1 today, 2 tomorrow, 3 this week, 4 next week, 5 this
    							// month, 6 next month and 7 for any other month.
    							if (day==dayNbr && month==monNbr) {//Today
    								listOne.add("0");
    							} 
    							else if (day+1==dayNbr && month==monNbr) {//Tomorrow
    								listOne.add("00");
    							} 
    							else if (day>7 && (day-resWeek)+1<=dayNbr && dayNbr <=(day-resWeek)+7 && month==monNbr) {//This week
    								listOne.add("000");
    							} 
    							else if (day<=7 && day<dayNbr && dayNbr <=day+7-resWeek && month==monNbr) {//This week
    								listOne.add("000");
    							} 
    							else if (((day-resWeek)+1+7<=dayNbr) && (dayNbr <=(day-resWeek)+7+7) && month==monNbr) {//Next week
    								listOne.add("0000");
    							} 
    							else if ((day-resWeek)+7+7<dayNbr && monNbr==month) {//This month
    								listOne.add("00000");
    							} 
    							else if (monNbr>month && monNbr==month+1) {//Next month
    								listOne.add("000000");
    							}
    							else {
    								listOne.add("0000000");
    							}
    							listOne.add(getMonthString(monNbr));
    					}
        			}else{
        				// Reached for rows whose day is before today's day. Only rows in a later
        				// month belong to this pass; the rest are handled by the second pass.
        				if (Integer.parseInt(cursor.getString(3))>month) {
            				count++;
            				if ((lIndex<=count)&&(count<=hIndex)) {
            					listOne.add(cursor.getString(0));//id
            					listOne.add(cursor.getString(1));//birthdate
                        		listOne.add(buildBirthdayString(weekdayOf(cursor, 0), cursor.getString(2), cursor.getString(3)));
                        		int resWeek = dayNumber+1;
                        		int dayNbr = Integer.parseInt(cursor.getString(2)), monNbr = Integer.parseInt(cursor.getString(3));
    							if (day==dayNbr && month==monNbr) {//Today
    								listOne.add("0");
    							} 
    							else if (day+1==dayNbr && month==monNbr) {//Tomorrow
    								listOne.add("00");
    							} 
    							else if (day>7 && (day-resWeek)+1<=dayNbr && dayNbr <=(day-resWeek)+7 && month==monNbr) {//This week
    								listOne.add("000");
    							} 
    							else if (day<=7 && day<dayNbr && dayNbr <=day+7-resWeek && month==monNbr) {//This week
    								listOne.add("000");
    							} 
    							else if (((day-resWeek)+1+7<=dayNbr) && (dayNbr <=(day-resWeek)+7+7) && month==monNbr) {//Next week
    								listOne.add("0000");
    							} 
    							else if ((day-resWeek)+7+7<dayNbr && monNbr==month) {//This month
    								listOne.add("00000");
    							} 
    							else if (monNbr>month && monNbr==month+1) {//Next month
    								listOne.add("000000");
    							} 
    							else {
    								listOne.add("0000000");
    							}
    							listOne.add(getMonthString(monNbr));
            				}
            				
            			}
        			}
            	}
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // The second pass repeats the query to collect dates that have already passed this year.
        // count carries on from the first pass, so paging runs straight across both parts.
        cursor = this.db.query(TABLE_NAME, new String[] { "uid", "birthday", "day", "month" }, 
        		null,
    			null, null, null, "month, day asc");

    	if (cursor.moveToFirst()) {
    		do {
    			// Every row from an earlier month ends with code 7, because each test before the
    			// else needs the same month or the month right after it.
    			if (Integer.parseInt(cursor.getString(3))<month) {
    				count++;
    				if ((lIndex<=count)&&(count<=hIndex)) {
    					listTwo.add(cursor.getString(0));//id
    					listTwo.add(cursor.getString(1));//birthdate
                		// weekdayOf with 1 uses next year, when these birthdays next fall.
                		listTwo.add(buildBirthdayString(weekdayOf(cursor, 1), cursor.getString(2), cursor.getString(3)));
                		int resWeek = dayNumber+1;
                		int dayNbr = Integer.parseInt(cursor.getString(2)), monNbr = Integer.parseInt(cursor.getString(3));
    					if (day==dayNbr && month==monNbr) {//Today
    						listTwo.add("0");
    					} 
    					else if (day+1==dayNbr && month==monNbr) {//Tomorrow
    						listTwo.add("00");
    					} 
    					else if (day>7 && (day-resWeek)+1<=dayNbr && dayNbr <=(day-resWeek)+7 && month==monNbr) {//This week
    						listTwo.add("000");
    					} 
    					else if (day<=7 && day<dayNbr && dayNbr <=day+7-resWeek && month==monNbr) {//This week
    						listTwo.add("000");
    					} 
    					else if (((day-resWeek)+1+7<=dayNbr) && (dayNbr <=(day-resWeek)+7+7) && month==monNbr) {//Next week
    						listTwo.add("0000");
    					} 
    					else if ((day-resWeek)+7+7<dayNbr && monNbr==month) {//This month
    						listTwo.add("00000");
    					} 
    					else if (monNbr>month && monNbr==month+1) {//Next month
    						listTwo.add("000000");
    					} 
    					else {
    						listTwo.add("0000000");
    					}
    					listTwo.add(getMonthString(monNbr));
    				}
    				
    			}else if (Integer.parseInt(cursor.getString(3))==month) {
					// Days before today in this month; today itself was already taken by the first
					// pass.
					if (day>Integer.parseInt(cursor.getString(2))) {
						count++;
						if ((lIndex<=count)&&(count<=hIndex)) {
								listTwo.add(cursor.getString(0));//id
								listTwo.add(cursor.getString(1));//birthdate
		                		listTwo.add(buildBirthdayString(weekdayOf(cursor, 1), cursor.getString(2), cursor.getString(3)));
		                		int resWeek = dayNumber+1;
		                		int dayNbr = Integer.parseInt(cursor.getString(2)), monNbr = Integer.parseInt(cursor.getString(3));
		    					if (day==dayNbr && month==monNbr) {//Today
		    						listTwo.add("0");
		    					} 
		    					else if (day+1==dayNbr && month==monNbr) {//Tomorrow
		    						listTwo.add("00");
		    					} 
		    					else if (day>7 && (day-resWeek)+1<=dayNbr && dayNbr <=(day-resWeek)+7 && month==monNbr) {//This week
		    						listTwo.add("000");
		    					} 
		    					else if (day<=7 && day<dayNbr && dayNbr <=day+7-resWeek && month==monNbr) {//This week
		    						listTwo.add("000");
		    					} 
		    					else if (((day-resWeek)+1+7<=dayNbr) && (dayNbr <=(day-resWeek)+7+7) && month==monNbr) {//Next week
		    						listTwo.add("0000");
		    					} 
		    					else if ((day-resWeek)+7+7<dayNbr && monNbr==month) {//This month
		    						listTwo.add("00000");
		    					} 
		    					else if (monNbr>month && monNbr==month+1) {//Next month
		    						listTwo.add("000000");
		    					} 
		    					else {
		    						listTwo.add("0000000");
		    					}
		    					listTwo.add(getMonthString(monNbr));
						}
						
					}
				}
    		} while (cursor.moveToNext());
    	}

    	if (cursor != null && !cursor.isClosed()) {
    		cursor.close();
    	}

    	// Upcoming rows come first, then the rows that have passed, so the list runs from today to
    	// the end of the year and then from January up to yesterday.
    	listOne.addAll(listTwo);
        return listOne;
    }
    
    /**
     * Uses the same split and order as selectBirthLast10Records, but without paging, group codes
     * or month names, so each row gives three entries: uid, birthday and the formatted day.
     */
    public List<String> selectBirthLast10RecordsAll(int lIndex, int hIndex) {
        List<String> listOne = new ArrayList<String>();
    	List<String> listTwo = new ArrayList<String>();
        
        Date date = new Date();
        int month = date.getMonth()+1;
        int day = date.getDate();
        int dayNumber = date.getDay();
        
        Cursor cursor = this.db.query(TABLE_NAME, new String[] { "uid", "birthday", "day", "month" }, 
        		null, null, null, null, "month, day asc");
    	BdayListActivity.TOTAL_RECORDS = cursor.getCount();
    	
    	int count = 1;
    	
        if (cursor.moveToFirst()) {
            do {
            	// The else-if adds the earlier days of later months, so this pass takes every date
            	// from today to the end of the year.
            	if (Integer.parseInt(cursor.getString(3))>=month) {
            		if (day<=Integer.parseInt(cursor.getString(2))) {
            			count++;
            			listOne.add(cursor.getString(0));//id
            			listOne.add(cursor.getString(1));//birthdate
                		listOne.add(buildBirthdayString(weekdayOf(cursor, 0), cursor.getString(2), cursor.getString(3)));
        			}else if (Integer.parseInt(cursor.getString(3))>month) {
        				count++;
        				listOne.add(cursor.getString(0));//id
        				listOne.add(cursor.getString(1));//birthdate
                		listOne.add(buildBirthdayString(weekdayOf(cursor, 0), cursor.getString(2), cursor.getString(3)));
        			}
            	}
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        cursor = this.db.query(TABLE_NAME, new String[] { "uid", "birthday", "day", "month" }, 
        		null,
    			null, null, null, "month, day asc");

    	if (cursor.moveToFirst()) {
    		do {
    			// Earlier months first, then the days of this month before today; both get their
    			// weekday from next year.
    			if (Integer.parseInt(cursor.getString(3))<month) {
    				count++;
    				listTwo.add(cursor.getString(0));//id
    				listTwo.add(cursor.getString(1));//birthdate
            		listTwo.add(buildBirthdayString(weekdayOf(cursor, 1), cursor.getString(2), cursor.getString(3)));
    			}else if (Integer.parseInt(cursor.getString(3))==month) {
					if (day>Integer.parseInt(cursor.getString(2))) {
						count++;
						listTwo.add(cursor.getString(0));//id
						listTwo.add(cursor.getString(1));//birthdate
                		listTwo.add(buildBirthdayString(weekdayOf(cursor, 1), cursor.getString(2), cursor.getString(3)));
					}
				}
    		} while (cursor.moveToNext());
    	}

    	if (cursor != null && !cursor.isClosed()) {
    		cursor.close();
    	}

    	listOne.addAll(listTwo);
        return listOne;
    }
    
    /**
     * Returns uid and birthday, two entries per row, for each row in this month dated today or
     * later. It then closes the cursor and the database, so openme must run before this helper
     * runs another query.
     */
    public List<String> selectBirthDayMonth() {
        List<String> list = new ArrayList<String>();
        Date date = new Date();
        int month = date.getMonth()+1;
        int day = date.getDate();
        Cursor cursor = this.db.query(TABLE_NAME, new String[] { "uid", "birthday", "day", "month" }, 
        		null, null, null, null, "month, day asc");
    	
        if (cursor.moveToFirst()) {
            do {
            	if (Integer.parseInt(cursor.getString(3))==month) {
        			if (day<=Integer.parseInt(cursor.getString(2))) {
        				list.add(cursor.getString(0));
        				list.add(cursor.getString(1));
        			}
            	}
            } while (cursor.moveToNext());
        }
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            this.close();
        }
        return list;
    }
    
    /**
     * Two entries, uid and birthday, for each row whose day and month match today, ignoring the
     * year. Like selectBirthDayMonth, it closes the database afterwards.
     */
    public List<String> selectBirthDayToday() {
        List<String> list = new ArrayList<String>();
        Date date = new Date();
        int month = date.getMonth()+1;
        int day = date.getDate();
        Cursor cursor = this.db.query(TABLE_NAME, new String[] { "uid", "birthday", "day", "month", "year" }, 
        		null, null, null, null, "month, day asc");
    	
        if (cursor.moveToFirst()) {
            do {
            	if (Integer.parseInt(cursor.getString(3))==month) {
					if ((day==Integer.parseInt(cursor.getString(2))) && (Integer.parseInt(cursor.getString(3))==month)) {
        				list.add(cursor.getString(0));
        				list.add(cursor.getString(1));
        			}
            	}
            } while (cursor.moveToNext());
        }
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            this.close();
        }
        return list;
    }
    
    /**
     * Takes every row in this month whatever its day, three entries per row, and leaves the
     * database open.
     */
    public List<String> selectBirthDayMonthlyService() {
        List<String> list = new ArrayList<String>();
        Date date = new Date();
        int month = date.getMonth()+1;
        Cursor cursor = this.db.query(TABLE_NAME, new String[] { "uid", "birthday", "day", "month", "year" }, 
        		null, null, null, null, "month, day asc");
    	
        if (cursor.moveToFirst()) {
            do {
            	if (Integer.parseInt(cursor.getString(3))==month) {
        			list.add(cursor.getString(0));//friend id
        			list.add(cursor.getString(1));//birthdate
        			// The three texts are joined with no separator, so day "5", month "11" and
        			// year "1990" give "5111990"; the width of each part depends on how it was
        			// stored.
        			list.add(cursor.getString(2)+cursor.getString(3)+cursor.getString(4));//day, month and year joined
            	}
            } while (cursor.moveToNext());
        }
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }
       
    /**
     * For each row with the given uid, adds the birthday, a formatted day carrying the weekday of
     * its next occurrence, and day, month and year joined as in selectBirthDayMonthlyService. An
     * unknown uid gives an empty list. One Date object is reused for every row.
     */
    public List<String> getFriendBirthdayDetails(String uid) {
        List<String> list = new ArrayList<String>();
        Date date = new Date();
        int dayNumber = date.getDay();
        // Years since 1900, as Date.getYear returns them; setYear takes the same form.
        int year = date.getYear();

        Cursor cursor = this.db.query(TABLE_NAME, new String[] { "uid", "birthday", "day", "month", "year" }, 
    			"uid=?", new String[] { String.valueOf(uid) }, null, null, null);
    	
    	if (cursor.moveToFirst()) {
    		do {
    			 // The day is set last, so no day of the month rolls the date into another month.
    			 date.setDate(1);
    			 // a birthday whose month has already passed falls in next year
    			 if (date.getMonth()>(Integer.parseInt(cursor.getString(3))-1)) {
    				 date.setYear(year+1);
				}else{
					// A birthday in the current month stays in this year even when its day has
					// already passed.
					date.setYear(year);
				}
    	         date.setMonth(Integer.parseInt(cursor.getString(3))-1);
    	         date.setDate(Integer.parseInt(cursor.getString(2)));

    	         dayNumber = date.getDay();
    	         
    			list.add(cursor.getString(1));
        		list.add(buildBirthdayString(dayNumber, cursor.getString(2), cursor.getString(3)));
        		list.add(cursor.getString(2)+""+cursor.getString(3)+""+cursor.getString(4));
    		} while (cursor.moveToNext());
    	}
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }
    
    /**
     * Returns whether the year stored for uid differs from the "0000" placeholder that insert
     * writes for a null year. With several rows, the last row read decides the result; with no
     * rows, the result is false.
     */
    public boolean getFriendBirthdayYear(String uid) {
        boolean yearDeclared = false;
        Cursor cursor = this.db.query(TABLE_NAME, new String[] { "uid", "birthday", "day", "month", "year" }, 
    			"uid=?", new String[] { String.valueOf(uid) }, null, null, null);
    	
    	if (cursor.moveToFirst()) {
    		do {
    			
    			if (!cursor.getString(4).equals("0000")) {
    				yearDeclared = true;
				}else{
					yearDeclared = false;
				}
    			
    		} while (cursor.moveToNext());
    	}
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return yearDeclared;
    }
        
    /**
     * Weekday, 0 (Sunday) to 6 (Saturday), of the row's day (index 2) and month (index 3) in this
     * year plus yearsAhead.
     */
    private static int weekdayOf(Cursor cursor, int yearsAhead) {
    	// The Date(int, int, int) constructor takes years since 1900 and a zero-based month, which
    	// matches getYear() and the -1 here. A day past the end of the month rolls into the next
    	// month.
    	return new Date(new Date().getYear() + yearsAhead, Integer.parseInt(cursor.getString(3)) - 1,
    			Integer.parseInt(cursor.getString(2))).getDay();
    }

    /**
     * weekday is from 0 (Sunday) to 6 (Saturday). Any other value leaves the prefix empty,
     * giving ", 05th ...". For example, (3, "02", "11") gives "Wed, 02nd November".
     */
    public String buildBirthdayString(int weekday, String dayNumber, String mon){
    	String ab = "";
    	switch (weekday) {
        case 0:
        	ab = "Sun";
        	break;
			case 1:
	        ab = "Mon";
	        break;
			case 2:
			ab = "Tue";
			break;
			case 3:
			ab = "Wed";
			break;
			case 4:
			ab = "Thu";
			break;
			case 5:
			ab = "Fri";
			break;
			case 6:
			ab = "Sat";
			break;
    	}
    	ab += ", ";
    	ab += dayNumber;
    	
        // The suffix follows the day's last digit: st, nd and rd for 1, 2 and 3, but th for 11, 12
        // and 13, as for every other day.
        if(dayNumber.endsWith("1") && !dayNumber.endsWith("11")){
        	ab += "st ";
        }else if(dayNumber.endsWith("2") && !dayNumber.endsWith("12")){
        	ab += "nd ";
        }else if(dayNumber.endsWith("3") && !dayNumber.endsWith("13")){
        	ab += "rd ";
        }else{
        	ab += "th ";
        }
        // Throws NumberFormatException if mon is not a number. A number outside 1 to 12 adds
        // nothing after the suffix, leaving a trailing space.
        ab = ab + getMonthString(Integer.parseInt(mon));
        
    	return ab;
    }
    
    /**
     * Maps 1 to 12 to English month names; any other value gives an empty string.
     */
    public String getMonthString(int month){
    	String ab = "";
    	switch (month) {
        case 1: ab = "January"; break;
		case 2:	ab = "February"; break;
		case 3:	ab = "March"; break;
		case 4: ab = "April"; break;
		case 5: ab = "May"; break;
		case 6: ab = "June"; break;
		case 7: ab = "July"; break;
		case 8: ab = "August"; break;
		case 9: ab = "September"; break;
		case 10: ab = "October"; break;
		case 11: ab = "November"; break;
		case 12: ab = "December"; break;
    	}
    	
    	
    	return ab;
    }
	
	/**
	 * Builds a display bean for every row, in the same order as selectBirthLast10Records (today to
	 * the end of the year, then earlier dates), and sets a title only on the first bean of each
	 * group. Unlike that method, the week tests here use disDat, which is counted from the weekday
	 * of the birthday itself, not from today. The method reopens the database first, because
	 * several readers close it.
	 */
	public synchronized ArrayList<BdayBean> getAllRecords() {
		if (!db.isOpen()) {
			openme(context);
		}
		
		List<String> listTwo = new ArrayList<String>();
		List<String> listOne = new ArrayList<String>();

		Date date = new Date();

		int month = date.getMonth() + 1;
		int day = date.getDate();
		int year = date.getYear();

		//Grab birthdates that are upcoming
		Cursor cursor = this.db.query(TABLE_NAME, new String[] { "uid",
				"birthday", "day", "month", "year" }, 
				null, null, null, null, "month, day asc");

		// The number of rows in the whole table.
		BdayListActivity.TOTAL_RECORDS = cursor.getCount();
		if (cursor.moveToFirst()) {
			do {
				// Gets the weekday of this row's date in this year by setting day, month and year
				// on the shared Date object and then reading getDay.
				date.setDate(Integer.parseInt(cursor.getString(2)));
				date.setMonth(Integer.parseInt(cursor.getString(3))-1);
				date.setYear(year);
				int dayNumber = date.getDay(); 
				
				if (Integer.parseInt(cursor.getString(3)) >= month) {
					if (day <= Integer.parseInt(cursor.getString(2))) {						
						listOne.add(cursor.getString(0));
						listOne.add(cursor.getString(1));
						
						listOne.add(buildBirthdayString(dayNumber, cursor
								.getString(2), cursor.getString(3)));
						// disDat is the number of days from the birthday's weekday to the
						// following Sunday. With today Wednesday the 15th, a birthday on Saturday
						// the 18th gives disDat 1, and the range 15 to 21 makes it this week. A
						// birthday on Monday the 20th gives disDat 6, misses the 10-to-16 week
						// range and falls into next week, 17 to 23.
						int disDat = 7 - dayNumber;
						int dayNbr = Integer.parseInt(cursor.getString(2));
						int monNbr = Integer.parseInt(cursor.getString(3));
						if (day == dayNbr && month == monNbr) {// Today
							listOne.add("0");
						} else if (day + 1 == dayNbr && month == monNbr) {
							// Tomorrow
							listOne.add("00");
						} else if (day > 7 && (day - disDat) + 1 <= dayNbr
								&& dayNbr <= (day - disDat) + 7
								&& month == monNbr) {// This week
							listOne.add("000");
						} else if (day <= 7 && day < dayNbr
								&& dayNbr <= day + 7 - disDat && month == monNbr) {// This week
							listOne.add("000");
						} else if (((day - disDat) + 1 + 7 <= dayNbr)
								&& (dayNbr <= (day - disDat) + 7 + 7)
								&& month == monNbr) {// Next week
							listOne.add("0000");
						} else if ((day - disDat) + 7 + 7 < dayNbr
								&& monNbr == month) {// This month
							listOne.add("00000");
						} else if (monNbr > month && monNbr == month + 1) {// Next
																			// month
							listOne.add("000000");
						} else {
							listOne.add("0000000");
						}
						listOne.add(getMonthString(monNbr));
					}else {
						if (Integer.parseInt(cursor.getString(3)) > month) {
							listOne.add(cursor.getString(0));
							listOne.add(cursor.getString(1));
							
							listOne.add(buildBirthdayString(dayNumber, cursor
											.getString(2), cursor.getString(3)));
							int disDat = 7 - dayNumber;
							int dayNbr = Integer.parseInt(cursor.getString(2));
							int monNbr = Integer
									.parseInt(cursor.getString(3));
							if (day == dayNbr && month == monNbr) {// Today
								listOne.add("0");
							} else if (day + 1 == dayNbr && month == monNbr) {// Tomorrow
								listOne.add("00");
							} else if (day > 7 && (day - disDat) + 1 <= dayNbr
									&& dayNbr <= (day - disDat) + 7
									&& month == monNbr) {// This week
								listOne.add("000");
							} else if (day <= 7 && day < dayNbr
									&& dayNbr <= day + 7 - disDat
									&& month == monNbr) {// This week
								listOne.add("000");
							} else if (((day - disDat) + 1 + 7 <= dayNbr)
									&& (dayNbr <= (day - disDat) + 7 + 7)
									&& month == monNbr) {// Next week
								listOne.add("0000");
							} else if ((day - disDat) + 7 + 7 < dayNbr
									&& monNbr == month) {// This month
								listOne.add("00000");
							} else if (monNbr > month && monNbr == month + 1) {// Next
																				// month
								listOne.add("000000");
							} else {
								listOne.add("0000000");
							}
							listOne.add(getMonthString(monNbr));
						}
					}
				}
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		// Grab birthdates from beginning of list until today's date
		cursor = this.db.query(TABLE_NAME, new String[] { "uid",
				"birthday", "day", "month", "year" }, 
				null,
				null, null, null, "month, day asc");

		if (cursor.moveToFirst()) {
			do {
				date.setDate(Integer.parseInt(cursor.getString(2)));
				date.setMonth(Integer.parseInt(cursor.getString(3))-1);
				// The second pass dates each row next year, when these birthdays next occur, to
				// get its weekday.
				date.setYear(year+1);
				int dayNumber = date.getDay(); 
				
				// Every earlier-month row ends with code 7, because each test before the else
				// needs the current month or the month right after it.
				if (Integer.parseInt(cursor.getString(3)) < month) {
					
					listTwo.add(cursor.getString(0));
					listTwo.add(cursor.getString(1));
					
					listTwo.add(buildBirthdayString(dayNumber, cursor
									.getString(2), cursor.getString(3)));
					int disDat = 7 - dayNumber;
					int dayNbr = Integer.parseInt(cursor.getString(2));
					int monNbr = Integer.parseInt(cursor.getString(3));
					if (day == dayNbr && month == monNbr) {// Today
						listTwo.add("0");
					} else if (day + 1 == dayNbr && month == monNbr) {// Tomorrow
						listTwo.add("00");
					} else if (day > 7 && (day - disDat) + 1 <= dayNbr
							&& dayNbr <= (day - disDat) + 7
							&& month == monNbr) {// This week
						listTwo.add("000");
					} else if (day <= 7 && day < dayNbr
							&& dayNbr <= day + 7 - disDat
							&& month == monNbr) {// This week
						listTwo.add("000");
					} else if (((day - disDat) + 1 + 7 <= dayNbr)
							&& (dayNbr <= (day - disDat) + 7 + 7)
							&& month == monNbr) {// Next week
						listTwo.add("0000");
					} else if ((day - disDat) + 7 + 7 < dayNbr
							&& monNbr == month) {// This month
						listTwo.add("00000");
					} else if (monNbr > month && monNbr == month + 1) {// Next
																		// month
						listTwo.add("000000");
					} else {
						listTwo.add("0000000");
					}
					listTwo.add(getMonthString(monNbr));
				} else if (Integer.parseInt(cursor.getString(3)) == month) {
						if (day > Integer.parseInt(cursor.getString(2))) {
							
							listTwo.add(cursor.getString(0));
							listTwo.add(cursor.getString(1));							
							
							listTwo.add(buildBirthdayString(dayNumber, cursor
											.getString(2), cursor.getString(3)));
							// A past day of this month is a year away: no week group applies, it goes under its
							// month's name.
							listTwo.add("0000000");
							listTwo.add(getMonthString(month));
						}
					}
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		listOne.addAll(listTwo);
		
		ArrayList<BdayBean> bList = new ArrayList<BdayBean>();
        
        // Each flag allows one header for its group. Reaching a group clears the flags of the
        // groups before it, so an earlier group seen again later gets no second header. yrFlag
        // turns false once a code-7 record appears.
        boolean tFlag = true;
        boolean tmFlag = true;
        boolean twFlag = true;
        boolean ntwFlag = true;
        boolean tmthFlag = true;
        boolean nxmthFlag = true;
        boolean yrFlag = true;
        String oldmonth="";
        // each record takes five entries: id, birthdate, day string, group code, month name
        for(int i=0 ; i<listOne.size()-3; i++){
        	BdayBean bs = new BdayBean();
        	// Because the next line uses a post-increment, thumbnail and id both read the uid at
        	// i. i then steps past the birthday and the formatted day and ends on the group code.
        	bs.setThumbnail(listOne.get(i));//0,5
        	bs.setId(listOne.get(i++));//0,5
        	bs.setSName(listOne.get(i++));//1,6
        	bs.setName(listOne.get(i++));//2,7
        	if (listOne.get(i).length()==1 && tFlag) {
        		bs.setTitle("Today");
        		tFlag = false;
			}
			else if ((listOne.get(i).length()==2) && tmFlag) {//Tomorrow
				bs.setTitle("Tomorrow");
				tmFlag = false;
				tFlag = false;
			} 
			else if ((listOne.get(i).length()==3) && twFlag) {
				bs.setTitle("This Week");
				twFlag = false;
				tmFlag = false;
				tFlag = false;
			} 
			else if ((listOne.get(i).length()==4) && ntwFlag) {
				bs.setTitle("Next Week");
				ntwFlag = false;
				twFlag = false;
				tmFlag = false;
				tFlag = false;
			} 
			else if ((listOne.get(i).length()==5) && tmthFlag) {
				// Once a code-7 record has been seen, a code-5 record takes its month name as its
				// title instead of "This Month".
				if (!yrFlag) {
					bs.setTitle(listOne.get(i+1));
				}else{
					bs.setTitle("This Month");
				}				
				tmthFlag = false;
			} 
			else if ((listOne.get(i).length()==6) && nxmthFlag) {//Next month
				bs.setTitle("Next Month");
				nxmthFlag = false;
			} 
			else if (listOne.get(i).length()==7) {
				// Code-7 records get a header only when their month name differs from the last one
				// used as a header, so each change of month starts a new header.
				yrFlag = false;
				if (!oldmonth.equalsIgnoreCase(listOne.get(i+1))) {
					oldmonth = listOne.get(i+1);
					bs.setTitle(listOne.get(i+1));
				}
			}
        	// Steps onto the month name; the loop's own increment then moves i to the next
        	// record's uid.
        	i++;//4,9
        	bList.add(bs);
        }
		
        
		return bList;
	}
	
	/**
	 * Returns uid and birthday for each row, then closes the cursor and the database, as
	 * selectBirthDayMonth does.
	 */
	public List<String> testAccount() {

		List<String> list = new ArrayList<String>();

		Cursor cursor = this.db.query(TABLE_NAME, new String[] { "uid",
				"birthday", "day", "month" }, null, null, null, null,
				"month, day asc");

		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(0));
				list.add(cursor.getString(1));

			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
			this.close();
		}
		return list;
	}
    
    
	/**
	 * Creates the table the first time the database is opened and, when DATABASE_VERSION rises,
	 * drops the table and rebuilds it empty.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {
        
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
       
        @Override
		public void onCreate(SQLiteDatabase db) {
            // Every value column is TEXT, so the readers convert day and month with
            // Integer.parseInt, which throws on text that is not a number.
            db.execSQL("CREATE TABLE "+TABLE_NAME+"(id INTEGER PRIMARY KEY, uid TEXT, " +
            			"birthday TEXT, day TEXT, month TEXT, year TEXT)");
        }

        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	LogSnap.w("Example", "Upgrading database, this will drop tables and recreate.");
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
            onCreate(db);
        }
    }
}
