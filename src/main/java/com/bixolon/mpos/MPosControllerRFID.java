/*
 * Controls one RFID reader device on top of the shared device layer in the parent class, and turns
 * its connection changes and incoming bytes into events for registered listeners. openService
 * picks a device ID, checks it with the connectivity handler and posts a connect message to
 * mRFIDHandler; that handler starts the worker runnables, marks the controller connected, queues a
 * status event and sets read mode 1. Data messages become DataEvent objects in the static
 * eventQueue, which an EventRunnable drains on a shared fixed thread pool. The callbacks object
 * passes each event to the matching listener Vector. closeService undoes the open by setting read
 * mode 2 and clearing this device's slots in the connectivity state.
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

public class MPosControllerRFID extends MPosControllerDevices {

    private static final String TAG = "MPosControllerRFID";

    /**
     * Used as both core and maximum size, so the pool keeps exactly four threads once they are
     * started.
     */
    protected static final int MAXIMUN_POOL_SIZE = 4;

    /**
     * Static, so every instance of this controller shares one pool; getThreadPoolExecutor creates
     * it lazily and shutdownThreadPool sets it back to null.
     */
    private static ThreadPoolExecutor threadPoolExecutor;

    /**
     * Created on the first connect by executeRunnbles and kept for later connects, so it stays
     * null until a connect message has been handled.
     */
    private EventCallbacks eventCallbacks;

    /**
     * These static queues are shared by all instances; the handler puts data and status events
     * into eventQueue, and the EventRunnable started in executeRunnbles takes them out.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
    /**
     * Backing queue of the pool; being unbounded, it makes extra tasks wait rather than grow the
     * pool past its core size.
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

    /**
     * Result of the last openService call: 0 when the open was accepted, 1 when already connected,
     * or one of the codes set below.
     */
    public long nRet = 0L;
    /**
     * 0 means no device is selected; openService sets it and closeService resets it, and directIO
     * and setReadMode send to this ID.
     */
    public int mDevID = 0;
    public boolean isConnected = false;

    /**
     * Stored by setTimeout and passed to the parent's closeService; shutdownThreadPool waits this
     * many milliseconds per try, or 100 when it is 0 or negative.
     */
    private int timeout = 0;

    CountDownTimer mCountDownTimer = null;

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

    /**
     * Handles what=1 with the connection state in arg1 and what=2 with received bytes in obj;
     * returning false lets Handler fall back to its own empty handleMessage.
     */
    private final Handler mRFIDHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            Log.d(TAG, "mRFIDHandler.handleMessage(" + msg + ")");
            switch (msg.what) {
                // connectivity state change
                case 1:
                    // disconnected
                    if (msg.arg1 == 1000) {
                        // The flag check means only the first disconnect message after a connect
                        // queues a status event; repeats are ignored.
                        if (MPosControllerRFID.this.isConnected) {
                            MPosControllerRFID.this.isConnected = false;
                            try {
                                MPosControllerRFID.eventQueue.put(new StatusUpdateEvent(MPosControllerRFID.this,
                                        2000));
                            } catch (final InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // connected
                    if (msg.arg1 == 1002) {
                        // A connect message with no selected device closes the service and posts a
                        // disconnect message; closeService has already cleared isConnected, so
                        // that message queues no event.
                        if (mDevID == 0) {
                            closeService(0);
                            mRFIDHandler.obtainMessage(1, 1000, 0)
                                    .sendToTarget();
                        } else {
                            // Each connect message submits two more runnables to the four-thread
                            // pool, so after two connects any further runnables wait in workQueue.
                            executeRunnbles();
                            isConnected = true;
                            try {
                                MPosControllerRFID.eventQueue.put(new StatusUpdateEvent(MPosControllerRFID.this,
                                        2001));
                            } catch (final InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Read mode 1 is set only after the status event is queued;
                            // closeService switches back to mode 2.
                            setReadMode(1);
                        }
                    }
                    break;
                // data received from the reader
                case 2:
                    // The cast expects the sender to have put a byte array in obj; a null obj
                    // gives a DataEvent with null data.
                    final byte[] bData = (byte[]) msg.obj;
                    try {
                        MPosControllerRFID.eventQueue.put(new DataEvent(MPosControllerRFID.this, bData));
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
            }
            return false;
        }
    });

    public long selectInterface(final int nInterface, final String strAddress) {
        return super.selectInterface(nInterface, strAddress);
    }

    public int getCurrentDeviceID() {
        return mDevID;
    }

    /**
     * Success here means only that the connect message was posted; isConnected turns true later,
     * when mRFIDHandler handles that message on its thread.
     */
    public long openService(final Context _context) {

        nRet = 0L;
        if (isConnected) {
            nRet = 1L;
        } else {
            nRet = super.openService(_context, mRFIDHandler);
            if (nRet != 0) {
                return nRet;
            }

            MPosControllerDevices.mServiceManager.setReaderQueue(MPosControllerDevices.readQueue);

            // When no device is known to be physically connected, a device search runs; a null or
            // empty result closes the service and returns 1005.
            if (MPosControllerDevices.mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                final int[] deviceIDs = MPosControllerConfig.searchDevices();
                if ((deviceIDs != null) && (deviceIDs.length > 0)) {
                    final ByteBuffer MPosDeviceInfos = ByteBuffer.allocate(deviceIDs.length);
                    for (int i = 0; i < deviceIDs.length; i++) {
                        MPosDeviceInfos.put((byte) deviceIDs[i]);
                    }
                    MPosDeviceInfos.array();
                } else {
                    nRet = 1005L;
                    closeService(0);
                    return nRet;
                }
            }

            // With no connectivity manager the selection is skipped and nRet keeps the 0 from the
            // parent's openService.
            if (mConnectivityManager != null) {
                if (MPosControllerDevices.mInterfaceType == 0) {
                    nRet = 1001L;
                    closeService(0);
                } else {
                    // pick the first physically connected, not yet opened device in the 60..69 range
                    for (int i = 60; i < 70; i++) {
                        if (mConnectivityManager.getPhysicallyconnectedList(i) != 0) {
                            if (mConnectivityManager.getConnectedList()[i] == 0) {
                                mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
                                break;
                            }
                        }
                    }
                    if (mDevID == 0) {
                        nRet = 1006L;
                        closeService(0);
                    } else {
                        // Only a zero result from checkInvalidHandler posts the connect message;
                        // any other result closes the service and returns 1006.
                        if (mConnectivityHandler.checkInvalidHandler(mDevID, MPosControllerDevices.mInterfaceType,
                                MPosControllerDevices.mAddress, mRFIDHandler) == 0L) {
                            mRFIDHandler.obtainMessage(1, 1002, 0)
                                    .sendToTarget();
                        } else {
                            nRet = 1006L;
                            closeService(0);
                        }
                    }
                }
            }
        }
        return nRet;
    }

    /**
     * Same flow as openService(Context), but it tries only the slot at nIndex instead of scanning
     * IDs 60 to 69.
     */
    public long openService(final int nIndex, final Context _context) {

        nRet = 0L;
        if (isConnected) {
            nRet = 1L;
        } else {
            nRet = super.openService(_context, mRFIDHandler);
            if (nRet != 0) {
                return nRet;
            }

            MPosControllerDevices.mServiceManager.setReaderQueue(MPosControllerDevices.readQueue);

            if (MPosControllerDevices.mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                final int[] deviceIDs = MPosControllerConfig.searchDevices();
                if ((deviceIDs != null) && (deviceIDs.length > 0)) {
                    final ByteBuffer MPosDeviceInfos = ByteBuffer.allocate(deviceIDs.length);
                    for (int i = 0; i < deviceIDs.length; i++) {
                        MPosDeviceInfos.put((byte) deviceIDs[i]);
                    }
                    MPosDeviceInfos.array();
                } else {
                    nRet = 1005L;
                    closeService(0);
                    return nRet;
                }
            }

            if (mConnectivityManager != null) {
                if (MPosControllerDevices.mInterfaceType == 0) {
                    nRet = 1001L;
                } else {

                    if (MPosControllerDevices.mInterfaceType == 0) {
                        nRet = 1001L;
                    } else {
                        // If slot nIndex is absent or already opened, mDevID keeps its prior
                        // value, normally 0 after closeService, which leads to 1006.
                        if (mConnectivityManager.getPhysicallyconnectedList(nIndex) != 0) {
                            if (mConnectivityManager.getConnectedList()[nIndex] == 0) {
                                mDevID = mConnectivityManager.getPhysicallyconnectedList(nIndex);
                            }
                        }

                        if (mDevID == 0) {
                            nRet = 1006L;
                            closeService(0);
                        } else {
                            if (mConnectivityHandler.checkInvalidHandler(mDevID, MPosControllerDevices.mInterfaceType,
                                    MPosControllerDevices.mAddress, mRFIDHandler) == 0L) {
                                mRFIDHandler.obtainMessage(1, 1002, 0)
                                        .sendToTarget();
                            } else {
                                nRet = 1006L;
                                closeService(0);
                            }
                        }
                    }

                }
            }
        }
        return nRet;
    }

    /**
     * Keeps a local copy because closeService and shutdownThreadPool read the timeout from this
     * field.
     */
    public long setTimeout(final int millis) {
        super.setTimeout(millis);
        this.timeout = millis;
        return 0L;
    }

    /**
     * The read-mode command is sent first because setReadMode targets mDevID, which this method
     * later resets to 0.
     */
    public long closeService(final int flags) {
        setReadMode(2);
        isConnected = false;
        if (mConnectivityManager != null) {

            // Clears only this device's connected-list slot; the shared link is disconnected only
            // when no slot is still marked connected, so other devices on it stay up.
            mConnectivityManager.setConnectedList(0, mDevID);

            if (mConnectivityManager.getConnectedListCnt() == 0) {
                mConnectivityManager.disconnect(mRFIDHandler);
            }

            // Per-device interface, address, handler and ID entries are cleared only when a device
            // was selected; with mDevID 0 there is nothing to release.
            if (mDevID != 0) {
                mConnectivityHandler.setInterface(0, mDevID);
                mConnectivityHandler.setInterfaceAddress(null, mDevID);
                mConnectivityHandler.setHandler(null, mDevID);
                mConnectivityManager.setDeviceID(0, mDevID);
            }
            mDevID = 0;
        }
        // The parent close gets the stored timeout value rather than the flags argument.
        super.closeService(timeout);
        return 0L;
    }

    public boolean isOpen() {
        return isConnected;
    }

    public long getDeviceId() {
        // Goes through a decimal string; the result equals mDevID widened to long, for example 61
        // gives 61L.
        return Long.parseLong(Integer.toString(mDevID));
    }

    /**
     * Returns 0 without doing anything.
     */
    public long selectForceConvertHIDInputDeviceTo(final int nBoolean) {
        return 0L;
    }

    @Override
    public long directIO(final byte[] bCommand) {
        // Commands go out only while connected, after pointing the parent at this device;
        // otherwise 1006 is returned and nothing is sent.
        if (isConnected) {
            setCurrentDeviceID(mDevID);
            return super.directIO(bCommand);
        } else {
            return 1006L;
        }
    }

    @Override
    public long setReadMode(final int nReadMode) {
        // Pointing the parent at mDevID first makes the mode change reach this reader even when
        // another device was the last target.
        setCurrentDeviceID(mDevID);
        return super.setReadMode(nReadMode);
    }

    @Override
    public long getResult() {
        return 0L;
    }

    public long getTransaction() {
        return super.getTransaction();
    }

    public long setTransaction(final int nEnable) {
        return super.setTransaction(nEnable);
    }

    /**
     * Starts one InputRunnable moving jobs from inputQueue to printQueue and one EventRunnable
     * draining eventQueue; the callbacks object is created before them.
     */
    public void executeRunnbles() {
        if (eventCallbacks == null) {
            eventCallbacks = createEventCallbacks();
        }

        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    /**
     * Synchronized so that threads calling it at the same moment create one pool rather than two;
     * the zero keep-alive does not matter because core and maximum sizes are equal.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {

        if (threadPoolExecutor == null) {
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS,
                    workQueue);
        }
        return threadPoolExecutor;
    }

    /**
     * shutdownNow interrupts the running runnables, then the loop waits until the pool ends; an
     * interrupt during the wait or any other throwable drops the pool reference, and the throwable
     * is rethrown.
     */
    protected void shutdownThreadPool() {

        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();
            do {
                try {
                    if (threadPoolExecutor.awaitTermination(timeout <= 0 ? 100 : timeout, TimeUnit.MILLISECONDS)) {
                        threadPoolExecutor = null;
                        break;
                    }
                } catch (final InterruptedException e) {
                    threadPoolExecutor = null;
                    break;
                } catch (final Throwable e) {
                    threadPoolExecutor = null;
                    throw e;
                }
            } while (true);
        }
        // Only the event and work queues are emptied; inputQueue, printQueue and outputIDQueue
        // keep their contents.
        eventQueue.clear();
        workQueue.clear();
    }

    public EventCallbacks getEventCallbacks() {
        return eventCallbacks;
    }

    protected EventCallbacks createEventCallbacks() {
        return new MPosControllerRFIDCallbacks();
    }

    /**
     * Each fire method holds the lock of its listener Vector while it calls every listener in
     * order of registration, so adding or removing a listener from another thread waits until the
     * dispatch ends.
     */
    protected class MPosControllerRFIDCallbacks implements EventCallbacks {

        public MPosControllerDevices getEventSource() {
            return MPosControllerRFID.this;
        }

        public void fireDataEvent(final DataEvent e) {

            synchronized (dataListeners) {
                for (int i = 0; i < dataListeners.size(); i++) {
                    ((DataListener) dataListeners.elementAt(i)).dataOccurred(e);
                }
            }
        }

        public void fireDirectIOEvent(final DirectIOEvent e) {

            synchronized (directIOListeners) {
                for (int i = 0; i < directIOListeners.size(); i++) {
                    ((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(e);
                }
            }
        }

        public void fireErrorEvent(final ErrorEvent e) {

            synchronized (errorListeners) {
                for (int i = 0; i < errorListeners.size(); i++) {
                    ((ErrorListener) errorListeners.elementAt(i)).errorOccurred(e);
                }
            }
        }

        public void fireOutputCompleteEvent(final OutputCompleteEvent e) {

            synchronized (outputCompleteListeners) {
                for (int i = 0; i < outputCompleteListeners.size(); i++) {
                    ((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(e);
                }
            }
        }

        public void fireStatusUpdateEvent(final StatusUpdateEvent e) {

            synchronized (statusUpdateListeners) {
                for (int i = 0; i < statusUpdateListeners.size(); i++) {
                    ((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);
                }
            }
        }
    }

    /**
     * Raw Vectors hold listeners of any type; the fire methods cast each element, so they depend
     * on the typed add methods having been used.
     */
    protected Vector dataListeners = new Vector();

    /**
     * Duplicates are not checked, so a listener added twice gets every event twice; removeElement
     * removes only the first copy.
     */
    public void addDataListener(final DataListener listener) {

        synchronized (dataListeners) {
            dataListeners.addElement(listener);
        }
    }

    public void removeDataListener(final DataListener listener) {

        synchronized (dataListeners) {
            dataListeners.removeElement(listener);
        }
    }

    protected Vector directIOListeners = new Vector();

    public void addDirectIOListener(final DirectIOListener listener) {

        synchronized (directIOListeners) {
            directIOListeners.addElement(listener);
        }
    }

    public void removeDirectIOListener(final DirectIOListener listener) {

        synchronized (directIOListeners) {
            directIOListeners.removeElement(listener);
        }
    }

    protected Vector errorListeners = new Vector();

    protected Vector outputCompleteListeners = new Vector();

    protected Vector statusUpdateListeners = new Vector();

    public void addStatusUpdateListener(final StatusUpdateListener listener) {

        synchronized (statusUpdateListeners) {
            statusUpdateListeners.addElement(listener);
        }
    }

    public void removeStatusUpdateListener(final StatusUpdateListener listener) {

        synchronized (statusUpdateListeners) {
            statusUpdateListeners.removeElement(listener);
        }
    }
}
