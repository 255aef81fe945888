package core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the repeater's alarm and starts the service that runs it.
 */
public class Receiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Each alarm starts the service again, and every start runs the repeater once.
        context.startService(new Intent(context, Service.class));
    }
}
