package bg.renlalio.android.namedays.srv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.data.Holiday;
import bg.renlalio.android.namedays.data.HolidaysDb;
import bg.renlalio.android.namedays.ui.NamedayDetailsActivity;
import bg.renlalio.android.namedays.ui.SettingsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Implementation of widget.
 *
 * It updates the layout with holiday name and number of days till it.
 * On widget click starts activity which shows a list of people with this nameday.
 *
 */
public class WidgetProviderNext extends AppWidgetProvider {

    static private PendingIntent service = null;

    /**
     * Set by checkDates and read by setViews within the same widget update, so checkDates must run
     * first.
     */
    private boolean showCurrentHoliday = false;
    private boolean isCurrentFound = false;

    /*
    * Updates every App Widget of this provider with the current or next holiday.
    */

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that
        // belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // here is the option to display either current holiday or next one

            // prepare data
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);

            ArrayList<Holiday> holidays = HolidaysDb.getHolidays(context);
            // Sorted by date within the current year; this reorders the shared cached list.
            Collections.sort(holidays, Holiday.getComparator(year));

            showCurrentHoliday = SettingsActivity.getPrefWidgetHoliday(context) == SettingsActivity.PrefWidgetHoliday.current;

            // Fallback when nothing matches, e.g. after the last holiday of the year the earliest
            // one is shown.
            Holiday nextHoliday = holidays.get(0);
            for (int i = 0; i < holidays.size(); i++) {
                Holiday holiday = holidays.get(i);
                int holidayMonth = holiday.getMonth(year);
                int holidayDay = holiday.getDay(year);
                // Today's month and day come first, then the holiday's.
                if (checkDates(month, day, holidayMonth, holidayDay)) {
                    nextHoliday = holiday;
                    break;
                }
            }

            // Fill the widget views and open the holiday details on click
            RemoteViews widgetView = getLayout(context);
            setViews(widgetView, context, nextHoliday);

            Intent intent = new Intent(context, NamedayDetailsActivity.class);
            intent.putExtra(NamedayDetailsActivity.PARAM_HOLIDAY, nextHoliday);
            intent.putExtra(NamedayDetailsActivity.PARAM_YEAR, year);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A data URI per widget id makes the intents differ, so each widget gets its own
            // PendingIntent instead of sharing one.
            intent.setData(Uri.withAppendedPath(Uri.parse("Namedays://widget/id/"), String.valueOf(appWidgetId)));
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(NamedayDetailsActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
            widgetView.setOnClickPendingIntent(R.id.holiday, pendingIntent);

            ComponentName comp = new ComponentName(context, WidgetProviderNext.class);
            // Updates every instance of this provider with the same views, not only appWidgetId.
            appWidgetManager.updateAppWidget(comp, widgetView);
        }
    }

    /**
     * With the "current" preference, dates on or before today return true, and set
     * isCurrentFound, only for today itself. Otherwise the first date strictly after today wins.
     * With today 10 Mar: 10 Mar counts as current, 5 Mar is skipped, 12 Mar is next.
     */
    protected boolean checkDates(int todayMonth, int todayDay, int month, int day) {
        if (showCurrentHoliday && (month <= todayMonth) && (month != todayMonth || day <= todayDay)) {
            isCurrentFound = month == todayMonth && day == todayDay;
            return isCurrentFound;
        }
        isCurrentFound = false;

        return month > todayMonth || (month == todayMonth && day > todayDay);
    }

    protected void setViews(RemoteViews widgetView, Context context, Holiday nextHoliday) {
        Resources res = context.getResources();

        // calculate number of days to next holiday
        int days = nextHoliday.daysTillNext();

        // For a holiday falling today, shows the "today" text and hides the day unit.
        if (isCurrentFound) {
            widgetView.setInt(R.id.days, "setVisibility", View.GONE);
            widgetView.setTextViewText(R.id.cnt, res.getText(R.string.today));
            widgetView.setTextViewText(R.id.days, "");
        } else {
            widgetView.setInt(R.id.days, "setVisibility", View.VISIBLE);
            widgetView.setTextViewText(R.id.cnt, "" + days);
            // The singular unit is used only for exactly 1 day.
            widgetView.setTextViewText(R.id.days, res.getString(days == 1 ? R.string.day : R.string.days));
        }
        widgetView.setTextViewText(R.id.holiday, nextHoliday.getName());
    }

    protected RemoteViews getLayout(Context context) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        return widgetView;
    }

    /**
     * Every broadcast received here, of any action, becomes a full update of all widgets of this
     * provider.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderNext.class));
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (service != null) {
            alarm.cancel(service);
        }
    }

    public static void updateWidget(Context context) {
        Intent intent = new Intent(context, WidgetProviderNext.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(intent);
    }
}
