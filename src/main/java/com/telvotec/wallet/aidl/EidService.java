/*
 * Defines the client side of a Binder service that answers card info, query, update, status,
 * secure-state and version requests with EidResponse objects. asInterface turns a service IBinder
 * into an EidService, returning the local object in the same process and a proxy otherwise. Each
 * proxy method writes the interface token and any request into a Parcel, calls transact with a
 * fixed method code, and reads an optional EidResponse from the reply, falling back to a
 * registered default implementation when the transaction is not handled.
 */
package com.telvotec.wallet.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EidService extends IInterface {
    EidResponse getCardInfo() throws RemoteException;

    EidResponse queryCard(CardRequest cardRequest) throws RemoteException;

    EidResponse updateCard(CardRequest cardRequest) throws RemoteException;

    EidResponse getCardStatus() throws RemoteException;

    EidResponse getSecureState() throws RemoteException;

    EidResponse getCardVersion() throws RemoteException;

    abstract class EidServiceStub extends Binder implements EidService {
        public EidServiceStub() {}

        /**
         * Returns null for a null binder.
         */
        public static EidService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                // queryLocalInterface finds an object only when the binder lives in this process
                // and was registered under the same descriptor; otherwise calls go through a
                // proxy.
                IInterface iInterface = iBinder.queryLocalInterface("com.huawei.wallet.eidcard.service.IEIDService");
                if (iInterface != null && iInterface instanceof EidService) {
                    return (EidService) iInterface;
                } else {
                    return new EidServiceProxy(iBinder);
                }
            }
        }

        /**
         * Returns whatever is stored in EidServiceProxy.defaultImpl, which is null until some code
         * assigns it.
         */
        public static EidService getDefaultImpl() {
            return EidServiceProxy.defaultImpl;
        }


        static final class EidServiceProxy implements EidService {
            /**
             * When set, proxy methods delegate to it whenever transact returns false.
             */
            public static EidService defaultImpl;

            /**
             * Binder that every transact call is sent to; asBinder also returns it.
             */
            private IBinder remote;

            EidServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final EidResponse getCardInfo() throws RemoteException {
                // Parcels come from a pool and are returned to it in the finally block, even if
                // transact or reading the reply throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EidResponse result = null;

                try {
                    // Written first so the receiving side can check that the call targets this
                    // interface descriptor.
                    data.writeInterfaceToken("com.huawei.wallet.eidcard.service.IEIDService");
                    // Code 1 selects this method on the service side. A false return from transact
                    // with a default implementation set reroutes the call locally; with none set,
                    // the reply is read anyway.
                    if (!this.remote.transact(1, data, reply, 0) && EidServiceStub.getDefaultImpl() != null) {
                        result = EidServiceStub.getDefaultImpl().getCardInfo();
                    } else {
                        // readException rethrows any exception the service wrote into the reply.
                        reply.readException();
                        // The int is a presence flag: 0 means the service sent no response object,
                        // and result stays null.
                        if (reply.readInt() != 0) {
                            result = EidResponse.CREATOR.createFromParcel(reply);
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;

            }

            /**
             * Same flow as getCardInfo with code 4, except that the request is written after the
             * token.
             */
            @Override
            public final EidResponse queryCard(CardRequest cardRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EidResponse result = null;

                try {
                    data.writeInterfaceToken("com.huawei.wallet.eidcard.service.IEIDService");
                    // A leading 1 or 0 tells the receiver whether a CardRequest follows, so a null
                    // request travels as just the flag.
                    if (cardRequest != null) {
                        data.writeInt(1);
                        cardRequest.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (!this.remote.transact(4, data, reply, 0) && EidServiceStub.getDefaultImpl() != null) {
                        // The default implementation receives the original request object, not a
                        // parcelled copy.
                        result = EidServiceStub.getDefaultImpl().queryCard(cardRequest);
                    } else {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = EidResponse.CREATOR.createFromParcel(reply);
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;

            }

            /**
             * Same flow as queryCard with code 5, so the two calls differ on the wire only by
             * their code.
             */
            @Override
            public final EidResponse updateCard(CardRequest cardRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EidResponse result = null;

                try {
                    data.writeInterfaceToken("com.huawei.wallet.eidcard.service.IEIDService");
                    if (cardRequest != null) {
                        data.writeInt(1);
                        cardRequest.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (!this.remote.transact(5, data, reply, 0) && EidServiceStub.getDefaultImpl() != null) {
                        result = EidServiceStub.getDefaultImpl().updateCard(cardRequest);
                    } else {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = EidResponse.CREATOR.createFromParcel(reply);
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;

            }

            /**
             * Like getCardInfo with no argument, sent as code 6.
             */
            @Override
            public final EidResponse getCardStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EidResponse result = null;

                try {
                    data.writeInterfaceToken("com.huawei.wallet.eidcard.service.IEIDService");
                    if (!this.remote.transact(6, data, reply, 0) && EidServiceStub.getDefaultImpl() != null) {
                        result = EidServiceStub.getDefaultImpl().getCardStatus();
                    } else {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = EidResponse.CREATOR.createFromParcel(reply);
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;

            }

            /**
             * Code 9; no request body, and the reply is handled as in getCardInfo.
             */
            @Override
            public final EidResponse getSecureState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EidResponse result = null;

                try {
                    data.writeInterfaceToken("com.huawei.wallet.eidcard.service.IEIDService");
                    if (!this.remote.transact(9, data, reply, 0) && EidServiceStub.getDefaultImpl() != null) {
                        result = EidServiceStub.getDefaultImpl().getSecureState();
                    } else {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = EidResponse.CREATOR.createFromParcel(reply);
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;

            }

            /**
             * Code 11; the codes across this proxy are not contiguous, and each must match the
             * numbering the service dispatches on.
             */
            @Override
            public final EidResponse getCardVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EidResponse result = null;

                try {
                    data.writeInterfaceToken("com.huawei.wallet.eidcard.service.IEIDService");
                    if (!this.remote.transact(11, data, reply, 0) && EidServiceStub.getDefaultImpl() != null) {
                        result = EidServiceStub.getDefaultImpl().getCardVersion();
                    } else {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = EidResponse.CREATOR.createFromParcel(reply);
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                // Null when the service sent no response object or the default implementation
                // returned null.
                return result;

            }
        }
    }
}
