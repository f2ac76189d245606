/*
 * Runs the JobScheduler jobs that NamedayNotificationManager sets on Android O and later. A
 * notification job checks today's holidays, and a widget job sends a broadcast to
 * WidgetProviderNext. Each kind then schedules its own next run, because these jobs are one-shot.
 */
package bg.renlalio.android.namedays.srv;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificationJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        NamedayNotificationManager nm = new NamedayNotificationManager(this);

        // A missing flag defaults to true, so such a job is handled as the notification job.
        if (params.getExtras().getBoolean(NamedayNotificationManager.IS_NOTIFICATION, true)) {
            nm.checkHolidays();
            nm.scheduleNotification();
        } else {
            Intent intent = new Intent(getApplicationContext(), WidgetProviderNext.class);
            sendBroadcast(intent);
            nm.scheduleWidgetUpdate();
        }
        // All work has finished synchronously, so false tells the system nothing is still running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

}
