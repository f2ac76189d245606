/*
 * Checks the items of the calendar's options menu: settings, about and the privacy policy. The
 * settings test changes each setting through its control and reads the stored values back through
 * SettingsActivity's static getters. It then launches a new calendar to see the chosen view in
 * use. chooseHolidays opens the multi-choice holidays dialog, applies a sequence of row taps and
 * neutral-button presses, and closes it with the given button.
 */
package bg.renlalio.android.namedays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import bg.renlalio.android.namedays.data.HolidaysDb;
import bg.renlalio.android.namedays.ui.SettingsActivity;

import java.util.Calendar;

/**
 * From the calendar's menu: the settings, the about dialog and the privacy policy.
 */
public class MenuTest extends AppTestBase {

	/** Opens the holidays dialog, applies the clicks and presses the given button. */
	private void chooseHolidays(Activity settings, int button, int... rows) {
		settings.findViewById(R.id.ll_notification).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.findViewById(R.id.list);
		for (int row : rows) {
			// A negative row means a press of the neutral button, not a row tap.
			if (row < 0) {
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			} else {
				list.performItemClick(list.getChildAt(row), row, row);
			}
		}
		// The final button decides whether the changes made in the dialog are kept (positive) or
		// thrown away (negative).
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void settingsAreStoredAndReadBack() throws Exception {
		Activity calendar = launch();
		shadowOf(calendar).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(calendar).getNextStartedActivity();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		idle();
		SettingsActivity settings = controller.get();
		// By default every holiday is chosen for notification.
		assertEquals(app.getString(R.string.notification_all), text(settings, R.id.v_notification));

		// From all: untick the first holiday; select all, then none; tick the first one.
		chooseHolidays(settings, AlertDialog.BUTTON_POSITIVE, 0);
		// Unticking one row from "all" leaves one fewer holiday than the app has.
		assertEquals(HolidaysDb.getHolidays(app).size() - 1, SettingsActivity.getNotificationHolidays(app).size());
		// Two neutral presses go first to all and then to none.
		chooseHolidays(settings, AlertDialog.BUTTON_POSITIVE, -1, -1);
		assertEquals(0, SettingsActivity.getNotificationHolidays(app).size());
		assertEquals(app.getString(R.string.notification_none), text(settings, R.id.v_notification));
		// With no holidays chosen there is no notification time.
		assertEquals(null, SettingsActivity.getNotificationTime(app, false));
		chooseHolidays(settings, AlertDialog.BUTTON_POSITIVE, 0);
		int first = SettingsActivity.getNotificationHolidays(app).get(0);
		assertEquals(1, SettingsActivity.getNotificationHolidays(app).size());
		assertEquals(app.getString(R.string.notification_some), text(settings, R.id.v_notification));
		// Cancelling after a neutral press keeps the choice that was saved before.
		chooseHolidays(settings, AlertDialog.BUTTON_NEGATIVE, -1);
		assertEquals(first, (int) SettingsActivity.getNotificationHolidays(app).get(0));
		chooseHolidays(settings, AlertDialog.BUTTON_POSITIVE, -1);
		// Choosing all is stored as the single entry LIST_ALL, not as every id.
		assertEquals(SettingsActivity.LIST_ALL, (int) SettingsActivity.getNotificationHolidays(app).get(0));

		settings.findViewById(R.id.ll_notification_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(19, 30);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The picked time is stored as hour and minute, and shown as "19:30".
		assertArrayEquals(new int[] {19, 30}, SettingsActivity.getNotificationTime(app, false));
		assertEquals("19:30", text(settings, R.id.v_notification_time));

		((Spinner) settings.findViewById(R.id.v_view)).setSelection(SettingsActivity.PrefView.list.ordinal());
		((Spinner) settings.findViewById(R.id.v_widget_holiday)).setSelection(SettingsActivity.PrefWidgetHoliday.current.ordinal());
		settings.findViewById(R.id.v_lock_call_menu).performClick();
		idle();
		// The values are checked only after the pause, when the screen is expected to have saved
		// them.
		controller.pause();
		assertEquals(SettingsActivity.PrefView.list, SettingsActivity.getPrefView(app));
		assertEquals(SettingsActivity.PrefWidgetHoliday.current, SettingsActivity.getPrefWidgetHoliday(app));
		assertTrue(SettingsActivity.getPrefLockCallMenu(app));
		// Changing the settings sends a widget update broadcast.
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(app).getBroadcastIntents().get(0).getAction());

		Calendar now = Calendar.getInstance();
		// A calendar launched after the change builds its pages in the list view.
		View page = page(launch(), position(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1));
		assertEquals(View.VISIBLE, page.findViewById(R.id.month_listview).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.month_gridview).getVisibility());
	}

	private String click(Activity activity, View view) {
		// The click returns the data URI of the activity it started.
		view.performClick();
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void aboutAndPrivacyOpenTheirPages() throws Exception {
		Activity calendar = launch();
		shadowOf(calendar).clickMenuItem(R.id.action_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The other-apps link searches the store by the developer name from resources.
		assertEquals("market://search?q=pub:" + app.getString(R.string.developer_name), click(calendar, about.findViewById(R.id.apps)));
		assertEquals("market://details?id=bg.renlalio.android.namedays", click(calendar, about.findViewById(R.id.title)));
		// The Windows Phone icon opens an http link.
		assertTrue(click(calendar, about.findViewById(R.id.wp_icon)).startsWith("http://www.windowsphone.com/"));

		shadowOf(calendar).clickMenuItem(R.id.action_privacy);
		Intent privacy = shadowOf(calendar).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		// The privacy item opens the policy URL from resources in a viewer.
		assertEquals(app.getString(R.string.privacy_policy_url), privacy.getDataString());
	}
}
