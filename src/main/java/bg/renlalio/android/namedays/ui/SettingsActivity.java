/*
 * Backs the settings screen and the static preference readers used elsewhere, all keyed in one
 * private preferences file. initializePreferences prunes unknown keys and writes defaults before
 * the layout is set and again on each resume. The screen's handlers share one lazily created
 * editor: checkbox, time and holiday-list changes commit at once, while spinner changes stay
 * pending until onPause commits them. The notification list is stored as ids joined by ";", where
 * the single value -1 means every holiday.
 */
package bg.renlalio.android.namedays.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.data.HelperMethods;
import bg.renlalio.android.namedays.data.Holiday;
import bg.renlalio.android.namedays.data.HolidaysDb;
import bg.renlalio.android.namedays.srv.NamedayNotificationManager;
import bg.renlalio.android.namedays.srv.WidgetProviderNext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class SettingsActivity extends ToolbarActivityBase {
	public static final String PREF_FILE = "NamedaysPrefs";
	public static final String LIST_SEPARATOR = ";";
	public static final int LIST_ALL = -1;

	public static final String PREF_NOTIFICATION_HOLIDAYS = "pref_notification_holidays";
	public static final String PREF_NOTIFICATION_TIME = "pref_notification_time";
	public static final String PREF_LOCK_CALL_MENU = "pref_lock_call_menu";

	/**
	 * Whitelist of the keys initializePreferences keeps; any other key in the file is removed, so
	 * a new preference must be added here or it is wiped on the next start or resume.
	 */
	private static final ArrayList<String> pref_keys = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add(PREF_NOTIFICATION_HOLIDAYS);
			add(PrefView.key);
			add(PREF_NOTIFICATION_TIME);
			add(PrefWidgetHoliday.key);
			add(PREF_LOCK_CALL_MENU);
		}
	};

	private TextView txt_notification;
	private TextView txt_notification_time;
	private Spinner sp_view;
	private Spinner sp_widget_holiday;
	private CheckBox cb_lock_call_menu;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private Resources res;

	/**
	 * Snapshot taken in onResume so onPause can tell whether the widget choice changed and refresh
	 * the widget only then.
	 */
	private PrefWidgetHoliday currentWidgetHolidaySetting;


	/**
	 * Opens a multi-choice dialog over all holidays, sorted for the current year. The working list
	 * "selected" holds either chosen ids or the lone sentinel LIST_ALL, never both, and is written
	 * back only when the positive button is pressed.
	 */
	private final View.OnClickListener notificationHolidays = new View.OnClickListener() {
		public void onClick(View v) {
			final ArrayList<Integer> selected = getNotificationHolidays(SettingsActivity.this);
			final ArrayList<Holiday> holidays = HolidaysDb.getHolidays(SettingsActivity.this);
			Collections.sort(holidays, Holiday.getComparator(Calendar.getInstance().get(Calendar.YEAR)));

			Resources res = getResources();
			final String set = res.getString(R.string.button_set);
			final String cancel = res.getString(R.string.button_cancel);
			final String select_all = res.getString(R.string.select_all);
			final String select_none = res.getString(R.string.select_none);

			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View list = inflater.inflate(R.layout.list, null);

			final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this).create();
			dialog.setView(list, 0, 0, 0, 0);

			dialog.setButton(AlertDialog.BUTTON_POSITIVE, set, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Joins ids with a separator before every entry but the first, e.g. [5, 9]
					// becomes "5;9" and [-1] becomes "-1"; an empty list stores an empty string,
					// which reads back as no holidays.
					StringBuilder s = new StringBuilder();
					for (int i = 0; i < selected.size(); i++) {
						if (!s.toString().equals(""))
							s.append(LIST_SEPARATOR);
						s.append(selected.get(i).toString());
					}
					initEditor();
					editor.putString(PREF_NOTIFICATION_HOLIDAYS, s.toString());
					editor.commit();
					update_notification_holidays();
				}
			});

			// The neutral button toggles between select-all and select-none, so its first label
			// depends on whether everything is already selected.
			String neutralStr = selected.size() == 1 && selected.get(0) == LIST_ALL ? select_none : select_all;
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralStr, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			// Replace the neutral button's click handler so that it does not dismiss the dialog
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					Button b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Only the rows currently laid out are rechecked here; rows scrolled
							// in later get their state from getView, which reads the updated list.
							ListView lv = (ListView)dialog.findViewById(R.id.list);
							CharSequence label = b.getText();
							boolean isSelectAll = label.equals(select_all);
							for (int i = 0; i < lv.getChildCount(); i++) {
								((CheckedTextView)lv.getChildAt(i)).setChecked(isSelectAll);
							}
							selected.clear();
							if (isSelectAll)
								selected.add(LIST_ALL);
							b.setText(isSelectAll ? select_none : select_all);
						}
					});
				}
			});

			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			setDialogButtonStyle(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
			setDialogButtonStyle(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
			setDialogButtonStyle(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));

			ListView listItems = (ListView)dialog.findViewById(R.id.list);
			ArrayAdapter<Holiday> listAdapter = new ArrayAdapter<Holiday>(
				SettingsActivity.this,
				android.R.layout.simple_list_item_multiple_choice,
				holidays)
			{
				// Reuses convertView when given; a row is checked if its id is in the list or the
				// list holds LIST_ALL. The id is kept in the tag for the click handler.
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView;
					if (v == null) {
						LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
						v = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
					}
					Holiday h = getItem(position);
					CheckedTextView t = (CheckedTextView)v.findViewById(android.R.id.text1);
					t.setText(h.getName());
					t.setTag(h.getId());
					t.setChecked(selected.contains(h.getId()) || selected.contains(LIST_ALL));
					return v;
				};
			};
			listItems.setAdapter(listAdapter);

			listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CheckedTextView tv = (CheckedTextView)view;
					Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
					int holiday_id = (Integer)tv.getTag();
					// The row still shows its old state, so not-checked means this click selects
					// it. Selecting the last missing holiday collapses the list to LIST_ALL: with
					// 3 holidays and [5, 9], checking 12 gives size 3 and the list becomes [-1].
					if (!tv.isChecked()) {
						selected.add(holiday_id);
						if (selected.size() == holidays.size()) {
							selected.clear();
							selected.add(LIST_ALL);
							neutralButton.setText(select_none);
						}
					}
					else {
						// Deselecting while in all mode first expands LIST_ALL into every real id,
						// so the single removal below leaves the other holidays selected.
						if (selected.contains(LIST_ALL)) {
							selected.clear();
							for (int i = 0; i < holidays.size(); i++)
								selected.add(holidays.get(i).getId());
						}
						selected.remove((Integer)holiday_id);
						if (selected.size() == 0)
							neutralButton.setText(select_all);
					}
					tv.setChecked(!tv.isChecked());
				}
			});
		}
	};

	private TimePickerDialog.OnTimeSetListener time_listener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			txt_notification_time.setText(
				HelperMethods.timeFormatter.format(hourOfDay) + ":" +
				HelperMethods.timeFormatter.format(minute));
			initEditor();
			// Stored as minutes since midnight, e.g. 08:30 becomes 510; the notification is
			// rescheduled so the new time takes effect.
			editor.putInt(PREF_NOTIFICATION_TIME, hourOfDay * 60 + minute);
			editor.commit();
			new NamedayNotificationManager(SettingsActivity.this).scheduleNotification();
		}
	};

	private AdapterView.OnItemSelectedListener viewSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			PrefView pv = (PrefView)parent.getItemAtPosition(pos);
			initEditor();
			// Not committed here; the shared editor is committed in onPause.
			editor.putInt(PrefView.key, pv.ordinal());
		}

		public void onNothingSelected(AdapterView<?> parent) {}
	};

	private AdapterView.OnItemSelectedListener widgetHolidaySelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			PrefWidgetHoliday value = (PrefWidgetHoliday)parent.getItemAtPosition(pos);
			initEditor();
			editor.putInt(PrefWidgetHoliday.key, value.ordinal());
		}

		public void onNothingSelected(AdapterView<?> parent) {}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate calls setLayout, which sets the content view, so the findViewById
		// lookups below depend on running after it.
		super.onCreate(savedInstanceState);

		txt_notification = (TextView)findViewById(R.id.v_notification);
		findViewById(R.id.ll_notification).setOnClickListener(notificationHolidays);

		txt_notification_time = (TextView)findViewById(R.id.v_notification_time);
		findViewById(R.id.ll_notification_time).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// force=true always returns a time, even when no holidays are chosen.
				int time[] = getNotificationTime(SettingsActivity.this, true);
				TimePickerDialog dialog = new TimePickerDialog(SettingsActivity.this,
					time_listener,
					time[0],
					time[1],
					true);
				dialog.setTitle(R.string.pref_notification_time);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE,
					res.getString(R.string.button_set),
					dialog);
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					res.getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				dialog.setCancelable(true);
				dialog.show();
				setDialogButtonStyle(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
				setDialogButtonStyle(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
			}
		});

		sp_view = (Spinner)findViewById(R.id.v_view);
		findViewById(R.id.ll_view).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sp_view.performClick();
			}
		});

		sp_widget_holiday = (Spinner)findViewById(R.id.v_widget_holiday);
		findViewById(R.id.ll_widget_holiday).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sp_widget_holiday.performClick();
			}
		});

		cb_lock_call_menu = (CheckBox)findViewById(R.id.v_lock_call_menu);
		// Each toggle is committed immediately, separate from the deferred spinner edits.
		cb_lock_call_menu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				initEditor();
				editor.putBoolean(PREF_LOCK_CALL_MENU, isChecked);
				editor.commit();
			}
		});
	}

	@Override
	protected void setLayout() {
		initializePreferences(this);
		setContentView(R.layout.settings);
	}

	private void setDialogButtonStyle(Button btn) {
		if (btn != null) {
			// Reads res, which is set in onResume, so it is only called from dialogs opened after
			// the screen has resumed. The null check covers buttons a dialog does not have.
			int color =  res.getColor(R.color.navyblue);
			btn.setBackgroundResource(R.drawable.default_selector);
			btn.setTextColor(color);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		res = getResources();
		// Keeps the existing editor across resumes so uncommitted spinner edits are not lost; it
		// is created only on first use.
		if (preferences == null || editor == null) {
			preferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
			editor = preferences.edit();
		}
		initializePreferences(this);

		cb_lock_call_menu.setChecked(preferences.getBoolean(PREF_LOCK_CALL_MENU, false));

		update_notification_holidays();

		int[] time = getNotificationTime(this, true);
		txt_notification_time.setText(
			HelperMethods.timeFormatter.format(time[0]) + ":" +
			HelperMethods.timeFormatter.format(time[1]));

		ArrayAdapter<PrefView> adapterView = new ArrayAdapter<>(this, R.layout.spinner_item, PrefView.values());
		adapterView.setDropDownViewResource(R.layout.spinner_dropdown_item);
		sp_view.setAdapter(adapterView);
		// The selection is restored from the stored value before the listener is attached.
		sp_view.setSelection(adapterView.getPosition(getPrefView(this)));
		sp_view.setOnItemSelectedListener(viewSelected);

		ArrayAdapter<PrefWidgetHoliday> adapterWidget = new ArrayAdapter<>(this, R.layout.spinner_item, PrefWidgetHoliday.values());
		adapterWidget.setDropDownViewResource(R.layout.spinner_dropdown_item);
		sp_widget_holiday.setAdapter(adapterWidget);
		currentWidgetHolidaySetting = getPrefWidgetHoliday(this);
		sp_widget_holiday.setSelection(adapterWidget.getPosition(currentWidgetHolidaySetting));
		sp_widget_holiday.setOnItemSelectedListener(widgetHolidaySelected);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Commits any pending spinner choice written through the shared editor.
		if (editor != null) {
			editor.commit();
		}
		if (currentWidgetHolidaySetting != getPrefWidgetHoliday(this)) {
			// widget holiday setting has changed
			WidgetProviderNext.updateWidget(this);
		}
	}

	/**
	 * Lazily creates the preferences handle and editor, since handlers may run before onResume has
	 * set them.
	 */
	private void initEditor() {
		if (editor == null) {
			if (preferences == null)
				preferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
			editor = preferences.edit();
		}
	}

	/**
	 * Picks one of three labels: none for an empty list, all for the single sentinel, some
	 * otherwise.
	 */
	private void update_notification_holidays() {
		ArrayList<Integer> holidays = getNotificationHolidays(this);
		int len = holidays.size();
		if (len == 0)
			txt_notification.setText(R.string.notification_none);
		else if (len == 1 && holidays.get(0) == LIST_ALL)
			txt_notification.setText(R.string.notification_all);
		else
			txt_notification.setText(R.string.notification_some);
	}

	/**
	 * Reconciles the stored file with the known key set and fills in missing defaults: all
	 * holidays, midnight for the time, and an unlocked call menu. Writes go through a single
	 * commit at the end.
	 */
	public static void initializePreferences(Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();

		// remove any preferences whose keys are not known
		for (String key : preferences.getAll().keySet()) {
			if (!pref_keys.contains(key)) {
				editor.remove(key);
			}
		}

		if (!preferences.contains(PREF_NOTIFICATION_HOLIDAYS))
			editor.putString(PREF_NOTIFICATION_HOLIDAYS, Integer.toString(LIST_ALL));

		int vId = preferences.getInt(PrefView.key, -1);
		if (vId >= PrefView.values().length && vId < 0)
			editor.putInt(PrefView.key, 0);

		if (!preferences.contains(PREF_NOTIFICATION_TIME))
			editor.putInt(PREF_NOTIFICATION_TIME, 0); // 0 time

		int wholId = preferences.getInt(PrefWidgetHoliday.key, -1);
		if (wholId >= PrefWidgetHoliday.values().length && wholId < 0)
			editor.putInt(PrefWidgetHoliday.key, 0);

		if (!preferences.contains(PREF_LOCK_CALL_MENU))
			editor.putBoolean(PREF_LOCK_CALL_MENU, false);

		editor.commit();
	}

	/**
	 * Splits the stored string on ";". Each piece that fails to parse stays -2 and is dropped, as
	 * is any value below -1, so "3;x;7" gives [3, 7] and "-1" gives [-1].
	 */
	public static ArrayList<Integer> getNotificationHolidays(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		String holiday_list = preferences.getString(PREF_NOTIFICATION_HOLIDAYS, "");
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (String id : holiday_list.split(LIST_SEPARATOR)) {
			int i = -2;
			try {
				i = Integer.parseInt(id);
			}
			catch (Exception e) {
			}
			if (i >= -1)
				result.add(i);
		}
		return result;
	}

	/**
	 * Returns null only when force is false and no holidays are chosen. Otherwise it splits stored
	 * minutes into {hour, minute}, e.g. 510 gives {8, 30}; the % 24 wraps values of a day or more.
	 */
	public static int[] getNotificationTime(Context context, boolean force) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (!force && getNotificationHolidays(context).size() <= 0)
			return null;
		int time = preferences.getInt(PREF_NOTIFICATION_TIME, 0);
		return new int[] {time / 60 % 24, time % 60};
	}

	public static PrefView getPrefView(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		int val = preferences.getInt(PrefView.key, 0);
		// The stored int is used directly as an ordinal into values().
		return PrefView.values()[val];
	}

	public static PrefWidgetHoliday getPrefWidgetHoliday(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		int val = preferences.getInt(PrefWidgetHoliday.key, 0);
		return PrefWidgetHoliday.values()[val];
	}

	public static boolean getPrefLockCallMenu(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREF_LOCK_CALL_MENU, false);
	}

	/**
	 * Spinner choice for the main view; its ordinal is what gets stored, so reordering constants
	 * changes the meaning of saved values.
	 */
	public enum PrefView {
		calendar, list;
		public static final String key = "pref_view";

		/**
		 * Supplies the label the ArrayAdapter shows for each constant.
		 */
		public String toString() {
			switch (this) {
				case calendar:	return "Календар";
				case list:		return "Списък";
			}
			return null;
		}
	}

	/**
	 * Spinner choice for which holiday the widget shows; stored by ordinal like PrefView.
	 */
	public enum PrefWidgetHoliday {
		next, current;
		public static final String key = "pref_widget_holiday";

		public String toString() {
			switch (this) {
				case next:		return "Следващ имен ден";
				case current:	return "Текущ имен ден";
			}
			return null;
		}
	}
}
