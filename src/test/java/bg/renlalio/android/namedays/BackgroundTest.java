/*
 * Tests the daily notification job, the next-holiday widget and the re-arming of both jobs after a
 * reboot, with the app's real holiday data. Most tests first call holidayToday, which adds a copy
 * of Ивановден dated today, so the notification and the widget have a known holiday to show.
 * runJob finds a pending JobInfo by its IS_NOTIFICATION extra and calls NotificationJob.onStartJob
 * directly, as the scheduler would when the job is due. setPrefs writes the chosen holidays and
 * the notification time to the settings file before each run, and that steers what the job does.
 * Results are read after idle(), because AppTestBase runs background tasks on the calling thread.
 */
package bg.renlalio.android.namedays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import bg.renlalio.android.namedays.data.Holiday;
import bg.renlalio.android.namedays.data.HolidaysDb;
import bg.renlalio.android.namedays.srv.NamedayNotificationManager;
import bg.renlalio.android.namedays.srv.NotificationJob;
import bg.renlalio.android.namedays.srv.NotificationService;
import bg.renlalio.android.namedays.srv.WidgetProviderNext;
import bg.renlalio.android.namedays.ui.NamedayDetailsActivity;
import bg.renlalio.android.namedays.ui.SettingsActivity;
import device.WidgetHostShadow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The daily notification, the widget and the jobs armed again after a reboot.
 */
@Config(shadows = WidgetHostShadow.class)
public class BackgroundTest extends AppTestBase {

	private JobScheduler jobs() {
		return app.getSystemService(JobScheduler.class);
	}

	private NotificationManager notifications() {
		return app.getSystemService(NotificationManager.class);
	}

	/** Asserts that the one posted notification names the people of Ивановден. */
	private void assertNotifiesIvanovden(List<Notification> posted) {
		assertEquals(1, posted.size());
		assertEquals("Имен ден празнуват: Иван, Иванка, Ваня, Жана",
				posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** Runs the pending job of the given kind as the system does when it is due. */
	private void runJob(boolean notification) {
		// Two kinds of job are pending, told apart by the IS_NOTIFICATION extra: true for the
		// notification job, false for the job that refreshes the widget.
		for (JobInfo job : jobs().getAllPendingJobs()) {
			if (job.getExtras().getBoolean(NamedayNotificationManager.IS_NOTIFICATION) == notification) {
				// Only the job's id and extras come from the pending JobInfo; every other
				// JobParameters argument is null, zero or false.
				Robolectric.setupService(NotificationJob.class).onStartJob(new JobParameters(null, null, job.getId(),
						job.getExtras(), null, null, 0, false, false, false, null, null, null));
				// Work the job posted to the main looper has to run before the caller reads
				// notifications or widget views.
				idle();
				return;
			}
		}
		// This is reached when no job of the asked kind is pending, for example after a run that
		// did not arm the job again.
		throw new AssertionError("no pending job");
	}

	/**
	 * Holidays are a string of ids joined by ';', and minutes count from midnight. commit() writes
	 * at once, so the job reads the new values when runJob calls it next.
	 */
	private void setPrefs(String holidays, int minutes) {
		app.getSharedPreferences(SettingsActivity.PREF_FILE, 0).edit()
				.putString(SettingsActivity.PREF_NOTIFICATION_HOLIDAYS, holidays)
				.putInt(SettingsActivity.PREF_NOTIFICATION_TIME, minutes).commit();
	}

	@Test
	public void startSchedulesTheJobsAndTheDueJobNotifiesTodaysPeople() throws Exception {
		Holiday today = holidayToday("Ивановден");
		launch();
		List<JobInfo> pending = jobs().getAllPendingJobs();
		// Launching the calendar is enough to schedule both jobs.
		assertEquals(2, pending.size());
		for (JobInfo job : pending) {
			assertEquals(NotificationJob.class.getName(), job.getService().getClassName());
		}
		// Of the two jobs, exactly one is the notification job.
		assertTrue(pending.get(0).getExtras().getBoolean(NamedayNotificationManager.IS_NOTIFICATION)
				!= pending.get(1).getExtras().getBoolean(NamedayNotificationManager.IS_NOTIFICATION));

		Calendar now = Calendar.getInstance();
		// Minutes since midnight, e.g. 10:15 gives 10 * 60 + 15 = 615.
		int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// This runs only when at least two minutes of the day remain. The notification time is set
		// two minutes ahead (615 becomes 617), so the job finds its time not yet reached and posts
		// nothing.
		if (minutes < 23 * 60 + 58) { // a later time today
			setPrefs("-1", minutes + 2);
			runJob(true);
			assertEquals(0, shadowOf(notifications()).size());
		}
		// A list naming only Атанасовден, without today's added holiday, posts nothing even with
		// the time at midnight, which has already passed.
		setPrefs("" + holiday("Атанасовден").getId(), 0);
		runJob(true);
		assertEquals(0, shadowOf(notifications()).size());

		// Adding today's holiday id to the list is what makes the job post.
		setPrefs(holiday("Атанасовден").getId() + ";" + today.getId(), 0);
		runJob(true);
		List<Notification> posted = shadowOf(notifications()).getAllNotifications();
		assertNotifiesIvanovden(posted);

		// The tap opens the details over the calendar, its parent.
		Intent[] tap = shadowOf(posted.get(0).contentIntent).getSavedIntents();
		// The content intent holds a stack of intents. The last one opens the details, and the
		// ones before it form the back stack under it.
		Intent details = tap[tap.length - 1];
		CalendarTest.assertDetails(details, today.getName(), now.get(Calendar.YEAR));
		// Opening the details screen from the notification cancels that notification.
		start(NamedayDetailsActivity.class, details);
		assertEquals(0, shadowOf(notifications()).size());

		// With no holiday chosen nothing is posted, and the job is not armed again.
		setPrefs("", 0);
		runJob(true);
		assertEquals(0, shadowOf(notifications()).size());
		// The notification job does not re-arm itself, so only the widget job stays pending.
		assertEquals(1, jobs().getAllPendingJobs().size());
	}

	@Test
	public void notificationServiceNotifiesTheSame() throws Exception {
		holidayToday("Ивановден");
		// The defaults this writes are expected to notify for today's holiday.
		SettingsActivity.initializePreferences(app);
		Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
		// The service's post is awaited by polling, up to 500 × 10 ms = 5 seconds, instead of by a
		// single idle().
		for (int i = 0; i < 500 && shadowOf(notifications()).size() == 0; i++) {
			Thread.sleep(10);
		}
		assertNotifiesIvanovden(shadowOf(notifications()).getAllNotifications());
	}

	@Test
	public void widgetShowsTheNextHolidayOrTodaysAndTheJobRefreshesIt() throws Exception {
		launch();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(WidgetProviderNext.class, R.layout.widget_layout);
		// The update broadcast makes the provider fill the widget that was just created.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		idle();
		View widget = widgets.getViewFor(id);
		// The expected count is the smallest positive daysTillNext over all holidays. A holiday at
		// 0 days falls on today and is skipped here.
		int next = Integer.MAX_VALUE;
		for (Holiday h : HolidaysDb.getHolidays(app)) {
			if (h.daysTillNext() > 0) {
				next = Math.min(next, h.daysTillNext());
			}
		}
		assertEquals("" + next, text(widget, R.id.cnt));
		assertEquals(next, holiday(text(widget, R.id.holiday)).daysTillNext());
		// The singular label is used only when the count is 1.
		assertEquals(app.getString(next == 1 ? R.string.day : R.string.days), text(widget, R.id.days));

		widget.findViewById(R.id.holiday).performClick();
		// The tap is expected to open the details of the shown holiday in the current year.
		CalendarTest.assertDetails(shadowOf(app).getNextStartedActivity(), text(widget, R.id.holiday), Calendar.getInstance().get(Calendar.YEAR));

		Holiday today = holidayToday("Ивановден");
		// Under the "current" widget setting a holiday on today's date is shown as today, with the
		// days label hidden.
		app.getSharedPreferences(SettingsActivity.PREF_FILE, 0).edit()
				.putInt(SettingsActivity.PrefWidgetHoliday.key, SettingsActivity.PrefWidgetHoliday.current.ordinal()).commit();
		runJob(false);
		widget = widgets.getViewFor(id);
		assertEquals(today.getName(), text(widget, R.id.holiday));
		assertEquals(app.getString(R.string.today), text(widget, R.id.cnt));
		assertEquals(View.GONE, widget.findViewById(R.id.days).getVisibility());

		// Past the year's last holiday, the first one of the next year is counted, not shown as today.
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1, day = now.get(Calendar.DAY_OF_MONTH);
		List<Holiday> all = HolidaysDb.getHolidays(app);
		List<Holiday> saved = new ArrayList<>(all);
		// Every holiday dated today or later this year is dropped from the list. On 15 March, for
		// example, all of April to December and March 15–31 go, leaving only earlier dates.
		all.removeIf(h -> h.getMonth(year) > month || (h.getMonth(year) == month && h.getDay(year) >= day));
		// HolidaysDb.getHolidays returns a list the app shares, as AppTestBase's add and remove
		// show. It has to be restored, or later code would see the cut list.
		try {
			// On 1 January every holiday is dated today or later, so none would be left to count.
			if (!all.isEmpty()) { // none is left on 1 January
				runJob(false);
				widget = widgets.getViewFor(id);
				// The first entry left in the list is taken as the earliest one, counted to its
				// date next year.
				assertEquals(all.get(0).getName(), text(widget, R.id.holiday));
				assertEquals("" + all.get(0).daysTillNext(), text(widget, R.id.cnt));
			}
		} finally {
			all.clear();
			all.addAll(saved);
		}
	}

	@Test
	public void bootArmsBothJobsAgain() {
		// Preferences are written before the broadcast, so the boot receiver has settings to arm
		// the jobs from.
		SettingsActivity.initializePreferences(app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// After a reboot both jobs are pending again, the same two that a launch schedules.
		assertEquals(2, jobs().getAllPendingJobs().size());
	}
}
