/*
 * Drives a customer display through the controller link: it claims a physically attached device
 * ID, then sends clear, text and stored-image commands as byte buffers through the service
 * manager's connectivity manager. openService picks the device and posts message 1 with arg 1002
 * to mBCDHandler. Only when the handler processes that message does isConnected turn true, the
 * worker tasks start and a status 2001 event go onto the shared eventQueue, so display calls made
 * before then return 1006. A lost link (message 1 with arg 1000) clears isConnected and queues
 * status 2000. Registered listeners are reached through MPosControllerBCDCallbacks, which is built
 * lazily the first time the worker tasks start.
 */
package com.bixolon.mpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.bixolon.mpos.print.BitmapManager;
import com.bixolon.mpos.printer.property.CodePageManager;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;
import com.bixolon.mpos.utility.CommandDisplay;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosControllerBCD extends MPosControllerDevices {
    private static final String TAG = "MPosControllerBCD";

    /**
     * These queues are static, so every instance in the process shares them. eventQueue gets
     * status events from mBCDHandler and is handed to EventRunnable in executeRunnbles.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<>();
    /**
     * Backs the thread pool. It is unbounded, so tasks beyond the four pool threads wait here and
     * no extra threads are made.
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<>();
    protected static final int MAXIMUN_POOL_SIZE = 4;
    /**
     * Created on demand by getThreadPoolExecutor and set back to null by shutdownThreadPool, so
     * the next start builds a fresh pool.
     */
    private static ThreadPoolExecutor threadPoolExecutor;

    private EventCallbacks eventCallbacks;
    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<>();

    /**
     * Only the two openService overloads write this field. The display methods each declare a
     * local variable with the same name.
     */
    public long nRet = 0;

    /**
     * 0 means no device is claimed. openService sets it from the physically-connected list and
     * closeService resets it.
     */
    public int mDevID = 0;
    public boolean isConnected = false;
    /**
     * Set by setTimeout. closeService passes it to the superclass, and shutdownThreadPool uses it
     * as its wait slice.
     */
    private int timeout = 0;

    CountDownTimer mCountDownTimer = null;

    /**
     * These are the only line selectors displayStringAtLine acts on. Any other value sends nothing
     * and still returns 0.
     */
    public final int UPPER_LINE = 49;
    public final int LOWER_LINE = 50;

    @Override
    public long selectInterface(int mInterface, String address) {
        return super.selectInterface(mInterface, address);
    }

    @Override
    public int getCurrentDeviceID() {
        return mDevID;
    }

    /**
     * Returns 1 if already connected, the superclass error if opening the service fails, 1005 if
     * no device is found, 1006 if no free device or the handler check fails, and 1001 for
     * interface type 0. A 0 result only means the connect message was posted; isConnected turns
     * true later, on the handler's thread.
     */
    public long openService(Context context) {
        nRet = 0;

        if(isConnected == true) {
            nRet = 1;
        } else {
            nRet = super.openService(context, mBCDHandler);
            if(nRet != 0) {
                return nRet;
            }

            mServiceManager.setReaderQueue(readQueue);
            // When the manager knows of no physically connected device, a device search runs. A
            // null or empty result closes the service and returns 1005.
            if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                int[] connectedArray = MPosControllerConfig.searchDevices();
                if (connectedArray != null && connectedArray.length > 0) {
                    ByteBuffer bbuf = ByteBuffer.allocate(connectedArray.length);

                    for (int i = 0; i < connectedArray.length; i++) {
                        bbuf.put((byte) connectedArray[i]);
                    }

                    bbuf.array();
                } else {
                    nRet = 1005;
                    closeService(0);
                    return nRet;
                }
            }

            // If mConnectivityManager is null, nothing below runs and the method returns 0 without
            // posting any message.
            if(mConnectivityManager != null) {
                if (mInterfaceType != 0) {
                    // Scans IDs 110 to 119 and takes the first one that is physically present and
                    // whose connected slot is 0. For example, if 110 is already in use and 111 is
                    // present and free, mDevID becomes the list value stored at 111.
                    for (int i = 110; i < 120; i++) {
                        if (mConnectivityManager.getPhysicallyconnectedList(i) != 0) {
                            if (mConnectivityManager.getConnectedList()[i] == 0) {
                                mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
                                break;
                            }
                        }
                    }

                    if (mDevID != 0) {
                        // A 0 from checkInvalidHandler lets the connect request through. The
                        // posted arg 1002 is what the handler treats as a connect.
                        if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mBCDHandler) == 0) {
                            mBCDHandler.obtainMessage(1, 1002, 0).sendToTarget();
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
     * Same flow as the other overload, but only slot nID is tested. On 1005 or 1006 this overload
     * does not call closeService. nID indexes the connected array, so a value outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    public long openService(int nID, Context context) {
        nRet = 0;

        if(isConnected == true) {
            nRet = 1;
        } else {
            nRet = super.openService(context, mBCDHandler);
            if(nRet != 0) {
                return nRet;
            }

            mServiceManager.setReaderQueue(readQueue);
            if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                int[] connectedArray = MPosControllerConfig.searchDevices();
                if (connectedArray != null && connectedArray.length > 0) {
                    ByteBuffer bbuf = ByteBuffer.allocate(connectedArray.length);

                    for (int i = 0; i < connectedArray.length; i++) {
                        bbuf.put((byte) connectedArray[i]);
                    }

                    bbuf.array();
                } else {
                    nRet = 1005;
                    return nRet;
                }
            }

            if(mInterfaceType == 0) {
                nRet = 1001;
            } else if(mInterfaceType == 0) {
                nRet = 1001;
            } else {
                if(mConnectivityManager.getPhysicallyconnectedList(nID) != 0) {
                    if(mConnectivityManager.getConnectedList()[nID] == 0) {
                        mDevID = mConnectivityManager.getPhysicallyconnectedList(nID);
                    }
                }

                if(mDevID != 0) {
                    if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mBCDHandler) == 0) {
                        mBCDHandler.obtainMessage(1, 1002, 0).sendToTarget();
                    } else {
                        nRet = 1006;
                    }
                } else {
                    nRet = 1006;
                }
            }
        }

        return nRet;
    }

    @Override
    public long closeService(int timeout) {
        // Cleared here without queuing a status event. A later arg 1000 message therefore finds
        // isConnected false and queues no 2000 event either.
        isConnected = false;

        if(mConnectivityManager != null) {
            mConnectivityManager.setConnectedList(0, mDevID);

            if(mConnectivityManager.getConnectedListCnt() == 0) {
                mConnectivityManager.disconnect(mBCDHandler);
            }
            if (mDevID != 0) {
                mConnectivityHandler.setInterface(0, mDevID);
                mConnectivityHandler.setInterfaceAddress(null, mDevID);
                mConnectivityHandler.setHandler(null, mDevID);
                mConnectivityManager.setDeviceID(0, mDevID);
            }
            mDevID = 0;
        }

        super.closeService(this.timeout);

        return 0;
    }

    @Override
    public long setTimeout(int millis) {
        super.setTimeout(millis);
        this.timeout = millis;
        return 0;
    }

    @Override
    public boolean isOpen() {
        return isConnected;
    }

    public long getDeviceId() {
        // Gives the same number as a long, for example 112 becomes 112L.
        return Long.parseLong(Integer.toString(mDevID));
    }

    @Override
    public long directIO(byte[] input) {
        long nRet = 1006;

        if(isConnected == true) {
            // Sets the current device ID before delegating, so the base class sends to this
            // controller's device. Returns 1006 when not connected.
            setCurrentDeviceID(mDevID);
            nRet = super.directIO(input);
        }

        return nRet;
    }

    @Override
    public long setReadMode(int mode) {
        // Unlike directIO, this does not check isConnected.
        setCurrentDeviceID(mDevID);
        return super.setReadMode(mode);
    }

    @Override
    public long getResult() {
        // Always 0, with no work done.
        return 0;
    }

    @Override
    public long getTransaction() {
        return super.getTransaction();
    }

    @Override
    public long setTransaction(int tranID) {
        return super.setTransaction(tranID);
    }

    @Override
    public long selectForceConvertHIDInputDeviceTo(int codePageId) {
        // Returns 0 and leaves the code page unchanged.
        return 0;
    }

    public long clearScreen() {
        long nRet = 0;

        // Returns 1006 when not connected, 1000 when the service or connectivity manager is
        // missing, and 0 once the write is issued.
        if(isConnected == true) {
            if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
                return nRet = 1000;
            }
            mServiceManager.getConnectivityManager().write(CommandDisplay.CLEAR_DISPLAY, mBCDHandler);
        } else {
            nRet = 1006;
        }

        return nRet;
    }

    public long displayString(String strBuf) {
        long nRet = 0;

        // Uses String.getBytes with the platform default charset, not the service code page used
        // by displayStringAtLine. A null strBuf throws NullPointerException, and a line feed is
        // appended after the text.
        if(isConnected == true) {
            if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
                return nRet = 1000;
            }

            // size the buffer by encoded bytes, not characters
            byte[] strBytes = strBuf.getBytes();
            ByteBuffer bbuf = ByteBuffer.allocate(strBytes.length + CommandDisplay.LINE_FEED.length);

            bbuf.put(strBytes);
            bbuf.put(CommandDisplay.LINE_FEED);

            mServiceManager.getConnectivityManager().write(bbuf.array(), mBCDHandler);
        } else {
            nRet = 1006;
        }

        return nRet;
    }

    public long displayStringAtLine(int uppperOrLower, String strBuf) {
        long nRet = 0;

        if(isConnected == true) {
            if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
                return nRet = 1000;
            }

            // A null or empty string, or a line value other than 49 or 50, writes nothing and
            // returns 0.
            if(strBuf != null && strBuf.length() > 0) {
                if(uppperOrLower == UPPER_LINE || uppperOrLower == LOWER_LINE) {
                    // Encodes with the service's code page and the default locale. The buffer then
                    // holds the line command, the text bytes and the cursor-to-left command; for
                    // "ABC" in a one-byte code page, the text takes 3 bytes between the two
                    // commands.
                    byte[] strBytes = CodePageManager.getBytes(strBuf, Locale.getDefault(), mServiceManager.getCodepage());
                    ByteBuffer bbuf = ByteBuffer.allocate(
                            CommandDisplay.WRITE_STRING_TO_UPPER_LINE.length + strBytes.length + CommandDisplay.MOVE_CURSOR_TO_LEFT_MOST.length);

                    if(uppperOrLower == UPPER_LINE) {
                        bbuf.put(CommandDisplay.WRITE_STRING_TO_UPPER_LINE);
                    } else {    // LOWER_LINE
                        bbuf.put(CommandDisplay.WRITE_STRING_TO_LOWER_LINE);
                    }

                    bbuf.put(strBytes);
                    bbuf.put(CommandDisplay.MOVE_CURSOR_TO_LEFT_MOST);

                    mServiceManager.getConnectivityManager().write(bbuf.array(), mBCDHandler);
                }
            }
        } else {
            nRet = 1006;
        }

        return nRet;
    }

    /**
     * A width above the service maximum or a height above 5 sends nothing and returns 0.
     */
    public long storeImage(String strImagePath, int width, int height) {
        long nRet = 0;

        if(isConnected == true) {
            if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
                return nRet = 1000;
            }

            // Width is checked in pixels here and passed on in pixels; the inner call sends width/8.
            if(width <= mServiceManager.getBCDStoreImageMaxWidth() && height <= 5) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // Decodes at full size (sample size 1) in RGB_565, which uses two bytes per pixel,
                // so large files can hit the OutOfMemoryError path.
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                // A decode that runs out of memory gives 1004, as a failed conversion does.
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(strImagePath, options);
                    // The inner call's result is passed on: 1004 when the file gave no bitmap.
                    nRet = storeImage(bitmap, width, height);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    nRet = 1004;
                }
            }
        } else {
            nRet = 1006;
        }

        return nRet;
    }

    /**
     * Applies the same width and height limits as the path overload. Returns 1004 when the
     * conversion to printer data throws.
     */
    public long storeImage(Bitmap bitmap, int width, int height) {
        long nRet = 0;

        if(isConnected == true) {
            if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
                return nRet = 1000;
            }

            if(width <= mServiceManager.getBCDStoreImageMaxWidth() && height <= 5) {
                byte[] image = null;
                try {
                    // Any RuntimeException from the conversion ends the call with 1004, and
                    // nothing is written.
                    image = BitmapManager.bitmap2printerData(bitmap, width, 80, 0);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                    return 1004;
                }

                int rasterHeight = BitmapManager.getBitmapHeight(bitmap, width);
                ByteBuffer bbuf = ByteBuffer.allocate(
                        CommandDisplay.BCD_IMAGE_STORE.length + 3/*index, width, height*/ + image.length);

                // The bytes after the command are the height argument, width/8 and the raster row
                // count from getBitmapHeight, in that order, followed by the image data. For
                // example, width 128 sends 16 and width 100 sends 12, because integer division
                // drops the remainder. Each cast keeps only the low 8 bits.
                bbuf.put(CommandDisplay.BCD_IMAGE_STORE);
                bbuf.put((byte) height);
                bbuf.put((byte) (width/8));     // byte 단위
                bbuf.put((byte) rasterHeight);
                bbuf.put(image);

                mServiceManager.getConnectivityManager().write(bbuf.array(), mBCDHandler);
            }
        } else {
            nRet = 1006;
        }

        return nRet;
    }

    /**
     * Clearing all sends the remove-all command followed by 5. Clearing one sends the remove
     * command followed by the index as one byte. Returns 1006 when not connected.
     */
    public long clearImage(boolean allClear, int imageIndex) {
        long nRet = 0;

        if(isConnected == true) {
            if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
                return nRet = 1000;
            }

            ByteBuffer bbuf = ByteBuffer.allocate(CommandDisplay.BCD_IMAGE_REMOVE.length + 1);
            if(allClear == true) {
                bbuf.put(CommandDisplay.BCD_IMAGE_REMOVE_ALL);
                bbuf.put((byte) 5);
            } else {
                bbuf.put(CommandDisplay.BCD_IMAGE_REMOVE);
                bbuf.put((byte) imageIndex);
            }

            mServiceManager.getConnectivityManager().write(bbuf.array(), mBCDHandler);
        } else {
            nRet = 1006;
        }

        return nRet;
    }

    public long displayImage(int imageIndex, int xPosition, int yPosition) {
        long nRet = 0;

        if(isConnected == true) {
            if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
                return nRet = 1000;
            }

            // Index, x and y are each cast to one byte, so values above 255 keep only their low 8
            // bits.
            ByteBuffer bbuf = ByteBuffer.allocate(CommandDisplay.BCD_IMAGE_DISPLAY.length + 3/*index, x, y*/);

            bbuf.put(CommandDisplay.BCD_IMAGE_DISPLAY);
            bbuf.put((byte) imageIndex);
            bbuf.put((byte) xPosition);
            bbuf.put((byte) yPosition);

            mServiceManager.getConnectivityManager().write(bbuf.array(), mBCDHandler);
        } else {
            nRet = 1006;
        }

        return nRet;
    }

    /**
     * Called by the handler on a successful connect. The callbacks are created before
     * EventRunnable is submitted, and each call submits two new tasks to the pool.
     */
    public void executeRunnbles() {
        if (eventCallbacks == null) {
            eventCallbacks = createEventCallbacks();
        }

        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    /**
     * synchronized stops two threads that enter at once from each building a pool. Core and
     * maximum size are both 4 with no keep-alive, so the thread count never grows past four.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if( threadPoolExecutor == null ) {
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, workQueue);
        }

        return threadPoolExecutor;
    }

    /**
     * shutdownNow interrupts running tasks, then the loop waits in slices of the stored timeout,
     * or 100 ms when that is 0, until the pool ends. An interrupt stops the wait, and finally
     * nulls the pool in every case. Only eventQueue and workQueue are cleared; inputQueue,
     * printQueue and outputIDQueue keep their contents.
     */
    protected void shutdownThreadPool() {
        if(threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();

            try {
                while(!threadPoolExecutor.awaitTermination((timeout > 0) ? timeout : 100, TimeUnit.MILLISECONDS));
            } catch (InterruptedException e) {
                // do nothing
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

    protected EventCallbacks createEventCallbacks() {
        return new MPosControllerBCDCallbacks();
    }

    /**
     * Handler(Callback) binds to the looper of the thread that builds this controller, and that
     * thread must have a looper. Messages run on that thread, after the posting method has already
     * returned. Returning false lets Handler.handleMessage run as well.
     */
    private final Handler mBCDHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(final Message msg) {
            Log.d(TAG, "mBCDHandler.handleMessage(" + msg + ")");

            switch(msg.what) {
                case 1: {
                    // 1002: connection requested by openService
                    if(msg.arg1 == 1002) {
                        // If mDevID became 0 before this message ran, the service closes and posts
                        // arg 1000. Because isConnected is false, that follow-up message queues no
                        // event.
                        if(mDevID == 0) {
                            closeService(0);
                            mBCDHandler.obtainMessage(1, 1000, 0).sendToTarget();
                        } else {
                            // The tasks start before isConnected turns true. The put cannot block
                            // because eventQueue is unbounded.
                            executeRunnbles();
                            isConnected = true;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerBCD.this, 2001));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // 1000: connection failed or lost
                    if(msg.arg1 == 1000) {
                        // Only a change from connected to disconnected queues 2000, so repeated
                        // arg 1000 messages produce one event.
                        if(isConnected == true) {
                            isConnected = false;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerBCD.this, 2000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

                // Message 2 is accepted and ignored.
                case 2:
                    break;
            }
            return false;
        }
    });


    /**
     * Locks the same Vector that the fire loop holds, so adding from another thread waits until a
     * running dispatch ends. Adding one listener twice means it is called twice, and a remove
     * takes out only the first match.
     */
    public void addDataListener(DataListener dl) {
        synchronized(dataListeners) {
            dataListeners.addElement(dl);
        }
    }

    public void removeDataListener(DataListener dl) {
        synchronized(dataListeners) {
            dataListeners.removeElement(dl);
        }
    }

    public void addDirectIOListener(DirectIOListener dil) {
        synchronized(directIOListeners) {
            directIOListeners.addElement(dil);
        }
    }

    public void removeDirectIOListener(DirectIOListener dil) {
        synchronized(directIOListeners) {
            directIOListeners.removeElement(dil);
        }
    }

    public void addStatusUpdateListener( StatusUpdateListener sl ) {
        synchronized(statusUpdateListeners) {
            statusUpdateListeners.addElement(sl);
        }
    }

    public void removeStatusUpdateListener( StatusUpdateListener sl ) {
        synchronized(statusUpdateListeners) {
            statusUpdateListeners.removeElement(sl);
        }
    }

    /**
     * Raw Vectors, so the fire methods cast each element. An element of the wrong type only fails,
     * with ClassCastException, when an event is fired.
     */
    protected Vector /*DataListener*/ dataListeners = new Vector();
    protected Vector /*DirectIOListener*/ directIOListeners = new Vector();
    protected Vector /*ErrorListener*/ errorListeners = new Vector();
    protected Vector /*OutputCompleteListener*/ outputCompleteListeners = new Vector();
    protected Vector /*StatusUpdateListener*/ statusUpdateListeners = new Vector();

    /**
     * Gives EventRunnable-side code a way to reach this controller's listener lists.
     * getEventSource returns the outer controller.
     */
    protected class MPosControllerBCDCallbacks implements EventCallbacks {
        public MPosControllerDevices getEventSource() {
            return MPosControllerBCD.this;
        }

        @Override
        public void fireDataEvent(DataEvent de) {
            // The lock is held while listeners run, so a slow listener delays registration from
            // other threads. A listener that adds one on the same thread succeeds, because the
            // monitor is reentrant, and it is called in the same pass since size is re-read each
            // loop.
            synchronized(dataListeners) {
                for(int i = 0; i < dataListeners.size(); i++)
                    ((DataListener)(dataListeners.elementAt(i))).dataOccurred(de);
            }
        }

        @Override
        public void fireDirectIOEvent( DirectIOEvent dioe ){
            synchronized(directIOListeners) {
                for(int i = 0; i < directIOListeners.size(); i++)
                    ((DirectIOListener)(directIOListeners.elementAt(i))).directIOOccurred(dioe);
            }
        }

        /**
         * No method in this class adds error or output-complete listeners, so these loops go only
         * over what subclasses or the package put in the Vectors.
         */
        @Override
        public void fireErrorEvent( ErrorEvent ee ) {
            synchronized(errorListeners) {
                for(int i = 0; i < errorListeners.size(); i++)
                    ((ErrorListener)(errorListeners.elementAt(i))).errorOccurred(ee);
            }
        }

        @Override
        public void fireOutputCompleteEvent(OutputCompleteEvent oce) {
            synchronized(outputCompleteListeners) {
                for(int i = 0; i < outputCompleteListeners.size(); i++)
                    ((OutputCompleteListener)(outputCompleteListeners.elementAt(i))).outputCompleteOccurred(oce);
            }
        }

        @Override
        public void fireStatusUpdateEvent(StatusUpdateEvent sue) {
            synchronized(statusUpdateListeners) {
                for(int i = 0; i < statusUpdateListeners.size(); i++)
                    ((StatusUpdateListener)(statusUpdateListeners.elementAt(i))).statusUpdateOccurred(sue);
            }
        }
    }
}
