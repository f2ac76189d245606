/*
 * Runs the alarm-driven daily check below Android O: each start intent calls checkHolidays on the
 * IntentService worker thread, and the repeating alarm brings the next run.
 */
package bg.renlalio.android.namedays.srv;

import android.app.IntentService;
import android.content.Intent;

public class NotificationService extends IntentService {
    public NotificationService() {
        super("NotificationService");
    }

    public NotificationService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NamedayNotificationManager nnm = new NamedayNotificationManager(this);
        nnm.checkHolidays();
    }
}
