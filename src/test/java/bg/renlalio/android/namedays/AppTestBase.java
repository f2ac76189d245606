package bg.renlalio.android.namedays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import bg.renlalio.android.namedays.adapters.CalendarPagerAdapter;
import bg.renlalio.android.namedays.data.Holiday;
import bg.renlalio.android.namedays.data.HolidaysDb;
import bg.renlalio.android.namedays.ui.MonthFragment;
import device.ContactsProvider;

import java.util.Calendar;

/**
 * Starts the app as its launcher does, on the real manifest, resources and database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

	protected Application app;
	protected ContactsProvider contacts;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Background work runs at once, so a test reads its results after idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private Holiday today;

	@After
	public void removeTodaysHoliday() {
		HolidaysDb.getHolidays(app).remove(today);
	}

	protected Holiday holiday(String name) {
		for (Holiday h : HolidaysDb.getHolidays(app)) {
			if (h.getName().equals(name)) {
				return h;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Adds to the app's holidays one on today's date, with the names of the given one, and
	 * returns it; the test's end removes it.
	 */
	protected Holiday holidayToday(String namesOf) {
		Calendar now = Calendar.getInstance();
		today = new Holiday(holiday(namesOf).getId(), "Днешен празник", now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), "");
		HolidaysDb.getHolidays(app).add(today);
		return today;
	}

	/** The activity that the manifest's launcher intent names, brought to resumed. */
	protected Activity launch() throws ClassNotFoundException {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity that the given one asked to start last. */
	protected Activity next(Activity from) throws ClassNotFoundException {
		return start(shadowOf(from).getNextStartedActivity());
	}

	private Activity start(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return start(cls, intent);
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The month page that the calendar shows at the given pager position. */
	protected static View page(Activity calendar, int position) {
		ViewPager pager = calendar.findViewById(R.id.pager);
		pager.setCurrentItem(position, false);
		idle();
		MonthFragment fragment = (MonthFragment) ((CalendarPagerAdapter) pager.getAdapter()).getItem(position);
		return fragment.getView();
	}

	protected static int position(int year, int month) {
		return (year - 1917) * 12 + month - 1;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The first view under root that shows the given text. */
	protected static TextView findText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
