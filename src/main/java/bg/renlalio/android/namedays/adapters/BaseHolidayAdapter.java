/*
 * Abstract ArrayAdapter base for holiday views. It holds the displayed month, today's date, and
 * the resource ids that subclasses use in getView to colour cells and rows. SetDates must run
 * before UpdateHolidays, because both subclasses read month there.
 */
package bg.renlalio.android.namedays.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.data.Holiday;

import java.util.Calendar;
import java.util.List;

public abstract class BaseHolidayAdapter<T> extends ArrayAdapter<T> {	
	
	protected Calendar month;
	protected Calendar today;
	
	protected int defaultSelector = R.drawable.default_selector;
	protected int todaySelector = R.drawable.gray_selector;
	protected int emptySelector = R.color.white;
	protected int defaultColor = R.color.navyblue;
	protected int holidayColor = R.color.red;
	

	/**
	 * The resource indicating what views to inflate to display the content of this array adapter.
	 */
	protected int layout;

	public BaseHolidayAdapter(Context context, int layout) {
		super(context, layout);
		this.layout = layout;
	}
	
	/**
	 * Only the references are stored. Changes the caller makes to these Calendars show up here,
	 * and GridHolidayAdapter.UpdateHolidays itself moves month to day 1.
	 */
	public void SetDates(Calendar today, Calendar month){
		this.today = today;
		this.month = month;
	}
	
	public abstract void UpdateHolidays(List<Holiday> data);
}
