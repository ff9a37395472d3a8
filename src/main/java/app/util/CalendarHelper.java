/*
 * Builds a calendar event from a ClientInfo whose getters carry the event's title, description,
 * times and recurrence, and adds it to the device calendar. With WRITE_CALENDAR granted,
 * addCalendarEvent inserts the event straight through the calendar content provider and shows a
 * toast on success. If the permission is missing or the insert returns no row, openCalendarIntent
 * opens a pre-filled insert form in a calendar app chosen by the user. Both paths parse the same
 * two time strings with one pattern and time zone, and a parse failure propagates to the caller
 * before anything is inserted or launched.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.log.FileLogger;
import b.a.e.m.ClientInfo;

public class CalendarHelper {

    /**
     * The ClientInfo getters are used as event fields: getOsVersion is the start time, getLocale
     * the end time, getUserId the title, getAppName the description, getCarrier the location, and
     * getAppVersion and getDeviceModel the recurrence frequency and count.
     */
    @SuppressLint("MissingPermission")
    public static void addCalendarEvent(Context context, ClientInfo clientInfo) throws Exception {
        if (DeviceInfo.hasPermission(context, Manifest.permission.WRITE_CALENDAR)) {
            ContentValues event = new ContentValues();
            // Both times must match "yyyy-MM-dd HH:mm" and are read in the ClientInfo time zone,
            // so the same text gives different instants per zone; for example, the same wall-clock
            // text in a zone one hour ahead of UTC yields a value 3,600,000 ms smaller than in
            // UTC.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            dateFormat.setTimeZone(clientInfo.getTimeZone());
            Date startsDate = dateFormat.parse(clientInfo.getOsVersion());
            Date endsDate = dateFormat.parse(clientInfo.getLocale());
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= 14) {
                // The provider takes start and end as epoch milliseconds, and EVENT_TIMEZONE gets
                // the ID of the same zone used for parsing.
                event.put(CalendarContract.Events.DTSTART, startsDate.getTime());
                event.put(CalendarContract.Events.DTEND, endsDate.getTime());
                event.put(CalendarContract.Events.EVENT_TIMEZONE, clientInfo.getTimeZone().getID());
            } else {
                event.put(CalendarContract.Events.DTSTART, startsDate.getTime());
                event.put(CalendarContract.Events.DTEND, endsDate.getTime());
                event.put(CalendarContract.Events.EVENT_TIMEZONE, clientInfo.getTimeZone().getID());
            }
            event.put(CalendarContract.Events.TITLE, clientInfo.getUserId());
            event.put(CalendarContract.Events.DESCRIPTION, clientInfo.getAppName());
            event.put(CalendarContract.Events.CALENDAR_ID, 1);
            event.put(CalendarContract.Events.EVENT_LOCATION, clientInfo.getCarrier());
            // A recurrence rule is added only for a valid frequency; frequency "WEEKLY" with count
            // "4" gives "FREQ=WEEKLY;COUNT=4", four weekly occurrences, and without it the event
            // happens once.
            boolean valid = CommonUtils.isValidString(clientInfo.getAppVersion());

            if (sdkVersion >= 14) {
                if (valid)
                    event.put(CalendarContract.Events.RRULE, "FREQ=" + clientInfo.getAppVersion() + ";COUNT=" + clientInfo.getDeviceModel());
            } else {
                if (valid)
                    event.put(CalendarContract.Events.RRULE, "FREQ=" + clientInfo.getAppVersion() + ";COUNT=" + clientInfo.getDeviceModel());
            }

            Uri uri;
            // API 16 and above use CONTENT_URI; older versions build the events URI from the
            // literal provider string.
            if (sdkVersion >= 16) {
                uri = CalendarContract.Events.CONTENT_URI;
            } else {
                uri = Uri.parse("content://com.android.calendar/events");
            }

            // insert returns the new row's URI, or null when the provider rejects the values, and
            // that null case falls back to the insert form so the user can still add the event.
            Uri inserted = context.getContentResolver().insert(uri, event);
            if (inserted != null) {
                ToastUtils.showToast(context, "Event Has Been Successfully Added In Calendar.");
            } else {
                FileLogger.logError("Calendar Event Could Not Be Inserted");
                openCalendarIntent(context, clientInfo);
            }
        } else {
            // Without the permission, let the user add the event through a calendar app
            openCalendarIntent(context, clientInfo);

        }
    }

    /**
     * Opens a calendar form pre-populated with the event data
     */
    public static void openCalendarIntent(Context context, ClientInfo clientInfo) throws Exception {
        // Parsing happens before the intent is built, so a malformed start or end string throws
        // before any activity is launched.
        TimeZone timeZone = clientInfo.getTimeZone();
        // Prepare a calendar event
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        dateFormat.setTimeZone(timeZone);
        Date startsDate = dateFormat.parse(clientInfo.getOsVersion());
        Date endsDate = dateFormat.parse(clientInfo.getLocale());

        Intent intent = new Intent(Intent.ACTION_INSERT);

        int sdkVersion = Build.VERSION.SDK_INT;
        // On API 14 and above the begin and end times go in the EXTRA_EVENT_BEGIN_TIME and
        // EXTRA_EVENT_END_TIME extras that the calendar insert screen reads; the older branch puts
        // them under the DTSTART and DTEND column names instead.
        if (sdkVersion >= 14) {
            intent.putExtra(CalendarContract.Events.TITLE, clientInfo.getUserId());
            intent.putExtra(CalendarContract.Events.DESCRIPTION, clientInfo.getAppName());
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startsDate.getTime());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endsDate.getTime());
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());

            if (CommonUtils.isValidString(clientInfo.getAppVersion()))
                intent.putExtra(CalendarContract.Events.RRULE, "FREQ=" + clientInfo.getAppVersion() + ";COUNT=" + clientInfo.getDeviceModel());
        } else {
            intent.putExtra(CalendarContract.Events.TITLE, clientInfo.getUserId());
            intent.putExtra(CalendarContract.Events.DESCRIPTION, clientInfo.getAppName());
            if (CommonUtils.isValidString(clientInfo.getAppVersion()))
                intent.putExtra(CalendarContract.Events.RRULE, "FREQ=" + clientInfo.getAppVersion() + ";COUNT=" + clientInfo.getDeviceModel());
            intent.putExtra(CalendarContract.Events.DTSTART, startsDate.getTime());
            intent.putExtra(CalendarContract.Events.DTEND, endsDate.getTime());
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        }

        Uri uri;
        if (sdkVersion >= 16) {
            uri = CalendarContract.Events.CONTENT_URI;
        } else {
            uri = Uri.parse("content://com.android.calendar/events");
        }

        // ACTION_INSERT on the events URI is what routes the intent to a calendar app's new-event
        // screen.
        intent.setData(uri);

        // resolveActivity returns null when no installed app handles the insert; then the event is
        // only logged as failed and nothing is shown to the user.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, "Please Add The Event To Calendar"));
        } else {
            FileLogger.logError("Card Could Not Find Calendar Application");
        }
    }
}
