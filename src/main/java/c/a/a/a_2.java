package c.a.a;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Binder interface of a custom tabs session's callback; the service calls back through it one way
public interface a_2 extends IInterface {
    abstract class a_3 extends Binder implements a_2 {
        private static final String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";

        public a_3() {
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
                    J6(data.readInt(), bundle(data));
                    break;
                case 3:
                    O7(data.readString(), bundle(data));
                    break;
                case 4:
                    f8(bundle(data));
                    break;
                case 5:
                    U5(data.readString(), bundle(data));
                    break;
                default:
                    int relation = data.readInt();
                    Uri origin = 0 != data.readInt() ? Uri.CREATOR.createFromParcel(data) : null;
                    boolean result = 0 != data.readInt();
                    l8(relation, origin, result, bundle(data));
            }
            return true;
        }

        private static Bundle bundle(Parcel data) {
            return 0 != data.readInt() ? Bundle.CREATOR.createFromParcel(data) : null;
        }
    }

    void J6(int navigationEvent, Bundle extras) throws RemoteException;

    void O7(String callbackName, Bundle args) throws RemoteException;

    void f8(Bundle extras) throws RemoteException;

    void U5(String message, Bundle extras) throws RemoteException;

    void l8(int relation, Uri requestedOrigin, boolean result, Bundle extras) throws RemoteException;

}
