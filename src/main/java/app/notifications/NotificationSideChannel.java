package app.notifications;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for posting notifications through a remote side channel.
 */
public interface NotificationSideChannel extends IInterface {

    /**
     * Every '$' becomes '.', giving a dotted name. The proxy writes it as the interface token, so
     * both ends must use this exact value.
     */
    public static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    /**
     * Helper to parcel this file
     */
    class ParcelHelper {

        private static <T extends Parcelable> void writeParcelable(Parcel out, T parcelable,
                                                                   int parcelableFlags) {
            // A leading int of 0 marks null and 1 marks a payload that follows; the reader must
            // check this flag first.
            if (parcelable == null) {
                out.writeInt(0);
            } else {
                out.writeInt(1);

                parcelable.writeToParcel(out, parcelableFlags);
            }
        }

    }

    /**
     * Actual implementation of our interface
     */
    public abstract static class Stub extends Binder implements
            NotificationSideChannel {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Read in the proxy's order; the 0/1 flag tells whether a notification follows.
            notify(data.readString(), data.readInt(), data.readString(),
                    data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null);
            return true;
        }

        public static NotificationSideChannel asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder in the same process returns its local object directly; a remote binder is
            // wrapped in a Proxy.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof NotificationSideChannel) {
                return (NotificationSideChannel) iInterface;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements NotificationSideChannel {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notify(String packageName, int id, String tag, Notification notification)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Arguments are written in a fixed order (package, id, tag, notification). The
                    // receiving side must read them in the same order.
                    _data.writeString(packageName);
                    _data.writeInt(id);
                    _data.writeString(tag);
                    ParcelHelper.writeParcelable(_data, notification, 0);
                    // one-way transaction, no reply parcel
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the parcel goes back to the pool even if transact
                    // throws.
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Posts a notification through the side channel.
     *
     * @param packageName package that sent the notification
     * @param id          ID sent by the originator
     * @param tag         Tag sent by the originator
     * @param n           Actual payload of the notification
     * @throws RemoteException
     */
    public void notify(String packageName, int id, String tag, Notification n)
            throws RemoteException;

}
