/*
 * Searches a Latin spelling of a name from the calendar's menu. It checks the completion to the
 * Cyrillic name, its meaning, its holidays with their next dates, the year that the details open
 * with, and the up navigation.
 */
package bg.renlalio.android.namedays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import org.junit.Test;

import bg.renlalio.android.namedays.ui.NamesActivity;

import java.util.Calendar;

/**
 * The name search.
 */
public class NamesTest extends AppTestBase {

	@Test
	public void latinNameFindsItsMeaningAndHolidaysWithTheirNextDates() throws Exception {
		Activity calendar = launch();
		shadowOf(calendar).clickMenuItem(R.id.action_search);
		Activity names = next(calendar);
		assertTrue(names instanceof NamesActivity);

		AutoCompleteTextView search = names.findViewById(R.id.search);
		search.requestFocus();
		search.setText("ivan");
		// Filtering finishes on its own schedule, so the adapter is polled for up to about 5
		// seconds, idling each time.
		for (int i = 0; i < 500 && search.getAdapter().getCount() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		// The dropdown of the filtered names; picking its first row.
		search.showDropDown();
		idle();
		search.setListSelection(0);
		idle();
		search.performCompletion();
		idle();
		// The Latin "ivan" completes to the Cyrillic "Иван".
		assertEquals("Иван", search.getText().toString());
		assertEquals("Иван", text(names, R.id.name));
		assertEquals("От еврейски: Бог е милостив.; ", text(names, R.id.meaning));

		// Ивановден (7 January) and Св. Иван Рилски (19 October), each on its next date.
		ListView holidays = names.findViewById(R.id.holidays);
		assertEquals("Ивановден 7 яну", row(holidays, 0));
		assertEquals("Св. Иван Рилски 19 окт", row(holidays, 1));
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH) + 1, day = now.get(Calendar.DAY_OF_MONTH);
		// The year moves on by one once 19 October has passed. On 20 October 2025 the details open
		// for 2026, and on 19 October itself they open for the current year.
		int year = now.get(Calendar.YEAR) + (month > 10 || (month == 10 && day > 19) ? 1 : 0);
		holidays.performItemClick(holidays.getChildAt(1), 1, 1);
		CalendarTest.assertDetails(shadowOf(names).getNextStartedActivity(), "Св. Иван Рилски", year);

		// The toolbar's back arrow leads up to the calendar.
		assertEquals(calendar.getComponentName(), ((NamesActivity) names).getSupportParentActivityIntent().getComponent());
	}

	/**
	 * A row is its name, day and month texts joined by single spaces.
	 */
	private static String row(ListView list, int i) {
		return text(list.getChildAt(i), R.id.name) + " " + text(list.getChildAt(i), R.id.day) + " "
				+ text(list.getChildAt(i), R.id.month);
	}
}
