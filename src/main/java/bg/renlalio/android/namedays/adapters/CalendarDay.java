/*
 * One cell of the month grid. It is either a numbered day or a text label, such as a weekday name
 * or a blank filler, together with the holidays falling on that day.
 */
package bg.renlalio.android.namedays.adapters;

import bg.renlalio.android.namedays.data.Holiday;

import java.util.ArrayList;
import java.util.Collections;

public class CalendarDay {
	private int day;
	private String label;
	private ArrayList<Holiday> holidays;
	
	/**
	 * Label cells use day 0, so toString returns the label rather than a number.
	 */
	public CalendarDay(String label, Holiday... holiday){
		this(0, label, holiday);
	}
	public CalendarDay(int day, Holiday...holiday){
		this(day, null, holiday);
	}
	private CalendarDay(int day, String label, Holiday...holiday){
		this.day = day;
		this.label = label;
		this.holidays = new ArrayList<Holiday>();
		Collections.addAll(this.holidays, holiday);
	}
	
	/**
	 * The null check only matters if holidays is cleared elsewhere, because every constructor
	 * creates the list.
	 */
	public void addHoliday(Holiday holiday){
		if(holidays == null) holidays = new ArrayList<Holiday>();
		holidays.add(holiday);
	}
	

	public int getDay(){
		return day;
	}
	
	public ArrayList<Holiday> getHolidays(){
		return holidays;
	}
	
	@Override
	public String toString(){
		if(day > 0){ //CalendarDay represents a normal day
			return ""+day;
		}
		return label; //CalendarDay represents a week day
	}
	
}
