/*
 * Defines a Binder interface with a single call that sends one string and receives one string.
 * Stub is the serving side: onTransact checks the code and token, calls transliterate and writes
 * the result. asInterface returns the local object when the binder lives in this process, and
 * otherwise wraps it in a Proxy. The Proxy writes the token and argument into a Parcel, transacts,
 * and reads the reply in the same order.
 */
package com.dordadex.icu;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A transliterator of the plugin app (a remote object).
 */
public interface ITransliterator extends IInterface {

    String transliterate(String text) throws RemoteException;

    abstract class Stub extends Binder implements ITransliterator {
        static final String DESCRIPTOR = "com.dordadex.icu.ITransliterator";
        /**
         * Stub and Proxy both use this code; a call reaches transliterate only when they agree.
         */
        static final int TRANSACTION_transliterate = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITransliterator asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // queryLocalInterface finds the object only when the binder was made by a Stub in this
            // process, so in-process calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITransliterator)
                return (ITransliterator) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_transliterate)
                return super.onTransact(code, data, reply, flags);
            // enforceInterface throws SecurityException when the token is not DESCRIPTOR, so a
            // parcel meant for another interface is rejected before it is read.
            data.enforceInterface(DESCRIPTOR);
            String result = transliterate(data.readString());
            // The no-exception header goes first because the Proxy's readException reads it before
            // the string.
            reply.writeNoException();
            reply.writeString(result);
            return true;
        }

        private static class Proxy implements ITransliterator {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String transliterate(String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(text);
                    remote.transact(TRANSACTION_transliterate, data, reply, 0);
                    // readException rethrows an exception the remote side wrote in place of a
                    // result.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
