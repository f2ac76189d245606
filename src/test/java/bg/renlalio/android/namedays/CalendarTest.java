/*
 * Checks the calendar's month pages: the pager's starting position, the grid's headings and day
 * cells, the holiday colours, the list view and picking a day. position(year, month) counts months
 * from January 1917, so May 2025 is (2025 - 1917) * 12 + 5 - 1 = 1300. page() moves the pager
 * there and returns the fragment's view. assertDetails checks the intent that opens a holiday's
 * details, and the other test classes use it as well.
 */
package bg.renlalio.android.namedays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import bg.renlalio.android.namedays.data.Holiday;
import bg.renlalio.android.namedays.ui.NamedayDetailsActivity;
import bg.renlalio.android.namedays.ui.SettingsActivity;

import java.util.Calendar;

/**
 * The month calendar, the month list and the day pick.
 */
public class CalendarTest extends AppTestBase {

	private int color(int id) {
		// These resource colours are compared with the colours the views actually draw.
		return app.getResources().getColor(id);
	}

	@Test
	public void opensOnTodaysMonthWithHeadsDaysAndTodayMarked() throws Exception {
		Activity activity = launch();
		ViewPager pager = activity.findViewById(R.id.pager);
		Calendar now = Calendar.getInstance();
		// The pager is expected to open on the current month's position.
		int current = position(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
		assertEquals(current, pager.getCurrentItem());

		View page = page(activity, current);
		String[] months = app.getResources().getStringArray(R.array.months);
		assertEquals(months[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR), text(page, R.id.title));
		GridView grid = page.findViewById(R.id.month_gridview);
		String[] heads = app.getResources().getStringArray(R.array.week_days);
		// The grid's first seven children are the weekday headings, ahead of the day cells.
		for (int i = 0; i < 7; i++) {
			assertEquals(heads[i], ((TextView) grid.getChildAt(i)).getText().toString());
		}
		int lastDay = now.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Day cells stop at the month's last day. For February 2025, "28" is present and "29" is
		// not.
		assertNotNull(findText(grid, "" + lastDay));
		assertEquals(null, findText(grid, "" + (lastDay + 1)));
		TextView today = findText(grid, "" + now.get(Calendar.DAY_OF_MONTH));
		// Today's cell is marked by its background's current state drawing gray.
		assertEquals(color(R.color.gray), ((ColorDrawable) today.getBackground().getCurrent()).getColor());

		// The next and previous buttons move the pager by exactly one month.
		page.findViewById(R.id.next).performClick();
		assertEquals(current + 1, pager.getCurrentItem());
		page(activity, current + 1).findViewById(R.id.previous).performClick();
		assertEquals(current, pager.getCurrentItem());
	}

	@Test
	public void showsFixedAndEasterHolidaysInTheHolidayColour() throws Exception {
		View page = page(launch(), position(2025, 5));
		assertEquals("Май 2025", text(page, R.id.title));
		GridView grid = page.findViewById(R.id.month_gridview);
		// Гергьовден is fixed; Спасовден is 39 days after Orthodox Easter, 20 April 2025.
		assertEquals(color(R.color.red), findText(grid, "6").getCurrentTextColor());
		assertEquals(color(R.color.red), findText(grid, "29").getCurrentTextColor());
		// 7 May is expected in navy blue, not the holiday red.
		assertEquals(color(R.color.navyblue), findText(grid, "7").getCurrentTextColor());
	}

	/** Asserts that the intent opens the details of the named holiday in the year. */
	static void assertDetails(Intent intent, String holiday, int year) {
		assertEquals(NamedayDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(holiday, ((Holiday) intent.getSerializableExtra(NamedayDetailsActivity.PARAM_HOLIDAY)).getName());
		// A missing year extra reads as 0, which fails the match.
		assertEquals(year, intent.getIntExtra(NamedayDetailsActivity.PARAM_YEAR, 0));
	}

	@Test
	public void listViewShowsTheMonthsHolidaysInDateOrderAndOpensOne() throws Exception {
		// The view preference is stored as its enum ordinal before launch, so the first page is
		// built as a list.
		app.getSharedPreferences(SettingsActivity.PREF_FILE, 0).edit()
				.putInt(SettingsActivity.PrefView.key, SettingsActivity.PrefView.list.ordinal()).commit();
		Activity activity = launch();
		View page = page(activity, position(2025, 4));
		assertEquals(View.GONE, page.findViewById(R.id.month_gridview).getVisibility());
		ListView list = page.findViewById(R.id.month_listview);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.append(text(list.getChildAt(i), R.id.date)).append(' ');
		}
		// April 2025 has a row for each holiday. The 25th has two holidays, so it appears twice.
		assertEquals("12 13 20 25 25 27 ", shown.toString());
		// Row 2 is 20 April, Orthodox Easter in 2025.
		assertEquals("Великден", text(list.getChildAt(2), R.id.name));

		list.performItemClick(list.getChildAt(2), 2, 2);
		assertDetails(shadowOf(activity).getNextStartedActivity(), "Великден", 2025);
	}

	@Test
	public void pickingADayShowsItsHolidayRowsAndOpensOne() throws Exception {
		Activity activity = launch();
		View page = page(activity, position(2025, 2));
		GridView grid = page.findViewById(R.id.month_gridview);
		View info2 = page.findViewById(R.id.holiday_info2);

		TextView cell = findText(grid, "10");
		// The cell's index among the grid's children is passed as the clicked position.
		grid.performItemClick(cell, grid.indexOfChild(cell), 0);
		assertEquals("Св. Харалампий", text(page, R.id.holiday1));
		// 10 February has a single holiday, so only the first row is filled.
		assertEquals(View.GONE, info2.getVisibility());

		cell = findText(grid, "14");
		grid.performItemClick(cell, grid.indexOfChild(cell), 0);
		assertEquals(View.VISIBLE, page.findViewById(R.id.holiday_info1).getVisibility());
		assertEquals("Трифон Зарезан", text(page, R.id.holiday1));
		// 14 February has two holidays, so the second row is shown as well, and it can be tapped.
		assertEquals(View.VISIBLE, info2.getVisibility());
		assertEquals("Св. Валентин", text(page, R.id.holiday2));
		info2.performClick();
		assertDetails(shadowOf(activity).getNextStartedActivity(), "Св. Валентин", 2025);

		cell = findText(grid, "11");
		grid.performItemClick(cell, grid.indexOfChild(cell), 0);
		// A day without holidays hides both rows.
		assertEquals(View.GONE, page.findViewById(R.id.holiday_info1).getVisibility());
		assertEquals(View.GONE, info2.getVisibility());
	}
}
