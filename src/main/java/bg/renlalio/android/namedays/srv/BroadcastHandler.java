/*
 * On any broadcast it receives, it re-arms both the daily notification check and the midnight
 * widget refresh through NamedayNotificationManager.
 */
package bg.renlalio.android.namedays.srv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NamedayNotificationManager nnm = new NamedayNotificationManager(context);
        nnm.scheduleNotification();
        nnm.scheduleWidgetUpdate();
    }
}
