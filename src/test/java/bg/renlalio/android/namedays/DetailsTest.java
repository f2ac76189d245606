/*
 * Checks a holiday's details screen: its header and names, which fake contacts are listed once
 * READ_CONTACTS is answered, and the call, SMS and email dialog for a contact. open() builds the
 * intent with the holiday and year extras. answer() passes the permission result back to the
 * activity, as the system would. tapContact() taps a contact row and returns the dialog's choice
 * list. The contacts come from the provider that AppTestBase installs, so each test adds the
 * people it needs.
 */
package bg.renlalio.android.namedays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import bg.renlalio.android.namedays.data.Holiday;
import bg.renlalio.android.namedays.ui.NamedayDetailsActivity;
import bg.renlalio.android.namedays.ui.SettingsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A holiday's details, its names and the contacts who celebrate it.
 */
public class DetailsTest extends AppTestBase {

	private Activity open(Holiday holiday, int year) {
		Intent intent = new Intent(app, NamedayDetailsActivity.class);
		intent.putExtra(NamedayDetailsActivity.PARAM_HOLIDAY, holiday);
		intent.putExtra(NamedayDetailsActivity.PARAM_YEAR, year);
		return start(NamedayDetailsActivity.class, intent);
	}

	/** Answers the screen's READ_CONTACTS request as the user would. */
	private void answer(Activity details, int result) {
		// The request code is taken from the screen's last request, so the answer reaches the same
		// request.
		int code = shadowOf(details).getLastRequestedPermission().requestCode;
		details.onRequestPermissionsResult(code, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {result});
		idle();
	}

	/** Taps the contact row and returns the dialog's choices, or null when none is offered. */
	private ListView tapContact(Activity details, int row) {
		ListView contacts = details.findViewById(R.id.list);
		contacts.performItemClick(contacts.getChildAt(row), row, row);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null result means no dialog has been shown.
		return dialog == null ? null : (ListView) dialog.findViewById(R.id.list);
	}

	@Test
	public void showsTheHolidayAndTheMatchingContactsWithTheirChoices() throws Exception {
		contacts.addContact("Иван Петров", "Иван", new String[] {" 0888 123 456 "}, new String[] {"ivan@example.com"});
		contacts.addContact("Vanya Georgieva", "Vanya", new String[0], new String[] {"vanya@example.com"});
		contacts.addContact("Ivanina Koleva", "Ivanina", new String[] {"0887000000"}, new String[0]);
		// Only Vanya Georgieva and Иван Петров should be listed. Мария Иванова has Иван only in
		// her surname, and Ivanina is a different name.
		contacts.addContact("Мария Иванова", "Мария", new String[] {"0886000000"}, new String[0]);
		// The telephony feature is turned on so that the call and SMS choices can be enabled.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);

		Activity details = open(holiday("Ивановден"), 2027);
		assertEquals("Ивановден", text(details, R.id.holiday));
		// The date shows as two-digit day, short month and year, on three lines.
		assertEquals("07\nяну\n2027", text(details, R.id.date));
		assertEquals("Иван, Иванка, Ваня, Жана", text(details, R.id.names));

		answer(details, PackageManager.PERMISSION_GRANTED);
		ListView list = details.findViewById(R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Only the two matching contacts are listed, in this order.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Vanya Georgieva", text(list.getChildAt(0), R.id.name));
		assertEquals("Иван Петров", text(list.getChildAt(1), R.id.name));

		ListView choices = tapContact(details, 1);
		ListAdapter items = choices.getAdapter();
		// Иван Петров has both a phone and an email, so all three choices are enabled.
		assertTrue(items.isEnabled(0) && items.isEnabled(1) && items.isEnabled(2));
		choices.performItemClick(null, 0, 0);
		Intent started = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		// The phone number loses its outer spaces but keeps the inner ones: " 0888 123 456 "
		// becomes "tel:0888 123 456".
		assertEquals("tel:0888 123 456", started.getData().toString());
		// The dialog is opened again to pick the second choice, SMS.
		tapContact(details, 1).performItemClick(null, 1, 1);
		started = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, started.getAction());
		assertEquals("smsto:0888 123 456", started.getData().toString());

		choices = tapContact(details, 0);
		items = choices.getAdapter();
		// Vanya has no phone, so call and SMS are disabled and only email is enabled.
		assertFalse(items.isEnabled(0) || items.isEnabled(1));
		assertTrue(items.isEnabled(2));
		choices.performItemClick(null, 2, 2);
		started = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertArrayEquals(new String[] {"vanya@example.com"}, started.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void refusedOrEmptyContactsSayWhy() {
		Activity details = open(holiday("Ивановден"), 2027);
		answer(details, PackageManager.PERMISSION_DENIED);
		// A denied permission replaces the list with an explanation.
		assertEquals(app.getString(R.string.cannot_access_contacts), text(details, R.id.progress_text));

		contacts.addContact("Мария Иванова", "Мария", new String[] {"0886000000"}, new String[0]);
		details = open(holiday("Ивановден"), 2027);
		answer(details, PackageManager.PERMISSION_GRANTED);
		// When the permission is granted but no contact matches, a different message is shown.
		assertEquals(app.getString(R.string.no_contacts), text(details, R.id.progress_text));
	}

	@Test
	public void contactsLoadAgainAfterALaterGrantAPauseOrANewIntent() {
		contacts.addContact("Иван Петров", "Иван", new String[] {"0888123456"}, new String[0]);
		Intent intent = new Intent(app, NamedayDetailsActivity.class).putExtra(NamedayDetailsActivity.PARAM_HOLIDAY, holiday("Ивановден"));
		ActivityController<NamedayDetailsActivity> screen = Robolectric.buildActivity(NamedayDetailsActivity.class, intent).setup();
		ListView list = screen.get().findViewById(R.id.list);

		// Refused, then granted in the system settings before the user comes back.
		answer(screen.get(), PackageManager.PERMISSION_DENIED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// A full stop and restart makes the screen check the permission again and load the
		// contacts.
		screen.pause().stop().restart().start().resume();
		idle();
		assertEquals(1, list.getAdapter().getCount());

		// Paused while the contacts are still loading.
		List<Runnable> held = new ArrayList<>();
		// Queued background tasks are held instead of run, so the load is still pending when the
		// screen pauses.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		screen = Robolectric.buildActivity(NamedayDetailsActivity.class, intent).setup();
		screen.pause().resume();
		// The held load finishes only after the resume, and the list still has to be shown.
		held.forEach(Runnable::run);
		idle();
		list = screen.get().findViewById(R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());

		// A second notification's intent reaches the open screen.
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		notifications.notify(5, new Notification());
		// The notification id in the new intent tells the screen which notification to cancel.
		screen.newIntent(new Intent(intent).putExtra(NamedayDetailsActivity.PARAM_HOLIDAY, holiday("Св. Иван Рилски"))
				.putExtra(NamedayDetailsActivity.PARAM_NOTIFICATION, 5));
		assertEquals("Св. Иван Рилски", text(screen.get(), R.id.holiday));
		// The open screen switches to the new holiday and cancels notification 5.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void lockedCallMenuOpensOnlyOnTheHolidayItself() {
		contacts.addContact("Иван Петров", "Иван", new String[] {"0888123456"}, new String[0]);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		app.getSharedPreferences(SettingsActivity.PREF_FILE, 0).edit()
				.putBoolean(SettingsActivity.PREF_LOCK_CALL_MENU, true).commit();
		int id = holiday("Ивановден").getId();
		Calendar day = Calendar.getInstance();
		int year = day.get(Calendar.YEAR);

		// Calendar.add rolls over into the next month, so 31 January becomes 1 February.
		day.add(Calendar.DATE, 1);
		Activity details = open(new Holiday(id, "Ивановден", day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE), ""), year);
		// A copy of Ивановден dated tomorrow offers no dialog.
		assertNull(tapContact(details, 0));

		day.add(Calendar.DATE, -1);
		details = open(new Holiday(id, "Ивановден", day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE), ""), year);
		// Dated today, the same holiday offers all three choices.
		assertEquals(3, tapContact(details, 0).getAdapter().getCount());
	}
}
