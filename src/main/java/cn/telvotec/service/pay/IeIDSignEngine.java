/*
 * Defines a binder IPC contract for an eID signing service with six calls, each returning a
 * RespParams or null. Stub is the service side: a subclass implements the six methods, and
 * onTransact decodes each incoming transaction code, calls the method and writes the result back.
 * Proxy is the client side: asInterface wraps a remote IBinder in a Proxy, which writes the
 * interface token and any string argument, transacts, then reads an exception header, a presence
 * flag and the RespParams. Both sides must agree on the codes and on the write and read order. A
 * process-wide fallback, set once through setDefaultImpl, answers calls the remote leaves
 * unhandled.
 */
package cn.telvotec.service.pay;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every call may throw RemoteException when it crosses processes. A null return means the reply
 * carried the 0 flag in place of a result object.
 */
public interface IeIDSignEngine extends IInterface
{
    public RespParams eIDAvailable(String key) throws RemoteException;

    public RespParams createeID() throws RemoteException;

    public RespParams geteIDDigitalID() throws RemoteException;

    public RespParams geteIDInfo() throws RemoteException;

    public RespParams sign(String unsingedData) throws RemoteException;

    public RespParams getVerison() throws RemoteException;

    /**
     * A no-op implementation in which every call and asBinder return null. It can be installed
     * with setDefaultImpl or extended to override only some calls.
     */
    public static class Default implements IeIDSignEngine {
        @Override
        public RespParams eIDAvailable(String key) throws android.os.RemoteException {
            return null;
        }

        @Override
        public RespParams createeID() throws android.os.RemoteException {
            return null;
        }

        @Override
        public RespParams geteIDDigitalID() throws android.os.RemoteException {
            return null;
        }

        @Override
        public RespParams geteIDInfo() throws android.os.RemoteException {
            return null;
        }

        @Override
        public RespParams sign(String unsingedData) throws android.os.RemoteException {
            return null;
        }

        @Override
        public RespParams getVerison() throws android.os.RemoteException {
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    public abstract static class Stub extends Binder implements IeIDSignEngine
    {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact. Both sides must use the identical string, or each method call is rejected.
         */
        private static final String DESCRIPTOR = "cn.telvotec.service.pay.IeIDSignEngine";
        /**
         * Codes 1 through 6 identify the methods on the wire. The range check in onTransact
         * assumes they run contiguously from TRANSACTION_eIDAvailable to TRANSACTION_getVerison,
         * so a new method needs the next number and an updated upper bound.
         */
        static final int TRANSACTION_eIDAvailable = 1;
        static final int TRANSACTION_createeID = 2;
        static final int TRANSACTION_geteIDDigitalID = 3;
        static final int TRANSACTION_geteIDInfo = 4;
        static final int TRANSACTION_sign = 5;
        static final int TRANSACTION_getVerison = 6;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // finds it in-process and returns it directly instead of building a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder lives in this process, it returns the
         * local implementation itself; otherwise it returns a new Proxy that marshals each call
         * over the binder.
         */
        public static IeIDSignEngine asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IeIDSignEngine) {
                return (IeIDSignEngine) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only the six method codes carry an interface token. INTERFACE_TRANSACTION and
            // unknown codes skip enforceInterface, which reads the token written by
            // writeInterfaceToken and throws if it differs.
            if (code >= TRANSACTION_eIDAvailable && code <= TRANSACTION_getVerison) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_eIDAvailable: {
                    // Reads the single string argument in the position Proxy.eIDAvailable wrote
                    // it, right after the token.
                    String _arg0 = data.readString();
                    RespParams _result = this.eIDAvailable(_arg0);
                    // Every method case replies with the same layout. First comes the no-exception
                    // header that readException in Proxy consumes. Then comes an int flag: 1
                    // followed by the RespParams fields, or 0 for a null result. The 1 passed to
                    // writeToParcel is PARCELABLE_WRITE_RETURN_VALUE.
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_createeID: {
                    RespParams _result = this.createeID();
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_geteIDDigitalID: {
                    RespParams _result = this.geteIDDigitalID();
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_geteIDInfo: {
                    RespParams _result = this.geteIDInfo();
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_sign: {
                    String _arg0 = data.readString();
                    RespParams _result = this.sign(_arg0);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getVerison: {
                    RespParams _result = this.getVerison();
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default: {
                    // Codes outside the switch go to Binder's handling, which returns false for
                    // codes it does not know. Proxy treats false as the cue to try the default
                    // implementation.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Installs the fallback only once: the first non-null impl is stored and true is returned.
         * A null argument, or any call after one has been stored, returns false and leaves the
         * stored one in place.
         */
        public static boolean setDefaultImpl(IeIDSignEngine impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IeIDSignEngine getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        static class Proxy implements IeIDSignEngine
        {
            private IBinder mRemote;
            /**
             * A static fallback shared by all Proxy instances. Every Proxy method reads it when a
             * transaction goes unhandled, and it is written only through setDefaultImpl.
             */
            public static IeIDSignEngine sDefaultImpl;

            /**
             * Holds the remote binder: each call is sent through it, and asBinder hands it back.
             */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public RespParams eIDAvailable(String key) throws RemoteException {
                // Both parcels come from the pool and go back in the finally block on every path,
                // including the fallback return and thrown exceptions.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                RespParams _result;
                try {
                    // The write order, token then key, must match the reads in Stub.onTransact.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // A synchronous call with flags 0 that blocks until the remote replies.
                    // transact returns false when the remote's onTransact did not handle the code.
                    // If a default implementation is installed, the call is then redirected to it
                    // with the same argument.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_eIDAvailable, _data, _reply, 0);
                    if (!_status && IeIDSignEngine.Stub.getDefaultImpl() != null) {
                        return IeIDSignEngine.Stub.getDefaultImpl().eIDAvailable(key);
                    }
                    // Rethrows any exception the remote recorded, then reads the presence flag. A
                    // nonzero flag means RespParams fields follow and are rebuilt through CREATOR;
                    // 0 means the remote returned null.
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = RespParams.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public RespParams createeID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                RespParams _result;
                try {
                    // With no argument, the data parcel carries only the interface token.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_createeID, _data, _reply, 0);
                    if (!_status && IeIDSignEngine.Stub.getDefaultImpl() != null) {
                        return IeIDSignEngine.Stub.getDefaultImpl().createeID();
                    }
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = RespParams.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public RespParams geteIDDigitalID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                RespParams _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_geteIDDigitalID, _data, _reply, 0);
                    if (!_status && IeIDSignEngine.Stub.getDefaultImpl() != null) {
                        return IeIDSignEngine.Stub.getDefaultImpl().geteIDDigitalID();
                    }
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = RespParams.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public RespParams geteIDInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                RespParams _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_geteIDInfo, _data, _reply, 0);
                    if (!_status && IeIDSignEngine.Stub.getDefaultImpl() != null) {
                        return IeIDSignEngine.Stub.getDefaultImpl().geteIDInfo();
                    }
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = RespParams.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public RespParams sign(String unsingedData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                RespParams _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string is written exactly as given; Stub reads it back with readString
                    // before calling sign.
                    _data.writeString(unsingedData);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sign, _data, _reply, 0);
                    if (!_status && IeIDSignEngine.Stub.getDefaultImpl() != null) {
                        return IeIDSignEngine.Stub.getDefaultImpl().sign(unsingedData);
                    }
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = RespParams.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public RespParams getVerison() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                RespParams _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getVerison, _data, _reply, 0);
                    if (!_status && IeIDSignEngine.Stub.getDefaultImpl() != null) {
                        return IeIDSignEngine.Stub.getDefaultImpl().getVerison();
                    }
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = RespParams.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
