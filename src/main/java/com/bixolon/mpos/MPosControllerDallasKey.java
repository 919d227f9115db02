/*
 * Manages a single input device on top of MPosControllerDevices. openService opens the underlying
 * service, picks a device ID that is physically connected but not yet in use, and registers
 * mDallasKeyHandler for it. It then posts a 1002 message to that handler, so the connection
 * finishes asynchronously. On that message the handler starts the input and event runnables on a
 * shared four-thread pool, sets isConnected and queues a 2001 status event. Received bytes arrive
 * as message 2 and become DataEvents on the static eventQueue, and closeService reverses the
 * registration and zeroes mDevID.
 */
package com.bixolon.mpos;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DataListener;
import com.bixolon.mpos.event.DirectIOEvent;
import com.bixolon.mpos.event.DirectIOListener;
import com.bixolon.mpos.event.ErrorEvent;
import com.bixolon.mpos.event.ErrorListener;
import com.bixolon.mpos.event.EventCallbacks;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.event.OutputCompleteEvent;
import com.bixolon.mpos.event.OutputCompleteListener;
import com.bixolon.mpos.event.StatusUpdateEvent;
import com.bixolon.mpos.event.StatusUpdateListener;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosControllerDallasKey extends MPosControllerDevices {
    private static final String TAG = "MPosControllerDallasKey";

    /**
     * These queues are static, so every instance of this class in the process shares them;
     * eventQueue is handed to EventRunnable, while inputQueue and printQueue go to InputRunnable.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
    /**
     * Task queue of the pool; it is unbounded, so with a fixed size of four, extra tasks wait here
     * rather than being rejected.
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

    private EventCallbacks eventCallbacks;
    protected static final int MAXIMUN_POOL_SIZE = 4;

    /**
     * Result of the latest openService call, reset to 0 at its start; 0 is returned only when the
     * device was picked and its handler registered.
     */
    public long nRet = 0;
    /**
     * 0 means no device is selected; the handler's 1002 branch and closeService both test for it.
     */
    public int mDevID = 0;

    /**
     * Becomes true only in the handler's 1002 branch, not in openService, so it stays false right
     * after openService returns 0.
     */
    public boolean isConnected = false;
    /**
     * Set by setTimeout; closeService passes it to the superclass and shutdownThreadPool uses it
     * as its wait slice.
     */
    private int timeout = 0;

    /**
     * Static and created lazily, so all instances share one pool.
     */
    private static ThreadPoolExecutor threadPoolExecutor;

    public long selectInterface(int interfaceType, String addr) {
        return super.selectInterface(interfaceType, addr);
    }

    public int getCurrentDeviceID() {
        return this.mDevID;
    }

    /**
     * Returns 1 if already connected, the superclass code if opening the service fails, 1005 when
     * nothing is physically connected and the device search finds nothing, 1006 when no free
     * device in slots 70 to 79 exists or registration fails, 1001 for interface type 0, else 0.
     */
    public long openService(Context context) {
        nRet = 0;

        if (isConnected) {
            nRet = 1;
        } else {

            // Passing mDallasKeyHandler lets the service report connection changes and received
            // data back to this controller.
            nRet = super.openService(context, mDallasKeyHandler);

            if (nRet != 0) {
                return nRet;
            }

            mServiceManager.setReaderQueue(readQueue);
            int cntConnectedList = mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList();
            // With no physically connected device, a fresh search is run; an empty or null result
            // closes the service and returns 1005.
            if (cntConnectedList == 0) {
                int[] devidList = MPosControllerConfig.searchDevices();
                if (devidList != null && devidList.length > 0) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(devidList.length);
                    for (int i = 0; i < devidList.length; i++) {
                        byteBuffer.put((byte) (devidList[i]));
                    }
                    byteBuffer.array();
                } else {
                    nRet = 1005;
                    closeService(0);
                    return nRet;
                }
            }

            if (mConnectivityManager != null) {
                if (mInterfaceType != 0) {
                    // take the first device in 70..79 that is physically connected but not yet in use
                    for (int i = 70; i < 80; i++) {
                        if (mConnectivityManager.getPhysicallyconnectedList(i) != 0 && mConnectivityManager.getConnectedList()[i] == 0) {
                            this.mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
                            break;
                        }
                    }
                    if (mDevID != 0) {
                        // A result of 0 means the handler is registered for mDevID; the 1002
                        // message then completes the connection on the handler's thread.
                        if (mConnectivityHandler.checkInvalidHandler(this.mDevID, mInterfaceType, mAddress, mDallasKeyHandler) == 0) {
                            mDallasKeyHandler.obtainMessage(1, 1002, 0).sendToTarget();
                        } else {
                            nRet = 1006;
                            closeService(0);
                        }
                    } else {
                        nRet = 1006;
                        closeService(0);
                    }
                } else {
                    nRet = 1001;
                }
            }
        }
        return nRet;
    }

    /**
     * Same sequence as openService(Context), except only slot idx is checked instead of scanning
     * 70 to 79; idx is used as an index into getConnectedList(), so it has to lie inside that
     * array whenever the physical slot is nonzero.
     */
    public long openService(int idx, Context context) {
        nRet = 0;
        if (isConnected) {
            nRet = 1;
        } else {

            nRet = super.openService(context, mDallasKeyHandler);

            if (nRet != 0) {
                return nRet;
            }

            mServiceManager.setReaderQueue(readQueue);
            int cntConnectedList = mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList();
            if (cntConnectedList == 0) {
                int[] devidList = MPosControllerConfig.searchDevices();
                if (devidList != null && devidList.length > 0) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(devidList.length);
                    for (int i = 0; i < devidList.length; i++) {
                        byteBuffer.put((byte) (devidList[i]));
                    }
                    byteBuffer.array();
                } else {
                    nRet = 1005;
                    closeService(0);
                    return nRet;
                }
            }

            if (mConnectivityManager != null) {
                if (mInterfaceType != 0) {
                    if (mInterfaceType == 0) {
                        nRet = 1001;
                    } else {
                        if (mConnectivityManager.getPhysicallyconnectedList(idx) != 0 && mConnectivityManager.getConnectedList()[idx] == 0) {
                            // If slot idx is empty or already in use, mDevID keeps its current
                            // value.
                            this.mDevID = mConnectivityManager.getPhysicallyconnectedList(idx);
                        }
                        if (mDevID != 0) {
                            if (mConnectivityHandler.checkInvalidHandler(this.mDevID, mInterfaceType, mAddress, mDallasKeyHandler) == 0) {
                                mDallasKeyHandler.obtainMessage(1, 1002, 0).sendToTarget();
                            } else {
                                nRet = 1006;
                                closeService(0);
                            }
                        } else {
                            nRet = 1006;
                            closeService(0);
                        }
                    }
                } else {
                    nRet = 1001;
                }
            }
        }
        return nRet;
    }

    public long getResult() {
        return 0L;
    }

    /**
     * Kept both in the superclass and locally, because closeService and shutdownThreadPool read
     * the local copy.
     */
    public long setTimeout(int _timeout) {
        super.setTimeout(_timeout);
        this.timeout = _timeout;
        return 0;
    }

    /**
     * Read mode is set to 2 first, while mDevID still names the device. Then the connected slot is
     * cleared, the manager is disconnected once no device remains, and the per-device
     * registrations are dropped. Zeroing mDevID last makes any pending 1002 message tear the
     * connection down rather than complete it.
     */
    public long closeService(int _timeout) {


        // Must run before mDevID is zeroed, because setReadMode targets mDevID.
        setReadMode(2);

        isConnected = false;

        if (mConnectivityManager != null) {
            mConnectivityManager.setConnectedList(0, mDevID);

            // Disconnects only when the count reaches 0, so a manager still serving other
            // connected devices stays up.
            if (mConnectivityManager.getConnectedListCnt() == 0) {
                mConnectivityManager.disconnect(mDallasKeyHandler);
            }

            if (mDevID != 0) {
                mConnectivityHandler.setInterface(0, mDevID);

                mConnectivityHandler.setInterfaceAddress(null, mDevID);

                mConnectivityHandler.setHandler(null, mDevID);

                mConnectivityManager.setDeviceID(0, mDevID);
            }
            mDevID = 0;
        }

        // Uses the timeout stored by setTimeout.
        super.closeService(timeout);
        return 0;
    }

    public boolean isOpen() {
        return isConnected;
    }

    public long getDeviceId() {
        // Widens the int ID through its decimal text, e.g. 72 becomes "72" and then 72L.
        return Long.parseLong(Integer.toString(mDevID));
    }

    /**
     * Returns 1006 without sending anything while not connected; otherwise returns the superclass
     * result.
     */
    public long directIO(byte[] b)
    {
        long returnValue = 1006L;
        if (isConnected) {
            // Points the superclass at this controller's device before writing, since its
            // operations act on the current device ID.
            setCurrentDeviceID(mDevID);
            returnValue = super.directIO(b);
        }
        return returnValue;
    }

    public long setReadMode(int nReadMode) {
        // The same retargeting applies here, including the calls made from closeService and the
        // handler.
        setCurrentDeviceID(mDevID);
        return super.setReadMode(nReadMode);
    }

    public long getTransaction() {
        return super.getTransaction();
    }

    public long setTransaction(int nTransaction) {
        return super.setTransaction(nTransaction);
    }

    /**
     * Creates the callbacks object once; each call submits two new tasks, and the handler calls it
     * on every successful 1002 message.
     */
    public void executeRunnbles() {

        if (eventCallbacks == null) {
            eventCallbacks = createEventCallbacks();
        }

        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));

    }

    /**
     * Synchronized so that two concurrent first calls cannot each build a pool.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null)
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, workQueue);
        return threadPoolExecutor;
    }

    /**
     * shutdownNow interrupts running tasks, and the loop waits in slices of timeout ms, or 100 ms
     * when timeout is 0 or less, until every task has ended. The finally block nulls the field
     * even on interruption, so the next getThreadPoolExecutor builds a new pool. Pending events
     * and tasks are then dropped, while inputQueue and printQueue are left as they are.
     */
    protected void shutdownThreadPool() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();
            try {
                while (!threadPoolExecutor.awaitTermination((timeout > 0) ? timeout : 100, TimeUnit.MILLISECONDS)) {
                }
            } catch (InterruptedException e) {
                // stop waiting once interrupted
            } finally {
                threadPoolExecutor = null;
            }
        }
        eventQueue.clear();
        workQueue.clear();
    }

    /**
     * Null until executeRunnbles has run once.
     */
    public EventCallbacks getEventCallbacks() {
        return eventCallbacks;
    }

    protected EventCallbacks createEventCallbacks() {
        return new MPosControllerDallasKeyCallbacks();
    }

    public void addDataListener(DataListener listener) {
        // Locks the same Vector the fire methods lock, so adding or removing waits until a
        // dispatch pass over that Vector has finished.
        synchronized (dataListeners) {
            dataListeners.addElement(listener);
        }
    }

    public void removeDataListener(DataListener listener) {
        synchronized (dataListeners) {
            dataListeners.removeElement(listener);
        }
    }

    public void addDirectIOListener(DirectIOListener listener) {
        synchronized (directIOListeners) {
            directIOListeners.addElement(listener);
        }
    }

    public void removeDirectIOListener(DirectIOListener listener) {
        synchronized (directIOListeners) {
            directIOListeners.removeElement(listener);
        }
    }

    public void addStatusUpdateListener(StatusUpdateListener listener) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.addElement(listener);
        }
    }

    public void removeStatusUpdateListener(StatusUpdateListener listener) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.removeElement(listener);
        }
    }

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();


    /**
     * Returns 0 without doing anything.
     */
    public long selectForceConvertHIDInputDeviceTo(int _selectVal) {
        return 0;
    }

    /**
     * Raw Vectors: each fire method casts its elements to one listener type, so only listeners of
     * that type may be added to a given Vector.
     */
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();
    CountDownTimer mCountDownTimer = null;

    /**
     * Handler(Callback) binds to the Looper of the constructing thread, so an instance has to be
     * created on a thread that has one; all messages below run on that thread.
     */
    private final Handler mDallasKeyHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "mDallasKeyHandler.handleMessage(" + msg + ")");
            // what 1 carries a connectivity code in arg1 and what 2 carries received bytes in obj;
            // any other value is ignored.
            switch (msg.what) {
                case 1:
                    // connection lost
                    if (msg.arg1 == 1000) {
                        // The isConnected guard queues the 2000 event once per connection, however
                        // many 1000 messages arrive.
                        if (isConnected) {
                            isConnected = false;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerDallasKey.this, 2000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // connectivity initialized
                    if (msg.arg1 == 1002) {
                        // A device ID of 0 means openService picked no device, or closeService
                        // has run since, so the connection is torn down instead of completed.
                        if (mDevID == 0) {
                            // closeService has already set isConnected to false, so when the 1000
                            // message posted next is handled, its branch queues no status event.
                            closeService(0);
                            mDallasKeyHandler.obtainMessage(1, 1000, 0).sendToTarget();
                        } else {
                            // The runnables are submitted before the flag is set and the 2001
                            // event is queued; read mode 1 is then set on mDevID.
                            executeRunnbles();
                            isConnected = true;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerDallasKey.this, 2001));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            setReadMode(1);
                        }
                    }
                    break;
                case 2:
                    // obj must be a byte array, otherwise the cast throws ClassCastException on
                    // the handler thread.
                    byte[] bytes = (byte[]) msg.obj;
                    try {
                        eventQueue.put(new DataEvent(MPosControllerDallasKey.this, bytes));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage.
            return false;
        }
    });

    /**
     * Each fire method holds its listener Vector's lock for the whole pass, so listener callbacks
     * run under that lock and add or remove calls from other threads wait for them.
     */
    protected class MPosControllerDallasKeyCallbacks implements EventCallbacks {

        public MPosControllerDevices getEventSource() {
            return MPosControllerDallasKey.this;
        }

        public void fireDataEvent(DataEvent dataEvent) {
            synchronized (dataListeners) {
                // Index-based loop in insertion order; a listener throwing an exception stops the
                // pass for the listeners after it.
                for (int i = 0; i < dataListeners.size(); i++) {
                    DataListener listener = (DataListener) dataListeners.elementAt(i);
                    listener.dataOccurred(dataEvent);
                }
            }
        }

        public void fireDirectIOEvent(DirectIOEvent directIOEvent) {
            synchronized (directIOListeners) {
                for (int i = 0; i < directIOListeners.size(); i++) {
                    DirectIOListener listener = (DirectIOListener) directIOListeners.elementAt(i);
                    listener.directIOOccurred(directIOEvent);
                }
            }
        }

        public void fireErrorEvent(ErrorEvent errorEvent) {
            synchronized (errorListeners) {
                for (int i = 0; i < errorListeners.size(); i++) {
                    ErrorListener listener = (ErrorListener) errorListeners.elementAt(i);
                    listener.errorOccurred(errorEvent);
                }
            }
        }

        public void fireOutputCompleteEvent(OutputCompleteEvent outputCompleteEvent) {
            synchronized (outputCompleteListeners) {
                for (int i = 0; i < outputCompleteListeners.size(); i++) {
                    OutputCompleteListener listener = (OutputCompleteListener) outputCompleteListeners.elementAt(i);
                    listener.outputCompleteOccurred(outputCompleteEvent);
                }
            }
        }

        public void fireStatusUpdateEvent(StatusUpdateEvent statusUpdateEvent) {
            synchronized (statusUpdateListeners) {
                for (int i = 0; i < statusUpdateListeners.size(); i++) {
                    StatusUpdateListener listener = (StatusUpdateListener) statusUpdateListeners.elementAt(i);
                    listener.statusUpdateOccurred(statusUpdateEvent);
                }
            }
        }

    }
}
