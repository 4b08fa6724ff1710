/*
 * Defines a two-method Binder interface to the agent, along with the plumbing to call it across
 * processes. A client turns an IBinder into an IAgentProxyService with Stub.asInterface. A remote
 * Proxy packs the arguments into a Parcel and transacts; on the service side, Stub.onTransact
 * unpacks them in the same order and calls the implementation. The descriptor string and the
 * transaction codes must match on both ends.
 */
package com.lge.lifetracker.extensionapi.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAgentProxyService extends IInterface {

    public static abstract class Stub extends Binder implements IAgentProxyService {

        private static final String DESCRIPTOR = "com.lge.lifetracker.extensionapi.service.IAgentProxyService";
        /**
         * Each code selects a branch in onTransact and must equal the number the Proxy sends.
         */
        static final int TRANSACTION_setActivity = 1;
        static final int TRANSACTION_isExistPersonInfo = 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface can return it
            // directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAgentProxyService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the binder is this Stub itself, so calls skip marshalling;
            // otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAgentProxyService) {
                return (IAgentProxyService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setActivity:
                    // Throws SecurityException when the caller's interface token differs from
                    // DESCRIPTOR. The reads below follow the Proxy's write order: version, device,
                    // start, duration, steps, calories, distance.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    long _arg2 = data.readLong();
                    long _arg3 = data.readLong();
                    int _arg4 = data.readInt();
                    float _arg5 = data.readFloat();
                    float _arg6 = data.readFloat();
                    boolean _result = this.setActivity(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    // The boolean crosses as an int, 1 or 0, after the no-exception header that
                    // the Proxy's readException expects.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_isExistPersonInfo:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result1 = this.isExistPersonInfo();
                    reply.writeNoException();
                    reply.writeInt(_result1 ? 1 : 0);
                    return true;
            }
            // Other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAgentProxyService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean setActivity(int version, String device, long startMS, long durationMS, int steps, float calories, float distance) throws RemoteException {
                // Both Parcels come from a shared pool and are returned in the finally block, even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(device);
                    _data.writeLong(startMS);
                    _data.writeLong(durationMS);
                    _data.writeInt(steps);
                    _data.writeFloat(calories);
                    _data.writeFloat(distance);
                    // Flag 0 makes this a blocking call that waits for the reply.
                    mRemote.transact(TRANSACTION_setActivity, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply before the result is
                    // read.
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isExistPersonInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isExistPersonInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    public boolean isExistPersonInfo() throws RemoteException;

    boolean setActivity(int version, String device, long startMS, long durationMS, int steps, float calories, float distance) throws RemoteException;
}
