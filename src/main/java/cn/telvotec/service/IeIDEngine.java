/*
 * Defines the binder contract for the eID engine service, with the two ends that carry it between
 * processes. A client gets an IeIDEngine from Stub.asInterface. In the same process that is the
 * service object itself; otherwise it is a Proxy around the binder. Each Proxy method writes the
 * interface token and its arguments into a Parcel, makes a blocking transact with its transaction
 * code, then reads a presence flag and a RespParams. Stub.onTransact on the service side reads the
 * same fields in the same order, calls the concrete method and writes the reply in that layout.
 * Default and the shared static default implementation give a fallback when the remote side does
 * not handle a code.
 */
package cn.telvotec.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.telvotec.service.pay.RespParams;

/**
 * Binder contract for the eID engine service; the client proxy and the service stub must agree on
 * the descriptor, the transaction codes and the argument order, and every call returns a RespParams
 * or null.
 */
public interface IeIDEngine extends IInterface
{
    /**
     * The key is the only argument sent after the interface token.
     */
    public RespParams eIDAvailable(String key) throws RemoteException;

    public RespParams createeID() throws RemoteException;

    public RespParams geteIDAppReqCode() throws RemoteException;

    public RespParams geteIDInfo() throws RemoteException;

    /**
     * Both ends keep the order of the command string and the GUI environment type, because the
     * parcel carries no field names.
     */
    public RespParams transmit(String cmd, int guiEnvType) throws RemoteException;

    public RespParams getVersion() throws RemoteException;

    /**
     * Every method returns null and asBinder gives no binder. This makes it a do-nothing
     * implementation that can be passed to Stub.setDefaultImpl with no service behind it.
     */
    public static class Default implements IeIDEngine {
        @Override
        public RespParams eIDAvailable(String key) throws android.os.RemoteException {
            return null;
        }

        @Override
        public RespParams createeID() throws android.os.RemoteException {
            return null;
        }

        @Override
        public RespParams geteIDAppReqCode() throws android.os.RemoteException {
            return null;
        }

        @Override
        public RespParams geteIDInfo() throws android.os.RemoteException {
            return null;
        }

        @Override
        public RespParams transmit(String cmd, int guiEnvType) throws android.os.RemoteException {
            return null;
        }

        @Override
        public RespParams getVersion() throws android.os.RemoteException {
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * The engine service extends this and supplies the six methods. The binder framework then
     * delivers each incoming call to onTransact on a binder thread.
     */
    public abstract static class Stub extends Binder implements IeIDEngine
    {
        /**
         * Every Proxy call writes this as its interface token, and onTransact checks it. It also
         * keys the local-interface lookup in asInterface, so client and service must use exactly
         * this string.
         */
        private static final String DESCRIPTOR = "cn.telvotec.service.IeIDEngine";
        /**
         * Codes run contiguously from 1 to 6; the range check in onTransact relies on eIDAvailable
         * being lowest and getVersion highest, so a new method added after getVersion needs that
         * check widened.
         */
        static final int TRANSACTION_eIDAvailable = 1;
        static final int TRANSACTION_createeID = 2;
        static final int TRANSACTION_geteIDAppReqCode = 3;
        static final int TRANSACTION_geteIDInfo = 4;
        static final int TRANSACTION_transmit = 5;
        static final int TRANSACTION_getVersion = 6;

        /**
         * Registers this object under DESCRIPTOR, so that queryLocalInterface on it returns the
         * object itself to callers in the same process.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from another process is wrapped in a new Proxy on
         * each call, and that Proxy marshals every method.
         */
        public static IeIDEngine asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Only a local object that really implements IeIDEngine is used directly. Any other
            // object registered under the descriptor falls through to a Proxy.
            if (iin != null && iin instanceof IeIDEngine) {
                return (IeIDEngine) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * For codes 1 to 6 the token is checked first, and the call is rejected when the caller
         * wrote another descriptor. INTERFACE_TRANSACTION lies outside that range and simply
         * answers with the descriptor. Unknown codes go to Binder's own handling, which is what
         * makes a Proxy's transact report them as unhandled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code >= TRANSACTION_eIDAvailable && code <= TRANSACTION_getVersion) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_eIDAvailable: {
                    String _arg0 = data.readString();
                    RespParams _result = this.eIDAvailable(_arg0);
                    // The status is written before the result so that the Proxy's readException
                    // finds it first. An exception thrown by eIDAvailable skips this line and is
                    // left to the binder framework.
                    reply.writeNoException();
                    // The reply is 1 followed by the parcelled RespParams, or only 0 for a null
                    // result. Every case below uses this layout, and each Proxy method reads the
                    // flag to decide whether to unparcel.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the
                        // object as a return value.
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // No arguments follow the token for this code.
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
                case TRANSACTION_geteIDAppReqCode: {
                    RespParams _result = this.geteIDAppReqCode();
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
                case TRANSACTION_transmit: {
                    // Reads the string before the int, the same order in which Proxy.transmit
                    // wrote them.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    RespParams _result = this.transmit(_arg0, _arg1);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getVersion: {
                    RespParams _result = this.getVersion();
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
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Installs a process-wide fallback that every Proxy of this interface uses when transact
         * reports a code as unhandled. Only the first non-null implementation is kept; a null
         * argument or a second call returns false and leaves the stored one unchanged.
         */
        public static boolean setDefaultImpl(IeIDEngine impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IeIDEngine getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Holds only the remote binder, so any number of proxies can point at one service. The
         * methods keep no state between calls.
         */
        static class Proxy implements IeIDEngine
        {
            private IBinder mRemote;
            /**
             * Static, so it is shared by all proxies of this interface. It is set through
             * Stub.setDefaultImpl.
             */
            public static IeIDEngine sDefaultImpl;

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
                // Both parcels come from Android's pool and are returned in the finally block,
                // whether the call returns, falls back or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                RespParams _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // Flags 0 make a two-way call: the thread waits here until the service has run
                    // onTransact and filled the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_eIDAvailable, _data, _reply, 0);
                    // A false status means the remote side did not handle this code. The call then
                    // goes to the default implementation if one is set; otherwise the code goes on
                    // to read the reply.
                    if (!_status && IeIDEngine.Stub.getDefaultImpl() != null) {
                        return IeIDEngine.Stub.getDefaultImpl().eIDAvailable(key);
                    }
                    // Rethrows any exception the service recorded in the reply, before the result
                    // flag is read.
                    _reply.readException();
                    // A 0 flag means the service returned null. Any other value is followed by a
                    // RespParams that CREATOR rebuilds from the same parcel.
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
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is written, because createeID takes no arguments; the reply
                    // is read the same way as for eIDAvailable.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_createeID, _data, _reply, 0);
                    if (!_status && IeIDEngine.Stub.getDefaultImpl() != null) {
                        return IeIDEngine.Stub.getDefaultImpl().createeID();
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
            public RespParams geteIDAppReqCode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                RespParams _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same exchange as createeID under code 3: no arguments, and then the fallback
                    // check and the flagged reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_geteIDAppReqCode, _data, _reply, 0);
                    if (!_status && IeIDEngine.Stub.getDefaultImpl() != null) {
                        return IeIDEngine.Stub.getDefaultImpl().geteIDAppReqCode();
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
                    // Code 4 carries only the token; a null RespParams from the service reaches
                    // the caller as null here.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_geteIDInfo, _data, _reply, 0);
                    if (!_status && IeIDEngine.Stub.getDefaultImpl() != null) {
                        return IeIDEngine.Stub.getDefaultImpl().geteIDInfo();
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
            public RespParams transmit(String cmd, int guiEnvType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                RespParams _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The command and then the GUI environment type follow the interface token,
                    // matching the readString and readInt in the stub.
                    _data.writeString(cmd);
                    _data.writeInt(guiEnvType);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_transmit, _data, _reply, 0);
                    if (!_status && IeIDEngine.Stub.getDefaultImpl() != null) {
                        // The fallback receives the same command and type, so it sees the call
                        // exactly as the remote side would have.
                        return IeIDEngine.Stub.getDefaultImpl().transmit(cmd, guiEnvType);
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
            public RespParams getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                RespParams _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 6 is the top of the range that onTransact checks, so the token written
                    // above is verified on the service side.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
                    if (!_status && IeIDEngine.Stub.getDefaultImpl() != null) {
                        return IeIDEngine.Stub.getDefaultImpl().getVersion();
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
