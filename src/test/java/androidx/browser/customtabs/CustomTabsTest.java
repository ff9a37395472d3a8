/*
 * Drives CustomTabsClient against an in-process binder that takes the browser's side. Robolectric
 * routes the bind intent to that binder; the test then checks that warmup and newSession arrive as
 * raw transactions. Finally it sends parcels back through the session's callback binder and checks
 * which CustomTabsCallback methods run, and with what arguments.
 */
package androidx.browser.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the shadowed Application, the service binding and the main looper that the
 * test idles.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomTabsTest {
    /** Plays the browser's side: answers warmup (2) and newSession (3) over the binder wire format. */
    static class BrowserService extends Binder {
        /**
         * A value of -1 means warmup has not arrived yet.
         */
        long warmupFlags = -1;
        IBinder callback;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // This throws SecurityException if the client's proxy wrote a different interface
            // token.
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            // Code 2 is read as warmup's long flags; any other code, which here means only
            // newSession, is read as the callback binder.
            if (code == 2) {
                warmupFlags = data.readLong();
            } else {
                callback = data.readStrongBinder();
            }
            reply.writeNoException();
            // The client's proxy reads this 1 as true, so both warmup and newSession report
            // success.
            reply.writeInt(1);
            return true;
        }

        /**
         * Writes the callback's wire format by hand: an Integer goes as an int, including booleans
         * passed as 1 or 0, and a Uri or Bundle goes as a presence flag of 1 followed by its
         * parcel form.
         */
        void call(int code, Object... args) throws RemoteException {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("android.support.customtabs.ICustomTabsCallback");
            for (Object arg : args) {
                if (arg instanceof Integer) {
                    data.writeInt((Integer) arg);
                } else {
                    data.writeInt(1);
                    if (arg instanceof Uri) {
                        ((Uri) arg).writeToParcel(data, 0);
                    } else {
                        ((Bundle) arg).writeToParcel(data, 0);
                    }
                }
            }
            // The call is one-way, so there is no reply parcel; the test idles the main looper
            // afterwards so that the callback's events are delivered before it checks them.
            callback.transact(code, data, null, IBinder.FLAG_ONEWAY);
            data.recycle();
        }
    }

    @Test
    public void sessionCallsReachTheServiceAndEventsComeBackOnTheCallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BrowserService browser = new BrowserService();
        ComponentName name = new ComponentName("org.example.browser", "org.example.browser.TabsService");
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService").setPackage(name.getPackageName());
        // After this, binding to the intent connects to the in-process BrowserService under the
        // given component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, browser);

        List<CustomTabsClient> clients = new ArrayList<>();
        assertTrue(CustomTabsClient.bindCustomTabsService(app, name.getPackageName(), new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName n, CustomTabsClient client) {
                clients.add(client);
            }

            @Override
            public void onServiceDisconnected(ComponentName n) {
            }
        }));
        // The connection callback is queued on the main looper, so clients stays empty until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        CustomTabsClient client = clients.get(0);
        assertTrue(client.warmup(7));
        // The flags sent to warmup(7) arrive unchanged, as 7.
        assertEquals(7, browser.warmupFlags);

        List<String> events = new ArrayList<>();
        CustomTabsSession session = client.newSession(new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                events.add("nav " + navigationEvent + " " + extras.getString("url"));
            }

            @Override
            public void onRelationshipValidationResult(int relation, Uri origin, boolean result, Bundle extras) {
                events.add("rel " + relation + " " + origin + " " + result + " " + extras);
            }
        });
        assertNotNull(session);
        // The binder the service stored from newSession is the same one the session holds.
        assertSame(session.getBinder(), browser.callback);

        Bundle extras = new Bundle();
        extras.putString("url", "https://example.org/");
        browser.call(2, 2, extras);
        browser.call(6, 1, Uri.parse("https://example.org"), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("nav 2 https://example.org/", "rel 1 https://example.org true null"), events);
    }
}
