package android.support.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Binder interface of a custom tabs session's callback; the service calls back through it one way
public interface ICustomTabsCallback extends IInterface {
    abstract class Stub extends Binder implements ICustomTabsCallback {
        private static final String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Transaction codes 2 to 6, in the order of the methods below. Each Bundle or Uri comes after an
         * int that is zero when it is null. The calls are one way, so no reply is written.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 2 || code > 6) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 2:
                    onNavigationEvent(data.readInt(), bundle(data));
                    break;
                case 3:
                    extraCallback(data.readString(), bundle(data));
                    break;
                case 4:
                    onMessageChannelReady(bundle(data));
                    break;
                case 5:
                    onPostMessage(data.readString(), bundle(data));
                    break;
                default:
                    int relation = data.readInt();
                    Uri origin = 0 != data.readInt() ? Uri.CREATOR.createFromParcel(data) : null;
                    boolean result = 0 != data.readInt();
                    onRelationshipValidationResult(relation, origin, result, bundle(data));
            }
            return true;
        }

        private static Bundle bundle(Parcel data) {
            return 0 != data.readInt() ? Bundle.CREATOR.createFromParcel(data) : null;
        }
    }

    void onNavigationEvent(int navigationEvent, Bundle extras) throws RemoteException;

    void extraCallback(String callbackName, Bundle args) throws RemoteException;

    void onMessageChannelReady(Bundle extras) throws RemoteException;

    void onPostMessage(String message, Bundle extras) throws RemoteException;

    void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) throws RemoteException;

}
