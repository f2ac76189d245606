package bg.renlalio.android.namedays.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.data.Holiday;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Cells go in rows of seven: week day names, blanks before day 1, the days, then blanks to fill
 * the last row.
 */
public class GridHolidayAdapter extends BaseHolidayAdapter<CalendarDay> {

	public GridHolidayAdapter(Context context, int layout) {
		super(context, layout);
	}
	
	@Override
	public void UpdateHolidays(List<Holiday> data){
		this.clear();
		
		//Days in month
		int daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		//Starting weekday of month 
		month.set(Calendar.DAY_OF_MONTH, 1);
		//Converts the starting day of week to a Monday-first index
		int weekDayOfMonth = (((month.get(Calendar.DAY_OF_WEEK)+5) % 7));		
		
		//Adds the names of the week days on top of the grid
		String[] stringArray = getContext().getResources().getStringArray(R.array.week_days);
		// Calendar numbers Sunday as 1 and Monday as 2, so (1+5)%7 = 6 and (2+5)%7 = 0. The cell
		// index used below assumes this array has seven entries.
		for(String day : stringArray){
			this.add(new CalendarDay(day));
		}
		//Adds blank days before 1st day of current month
		for(int i = 0; i < weekDayOfMonth; i++){
			this.add(new CalendarDay(" "));
		}
		//Adds the current month name days
		for(int i = 1; i <= daysInMonth; i++){
			this.add(new CalendarDay(i));
		}
		//Adds blank days to fill extra row after last days of month if any
		while(this.getCount() % 7 != 0){
			this.add(new CalendarDay(" "));
		}
		
		final int currentYear = month.get(Calendar.YEAR);
		final int currentMonth = month.get(Calendar.MONTH)+1;
		for(Holiday holiday : data){
			if(holiday.getMonth(currentYear) == currentMonth){
				// Cell = 7 header cells + leading blanks + day - 1; a month starting on Wednesday
				// (index 2) puts day 1 in cell 9.
				getItem(weekDayOfMonth+7+holiday.getDay(currentYear)-1).addHoliday(holiday);
			}
		}	
		this.notifyDataSetChanged();
	}
	
	/**
	 * Get a View that displays the data as the month grid
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
        // Every property is set on each call, because a recycled view still carries the previous
        // cell's colors.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);
        }
		CalendarDay day = getItem(position);

        TextView dayCell = ((TextView) convertView);
        dayCell.setText(day.toString());
        
        Resources resources = parent.getResources();
        
        ArrayList<Holiday> dayHolidays = day.getHolidays();
        if(dayHolidays != null && dayHolidays.size() > 0){
        	dayCell.setTextColor(resources.getColor(holidayColor));
        	dayCell.setBackgroundResource(defaultSelector);
        }else{
        	dayCell.setTextColor(resources.getColor(defaultColor));
        	dayCell.setBackgroundResource(emptySelector);
        }        
        
        // Checked after the holiday styling so today's background replaces it; header and blank
        // cells have day 0 and never match.
        if (day.getDay() == today.get(Calendar.DAY_OF_MONTH) &&
        		today.get(Calendar.MONTH) == month.get(Calendar.MONTH) && 
				today.get(Calendar.YEAR) == month.get(Calendar.YEAR)){
        	dayCell.setBackgroundResource(todaySelector);        	
        }
        

        return convertView;			
	}
}
