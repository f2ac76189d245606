/*
 * Lets the user look up a first name. The search field autocompletes from a sorted NameAdapter,
 * and picking a name shows the name and its meaning and fills a list of the holidays on which it
 * is celebrated. Tapping a holiday opens NamedayDetailsActivity for it. The holidays adapter is
 * created on the first selection and refilled on each later one, while the scroll box above the
 * list is resized on resume and after every selection.
 */
package bg.renlalio.android.namedays.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.adapters.NameAdapter;
import bg.renlalio.android.namedays.adapters.NameHolidayAdapter;
import bg.renlalio.android.namedays.adapters.Pair;
import bg.renlalio.android.namedays.data.Holiday;
import bg.renlalio.android.namedays.data.HolidaysDb;
import bg.renlalio.android.namedays.data.Name;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class NamesActivity extends ToolbarActivityBase {

	private TextView name;
	private TextView meaning;

	private ScrollView scrollView;
	private NameAdapter namesAdapter;
	private NameHolidayAdapter holidaysAdapter;

	private ListView listView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get ui components
		scrollView = (ScrollView) findViewById(R.id.scroller);
		name = (TextView) findViewById(R.id.name);
		meaning = (TextView) findViewById(R.id.meaning);
		listView = (ListView) findViewById(R.id.holidays);
		listView.setOnItemClickListener(holidayClicked);

		loadNamesList();
		AutoCompleteTextView searchField = (AutoCompleteTextView) findViewById(R.id.search);
		searchField.setAdapter(namesAdapter);
		searchField.setOnItemClickListener(nameClicked);
	}

	@Override
	protected void setLayout() {
		// set layout
		setContentView(R.layout.names);
	}

	/**
	 * Passes the selected pair's key as the holiday extra and its value as the year extra.
	 */
	private AdapterView.OnItemClickListener holidayClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Pair<Holiday, Integer> selected = holidaysAdapter.getItem(position);
			Intent details = new Intent(getBaseContext(), NamedayDetailsActivity.class);
			details.putExtra(NamedayDetailsActivity.PARAM_HOLIDAY, selected.key);
			details.putExtra(NamedayDetailsActivity.PARAM_YEAR, selected.value);
			startActivity(details);
		}
	};

	private AdapterView.OnItemClickListener nameClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Name selected = namesAdapter.getItem(position);
			name.setText(selected.getName());
			meaning.setText(selected.getFullMeaning(NamesActivity.this));

			// The "when" section stays hidden until a first name is chosen.
			findViewById(R.id.when).setVisibility(View.VISIBLE);

			refreshHolidaysList(selected.getId());
			// Remeasured after the new text is set, since the box height follows the length of the
			// meaning, up to a third of the screen.
			repositionHolidaysList();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		repositionHolidaysList();
	}

	private void repositionHolidaysList() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width is the screen width minus 10 dp, and height is the content height capped at a
		// third of the screen (a 1920 px tall screen gives at most 640 px); the measured size is
		// stored in the layout params.
		scrollView.measure(View.MeasureSpec.makeMeasureSpec((int) (dm.widthPixels - dm.density * 10), View.MeasureSpec.EXACTLY), //
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels / 3, View.MeasureSpec.AT_MOST));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
		params.height = scrollView.getMeasuredHeight();
		params.width = scrollView.getMeasuredWidth();
		scrollView.setLayoutParams(params);
	}

	private void loadNamesList() {
		// The adapter is created only once; later calls just re-sort it with Name.getComparator.
		if (namesAdapter == null) {
			namesAdapter = new NameAdapter(this, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
		}

		namesAdapter.sort(Name.getComparator());
		namesAdapter.notifyDataSetChanged();
	}

	private void refreshHolidaysList(int id) {
		final int year = Calendar.getInstance().get(Calendar.YEAR);

		// Created lazily on the first selected name and attached to the list only once; later
		// selections clear and refill it.
		if (holidaysAdapter == null) {
			holidaysAdapter = new NameHolidayAdapter(this, R.layout.list_view_item2);
			listView.setAdapter(holidaysAdapter);
		}

		holidaysAdapter.clear();
		// fill out the holidaysAdapter
		ArrayList<Holiday> holiday_list = HolidaysDb.getNamesHoliday(this, id);
		// The holidays are sorted with the comparator built for the current year.
		Collections.sort(holiday_list, Holiday.getComparator(year));
		for (Holiday h : holiday_list) {
			holidaysAdapter.add(new Pair<Holiday, Integer>(h, 0));
		}

		holidaysAdapter.notifyDataSetChanged();
	}

}
