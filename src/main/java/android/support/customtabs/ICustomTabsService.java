/*
 * Declares a Binder interface with two calls, warmup and newSession, and a client-side proxy that
 * packs each call into a Parcel and sends it to a remote binder. Stub.asInterface returns the
 * in-process object when the binder reports one under the interface descriptor, and otherwise
 * wraps the binder in Proxy. Each proxy method writes the descriptor token and its argument, then
 * blocks on transact with its own transaction code. It rethrows any exception the remote side
 * reported and reads an int reply as a boolean.
 */
package android.support.customtabs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Binder interface of the custom tabs service; the proxy forwards each call by transaction code
public interface ICustomTabsService extends IInterface {
    abstract class Stub extends Binder implements ICustomTabsService {

        // Returns the local implementation if there is one, else a proxy to the remote binder
        public static ICustomTabsService asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy.
            if (binder == null) {
                return null;
            }
            // This is the same descriptor the proxy writes as its token; a local object registered
            // under it is used directly and needs no Parcel packing.
            IInterface iin = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            if ((iin != null) && (iin instanceof ICustomTabsService)) {
                return (ICustomTabsService) iin;
            }
            return new Proxy(binder);
        }

        /**
         * Holds the remote binder, and every call through it is a blocking two-way transaction.
         */
        private static class Proxy implements ICustomTabsService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {

                return mRemote;
            }

            @Override
            public boolean warmup(long flags) throws RemoteException {
                boolean _result = false;
                // Both parcels come from the pool and go back in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    _data.writeLong(flags);
                    // Transaction code 2 identifies warmup on the receiving side; flags 0 make the
                    // call wait for the reply.
                    mRemote.transact(2, _data, _reply, 0x0);
                    // Rethrows any exception the remote side wrote ahead of the result.
                    _reply.readException();
                    // A nonzero reply int means true.
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((null != callback ? callback.asBinder() : null));
                    // Code 3 selects newSession on the receiving side.
                    mRemote.transact(3, _data, _reply, 0x0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    boolean warmup(long flags) throws RemoteException;

    boolean newSession(ICustomTabsCallback callback) throws RemoteException;

}
