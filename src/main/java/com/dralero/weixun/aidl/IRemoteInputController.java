/*
 * Defines a Binder IPC contract that forwards key down/up events, a three-key request and motion
 * events between processes, each answered with a boolean. A caller wraps an IBinder with
 * asInterface. In the same process it gets the Stub itself; otherwise it gets a Proxy that writes
 * the interface token and the arguments into a Parcel and calls transact. The Stub's onTransact
 * reads them back in the same order, calls the implementation and writes a no-exception header
 * followed by an int 1 or 0. A static default implementation, shared by all proxies, handles calls
 * the remote side does not accept.
 */
package com.dralero.weixun.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;

/**
 * 远程控制输入功能接口
 */
public interface IRemoteInputController extends IInterface {
    /**
     * 下发远程KeyDown/Up事件
     * @param keyEvent
     * @param keyCode
     * @return
     * @throws RemoteException
     */
    boolean dispatchRemoteKeyEvent(int keyEvent, int keyCode) throws RemoteException;

    /**
     * 下发远程Ctrl+Alt+Del事件
     * @return
     * @throws RemoteException
     */
    boolean send3KeysEvent() throws RemoteException;

    /**
     * 下发鼠标事件
     * @param ev
     * @return
     * @throws RemoteException
     */
    boolean dispatchMotionEvent(MotionEvent ev) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IRemoteInputController {
        /**
         * Interface token that each Proxy call writes and each Stub case checks with
         * enforceInterface; it is also the key for queryLocalInterface, so both processes must use
         * the identical string.
         */
        private static final String DESCRIPTOR = "com.dralero.weixun.aidl.IRemoteInputController";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR is what lets asInterface hand in-process callers this
            // object directly, with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteInputController interface,
         * generating a proxy if needed.
         */
        public static IRemoteInputController asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy that would fail on its first call.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteInputController))) {
                return ((IRemoteInputController) iin);
            }
            // No local object under DESCRIPTOR means the binder lives in another process, so calls
            // go through a marshalling Proxy.
            return new Stub.Proxy(obj);
        }

        /**
         * Only the first non-null value is kept: later calls, or calls with null, return false and
         * leave the stored default unchanged.
         */
        public static boolean setDefaultImpl(IRemoteInputController sDefaultImpl) {
            if (Stub.Proxy.sDefaultImpl == null && sDefaultImpl != null) {
                Stub.Proxy.sDefaultImpl = sDefaultImpl;
                return true;
            }
            return false;
        }

        public static IRemoteInputController getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; the Proxy and the
         * Stub on both sides must agree on them, so renumbering breaks peers built with the old
         * order.
         */
        static final int TRANSACTION_dispatchRemoteKeyEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_send3KeysEvent = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_dispatchMotionEvent = (IBinder.FIRST_CALL_TRANSACTION + 2);

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR, so no enforceInterface
                // check is made here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_dispatchRemoteKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Arguments are read in the order the Proxy wrote them, keyEvent then keyCode;
                    // swapping either side swaps the values silently.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean result = this.dispatchRemoteKeyEvent(_arg0, _arg1);
                    // The reply layout is a no-exception header, then the result as an int (true
                    // gives 1), which the Proxy reads with readException and readInt.
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_send3KeysEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.send3KeysEvent();
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_dispatchMotionEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    MotionEvent _arg0;
                    // A leading int flags whether a MotionEvent follows: 0 means the caller passed
                    // null, so null reaches the implementation.
                    if ((0 != data.readInt())) {
                        _arg0 = MotionEvent.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    boolean result = this.dispatchMotionEvent(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling, which answers framework-level
                    // transactions.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRemoteInputController {
            private IBinder mRemote;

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

            /**
             * Static, so one default serves every Proxy instance; it is set through
             * Stub.setDefaultImpl.
             */
            public static IRemoteInputController sDefaultImpl;

            /**下发远程KeyDown/Up事件*/
            @Override
            public boolean dispatchRemoteKeyEvent(int keyEvent, int keyCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyEvent);
                    _data.writeInt(keyCode);
                    // Flags 0 make this a blocking call that waits for the reply. If transact
                    // returns false and a default is set, the default answers instead; without
                    // one, execution goes on to read the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_dispatchRemoteKeyEvent, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().dispatchRemoteKeyEvent(keyEvent, keyCode);
                    }
                    // Rethrows any exception the remote side wrote in place of the no-exception
                    // header; otherwise the int is read and any nonzero value counts as true.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when a
                    // call throws or returns early through the default.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**下发远程Ctrl+Alt+Del事件*/
            @Override
            public boolean send3KeysEvent() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_send3KeysEvent, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().send3KeysEvent();
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**下发鼠标事件*/
            @Override
            public boolean dispatchMotionEvent(MotionEvent event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((event != null)) {
                        // Example: a null event writes only the int 0 and no event data, which
                        // matches the Stub's null branch.
                        _data.writeInt(1);
                        event.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_dispatchMotionEvent, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().dispatchMotionEvent(event);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * No-op implementation whose calls all return false and whose binder is null; it can be
     * installed through setDefaultImpl.
     */
    class Default implements IRemoteInputController {
        @Override
        public boolean dispatchRemoteKeyEvent(int keyEvent, int keyCode) throws RemoteException {
            return false;
        }

        @Override
        public boolean send3KeysEvent() throws RemoteException {
            return false;
        }

        @Override
        public boolean dispatchMotionEvent(MotionEvent event) throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
