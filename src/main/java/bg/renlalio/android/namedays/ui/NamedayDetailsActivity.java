/*
 * Shows one name-day holiday taken from the launching intent and lists the phone contacts whose
 * given name matches one of its names. refresh_content reads the intent extras, cancels any
 * notification named by id and fills the header views. Unless the same holiday is already loaded,
 * it then either requests READ_CONTACTS or starts a LoadContactsTask, and
 * onRequestPermissionsResult continues that path once the user answers. The task scans the
 * contacts provider off the main thread and feeds matches into the shared adapter; tapping a
 * contact opens a dialog to dial, text or email it. last_holiday and requestPermission carry state
 * between onPause, onResume and the permission callback.
 */
package bg.renlalio.android.namedays.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.data.Contact;
import bg.renlalio.android.namedays.data.HelperMethods;
import bg.renlalio.android.namedays.data.Holiday;
import bg.renlalio.android.namedays.data.HolidaysDb;

import java.util.ArrayList;
import java.util.Calendar;

public class NamedayDetailsActivity extends ToolbarActivityBase {
	/**
	 * Intent extra keys: the Serializable Holiday, the year used for its date (the current year
	 * when absent) and the id of a notification to cancel (-1 or absent for none).
	 */
	public static final String PARAM_HOLIDAY = "holiday";
	public static final String PARAM_YEAR = "year";
	public static final String PARAM_NOTIFICATION = "notification";

	// ui components
	private TextView tv_holiday;
	private TextView tv_date;
	private TextView tv_names;

	private ScrollView scroll_view;
	private TextView tv_progress;
	private ProgressBar progress;
	private ListView lv;

	private ArrayAdapter<Contact> adapter;

	// the holiday
	private Holiday holiday;
	/**
	 * Holiday whose contacts were last loaded; refresh_content skips reloading when it equals the
	 * current holiday, and setting it to null forces the next refresh to load again.
	 */
	private Holiday last_holiday = null;
	
	/**
	 * Most recently started load, kept so onPause can cancel it.
	 */
	private LoadContactsTask task = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tv_holiday = (TextView) findViewById(R.id.holiday);
		tv_date = (TextView) findViewById(R.id.date);
		tv_names = (TextView) findViewById(R.id.names);
		scroll_view = (ScrollView) findViewById(R.id.scroller);
		tv_progress = (TextView) findViewById(R.id.progress_text);
		progress = (ProgressBar) findViewById(R.id.progress_bar);

		lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Contact contact = (Contact) parent.getItemAtPosition(position);
				createContextDialog(contact);
			}
		});
		registerForContextMenu(lv);

		// Holds the matched contacts filled in by LoadContactsTask; each row shows only the
		// display name and reuses convertView when the list recycles a row.
		adapter = new ArrayAdapter<Contact>(this, R.layout.list_view_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// create new view
					LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.list_view_item, null);
				}

				// retrieve the contact
				Contact con = getItem(position);

				// details
				TextView tvName = (TextView) convertView.findViewById(R.id.name);
				tvName.setText(con.display_name);

				return convertView;
			}
		};

		lv.setAdapter(adapter);

	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.nameday_details);
	}

	private void createContextDialog(final Contact contact) {
		// the menu may be locked to the day of the holiday
		if (SettingsActivity.getPrefLockCallMenu(this)) {
			// With the lock setting on, tapping a contact on any day other than the holiday does
			// nothing and no dialog appears.
			if (!holiday.isToday()) {
				return;
			}
		}
		
		
		View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(v, 0, 0, 0, 0);

		
		// Devices without telephony cannot dial or text, so both phone options are disabled there
		// even when the contact has a number.
		final boolean hasTelephony = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

		final boolean hasPhone = (contact.phone != null && !TextUtils.isEmpty(contact.phone) && hasTelephony);
		final boolean hasEmail = (contact.email != null && !TextUtils.isEmpty(contact.email));
		ListView list = (ListView) v.findViewById(R.id.list);
		
		final Resources r = getResources();

		// The items are string resource ids, and the same ids drive the text, the enabled state
		// and the switch in the click handler; mail depends on hasEmail, while call and SMS both
		// depend on hasPhone.
		list.setAdapter(new ArrayAdapter<Integer>(this, android.R.layout.simple_list_item_1, //
				new Integer[] { R.string.O_CALL_PHONE, R.string.O_SEND_SMS, R.string.O_SEND_MAIL }) {

			@Override
			public boolean isEnabled(int position) {
				return getItem(position) == R.string.O_SEND_MAIL ? hasEmail : hasPhone;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// create new view
					LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(android.R.layout.simple_list_item_1, null);
				}

				Integer item = getItem(position);
				// details
				TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
				text1.setText(item);

				// Disabled options are drawn grey so they read as unavailable; enabled ones use
				// navy blue.
				int textColor = android.R.color.darker_gray;
				if (isEnabled(position))
					textColor = R.color.navyblue;
				text1.setTextColor(r.getColor(textColor));
				return convertView;
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Integer item = (Integer) parent.getItemAtPosition(position);
				switch (item) {
				case R.string.O_CALL_PHONE:
					// ACTION_DIAL only opens the dialer with the number filled in, so placing the
					// call is left to the user.
					Intent call = new Intent(Intent.ACTION_DIAL);
					call.setData(Uri.parse("tel:" + contact.phone.trim()));
					startActivity(call);
					break;

				case R.string.O_SEND_SMS:
					Intent sms = new Intent(Intent.ACTION_SENDTO);
					sms.setData(Uri.parse("smsto:" + contact.phone.trim()));
					startActivity(sms);
					break;

				case R.string.O_SEND_MAIL:
					Intent mail = new Intent(Intent.ACTION_SEND);
					mail.setType("text/plain");
					mail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { contact.email.trim() });
					startActivity(mail);
					break;
				}
				// The dialog closes after any choice, once the chosen action has been started.
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (task != null) {
			task.cancel(true);
			// A load cut short here starts again on resume.
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				last_holiday = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once a permission request has been made, onResume refreshes only after the permission
		// has been granted. The permission dialog pauses and resumes the activity, and without
		// this flag a refused request would be repeated.
		if (!requestPermission || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			refresh_content();
		}
		

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		refresh_content();
	}

	
	
	private void refresh_content() {
		// get the info from the intent
		Intent i = getIntent();
		// Precondition: the launching intent must carry a Holiday under PARAM_HOLIDAY, since the
		// steps below call its methods directly.
		holiday = (Holiday) i.getSerializableExtra(PARAM_HOLIDAY);
		int notificationId = i.getIntExtra(PARAM_NOTIFICATION, -1);
		int year = i.getIntExtra(PARAM_YEAR, Calendar.getInstance().get(Calendar.YEAR));

		// Opening the screen from a notification removes that notification.
		if (notificationId != -1) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(notificationId);
		}

		// details
		tv_holiday.setText(holiday.getName());

		// date information
		Resources res = getResources();
		String time = HelperMethods.timeFormatter.format(holiday.getDay(year));

		// The date takes three lines: formatted day, abbreviated month and year. getMonth is
		// 1-based, so March (3) reads entry 2 of months_abbreviated.
		tv_date.setText(time + "\n" + res.getStringArray(R.array.months_abbreviated)[holiday.getMonth(year) - 1] + "\n" + year);

		// list of first names
		tv_names.setText(holiday.getNamesList(this));

		// resize the scrollview
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width is pinned to the screen width less 10 dp and height is capped at a quarter of the
		// screen; for example, 1080 x 1920 px at density 3 gives width 1050 and at most 480 px.
		// The measured size is then written into the layout params so the names box keeps that
		// size.
		scroll_view.measure(View.MeasureSpec.makeMeasureSpec((int) (dm.widthPixels - dm.density * 10), View.MeasureSpec.EXACTLY), //
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels / 4, View.MeasureSpec.AT_MOST));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scroll_view.getLayoutParams();
		params.height = scroll_view.getMeasuredHeight();
		params.width = scroll_view.getMeasuredWidth();
		scroll_view.setLayoutParams(params);

		// load the content in thread
		if (!holiday.equals(last_holiday)) {
			adapter.clear();

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				// Marks that a request was made, so onResume stops refreshing, and asking again,
				// until the permission is granted.
				requestPermission = true;
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, PERMISSION_REQUEST_CODE);
			}
			else {
				loadContacts();
			}
		}
	}
	
	private static final int PERMISSION_REQUEST_CODE = 9456;
	private boolean requestPermission = false;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSION_REQUEST_CODE: {
	            // An empty grantResults means the request was interrupted; it is treated like a
	            // refusal, and the spinner gives way to an explanatory message.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // permission was granted
	            	loadContacts();
	            } else {
	            	progress.setVisibility(View.GONE);
	            	tv_progress.setText(R.string.cannot_access_contacts);
	            }
	            return;
	        }
	    }
	}
	
	private void loadContacts() {
		task = new LoadContactsTask();
		task.execute(this);
		// Recorded when the load starts, not when it ends; onPause clears it again if the load is
		// cut short.
		last_holiday = holiday;	
	}

	/**
	 * Checks whether the given name occurs in the contact name as a whole word,
	 * ignoring case.
	 */
	private boolean areNamesEqual(String contact, String name) {
		// Null or empty contact names never match. Each hit of name is accepted only if the
		// characters on both sides are in special_chars, with the start and end of the string
		// treated as a space. For example, with contact "Ivana" and name "ivan", the hit at 0 is
		// followed by "a"; if "a" is not in special_chars, the search resumes at index 4, finds
		// nothing and returns false.
		if (contact != null && !contact.equals("")) {
			int len = contact.length();
			int index = 0;

			while (index < len) {
				int newIndex = contact.toLowerCase().indexOf(name.toLowerCase(), index);

				if (newIndex > -1) {
					index = newIndex + name.length();

					String prev = (newIndex == 0 ? " " : contact.substring(newIndex - 1, newIndex));
					String next = (index == len ? " " : contact.substring(index, index + 1));

					if (HelperMethods.special_chars.contains(prev) && HelperMethods.special_chars.contains(next)) {
						return true;
					}
				}
				else
					index = len;
			}
		}
		return false;
	}

	/**
	 * onPreExecute resets the views on the UI thread, doInBackground queries the provider and
	 * reports each match, and onPostExecute shows either the list or a no-contacts message.
	 */
	private class LoadContactsTask extends AsyncTask<Context, Contact, Void> {
		@Override
		protected void onPostExecute(Void result) {
			progress.setVisibility(View.GONE);

			// When nothing matched, the spinner is hidden but tv_progress stays visible with the
			// no-contacts text instead of the list.
			if (adapter.isEmpty()) {
				tv_progress.setText(R.string.no_contacts);
			}
			else {
				tv_progress.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
			}
		};

		@Override
		protected void onPreExecute() {
			tv_progress.setText(R.string.searching_contacts);
			tv_progress.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
			adapter.clear();
		};

		@Override
		protected Void doInBackground(Context... contexts) {
			// The names belonging to this holiday, read from HolidaysDb by holiday id; each
			// contact is compared against these.
			ArrayList<String> names = HolidaysDb.getNames(contexts[0], holiday.getId());

			// these are used to get the name and contact id (used in the phone
			// number query)
			String selection_names = ContactsContract.Data.MIMETYPE + " = ?";
			String[] selection_args_names = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

			ContentResolver cr = getContentResolver();
			// One row per structured-name data item, ordered by given name.
			Cursor cur_names = cr.query(ContactsContract.Data.CONTENT_URI, null, selection_names, selection_args_names, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

			// A cancelled load stops here, so it adds nothing after the next load has started.
			while (!isCancelled() && cur_names.moveToNext()) {
				String display = cur_names.getString(cur_names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
				String first = cur_names.getString(cur_names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));

				// Contacts with no given name fall back to the display name, and rows with neither
				// are skipped.
				if (first == null || first.equals(""))
					first = display;

				if (first == null)
					continue;

				String phone_no = "";
				String email = "";

				// Only the transliterated form of the given name is compared with the holiday
				// names.
				String lat = HelperMethods.transliterate(first);
				for (String name : names) {
					if (areNamesEqual(lat, name)) {
						String id = cur_names.getString(cur_names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID));

						String sel = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
						String[] sel_args = new String[] { id };

						// Only the first phone row and the first email row of the contact are
						// used; when none exists, the empty string stays and later disables those
						// dialog options.
						Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, sel, sel_args, null);
						if (cur.moveToNext()) {
							phone_no = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						}

						// get the email address
						Cursor em = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
						if (em.moveToFirst()) {
							email = em.getString(em.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						}

						// Called directly rather than through publishProgress, so it runs on this
						// background thread; onProgressUpdate therefore posts the add to the UI
						// thread.
						onProgressUpdate(new Contact(display, phone_no, email));

						cur.close();
						em.close();
						// Stops at the first matching name so each name row adds at most one
						// contact.
						break;
					}
				}
			}
			cur_names.close();

			return null;

		};

		@Override
		protected void onProgressUpdate(final Contact... contacts) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.add(contacts[0]);
				}
			});

		}
	}
}
