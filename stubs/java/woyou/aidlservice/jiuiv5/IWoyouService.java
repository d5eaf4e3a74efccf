// Stand-in for the Sunmi printer service AIDL interface woyou.aidlservice.jiuiv5.IWoyouService (no
// public Maven artifact), written as plain Java in the shape of AIDL output. Stub.asInterface turns
// the bound service's binder into a plain device stand-in: each command succeeds at once
// (ICallback.onRunResult(true)) and each printed bitmap is kept in PRINTED (newest last) for tests
// to see.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface IWoyouService extends IInterface {
    /** Bitmaps printed so far, newest last. */
    List<Bitmap> PRINTED = Collections.synchronizedList(new ArrayList<Bitmap>());

    void printerInit(ICallback callback) throws RemoteException;

    void enterPrinterBuffer(boolean clean) throws RemoteException;

    void exitPrinterBuffer(boolean commit) throws RemoteException;

    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void lineWrap(int n, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) return null;
            if (obj instanceof IWoyouService) return (IWoyouService) obj;
            return new Device();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The printer that answers on the other side of the binder. */
    class Device extends Stub {
        private static void done(ICallback callback) throws RemoteException {
            if (callback != null) callback.onRunResult(true);
        }

        @Override
        public void printerInit(ICallback callback) throws RemoteException {
            done(callback);
        }

        @Override
        public void enterPrinterBuffer(boolean clean) {
        }

        @Override
        public void exitPrinterBuffer(boolean commit) {
        }

        @Override
        public void setAlignment(int alignment, ICallback callback) throws RemoteException {
            done(callback);
        }

        @Override
        public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
            PRINTED.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
            done(callback);
        }

        @Override
        public void lineWrap(int n, ICallback callback) throws RemoteException {
            done(callback);
        }
    }
}
