/*
 * When the bind completes, the raw binder is wrapped as a Custom Tabs service interface and a
 * client is built for it. That client is handed to the subclass hook together with the component
 * name.
 */
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection implements ServiceConnection {
    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        CustomTabsClient client = new CustomTabsClient(android.support.customtabs.ICustomTabsService.Stub.asInterface(service), name) {
        };
        this.onCustomTabsServiceConnected(name, client);
    }
}
