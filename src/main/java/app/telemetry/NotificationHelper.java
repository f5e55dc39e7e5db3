/*
 * Posts a silent, low-importance notification whose icon is the current distance drawn as text.
 * The constructor creates the channel (Android O and later) and a PendingIntent that reopens
 * MainActivity. Then each show call redraws the icon, refills the one shared builder and reposts
 * under a fixed id, so the latest distance replaces the earlier one.
 */
package app.telemetry;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.tornenor.uwbtelemetredji.MainActivity;
import com.tornenor.uwbtelemetredji.R;

public class NotificationHelper {

    public NotificationManager notificationManager;
    public Context context;
    public PendingIntent pendingIntent;
    public Intent intent;
    public Notification.Builder builder;
    public String channelId = "UWB_NOTIF";
    public Bitmap icon;

    public NotificationHelper(Context context){
        this.context = context;
        // From Android O a notification must belong to a channel. The channel is created with low
        // importance and no sound so that frequent updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        intent = new Intent(context,MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated construction reuses one matching
        // PendingIntent and updates it, rather than creating another.
        pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        // Only the O+ builder is tied to channelId; older versions have no channels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context,channelId);
        } else {
            builder = new Notification.Builder(context);
        }
    }

    /**
     * Each call makes a fresh 70x70 bitmap, so the icon shows only the newest value.
     */
    public Notification show(double dist) {


        icon = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(icon);
        Paint textPaint = new Paint();


        Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setTypeface(font);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(70);
        // Text size 70 fills the square's height, and a 0.4 horizontal scale squeezes the glyphs
        // so a four-character value such as "12.3" fits across 70 pixels.
        textPaint.setTextScaleX(0.4f);

        // text alignment
        textPaint.setTextAlign(Paint.Align.LEFT);

        // "%4.1f" gives one decimal, padded to width 4. It is drawn from x -2 with its baseline at
        // y 60, leaving room below for descenders.
        canvas.drawText(String.format("%4.1f",dist), -2, 60, textPaint);





        // The title, text and ticker use two decimals, e.g. 12.345 becomes "12.35", in the default
        // locale.
        String str = String.format("%.2f", dist);
        builder.setWhen(System.currentTimeMillis())
                .setTicker("UWB  "+str)
                .setSmallIcon(Icon.createWithBitmap(icon))
                .setLargeIcon(Icon.createWithBitmap(icon))
                .setContentTitle(context.getResources().getString(R.string.notification_title)+" "+ str)
                .setContentText(context.getResources().getString(R.string.notification_desc)+" "+str)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // The fixed id 1001 makes each post replace the previous notification. The built object is
        // also returned to the caller.
        notificationManager.notify(1001,notification);

        return notification;
    }

}
