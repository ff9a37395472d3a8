/*
 * Builds and posts one of three kinds of notification each time a broadcast arrives, chosen by the
 * int extra under EXTRA_NOTIFICATION_ID: a backup reminder, a word-list reminder, or one word with
 * its meaning. On Android O and later a channel is registered first and its id is passed to every
 * builder, while older versions build without one. Each notification opens MainActivity through a
 * PendingIntent whose request code is the notification id, with extras that tell the activity
 * which case opened it. In the backup case, a positive retryCount on the app singleton replaces
 * the notification with the app's own message.
 */
package com.dalvifen.dictbox.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.idictboxfa.R;

public class DictBoxNotificationReceiver extends BroadcastReceiver {

    /**
     * Key of the int extra the sender sets to pick the branch. A missing extra reads as 0, which
     * matches neither fixed id, so it falls to the word branch.
     */
    public static String EXTRA_NOTIFICATION_ID = "notification-id";
    /**
     * The two fixed ids also serve as notify id and request code, so a new backup or word-list
     * notification replaces the previous one of the same kind.
     */
    public static int BACKUP_NOTIFICATION_ID = 5000;
    public static int WORD_LIST_NOTIFICATION_ID = 5001;

    /**
     * Called only on O and later, where NotificationChannel exists. The same id is registered on
     * every broadcast, so the system keeps one channel rather than adding duplicates.
     */
    private String createChannel(Context context) {
        NotificationChannel notificationChannel = new NotificationChannel("db_chanel_word_notification", "Dict Box on Notification Bar", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        return "db_chanel_word_notification";
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        // Stays empty below O, where the builders below never read it.
        String CHANNEL_ID = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CHANNEL_ID = createChannel(context);
        }
        if (notificationId == BACKUP_NOTIFICATION_ID) {
            //backup notification
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // A positive retryCount shows the Dropbox deprecation message instead of posting
                // the backup reminder.
                if (DictBoxApp.getInstance().retryCount > 0) {
                    DictBoxApp.getInstance().showDropboxDeprecated();
                } else {

                    Notification.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder = new Notification.Builder(context, CHANNEL_ID);
                    } else {
                        builder = new Notification.Builder(context);
                    }
                    builder.setContentTitle("Auto Backup");
                    builder.setContentText("It's time to backup your words.");
                    Intent openIntent =
                            new Intent(context, MainActivity.class);
                    Bundle bundle = new Bundle();
                    // The int 1 under backup marks this launch of MainActivity as coming from the
                    // backup reminder.
                    bundle.putInt("backup", 1);
                    openIntent.putExtras(bundle);
                    openIntent.setAction(Intent.ACTION_MAIN);
                    openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK lets the activity start from a receiver context, and CLEAR_TASK
                    // drops any existing task so MainActivity starts fresh with these extras.
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent openPendingIntent =
                            PendingIntent.getActivity(context, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setSmallIcon(R.drawable.ic_statusbar);
                    builder.setLargeIcon(BitmapFactory.decodeResource(
                            context.getResources(),
                            R.drawable.ic_launcher));

                    builder.setContentIntent(openPendingIntent);
                    // Auto-cancel removes the notification once it is tapped.
                    builder.setAutoCancel(true);
                    Notification notification = builder.build();
                    notificationManager.notify(notificationId, notification);
                }
            }
        } else if (notificationId == WORD_LIST_NOTIFICATION_ID) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(context, CHANNEL_ID);
                } else {
                    builder = new Notification.Builder(context);
                }
                builder.setContentTitle("یادآور لغت");
                builder.setContentText("Select new word list to learn more words.");
                Intent openIntent =
                        new Intent(context, MainActivity.class);
                Bundle bundle = new Bundle();
                // The int 1 under show_notification_list marks this launch as coming from the
                // word-list reminder.
                bundle.putInt("show_notification_list", 1);
                openIntent.putExtras(bundle);
                openIntent.setAction(Intent.ACTION_MAIN);
                openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent openPendingIntent =
                        PendingIntent.getActivity(context, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setSmallIcon(R.drawable.ic_statusbar);
                builder.setLargeIcon(BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.ic_launcher));

                builder.setContentIntent(openPendingIntent);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                notificationManager.notify(notificationId, notification);

            }

        } else {


            // Any other id is treated as a word notification. A missing or empty word extra posts
            // nothing.
            String word = "";
            try {
                word = intent.getStringExtra("word");
            } catch (Exception e) {

            }

            if (word == null || word.equals("")) {
                return;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(context, CHANNEL_ID);
                } else {
                    builder = new Notification.Builder(context);
                }
                builder.setContentTitle(word);
                String meaning = DictionaryManager.getInstance().getPlainMeaning(word);
                // Meanings over 100 characters are cut to their first 99, so a 150-character
                // meaning shows characters 0 to 98.
                if (meaning.length() > 100) {
                    meaning = meaning.substring(0, 99);
                }
                builder.setContentText(meaning);
                Intent openIntent =
                        new Intent(context, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("word", word);
                // The word and the open_from_notification flag travel to MainActivity so it can
                // tell this launch from a normal one.
                bundle.putBoolean("open_from_notification", true);
                openIntent.putExtras(bundle);
                openIntent.setAction(Intent.ACTION_MAIN);
                openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The request code is the incoming id, so broadcasts carrying the same id share
                // one PendingIntent and one notification slot, and a newer word replaces an older
                // one.
                PendingIntent openPendingIntent =
                        PendingIntent.getActivity(context, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setSmallIcon(R.drawable.ic_statusbar);
                builder.setLargeIcon(BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.ic_launcher));

                builder.setContentIntent(openPendingIntent);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                notificationManager.notify(notificationId, notification);
            }
        }
    }
}
