package bg.renlalio.android.namedays.data;

import android.content.Context;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;

public class Holiday implements Serializable{
	private static final long serialVersionUID = 1L;
	private static HashMap<String, Integer> rules = new HashMap<String, Integer>(){
			private static final long serialVersionUID = 1L;
		{	
		put("TODOROVDEN", -43);
		put("LAZAROVDEN", -8);
		put("TSVETNITSA", -7);
		put("VELIKDEN", 0);
		put("JIVOPRIEMEN", +5);
		put("TOMINANEDELIA", +7);
		put("SPASOVDEN", +39);
		put("NEDELIANAVSICHKI", +56);
		put("NEDELIANAVSICHKIBG", +63);
	}}; 
	/**
	 * Shared by all instances and holds Easter for a single year; it is recomputed when a
	 * different year is asked for.
	 */
	private static Calendar easterDate; //Actual instance shared among ALL holidays
	/**
	 * year caches the last year used for Easter based dates; it stays 0 for fixed dates, which
	 * never recompute.
	 */
	private int id, year, month, day;
	private String name;
	private String specificType; //Type of calculation for Easter based holidays
	
	public Holiday(int id, String name, int month, int day, String specialType){
		this.id = id;
		this.name = name;
		this.month = month;
		this.day = day;
		specificType = specialType;
	}
	
	public int getMonth(int year){
		initSpecificHoliday(year);	//Init specific holiday if not fixed date
		return month;
	}
	
	public int getDay(int year){
		initSpecificHoliday(year); //Recalculates Easter based dates for the requested year
		return day;
	}
	
	public String getName(){
		return name;
	}
	
	public int getId(){
		return id;
	}
	
	/**
	 * Fixed-date holidays (null or empty type) keep the month and day given to the constructor.
	 * specificType must be a key of rules, otherwise unboxing the null lookup throws
	 * NullPointerException.
	 */
	private void initSpecificHoliday(int year){
		if(this.year != year && specificType != null && !specificType.equals("")){
			//Will use shared easter date if has already been calculated
			if(easterDate == null || easterDate.get(Calendar.YEAR) != year){
				easterDate = Calendar.getInstance();
				easterDate.set(Calendar.YEAR, year);
				
				//Orthodox (Julian) Easter, shifted to the Gregorian calendar below
				final int a = year % 19;
				final int b = year % 4;
				final int c = year % 7;
				final int d = (19*a + 15) % 30;
				final int offset = d + (2*b + 4*c + 6*d + 6) % 7;
				
				// For 2024: a=10, b=0, c=1, d=25, offset=25+6=31, so Julian 22 April, plus 13 days
				// gives 5 May.
				if(offset > 10){
					easterDate.set(Calendar.MONTH, 3);
					easterDate.set(Calendar.DAY_OF_MONTH, offset-9);
				}else{
					easterDate.set(Calendar.MONTH, 2);
					easterDate.set(Calendar.DAY_OF_MONTH, offset);
					easterDate.add(Calendar.DAY_OF_MONTH, 22);
				}
				
				// Days added to move the Julian date onto the Gregorian calendar; from March 2100
				// the Julian calendar falls 14 days behind.
				if(year >= 2100){
					easterDate.add(Calendar.DAY_OF_MONTH, 14);
				}else{
					easterDate.add(Calendar.DAY_OF_MONTH, 13);
				}
			}

			int offsetDays = rules.get(specificType);
			easterDate.add(Calendar.DAY_OF_MONTH, offsetDays); //+offset for this holiday
			
			day = easterDate.get(Calendar.DAY_OF_MONTH);
			month = easterDate.get(Calendar.MONTH)+1; //+1 because January = 0
			this.year = year;

			// Removing the offset leaves easterDate on Easter for the next holiday that shares it.
			easterDate.add(Calendar.DAY_OF_MONTH, offsetDays*-1); //-offset to restore the shared Easter date
		}
	}
	
	//Returns comparator for the specified year
	public static Comparator<Holiday> getComparator(final int year){
		// Null items sort first, and equal dates give 0. Comparing also recomputes each holiday's
		// cached date for the given year.
		return new Comparator<Holiday>(){
			@Override
			public int compare(Holiday lhs, Holiday rhs) {						
			    if (lhs == null && rhs == null){
			        return 0;
			    }else if(lhs == null){
			        return -1;
			    }else if(rhs == null){
			        return 1;
			    }else{								        
			        lhs.initSpecificHoliday(year);
			        rhs.initSpecificHoliday(year);
			    	
			    	if(lhs.month < rhs.month || (lhs.month == rhs.month && lhs.day < rhs.day)){
			    		return -1;
			    	}else if(rhs.month < lhs.month || (rhs.month == lhs.month && rhs.day < lhs.day)){
			    		return 1;
			    	}
			    	
			        return 0;
			    }
			}
		};
	}
	
	/**
	 * Both Calendars carry the current time of day, so the loop counts whole days: 0 when the
	 * holiday is today, at most about a year.
	 */
	public int daysTillNext(){	
		final Calendar today = Calendar.getInstance();
		int currentYear = today.get(Calendar.YEAR);
		final int currentMonth = today.get(Calendar.MONTH)+1;
		final int currentDay = today.get(Calendar.DAY_OF_MONTH);
		
		int holidayMonth = this.getMonth(currentYear);
		int holidayDay = this.getDay(currentYear);

		//If the holiday for this year has passed
		if(holidayMonth < currentMonth || (holidayMonth == currentMonth && holidayDay < currentDay)){
			currentYear++; //Go a year ahead
			holidayMonth = this.getMonth(currentYear);
			holidayDay = this.getDay(currentYear);
		}
		int dayToHoliday = 0;
		final Calendar nextHoliday = Calendar.getInstance();
		nextHoliday.setTimeInMillis(today.getTimeInMillis());
		nextHoliday.set(currentYear, holidayMonth-1, holidayDay);
		while(today.before(nextHoliday)){
			today.add(Calendar.DATE, 1);
			dayToHoliday++;
		}

		return dayToHoliday;
	}
	
	
	/**
	 * Drops the first and last character, e.g. "[a, b]" becomes "a, b".
	 */
	public String getNamesList(Context context){
		String namesList = HolidaysDb.getNames(context, getId()).toString();
		//Get rid of the brackets "[" and "]"
		namesList = namesList.substring(1, namesList.length()-1); 
		return namesList;
	}
	
	public boolean isToday(){
		final Calendar today = Calendar.getInstance();
		int currentYear = today.get(Calendar.YEAR);
		final int currentMonth = today.get(Calendar.MONTH)+1;
		final int currentDay = today.get(Calendar.DAY_OF_MONTH);
		
		int holidayMonth = this.getMonth(currentYear);
		int holidayDay = this.getDay(currentYear);
		
		return currentMonth == holidayMonth && currentDay == holidayDay;
	}
}
