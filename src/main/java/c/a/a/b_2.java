package c.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Binder interface of the custom tabs service; the proxy forwards each call by transaction code
public interface b_2 extends IInterface {
    abstract class a_2 extends Binder implements b_2 {

        // Returns the local implementation if there is one, else a proxy to the remote binder
        public static b_2 g0(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            if ((iin != null) && (iin instanceof b_2)) {
                return (b_2) iin;
            }
            // The proxy sends each call across the binder; the caller's thread blocks until the
            // reply arrives.
            return new a_3(binder);
        }

        private static class a_3 implements b_2 {
            private IBinder mRemote;

            a_3(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {

                return mRemote;
            }

            /**
             * Transaction code 2. The reply holds a possible exception, then an int where nonzero
             * means true.
             */
            @Override
            public boolean Z3(long flags) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    _data.writeLong(flags);
                    mRemote.transact(2, _data, _reply, 0x0);
                    // Rethrows any exception the remote side wrote, before the result is read.
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Transaction code 3. A null callback is sent as a null binder.
             */
            @Override
            public boolean y5(c.a.a.a_2 callback) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    _data.writeStrongBinder((null != callback ? callback.asBinder() : null));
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

    boolean Z3(long flags) throws RemoteException;

    boolean y5(c.a.a.a_2 callback) throws RemoteException;

}
