/*
 * Tests the date, transliteration and name-meaning rules directly through the data classes. The
 * date helper formats a Holiday's day and month for one year. The name helper looks names up in
 * HolidaysDb through the inherited app, so the meaning test depends on that database's contents.
 */
package bg.renlalio.android.namedays;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import bg.renlalio.android.namedays.data.HelperMethods;
import bg.renlalio.android.namedays.data.Holiday;
import bg.renlalio.android.namedays.data.HolidaysDb;
import bg.renlalio.android.namedays.data.Name;

/**
 * The rules that the calendar, the list and the name search rest on.
 */
public class RulesTest extends AppTestBase {

	/**
	 * Formats the result as day.month without zero padding, so 8 April gives "8.4". The third and
	 * fourth constructor arguments are left at zero, so the date comes from the rule alone.
	 */
	private static String date(String rule, int year) {
		Holiday holiday = new Holiday(0, rule, 0, 0, rule);
		return holiday.getDay(year) + "." + holiday.getMonth(year);
	}

	@Test
	public void easterBasedHolidaysFollowOrthodoxEaster() {
		assertEquals("8.4", date("VELIKDEN", 2018)); // Julian Easter in March
		assertEquals("5.5", date("VELIKDEN", 2024));
		assertEquals("2.5", date("VELIKDEN", 2100)); // 14 days behind from March 2100
		assertEquals("20.4", date("VELIKDEN", 2025));
		assertEquals("8.3", date("TODOROVDEN", 2025));
		assertEquals("12.4", date("LAZAROVDEN", 2025));
		assertEquals("13.4", date("TSVETNITSA", 2025));
		assertEquals("25.4", date("JIVOPRIEMEN", 2025));
		assertEquals("27.4", date("TOMINANEDELIA", 2025));
		assertEquals("29.5", date("SPASOVDEN", 2025));
		assertEquals("15.6", date("NEDELIANAVSICHKI", 2025));
		assertEquals("22.6", date("NEDELIANAVSICHKIBG", 2025));

		// One holiday asked for other years in turn, and a fixed date, which never moves.
		Holiday easter = new Holiday(0, "", 0, 0, "VELIKDEN");
		assertEquals(5, easter.getMonth(2024));
		assertEquals(20, easter.getDay(2025));
		assertEquals(5, easter.getDay(2024));
		// An empty rule with month 2 and day 14 yields those same values for any year asked.
		Holiday fixed = new Holiday(0, "", 2, 14, "");
		assertEquals(14, fixed.getDay(2025));
		assertEquals(2, fixed.getMonth(2100));
	}

	@Test
	public void transliterationTakesLongerPatternsFirst() {
		// "Sht" must become the single letter щ rather than ш followed by т. This only happens if
		// the three-letter pattern is matched before "sh". Output is lowercased.
		assertEquals("щилиян", HelperMethods.transliterate("Shtiliyan"));
		assertEquals("сашо", HelperMethods.transliterate("sasho"));
		assertEquals("цветан", HelperMethods.transliterate("tsvetan"));
		assertEquals("живко", HelperMethods.transliterate("zhivko"));
		assertEquals("яна", HelperMethods.transliterate("jana"));
		assertEquals("юлия", HelperMethods.transliterate("yuliya"));
		assertEquals("мария", HelperMethods.transliterate("maria"));
		assertEquals("николай", HelperMethods.transliterate("nikolay"));
		assertEquals("димитрий", HelperMethods.transliterate("dimitriy"));
		assertEquals("буйко", HelperMethods.transliterate("buyko"));
		assertEquals("чавдар", HelperMethods.transliterate("chavdar"));
		assertEquals("алекс", HelperMethods.transliterate("alex"));
		// Cyrillic letters and the space pass through unchanged, and only the Latin part is
		// converted.
		assertEquals("иван петров", HelperMethods.transliterate("Иван Petrov"));
	}

	/**
	 * Linear scan for an exact match. If no name matches, it throws AssertionError carrying the
	 * name, which fails the calling test.
	 */
	private Name name(String name) {
		for (Name n : HolidaysDb.getNames(app)) {
			if (n.getName().equals(name)) {
				return n;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void fullMeaningJoinsOwnMeaningAndTheReferredNames() {
		// Parts are joined with "; ". The name's own meaning comes first, followed by the meaning
		// of the name it refers to.
		assertEquals("От еврейски: Бог е милостив.; ", name("Иван").getFullMeaning(app));
		assertEquals("От еврейски: Бог е милостив.", name("Ваня").getFullMeaning(app));
		assertEquals("Народна форма на Йоана.; От еврейски: Бог е милостив.", name("Яна").getFullMeaning(app));
	}
}
