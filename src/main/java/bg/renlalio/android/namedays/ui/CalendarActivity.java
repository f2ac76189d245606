/*
 * Hosts the month calendar: a ViewPager filled by CalendarPagerAdapter opens on the current month,
 * and each page position counts months from January 1917. Setting up the layout also initializes
 * preferences and schedules the nameday notification and the widget update. The options menu leads
 * to name search, settings, an about dialog and a privacy policy page. The hardware menu key opens
 * the overflow submenu through the menu kept from onCreateOptionsMenu.
 */
package bg.renlalio.android.namedays.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.adapters.CalendarPagerAdapter;
import bg.renlalio.android.namedays.srv.NamedayNotificationManager;

import java.util.Calendar;

public class CalendarActivity extends ToolbarActivityBase {

	/**
	 * Number of pages the pager keeps alive on each side of the visible month, so swiping to a
	 * neighbouring month does not rebuild it.
	 */
	private static final int PAGES_TO_CACHE = 2;
	/**
	 * First year of the pager, so position 0 is January of this year; MonthFragment maps positions
	 * back to dates with the same base.
	 */
	private static final int MIN_YEAR = 1917;
	/**
	 * Set by onCreateOptionsMenu and used by onKeyDown to open the overflow submenu.
	 */
	private Menu menu;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new CalendarPagerAdapter(getSupportFragmentManager()));
        pager.setOffscreenPageLimit(PAGES_TO_CACHE);
        // Jumps to today's month without a scroll animation; getMonthPosition gives the index.
        pager.setCurrentItem(getMonthPosition(Calendar.getInstance()), false);
    }
    @Override
    protected void setLayout() {
        // Preferences are initialized and the notification and widget update are scheduled before
        // the content view is set; R.layout.calendar supplies the pager that onCreate looks up.
        SettingsActivity.initializePreferences(this);
        NamedayNotificationManager notificationManager = new NamedayNotificationManager(this);
        notificationManager.scheduleNotification();
        notificationManager.scheduleWidgetUpdate();
        setContentView(R.layout.calendar);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the sub_menu item through the stored menu and is consumed
        // here, so the default key handling does not run.
        if (keyCode == KeyEvent.KEYCODE_MENU){
            menu.performIdentifierAction(R.id.sub_menu, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps a date to a pager position as (year - 1917) * 12 + zero-based month, so March 2024
     * gives 107 * 12 + 2 = 1286. Any year before 1917 maps to position 0.
     */
    private int getMonthPosition(Calendar selectedMonth) {
        int selectedYear = selectedMonth.get(Calendar.YEAR);
        if (selectedYear >= MIN_YEAR) {
            int monthsFromStart = (selectedYear - MIN_YEAR) * 12;
            return monthsFromStart + selectedMonth.get(Calendar.MONTH);

        } else {
            return 0;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_grid_menu, menu);
        // Kept so that onKeyDown can trigger the overflow submenu.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case R.id.action_search:
            Intent searchIntent = new Intent(this, NamesActivity.class);
            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of stacking a new one; the settings item does the same.
            searchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(searchIntent);
            return true;
        case R.id.action_settings:
            Intent i = new Intent(this, SettingsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            return true;
        case R.id.sub_menu:
            // be sure to consume the event before the actual overflow menu opens
            // same as when long pressing the menu hardware key
            return true;
        case R.id.action_about:
            showAboutDialog();
            return true;
    	case R.id.action_privacy:
    		// Opens the policy address from resources in whichever app handles ACTION_VIEW for it.
    		String privacy_url = getString(R.string.privacy_policy_url);
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setData( Uri.parse(privacy_url));
    		startActivity(intent);
    		return true;
        default:
            return super.onOptionsItemSelected(item);
    	}
    }

    public void showAboutDialog(){
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View root = inflater.inflate(R.layout.about,null);
        
    	// The about layout fills the dialog with no spacing, and the dialog closes on back or on a
    	// touch outside it.
    	AlertDialog dialog = new AlertDialog.Builder(this).create();
    	dialog.setView(root,0,0,0,0);
    	dialog.setCanceledOnTouchOutside(true);
    	dialog.setCancelable(true);
    	dialog.show();
    	
		// The dialog's views can only be found after show(), which is why the click handlers are
		// attached after it.
		View apps = dialog.findViewById(R.id.apps);
		View title = dialog.findViewById(R.id.title);
		View icon = dialog.findViewById(R.id.wp_icon);

		apps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    String publisher = getResources().getString(R.string.developer_name);
			    // Builds a store search for the apps of the publisher named in resources.
			    // NO_HISTORY keeps the store screen off the back stack, and on a device without a
			    // store app the tap is ignored.
			    String search = "pub:"+publisher;
			    Intent toMarket = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q="+search));
			    toMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    try {
			        startActivity(toMarket);
			    } catch (ActivityNotFoundException e) {
			        // no store app on this device
			    }
			}
		});

		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Opens this app's own store page, found by the package name from resources.
			    String appPackage = getResources().getString(R.string.package_name);
			    String search = "id="+appPackage;
			    Intent toMarket = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?"+search));
			    toMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    try {
			        startActivity(toMarket);
			    } catch (ActivityNotFoundException e) {
			        // no store app on this device
			    }
			}
		});
		
		icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens a fixed store web address in a browser.
				Intent s = new Intent(Intent.ACTION_VIEW);
		        s.setData(Uri.parse("http://www.windowsphone.com/en-us/store/app/\u0438\u043c\u0435\u043d-\u0434\u0435\u043d/2126f964-7732-47c5-83fa-d5d35acdfc04"));
		        startActivity(s);
			}
		});
		
    }
}
