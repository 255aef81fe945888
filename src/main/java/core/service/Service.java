package core.service;

import android.content.Intent;
import android.os.IBinder;

import core.ui.ServiceRepeater;

/**
 * Runs the repeater's listener each time the alarm starts it.
 */
public class Service extends android.app.Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, as onStartCommand does.
        ServiceRepeater.getInstance().run();
        // If the service is killed it is not restarted. The next alarm starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
