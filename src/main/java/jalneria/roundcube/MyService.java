package jalneria.roundcube;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the mail check alarm; each start runs one MailCheckTask, which stops the service.
 */
public class MyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Settings2.loadSettings(this, getSharedPreferences("roundcube", MODE_PRIVATE));
        MailCheckTask task = new MailCheckTask();
        task.context = this;
        task.execute();
        return START_NOT_STICKY;
    }
}
