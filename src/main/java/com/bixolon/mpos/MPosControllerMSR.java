/*
 * Connects one reader device through the shared controller service and turns its handler messages
 * into events for listeners. openService starts the base service and picks a device ID that the
 * connectivity manager lists as physically present but not yet connected. It then checks the
 * handler registration and posts a connection message to mMSRHandler. On that message the handler
 * starts the input and event runnables on a shared pool, sets isConnected, queues a status event
 * and enables read mode, while data messages become DataEvent objects on the static eventQueue.
 * closeService undoes the setup, and the inner callbacks class hands each event type to its
 * listener Vector under that Vector's lock.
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

public class MPosControllerMSR extends MPosControllerDevices {

    private static final String TAG = "MPosControllerMSR";

    /**
     * Last status code from either openService overload; both overloads write this one public
     * field, so it reflects whichever call ran last.
     */
    public long nRet = 0L;

    /**
     * Device ID taken from the physically connected list; 0 means no device is selected, and
     * closeService puts it back to 0.
     */
    public int mDevID = 0;

    /**
     * Set true only by the handler's connected branch, not by openService, so isOpen can still
     * return false after openService returns 0 until the posted message has been handled.
     */
    public boolean isConnected = false;

    /**
     * Saved by setTimeout and passed to the base closeService; shutdownThreadPool also uses it as
     * the awaitTermination wait in milliseconds, falling back to 100 when it is not positive.
     */
    private int timeout = 0;

    CountDownTimer mCountDownTimer = null;

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

    /**
     * Built without a Looper argument, so it runs its messages on the Looper of the thread that
     * constructs this object, and sendToTarget calls below finish their work later on that thread.
     */
    private final Handler mMSRHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "mMSRHandler.handleMessage(" + msg + ")");

            switch (msg.what) {
                // connection state changes
                case 1:
                    // A status event with 2000 is queued only when the flag was set, so repeated
                    // messages with arg1 1000 produce a single event.
                    if (msg.arg1 == 1000) {
                        if (isConnected == true) {
                            isConnected = false;
                            try {
                                MPosControllerMSR.this.eventQueue.put(new StatusUpdateEvent(MPosControllerMSR.this, 2000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (msg.arg1 == 1002) {
                        // With no device selected, the service is closed and a 1000 message is
                        // posted; closeService has already cleared isConnected, so that message
                        // queues no event.
                        if (mDevID == 0) {
                            MPosControllerMSR.this.closeService(0);
                            MPosControllerMSR.this.mMSRHandler.obtainMessage(1, 1000, 0).sendToTarget();
                        } else {
                            // The runnables are submitted before the flag is set and status 2001
                            // is queued; setReadMode(1) is sent last, with mDevID as the current
                            // device.
                            executeRunnbles();
                            isConnected = true;
                            try {
                                MPosControllerMSR.this.eventQueue.put(new StatusUpdateEvent(MPosControllerMSR.this, 2001));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            setReadMode(1);
                        }
                    }
                    break;
                // data read from the reader
                case 2:
                    // msg.obj must be a byte array or the cast throws inside the handler; the
                    // array goes into the DataEvent as it is.
                    byte[] readData = (byte[]) msg.obj;
                    try {
                        // The queue is an unbounded LinkedBlockingQueue, so put does not wait for
                        // space; on interruption the event is dropped after the stack trace is
                        // printed.
                        MPosControllerMSR.this.eventQueue.put(new DataEvent(MPosControllerMSR.this, readData));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            return false;
        }
    });

    @Override
    public long selectInterface(int devInterface, String deviceIDOrIPAddr) {
        return super.selectInterface(devInterface, deviceIDOrIPAddr);
    }

    @Override
    public int getCurrentDeviceID() {
        return this.mDevID;
    }

    /**
     * Returns 1 when already connected, the base result when that is nonzero, 1005 when no device
     * is found, 1006 when no free device is found or the handler check fails, 1001 for interface
     * type 0, otherwise 0; with a null mConnectivityManager it returns 0 without choosing a
     * device.
     */
    public long openService(Context context) {
        nRet = 0L;
        if (this.isConnected) {
            nRet = 1L;
        } else {
            nRet = super.openService(context, this.mMSRHandler);
            if (nRet != 0L)
                return nRet;

            // The inherited readQueue is handed to the service manager before any device is
            // chosen.
            this.mServiceManager.setReaderQueue(this.readQueue);

            // A search runs only when nothing is physically connected; a null or empty result
            // closes the service and returns 1005. Each found ID is cast to a byte, keeping its
            // low 8 bits, so 300 becomes 44.
            if (this.mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                int[] deviceId = MPosControllerConfig.searchDevices();
                if (deviceId != null && deviceId.length > 0) {
                    ByteBuffer devIds = ByteBuffer.allocate(deviceId.length);
                    for (int i = 0; i < deviceId.length; i++) {
                        devIds.put((byte) deviceId[i]);
                    }
                    devIds.array();
                } else {
                    nRet = 1005L;
                    closeService(0);
                    return nRet;
                }
            }

            if (mConnectivityManager != null) {
                if (this.mInterfaceType != 0) {
                    // Takes the first slot from 30 to 39 whose physical entry is nonzero and whose
                    // connected entry is 0; if slot 31 is connected and slot 32 is present and
                    // free, mDevID becomes the value stored at slot 32, not the index.
                    for (int i = 30; i < 40; i++) {
                        if (mConnectivityManager.getPhysicallyconnectedList(i) != 0 && mConnectivityManager.getConnectedList()[i] == 0) {
                            this.mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
                            break;
                        }
                    }
                    if (this.mDevID != 0) {
                        // A nonzero check result closes the service, which releases the slot and
                        // resets mDevID, before 1006 is returned.
                        if (mConnectivityHandler.checkInvalidHandler(this.mDevID, this.mInterfaceType, this.mAddress, this.mMSRHandler) != 0) {
                            nRet = 1006L;
                            closeService(0);
                            return nRet;
                        }
                        // The connection finishes later, in the handler's 1002 branch.
                        mMSRHandler.obtainMessage(1, 1002, 0).sendToTarget();
                    } else {
                        nRet = 1006L;
                        closeService(0);
                    }
                } else {
                    nRet = 1001L;
                }
            }
        }
        return nRet;
    }

    /**
     * Works like the other overload but tries only the slot at deviceIndex; an index outside
     * getConnectedList() throws once the physical entry there is nonzero.
     */
    public long openService(int deviceIndex, Context context) {
        nRet = 0L;
        if (this.isConnected) {
            nRet = 1L;
        } else {
            nRet = super.openService(context, this.mMSRHandler);
            if (nRet != 0L)
                return nRet;

            this.mServiceManager.setReaderQueue(this.readQueue);

            if (this.mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                int[] deviceId = MPosControllerConfig.searchDevices();
                if (deviceId != null && deviceId.length > 0) {
                    ByteBuffer devIds = ByteBuffer.allocate(deviceId.length);
                    for (int i = 0; i < deviceId.length; i++) {
                        devIds.put((byte) deviceId[i]);
                    }
                    devIds.array();
                } else {
                    nRet = 1005L;
                    closeService(0);
                    return nRet;
                }
            }

            if (mConnectivityManager != null) {
                if (this.mInterfaceType != 0) {
                    if (this.mInterfaceType == 0) {
                        nRet = 1001L;
                        return nRet;
                    }
                    if (mConnectivityManager.getPhysicallyconnectedList(deviceIndex) != 0 && mConnectivityManager.getConnectedList()[deviceIndex] == 0) {
                        this.mDevID = mConnectivityManager.getPhysicallyconnectedList(deviceIndex);
                    }
                    if (this.mDevID != 0) {
                        if (mConnectivityHandler.checkInvalidHandler(this.mDevID, this.mInterfaceType, this.mAddress, this.mMSRHandler) != 0) {
                            nRet = 1006L;
                            closeService(0);
                            return nRet;
                        }
                        mMSRHandler.obtainMessage(1, 1002, 0).sendToTarget();
                    } else {
                        nRet = 1006L;
                        closeService(0);
                    }
                } else {
                    nRet = 1001L;
                }
            }
        }

        return nRet;
    }

    /**
     * The same value goes to the base class and to the local field used by closeService and
     * shutdownThreadPool.
     */
    public long setTimeout(int timeout) {
        super.setTimeout(timeout);
        this.timeout = timeout;
        return 0L;
    }

    /**
     * Read mode is turned off first, while mDevID still names the device, and the connected slot
     * is cleared after that; the shared link is dropped only when no other device is still marked
     * connected. The method returns 0 in every case.
     */
    public long closeService(int reason) {
        setReadMode(2);
        isConnected = false;

        if (mConnectivityManager != null) {
            this.mConnectivityManager.setConnectedList(0, this.mDevID);
            if (mConnectivityManager.getConnectedListCnt() == 0) {
                mConnectivityManager.disconnect(mMSRHandler);
            }

            // Interface, address, handler and device ID entries are cleared only for a real device
            // ID, since slot 0 is used as the "none" value.
            if (this.mDevID != 0) {
                mConnectivityHandler.setInterface(0, this.mDevID);
                mConnectivityHandler.setInterfaceAddress(null, this.mDevID);
                mConnectivityHandler.setHandler(null, this.mDevID);
                mConnectivityManager.setDeviceID(0, this.mDevID);
            }
            // mDevID is reset only when mConnectivityManager is not null.
            this.mDevID = 0;
        }

        // The base close gets the stored timeout field, not the reason argument.
        super.closeService(timeout);

        return 0L;
    }

    public boolean isOpen() {
        return isConnected;
    }

    public long getDeviceId() {
        // Turns the int ID into a long through its decimal text, which gives the same value as
        // widening: 31 becomes 31L.
        return Long.parseLong(Integer.toString(this.mDevID));
    }

    public long directIO(byte[] sendData) {
        long result;

        // When not connected, 1006 is returned and nothing is sent.
        if (isConnected) {
            // The current device is set first so the base directIO goes to this reader's ID.
            setCurrentDeviceID(mDevID);
            result = super.directIO(sendData);
        } else {
            result = 1006L;
        }

        return result;
    }

    public long setReadMode(int flag) {
        // The base call goes to whatever mDevID holds, including 0 when closeService runs before a
        // device was chosen.
        this.setCurrentDeviceID(mDevID);
        return super.setReadMode(flag);
    }

    @Override
    public long getResult() {
        return 0L;
    }

    @Override
    public long getTransaction() {
        return super.getTransaction();
    }

    @Override
    public long selectForceConvertHIDInputDeviceTo(int bitflag) {
        return 0;
    }

    @Override
    public long setTransaction(int bitFlag) {
        return super.setTransaction(bitFlag);
    }

    /**
     * The callbacks are created once, but every call submits one new InputRunnable and one new
     * EventRunnable to the shared pool, so each reconnect adds another pair.
     */
    public void executeRunnbles() {
        if (eventCallbacks == null) {
            eventCallbacks = createEventCallbacks();
        }

        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    /**
     * Core and maximum pool size are both 4; once four workers are busy, further runnables wait in
     * workQueue.
     */
    protected static final int MAXIMUN_POOL_SIZE = 4;

    /**
     * Static, so every instance of this class shares the pool and the queues declared below.
     */
    private static ThreadPoolExecutor threadPoolExecutor;

    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();

    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();

    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();

    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

    private EventCallbacks eventCallbacks;

    /**
     * With equal core and maximum sizes and a keep-alive of 0, worker threads stay alive until the
     * pool is shut down.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE,
                    MAXIMUN_POOL_SIZE,
                    0L,
                    TimeUnit.MILLISECONDS,
                    workQueue);
        }
        return threadPoolExecutor;
    }

    /**
     * shutdownNow interrupts the workers, and the loop then waits in rounds of timeout
     * milliseconds, or 100, until they stop; the field is cleared even after an interruption, so
     * the next getThreadPoolExecutor call builds a new pool. Only eventQueue and workQueue are
     * cleared afterwards, while inputQueue and printQueue keep their contents.
     */
    protected void shutdownThreadPool() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();
            try {
                // keep waiting until all runnables have stopped
                while (!threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) {
                }
            } catch (InterruptedException e) {
            } finally {
                threadPoolExecutor = null;
            }
        }

        eventQueue.clear();
        workQueue.clear();
    }

    public EventCallbacks getEventCallbacks() {
        return eventCallbacks;
    }

    /**
     * Subclasses can override this to supply their own callbacks, which executeRunnbles creates
     * once per instance.
     */
    protected EventCallbacks createEventCallbacks() {
        return new MPosControllerMSRCallbacks();
    }

    /**
     * Each fire method holds the listener Vector's lock for the whole dispatch, so add and remove
     * calls from other threads wait until it ends. An exception thrown by one listener stops the
     * listeners after it.
     */
    protected class MPosControllerMSRCallbacks implements EventCallbacks {

        public MPosControllerDevices getEventSource() {
            return MPosControllerMSR.this;
        }

        public void fireDataEvent(DataEvent evt) {
            synchronized (MPosControllerMSR.this.dataListeners) {
                for (int i = 0; i < MPosControllerMSR.this.dataListeners.size(); i++) {
                    DataListener l = (DataListener) MPosControllerMSR.this.dataListeners.elementAt(i);
                    l.dataOccurred(evt);
                }
            }
        }

        public void fireDirectIOEvent(DirectIOEvent evt) {
            synchronized (MPosControllerMSR.this.directIOListeners) {
                for (int i = 0; i < MPosControllerMSR.this.directIOListeners.size(); i++) {
                    DirectIOListener l = (DirectIOListener) MPosControllerMSR.this.directIOListeners.elementAt(i);
                    l.directIOOccurred(evt);
                }
            }
        }

        public void fireErrorEvent(ErrorEvent evt) {
            synchronized (MPosControllerMSR.this.errorListeners) {
                for (int i = 0; i < MPosControllerMSR.this.errorListeners.size(); i++) {
                    ErrorListener l = (ErrorListener) MPosControllerMSR.this.errorListeners.elementAt(i);
                    l.errorOccurred(evt);
                }
            }
        }

        public void fireOutputCompleteEvent(OutputCompleteEvent evt) {
            synchronized (MPosControllerMSR.this.outputCompleteListeners) {
                for (int i = 0; i < MPosControllerMSR.this.outputCompleteListeners.size(); i++) {
                    OutputCompleteListener l = (OutputCompleteListener) MPosControllerMSR.this.outputCompleteListeners.elementAt(i);
                    l.outputCompleteOccurred(evt);
                }
            }
        }

        public void fireStatusUpdateEvent(StatusUpdateEvent evt) {
            synchronized (MPosControllerMSR.this.statusUpdateListeners) {
                for (int i = 0; i < MPosControllerMSR.this.statusUpdateListeners.size(); i++) {
                    StatusUpdateListener l = (StatusUpdateListener) MPosControllerMSR.this.statusUpdateListeners.elementAt(i);
                    l.statusUpdateOccurred(evt);
                }
            }
        }

    }

    /**
     * Each list is guarded by its own monitor, and the fire methods and the add and remove methods
     * lock the same object.
     */
    protected Vector dataListeners = new Vector();

    protected Vector directIOListeners = new Vector();

    protected Vector errorListeners = new Vector();

    protected Vector outputCompleteListeners = new Vector();

    protected Vector statusUpdateListeners = new Vector();

    /**
     * Duplicates are kept, so a listener added twice is called twice, and removeElement removes
     * only its first occurrence.
     */
    public void addDataListener(DataListener dl) {
        synchronized (this.dataListeners) {
            this.dataListeners.addElement(dl);
        }
    }

    public void removeDataListener(DataListener dl) {
        synchronized (this.dataListeners) {
            this.dataListeners.removeElement(dl);
        }
    }

    public void addDirectIOListener(DirectIOListener dl) {
        synchronized (this.directIOListeners) {
            this.directIOListeners.addElement(dl);
        }
    }

    public void removeDirectIOListener(DirectIOListener dl) {
        synchronized (this.directIOListeners) {
            this.directIOListeners.removeElement(dl);
        }
    }

    public void addStatusUpdateListener(StatusUpdateListener dl) {
        synchronized (this.statusUpdateListeners) {
            this.statusUpdateListeners.addElement(dl);
        }
    }

    public void removeStatusUpdateListener(StatusUpdateListener dl) {
        synchronized (this.statusUpdateListeners) {
            this.statusUpdateListeners.removeElement(dl);
        }
    }

}
