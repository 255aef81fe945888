/*
 * Collects a notification's look, its tap extras and its default effects, then posts it under an
 * id. Setters change the platform builder or the launch intent right away. The vibrate, lights and
 * sound flags gather in one bit set, which show applies just before building. A tap opens the
 * class of the app context object with the extras, through a pending intent keyed by the same id.
 */
package core.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import core.AppContext;

/**
 * Builds and posts a notification whose tap opens the app's activity with the extras put here.
 */
@SuppressWarnings("deprecation")
public class NotificationBuilder
{
    private final Notification.Builder builder = new Notification.Builder(AppContext.context);
    /**
     * Targets the class of the app context object itself; putExtra fills this intent until show
     * wraps it in the pending intent.
     */
    private final Intent intent = new Intent(AppContext.context, AppContext.context.getClass());
    /**
     * Stays zero unless setId is called. The same id serves as the notification id and as the
     * pending intent's request code, so posting again with one id replaces that notification.
     */
    private int id;
    private int defaults;

    public NotificationBuilder setId(int id) { this.id = id; return this; }

    public NotificationBuilder setSmallIcon(int iconId) { builder.setSmallIcon(iconId); return this; }

    public NotificationBuilder setLargeIcon(int iconId)
    {
        builder.setLargeIcon(BitmapFactory.decodeResource(AppContext.context.getResources(), iconId));
        return this;
    }

    public NotificationBuilder setContent(String title, String text)
    {
        builder.setContentTitle(title).setContentText(text);
        return this;
    }

    public NotificationBuilder setBigText(String text)
    {
        builder.setStyle(new Notification.BigTextStyle().bigText(text));
        return this;
    }

    public NotificationBuilder setTicker(int textId)
    {
        builder.setTicker(AppContext.context.getString(textId));
        return this;
    }

    public NotificationBuilder putExtra(String name, int value) { intent.putExtra(name, value); return this; }

    public NotificationBuilder setAutoCancel() { builder.setAutoCancel(true); return this; }

    /**
     * The flags are ORed together, so calling one of these twice changes nothing; with none
     * called, defaults stays zero.
     */
    public NotificationBuilder setVibrate() { defaults |= Notification.DEFAULT_VIBRATE; return this; }

    public NotificationBuilder setLights() { defaults |= Notification.DEFAULT_LIGHTS; return this; }

    public NotificationBuilder setSound() { defaults |= Notification.DEFAULT_SOUND; return this; }

    public NotificationBuilder setColor(int color) { builder.setColor(color); return this; }

    public void show()
    {
        // FLAG_UPDATE_CURRENT makes an existing pending intent with this request code carry the
        // new extras instead of the old ones.
        builder.setDefaults(defaults).setContentIntent(PendingIntent.getActivity(AppContext.context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        getManager().notify(id, builder.build());
    }

    /**
     * Removes every notification this app has posted.
     */
    public void clearPending() { getManager().cancelAll(); }

    private NotificationManager getManager() { return (NotificationManager)AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE); }
}
