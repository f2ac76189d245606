/*
 * Schedules and posts the daily nameday notifications and the nightly widget refresh. The
 * constructor picks one IScheduler. On Android O and later, one-shot JobScheduler jobs run
 * NotificationJob, which calls checkHolidays and then schedules the next job. Below O, repeating
 * AlarmManager alarms start NotificationService or send a widget update broadcast each day.
 * checkHolidays compares the current time with the configured notification time, finds today's
 * holidays in the shared holiday list and posts one notification for each selected holiday through
 * notify.
 */
package bg.renlalio.android.namedays.srv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.data.Holiday;
import bg.renlalio.android.namedays.data.HolidaysDb;
import bg.renlalio.android.namedays.ui.NamedayDetailsActivity;
import bg.renlalio.android.namedays.ui.SettingsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class NamedayNotificationManager {

    /**
     * Both implementations cancel their pending work before they set new work, so calling either
     * method again replaces the schedule and does not stack it.
     */
    private interface IScheduler {

        void scheduleNotification();

        void scheduleWidgetUpdate();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private class _JobScheduler implements IScheduler {

        /**
         * Separate ids let the notification job and the widget job be cancelled and rescheduled
         * independently; scheduling with an id that is already pending replaces that job.
         */
        private static final int NOTIFICATION_JOB_ID = 357565;
        private static final int WIDGET_JOB_ID = 357566;

        /**
         * Window in milliseconds after the minimum latency within which the job must run.
         */
        private static final long maxDelay = 60 * 1000;

        private JobScheduler jobScheduler;

        public _JobScheduler() {
            // Reads context from the enclosing instance, so the outer constructor must assign
            // context before it creates this object.
            jobScheduler= context.getSystemService(JobScheduler.class);
        }

        @Override
        public void scheduleNotification()  {
            // Cancelling first means a null time leaves no pending job; checkHolidays also returns
            // early on a null time.
            jobScheduler.cancel(NOTIFICATION_JOB_ID);
            int[] time = SettingsActivity.getNotificationTime(context, false);
            if (time != null) {
                schedule(NOTIFICATION_JOB_ID, time[0], time[1]);
            }
        }

        @Override
        public void scheduleWidgetUpdate() {
            jobScheduler.cancel(WIDGET_JOB_ID);
            // Hour 0 and minute 0 make the widget job fire at the next midnight.
            schedule(WIDGET_JOB_ID, 0, 0);
        }

        private void schedule(int jobId, int hour, int minute) {
            Calendar calendar = getNext(hour, minute);
            // Delay from now in milliseconds, clamped at zero. Example: at 22:00 with a target of
            // 08:00, getNext gives tomorrow at 08:00, so next is 36,000,000 and the deadline
            // allows 60,000 more.
            long next = Math.max(0, calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis());
            PersistableBundle pb = new PersistableBundle();
            // NotificationJob reads this flag to choose between checking holidays and refreshing
            // the widget.
            pb.putBoolean(IS_NOTIFICATION, jobId == NOTIFICATION_JOB_ID);
            JobInfo.Builder builder = new JobInfo.Builder(jobId,
                    new ComponentName(context, NotificationJob.class))
                    .setExtras(pb)
                    .setMinimumLatency(next)
                    .setOverrideDeadline(next + maxDelay);
            jobScheduler.schedule(builder.build());
        }
    }

    private class _AlarmScheduler implements IScheduler {
        private AlarmManager alarm;

        public _AlarmScheduler() {
            alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        @Override
        public void scheduleNotification()  {
            Intent intent = new Intent(context, NotificationService.class);
            // Request code 2 and the same explicit intent are used on every call, and AlarmManager
            // matches alarms by intent, so cancel removes the alarm that an earlier call set.
            PendingIntent service = PendingIntent.getService(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarm.cancel(service);
            int[] time = SettingsActivity.getNotificationTime(context, false);
            if (time != null) {
                Calendar nextCal = getNext(time[0], time[1]);
                // Repeats every day from the first trigger, so NotificationService never has to
                // reschedule itself after a run.
                alarm.setRepeating(AlarmManager.RTC_WAKEUP, nextCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, service);
            }
        }


        @Override
        public void scheduleWidgetUpdate() {
            Intent intent = new Intent();
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // An implicit update broadcast whose first trigger is the next midnight; it then
            // repeats daily.
            PendingIntent service = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.cancel(service);
            Calendar nextCal = getNext(0,0);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, nextCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, service);
        }
    }

    /**
     * Extras key shared with NotificationJob; its value tells whether the job is the notification
     * job.
     */
    public static String IS_NOTIFICATION = "is_notification";

    /**
     * The base of the notification ids. Each holiday adds its own id to it, so two holidays on
     * one day get two notifications.
     */
    private static int NOTIFICATION_ID = 565753;

    private Context context;

    /**
     * Set once in the constructor according to the running SDK level.
     */
    private IScheduler scheduler;

    public NamedayNotificationManager(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scheduler = new _JobScheduler();
        } else {
            scheduler = new _AlarmScheduler();
        }
    }

    /**
     * Posts one notification for a holiday, listing its linked names, and opens
     * NamedayDetailsActivity for that holiday and year when tapped.
     */
    private void notify(NotificationManager notificationManager, Holiday holiday, int year) {
        ArrayList<String> names = HolidaysDb.getNames(context, holiday.getId());
        String namesStr = names.toString();
        // Strips the brackets that ArrayList.toString adds: "[A, B]" becomes "A, B", and an empty
        // list becomes an empty string.
        namesStr = namesStr.substring(1, namesStr.length()-1);

        // The same id serves as the notification id and as the pending intent's request code, so
        // each holiday's tap intent stays distinct and posting again for one holiday replaces its
        // notification.
        int notificationId = NOTIFICATION_ID + holiday.getId();
        Intent intent = new Intent(context, NamedayDetailsActivity.class);
        intent.putExtra(NamedayDetailsActivity.PARAM_HOLIDAY, holiday);
        intent.putExtra(NamedayDetailsActivity.PARAM_YEAR, year);
        intent.putExtra(NamedayDetailsActivity.PARAM_NOTIFICATION, notificationId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Puts the activity's declared parent activities under it, so Back from the details screen
        // goes through the app.
        stackBuilder.addParentStack(NamedayDetailsActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        Resources res = context.getResources();
        String shortText = res.getText(R.string.people_with_holiday) + namesStr;

        String channelId = "nameday_notification_channel";
        // From Android O a notification needs a channel; creating a channel again with an existing
        // id is allowed, so this runs before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Nameday Notification Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel associatedChannel = new NotificationChannel(channelId, name, importance);
            associatedChannel.setSound(null, null);
            associatedChannel.enableVibration(true);
            associatedChannel.enableLights(true);
            notificationManager.createNotificationChannel(associatedChannel);

        }
        int icon;
        // Lollipop and later get the separate notification_icon drawable; older versions use
        // R.drawable.icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.notification_icon;
        } else {
            icon = R.drawable.icon;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(res.getText(R.string.app_label))
                .setContentText(shortText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(shortText));
        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Posts notifications for today's selected holidays, but only once the configured hour and
     * minute have been reached.
     */
    public void checkHolidays() {
        Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);

        int y = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added before comparing with holiday.getMonth(y).
        int mo = calendar.get(Calendar.MONTH) + 1;
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        int[] time = SettingsActivity.getNotificationTime(context, false);

        // Returns when the time setting is null or the current time is earlier than it. Example
        // with 08:30: at 08:15 it returns, and at 08:30 or 09:10 it continues.
        if (time == null || h < time[0] || (h == time[0] && m < time[1])) {
            return;
        }

        ArrayList<Holiday> holidays = HolidaysDb.getHolidays(context);
        // Sorts the cached list from HolidaysDb in place, so later callers see this order too.
        Collections.sort(holidays, Holiday.getComparator(y));
        ArrayList<Holiday> holidaysToNotify = new ArrayList<Holiday>();
        ArrayList<Integer> notificationHolidays = SettingsActivity.getNotificationHolidays(context);
        for (int i=0; i<holidays.size(); i++) {
            Holiday holiday = holidays.get(i);
            int month = holiday.getMonth(y);
            int day = holiday.getDay(y);
            if (month == mo && day == d) {
                // LIST_ALL in the selected list stands for all holidays.
                if (notificationHolidays.contains(holiday.getId()) || notificationHolidays.contains(SettingsActivity.LIST_ALL)) {
                    holidaysToNotify.add(holiday);
                }
                // After the first match, only the next holiday in sorted order is checked, and
                // then the loop stops, so at most two holidays are notified on one day. A match on
                // the last element ends the loop without this check.
                if (i < holidays.size() - 1) {
                    holiday = holidays.get(i+1);
                    if (holiday.getMonth(y) == mo && holiday.getDay(y) == d) {
                        if (notificationHolidays.contains(holiday.getId()) || notificationHolidays.contains(SettingsActivity.LIST_ALL)) {
                            holidaysToNotify.add(holiday);
                        }
                    }
                    break;
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Holiday holiday : holidaysToNotify) {
            notify(notificationManager, holiday, y);
        }
    }

    public void scheduleNotification() {
        scheduler.scheduleNotification();
    }

    public void scheduleWidgetUpdate() {
        scheduler.scheduleWidgetUpdate();
    }

    /**
     * Returns tomorrow at the given hour and minute even if that time is still ahead today; the
     * default lenient Calendar rolls an overflowing date into the next month, so 31 Jan becomes 1
     * Feb.
     */
    private Calendar getNext(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE)+1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
