/*
 * List of the holidays that fall in the adapter's month for that month's year, sorted by date.
 * Each row shows the name and the day number, and today's row gets the today selector.
 */
package bg.renlalio.android.namedays.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.data.Holiday;

import java.util.Calendar;
import java.util.List;

public class ListHolidayAdapter extends BaseHolidayAdapter<Holiday> {

	public ListHolidayAdapter(Context context, int layout) {
		super(context, layout);
	}
	
	@Override
	public void UpdateHolidays(List<Holiday> data){
		this.clear();
		
		final int currentYear = month.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based while Holiday months are 1-based, so March (2) becomes 3.
		final int currentMonth = month.get(Calendar.MONTH)+1;
		for(Holiday holiday : data){
			//Holidays that are in chosen month, for current year
			if(holiday.getMonth(currentYear) == currentMonth){
				this.add(holiday);
			}
		}
		
		// The comparator orders by month and then by day for currentYear. All items share one
		// month, so this is effectively a sort by day. Easter-based dates are computed for that
		// year.
		this.sort(Holiday.getComparator(currentYear));
		this.notifyDataSetChanged();
	}
	

	/**
	 * Get a View that displays the data at the specified position in the data set. 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);
        }
		Holiday holiday = getItem(position);
		
		// Uses the year of the shown month, not today's year, so movable holidays show the date
		// they have in that year.
		int day = holiday.getDay(month.get(Calendar.YEAR));
		
		TextView name = ((TextView) convertView.findViewById(R.id.name));
		name.setText(holiday.getName());
		TextView date = ((TextView) convertView.findViewById(R.id.date));
		date.setText(day+"");

		// The background is reset on every call because a recycled convertView may still carry the
		// today selector from another row.
		convertView.setBackgroundResource(defaultSelector);
		if(today.get(Calendar.DAY_OF_MONTH) == day && 
				today.get(Calendar.MONTH) == month.get(Calendar.MONTH) &&
				today.get(Calendar.YEAR) == month.get(Calendar.YEAR)){
			convertView.setBackgroundResource(todaySelector);			
		}

        return convertView;			
	}
}
