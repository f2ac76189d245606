package bg.renlalio.android.namedays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;

/**
 * Job 1: the month calendar.
 */
public class CalendarTest extends AppTestBase {

	private int color(int id) {
		return app.getResources().getColor(id);
	}

	@Test
	public void opensOnTodaysMonthWithHeadsDaysAndTodayMarked() throws Exception {
		Activity activity = launch();
		ViewPager pager = activity.findViewById(R.id.pager);
		Calendar now = Calendar.getInstance();
		int current = position(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
		assertEquals(current, pager.getCurrentItem());

		View page = page(activity, current);
		String[] months = app.getResources().getStringArray(R.array.months);
		assertEquals(months[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR), text(page, R.id.title));
		GridView grid = page.findViewById(R.id.month_gridview);
		String[] heads = app.getResources().getStringArray(R.array.week_days);
		for (int i = 0; i < 7; i++) {
			assertEquals(heads[i], ((TextView) grid.getChildAt(i)).getText().toString());
		}
		int lastDay = now.getActualMaximum(Calendar.DAY_OF_MONTH);
		assertNotNull(findText(grid, "" + lastDay));
		assertEquals(null, findText(grid, "" + (lastDay + 1)));
		TextView today = findText(grid, "" + now.get(Calendar.DAY_OF_MONTH));
		assertEquals(color(R.color.gray), ((ColorDrawable) today.getBackground().getCurrent()).getColor());

		page.findViewById(R.id.next).performClick();
		assertEquals(current + 1, pager.getCurrentItem());
		page(activity, current + 1).findViewById(R.id.previous).performClick();
		assertEquals(current, pager.getCurrentItem());
	}

	@Test
	public void showsFixedAndEasterHolidaysInTheHolidayColour() throws Exception {
		View page = page(launch(), position(2025, 4));
		assertEquals("Април 2025", text(page, R.id.title));
		GridView grid = page.findViewById(R.id.month_gridview);
		// Гергьовден is fixed; Orthodox Easter 2025 is 20 April.
		assertEquals(color(R.color.red), findText(grid, "23").getCurrentTextColor());
		assertEquals(color(R.color.red), findText(grid, "20").getCurrentTextColor());
		assertEquals(color(R.color.navyblue), findText(grid, "21").getCurrentTextColor());
	}
}
