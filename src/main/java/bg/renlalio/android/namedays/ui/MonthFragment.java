/*
 * Shows one month of holidays as a pager page, either as a day grid or as a list depending on the
 * view preference. The month comes from month_index, which is set through SetMonth or restored
 * from saved state before onCreateView. There setDate turns it into the first day of that month.
 * onResume fills the adapters and picks the visible view. Tapping a day loads its holidays into up
 * to two detail rows, and tapping a holiday or a row opens NamedayDetailsActivity.
 */
package bg.renlalio.android.namedays.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.adapters.CalendarDay;
import bg.renlalio.android.namedays.adapters.GridHolidayAdapter;
import bg.renlalio.android.namedays.adapters.ListHolidayAdapter;
import bg.renlalio.android.namedays.data.Holiday;
import bg.renlalio.android.namedays.data.HolidaysDb;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthFragment extends Fragment {

    /**
     * Bundle key under which month_index survives recreation.
     */
    public static final String PARAM_SELECTED_MONTH = "selected_month";

    private ExpandedGridView gridView;
    private GridHolidayAdapter gridAdapter;
    private ListView listView;
    private ListHolidayAdapter listAdapter;
    private TextView title;
    private RelativeLayout header;
    /**
     * First day of the shown month, built by setDate; the adapters receive this instance when they
     * are created.
     */
    private Calendar month;
    /**
     * Current date at view creation, handed to the adapters together with month.
     */
    private Calendar today;
    /**
     * All holidays from HolidaysDb, loaded in onCreateView and pushed to whichever adapter is
     * refreshed.
     */
    private ArrayList<Holiday> holidays;
    /**
     * Holidays of the last tapped day, shown in the two detail rows and cleared on every view
     * switch.
     */
    private ArrayList<Holiday> selected_holidays = new ArrayList<Holiday>();
    private String[] months;
    private Context context;
    private TextView details1_tv;
    private TextView details2_tv;
    /**
     * Pager position of this page, (year - 1917) * 12 + zero-based month, as in CalendarActivity.
     */
    private int month_index;
    private ViewPager viewPager;
    private View details1;
    private View details2;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int v_id = v.getId();

            // Positions stay within 0 to 2207, where 2207 = (2100 - 1917) * 12 + 11.
            if (v_id == R.id.next) {
                if (month_index < 2207) { // last page is December 2100
                    viewPager.setCurrentItem(month_index + 1);
                }
            }
            if (v_id == R.id.previous) {
                if (month_index >= 1) {
                    viewPager.setCurrentItem(month_index - 1);
                }
            } else if (v_id == R.id.holiday_info1) {
                if (selected_holidays != null && selected_holidays.size() > 0) {
                    launchNamedayDetails(selected_holidays.get(0));
                } else {
                    details1.setVisibility(View.GONE);
                    details2.setVisibility(View.GONE);
                }
            } else if (v_id == R.id.holiday_info2) {
                // The second row opens the second holiday. Otherwise it hides itself, and the
                // first row too when the selection is empty.
                if (selected_holidays != null && selected_holidays.size() > 1) {
                    launchNamedayDetails(selected_holidays.get(1));
                } else {
                    if (selected_holidays == null || selected_holidays.size() == 0) {
                        details1.setVisibility(View.GONE);
                    }
                    details2.setVisibility(View.GONE);
                    
                }
            }
        }
    };
    
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Items that are exactly of class Holiday open their details directly. Any other item
            // is cast to CalendarDay, and its holidays replace the selection; the check compares
            // exact classes, so a Holiday subclass takes the cast branch.
            Object obj = parent.getAdapter().getItem(position);
            if (obj.getClass() == Holiday.class) {
                launchNamedayDetails((Holiday) obj);
            } else {
                CalendarDay day = (CalendarDay) obj;
                selected_holidays.clear();
                selected_holidays.addAll(day.getHolidays());
                updateHolidayInfo();
            }
        }
    };
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, as a fragment's view must be, since the fragment manager
        // adds it to the container.
        ViewGroup calendarRoot = (ViewGroup) inflater.inflate(R.layout.month, container,
                false);
        months = getResources().getStringArray(R.array.months);
        holidays = HolidaysDb.getHolidays(calendarRoot.getContext());
        context = calendarRoot.getContext();
        // The pager belongs to the activity's layout, not this fragment's, so it is looked up
        // through the activity.
        viewPager = (ViewPager) getActivity().findViewById(R.id.pager);
        header = (RelativeLayout) calendarRoot.findViewById(R.id.date_header);
        title = (TextView) calendarRoot.findViewById(R.id.title);
        gridView = (ExpandedGridView) calendarRoot.findViewById(R.id.month_gridview);
        listView = (ListView) calendarRoot.findViewById(R.id.month_listview);
        // Keeps the list and the header as wide as the grid after the grid trims its width to
        // seven equal columns.
        gridView.setOnMeasureListener(new ExpandedGridView.MeasureListener() {
            @Override
            public void onMeasure() {
                int width = gridView.getLayoutParams().width;
                listView.getLayoutParams().width = width;
                header.getLayoutParams().width = width;
            }
        });
        details1_tv = (TextView) calendarRoot.findViewById(R.id.holiday1);
        details1 = calendarRoot.findViewById(R.id.holiday_info1);
        details2_tv = (TextView) calendarRoot.findViewById(R.id.holiday2);
        details2 = calendarRoot.findViewById(R.id.holiday_info2);
        View prev = calendarRoot.findViewById(R.id.previous);
        prev.setOnClickListener(clickListener);
        View next = calendarRoot.findViewById(R.id.next);
        next.setOnClickListener(clickListener); 
        listView.setOnItemClickListener(itemClick);
        // Before Jelly Bean the list takes over touch handling. While a finger is down the parent
        // may not intercept, so the list's own scrolling is not taken away, and each event is
        // handed to the list and reported as consumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            listView.setOnTouchListener(new View.OnTouchListener() {
    
                @Override
                public boolean onTouch(View v, MotionEvent event) {
    
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                         // Disallow the parent to intercept touch events.
                         v.getParent().requestDisallowInterceptTouchEvent(true );
                         break;
    
                    case MotionEvent.ACTION_UP:
                         // Allow the parent to intercept touch events.
                         v.getParent().requestDisallowInterceptTouchEvent(false );
                         break;
                    }
    
                    // Handle ListView touch events.
                    v.onTouchEvent(event);
                    return true ;
                }
            });
        }
        // The grid and the list share itemClick, which tells their items apart by class.
        gridView.setOnItemClickListener(itemClick);
        details1.setOnClickListener(clickListener);
        details2.setOnClickListener(clickListener);
        // Needs month_index already set, either by SetMonth or by onCreate from saved state.
        setDate();
        return calendarRoot;
    }

    @Override
    public void onResume() {
        // Rereads the view preference and refreshes the adapters each time the page resumes.
        super.onResume();
        // update the view
        UpdateView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the index lets onCreate restore the month when the fragment is recreated.
        outState.putInt(PARAM_SELECTED_MONTH, month_index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_SELECTED_MONTH)) {
            month_index = savedInstanceState.getInt(PARAM_SELECTED_MONTH);
        }
    }

    /**
     * Must be called before the view is created, because setDate reads month_index only in
     * onCreateView.
     */
    public void SetMonth(int index) {
        month_index = index;
    }

    private void setDate() {
        month = Calendar.getInstance();
        // The day is set to 1 before the year and month. Otherwise a current date of the 31st
        // moved into a shorter month such as February would roll over into the next month.
        month.set(Calendar.DATE, 1); // set 1st day of the month
        // Inverts the position: index 1286 gives year 1917 + 107 = 2024 and month 1286 % 12 = 2,
        // which is March.
        month.set(Calendar.YEAR, 1917 + (month_index / 12));
        month.set(Calendar.MONTH, (month_index % 12));
        // set the date for today
        today = Calendar.getInstance();

    }

    private void UpdateView() {
        // months is indexed by the zero-based Calendar.MONTH.
        title.setText(months[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR));
        refreshList();
        refreshGrid();
        // Only the calendar view shows the grid, and every other value shows the list.
        SettingsActivity.PrefView view = SettingsActivity.getPrefView(context);
        int view_status;
        switch (view) {
        case calendar:
            view_status = 1;
            break;
        default:
            view_status = 0;
        }
        // GONE hides the grid and shows the list; VISIBLE shows the grid.
        int state = (view_status == 0) ? View.GONE : View.VISIBLE;
        switchView(state);
    }

    private void refreshList() {
        // The adapter is created once, with today and month fixed at that point; later calls only
        // push the holiday list.
        if (listAdapter == null) {
            listAdapter = new ListHolidayAdapter(context, R.layout.list_view_item);
            listAdapter.SetDates(today, month);
            listView.setAdapter(listAdapter);
        }
        listAdapter.UpdateHolidays(holidays);
    }

    private void refreshGrid() {
        // Same one-time setup as refreshList, for the grid adapter.
        if (gridAdapter == null) {
            gridAdapter = new GridHolidayAdapter(context, R.layout.cell);
            gridAdapter.SetDates(today, month);
            gridView.setAdapter(gridAdapter);
        }
        gridAdapter.UpdateHolidays(holidays);
    }

    /**
     * state is a View visibility for the grid, or -1 to toggle between the grid and the list.
     */
    public void switchView(int state) {
        if (state == -1) {
            if (isCalendarVisible()) {
                state = View.GONE;
            } else {
                state = View.VISIBLE;
            }
        }
        gridView.setVisibility(state);
        // Any day selection is dropped, so the detail rows hide on every switch.
        selected_holidays.clear();
        updateHolidayInfo();
        // The list is shown only when the grid state is GONE, so INVISIBLE hides both views.
        listView.setVisibility((state == View.GONE) ? View.VISIBLE : View.GONE);
        refreshAdapter();
    }

    private boolean isCalendarVisible() {
        return gridView.getVisibility() == View.VISIBLE;
    }

    /**
     * Refreshes the title and only the adapter of the view now shown.
     */
    private void refreshAdapter() {
        title.setText(months[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR));
        if (isCalendarVisible()) {
            refreshGrid();
        } else {
            refreshList();
        }
    }

    private void updateHolidayInfo() {
        // In list mode the row texts are blanked before the rows are filled below.
        if (!isCalendarVisible()) {
            details1_tv.setText("");
            details2_tv.setText("");
        }
        if (selected_holidays != null && selected_holidays.size() != 0) {
            Holiday holiday1 = selected_holidays.get(0);
            details1.setVisibility(View.VISIBLE);
            details1_tv.setText(holiday1.getName());
            // At most two holidays are shown. The second row appears when two or more are
            // selected.
            if (selected_holidays.size() >= 2) {
                Holiday holiday2 = selected_holidays.get(1);
                // A null second entry hides the second row rather than showing it empty.
                if (holiday2 != null) {
                    details2.setVisibility(View.VISIBLE);
                    details2_tv.setText(holiday2.getName());
                } else {
                    details2.setVisibility(View.GONE);
                }
            } else {
                details2.setVisibility(View.GONE);
            }
        } else {
            details1.setVisibility(View.GONE);
            details2.setVisibility(View.GONE);
        }
    }

    private void launchNamedayDetails(Holiday holiday) {
        Intent intentDetails = new Intent(context, NamedayDetailsActivity.class);
        // The details screen receives the holiday and the year of the shown month, not the current
        // year.
        intentDetails.putExtra(NamedayDetailsActivity.PARAM_HOLIDAY, holiday);
        intentDetails.putExtra(NamedayDetailsActivity.PARAM_YEAR, month.get(Calendar.YEAR));
        startActivity(intentDetails);
    }

}
