/*
 * Shows each Holiday at its next occurrence counted from the date captured when the adapter was
 * built. The row gets day, abbreviated month name and holiday name. As a side effect, getView
 * writes the year of that occurrence into the pair's value.
 */
package bg.renlalio.android.namedays.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.data.Holiday;

import java.util.Calendar;

public class NameHolidayAdapter extends ArrayAdapter<Pair<Holiday, Integer>> {
	//Today's date, used to find the next occurrence of each holiday
	private final int year;
	/**
	 * 1-based month, to compare with Holiday.getMonth.
	 */
	private final int month;
	private final int day;

	public NameHolidayAdapter(Context context, int layout) {
		super(context, layout);
		final Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH)+1;
		day = now.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Get a View that displays the data at the specified position in the data set. 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_view_item2, null);
		}
		Pair<Holiday, Integer> pair = getItem(position);
		// Starts at this year and is increased below if the date has already passed. It is set
		// only for positions that have been drawn.
		pair.value = year;
		Holiday holiday = pair.key;

		int day = holiday.getDay(this.year);
		int month = holiday.getMonth(this.year);

		// If today is 15 May, a holiday on 3 May has passed, so next year's date is used and value
		// becomes year+1. A holiday on 15 May counts as upcoming.
		if(this.month > month || (this.month == month && this.day > day)){
			day = holiday.getDay(this.year+1);
			month = holiday.getMonth(this.year+1);
			pair.value++;
		}
		((TextView) convertView.findViewById(R.id.name)).setText(holiday.getName());
		((TextView) convertView.findViewById(R.id.day)).setText(day+"");
		((TextView) convertView.findViewById(R.id.month)).setText(getContext().getResources().getStringArray(R.array.months_abbreviated)[month-1]);
		convertView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.default_selector));

		return convertView;			
	}	
}
