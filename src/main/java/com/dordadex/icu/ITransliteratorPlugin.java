/*
 * Defines a Binder interface whose one call returns another Binder interface, an ITransliterator.
 * Stub answers a call by writing the created transliterator's binder into the reply. Proxy sends
 * only the interface token and turns the returned binder back into an ITransliterator through
 * ITransliterator.Stub.asInterface. asInterface returns the local object or a Proxy, as in
 * ITransliterator.
 */
package com.dordadex.icu;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service of the plugin app: hands out transliterators (a remote object).
 */
public interface ITransliteratorPlugin extends IInterface {

    ITransliterator createTransliterator() throws RemoteException;

    abstract class Stub extends Binder implements ITransliteratorPlugin {
        static final String DESCRIPTOR = "com.dordadex.icu.ITransliteratorPlugin";
        static final int TRANSACTION_createTransliterator = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITransliteratorPlugin asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // A local match means caller and service share a process, and calls go straight to the
            // object.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITransliteratorPlugin)
                return (ITransliteratorPlugin) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_createTransliterator)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            ITransliterator result = createTransliterator();
            reply.writeNoException();
            // A null result is sent as a null binder, and ITransliterator.Stub.asInterface turns
            // it back into null on the caller's side.
            reply.writeStrongBinder(result == null ? null : result.asBinder());
            return true;
        }

        private static class Proxy implements ITransliteratorPlugin {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public ITransliterator createTransliterator() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_createTransliterator, data, reply, 0);
                    reply.readException();
                    // The binder is wrapped according to where it lives: the object itself when
                    // local, a Proxy when remote, null when none was sent.
                    return ITransliterator.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
