/*
 * Drives an IC card reader behind an mPOS controller through framed request/reply exchanges and
 * turns unsolicited reader frames into status events. openService picks a physically connected
 * device from slots 10 to 19 and posts a connect message to mKSNETHandler, which starts the input
 * and event runnables on a static pool and sets isConnected. Each command method builds a payload
 * and calls SendRecv, which frames it, writes it to device 0x0A and parses the reply into the
 * caller's buffer. nRet, m_nRxSize and nStep are rewritten by every exchange. 0xD6 frames arriving
 * as handler message 2 feed isDetectedIcCard, which queues status events.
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

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one reader session per instance, while the thread pool and every queue declared static are
 * shared by all instances.
 */
public class MPosIcKSNET extends MPosControllerDevices {
    private static final String TAG = "MPosIcKSNET";

    /**
     * Result code of the latest openService or command call; command methods store SendRecv's
     * result here and return it, or 1006 when not connected.
     */
    public long nRet = 0l;

    /**
     * Device ID copied by openService from the first eligible physically connected slot in 10..19;
     * 0 means none, and closeService resets it to 0.
     */
    public int mDevID = 0;
    /**
     * Set to 19 when openService finds a device; closeService uses it as the index into the
     * connected list and handler tables, and clears those tables only when it is non-zero.
     */
    public int mVirtualDevID = 0;


    /**
     * Becomes true only when mKSNETHandler handles the connect message, not when openService
     * returns; the transaction and information methods and directIO return 1006 while it is false.
     */
    public boolean isConnected = false;
    /**
     * Set by setTimeout; passed to super.closeService and used as the wait slice in
     * shutdownThreadPool, not as the receive timeout, which SendRecv takes as a parameter.
     */
    private int timeout = 0;
    private EventCallbacks eventCallbacks;
    CountDownTimer mCountDownTimer = null;

    /**
     * Number of reply data bytes SendRecv has written into rxbuf; callers copy exactly this many
     * bytes out after a zero result.
     */
    private int m_nRxSize = 0;
    /**
     * Reply parser state; SendRecv resets it to STEP_INI at the start of every exchange.
     */
    KS_NET_STEP nStep = KS_NET_STEP.STEP_INI;

    /**
     * SendRecv sets this true before receiving and returns 1018 if it is false after any poll.
     */
    private boolean m_bReceiveData = true;
    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<>();

    /**
     * Shared by all instances: the handler and isDetectedIcCard put StatusUpdateEvents here for
     * the EventRunnable started in executeRunnbles; shutdownThreadPool clears it.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue();

    /**
     * Reply parser states in frame order: wait for STX 0x02, read a two-byte big-endian length,
     * check the command ID, copy data, then step over the ETX and LRC bytes; STEP_MISMATCH makes
     * SendRecv drop the rest of the chunk and restart at STEP_INI.
     */
    public enum KS_NET_STEP {
        STEP_INI,
        STEP_LEN,
        STEP_CID,
        STEP_DAT,
        STEP_ETX,
        STEP_LRC,
        STEP_END,
        STEP_MISMATCH
    }

    /**
     * The Pool Size of the threads
     */
    protected static final int MAXIMUN_POOL_SIZE = 4;
    /**
     * Thread pool running the input and event runnables
     */
    private static ThreadPoolExecutor threadPoolExecutor;
    /**
     * Jobs handed to the input runnable
     */
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue();
    /**
     * Work queue of the thread pool
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue();
    /**
     * Passed to the InputRunnable together with inputQueue.
     */
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue();


    /**
     * Collects one 14-byte 0xD6 notification frame across calls of isDetectedIcCard; when full,
     * bytes 9 to 11 hold the three-letter event code.
     */
    private ByteBuffer byRead = ByteBuffer.allocate(14);

    public long selectInterface(int interfaceType, String address) {
        return super.selectInterface(interfaceType, address);
    }

    public int getCurrentDeviceID() {

        return mDevID;
    }

    /**
     * <p>
     * This method attempts to open up a communication to the mPos controller and also
     * initializes the selected MPosControllerDevices.
     * </p>
     * <p>
     * This method will return 0 if everything runs fine and there's no error in
     * finding the requested mPos controller, otherwise, it will return a non-zero integer
     * value.
     * </p>
     *
     * @param context the application context
     * @return This method returns a {@code long} integer value.
     */
    public long openService(Context context) {
        // Reset first so a code left by an earlier call is not returned.
        nRet = 0l;

        // A second open while connected returns 1 without touching the connection.
        if (this.isConnected) {
            nRet = 1l; // already opened
        } else {
            // Registers mKSNETHandler with the base service; a non-zero base result is returned
            // unchanged.
            nRet = super.openService(context, mKSNETHandler);
            if (nRet != 0) return nRet;
            // SendRecv polls replies from this reader queue.
            mServiceManager.setReaderQueue(readQueue);
            // When nothing is physically connected yet, a device search runs; a null or empty
            // result closes the service with 1005.
            if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                byte[] searchDevResult;
                int[] searchedDevice = MPosControllerConfig.searchDevices();
                if (searchedDevice != null && searchedDevice.length > 0) {
                    ByteBuffer bf = ByteBuffer.allocate(searchedDevice.length);
                    for (int i = 0; i < searchedDevice.length; i++) {
                        bf.put((byte) searchedDevice[i]);
                    }
                    searchDevResult = bf.array();
                } else {
                    nRet = 1005;
                    closeService(0);

                }
            }
            // Returns the current nRet when still no device is physically connected.
            if (mServiceManager == null || mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                return nRet;
            }

            // Interface type 0 means none was selected, giving 1001.
            if (mInterfaceType != 0) { // 0x00 : None
                int i = 10;
                // Takes the first slot from 10 to 19 that is physically connected and whose
                // connected-list entry is 0x00 or 0x0a; slots with any other entry are skipped.
                for (i = 10; i < 20; i++) {
                    if (mConnectivityManager.getPhysicallyconnectedList(i) != 0x00) {
                        if (mConnectivityManager.getConnectedList()[i] != 0x00 && mConnectivityManager.getConnectedList()[i] != 0x0a)
                            continue;
                        mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
                        mVirtualDevID = 19;
                        break;
                    }
                }
                // Example: if slot 12 is physically connected with entry 0x00, mDevID becomes that
                // slot's device ID and mVirtualDevID 19.
                if (mDevID != 0x00) { // device exist
                    // On a valid handler the connect message (what 1, arg1 1002) is queued to
                    // mKSNETHandler and handled asynchronously, so isConnected may still be false
                    // when this returns 0; otherwise the result is 1006 and the service is closed.
                    if (mConnectivityHandler.checkInvalidHandler(mVirtualDevID, mInterfaceType, mAddress, mKSNETHandler) == 0) {
                        mKSNETHandler.obtainMessage(1, 1002, 0).sendToTarget();
                        mServiceManager.setProcess(1000);
                    } else {
                        nRet = 1006;
                        closeService(0);
                    }
                } else {
                    // No eligible slot in 10..19 was found.
                    nRet = 1006;
                    closeService(0);
                }
            } else {
                nRet = 1001;
            }
        }
        return nRet;
    }


    /**
     * Keeps its own copy because closeService and shutdownThreadPool read this class's field.
     */
    public long setTimeout(int timeout) {
        super.setTimeout(timeout);
        this.timeout = timeout;
        return 0;
    }

    /**
     * Marks this device closed in the connected list and disconnects the shared connectivity
     * manager only when no connected entry remains.
     */
    public long closeService(int reason) {
        isConnected = false;
        mConnectivityManager.setConnectedList(0x00, mVirtualDevID);
        if (mConnectivityManager.getConnectedListCnt() == 0) {
            mConnectivityManager.disconnect(mKSNETHandler);
        }
        // Clears the interface, address, handler and device ID tables at mVirtualDevID, which
        // itself stays set.
        if (mVirtualDevID != 0) {
            mConnectivityHandler.setInterface(0x00, mVirtualDevID);
            mConnectivityHandler.setInterfaceAddress(null, mVirtualDevID);
            mConnectivityHandler.setHandler(null, mVirtualDevID);
            mConnectivityManager.setDeviceID(0x00, mVirtualDevID);
        }
        mDevID = 0;
        // Passes this class's timeout field, which setTimeout sets.
        super.closeService(timeout);
        return 0;
    }

    public boolean isOpen() {
        return isConnected;
    }

    /**
     * Gives the same value as widening mDevID to long.
     */
    public long getDeviceId() {

        return Long.parseLong(Integer.toString(mDevID));
    }

    /**
     * Returns 1006 without sending when closed; otherwise makes mDevID the base class's current
     * device before delegating.
     */
    public long directIO(byte[] data) {
        long result = 1006;
        if (isConnected) {
            setCurrentDeviceID(mDevID);
            result = super.directIO(data);
        }


        return result;

    }

    /**
     * Selects mDevID as the current device first, without checking isConnected.
     */
    public long setReadMode(int mode) {
        setCurrentDeviceID(mDevID);
        return super.setReadMode(mode);

    }

    public long getTransaction() {
        return super.getTransaction();
    }

    public long setTransaction(int state) {
        return super.setTransaction(state);
    }

    public long getResult() {
        return 0;
    }


    /**
     * Sends CID 0xC0 with the first two TID bytes and ASCII '1' and waits up to 3000 ms; on
     * success respbuf receives m_nRxSize bytes, at most 128, and must be at least that large.
     */
    public long getDeviceInformation(byte[] tid, byte[] respbuf) {
        if (isConnected) {
            byte txbuf[] = new byte[3];
            byte rxbuf[] = new byte[128];

            long ret = 0;

            m_nRxSize = 0;
            txbuf[0] = tid[0];
            txbuf[1] = tid[1];
            txbuf[2] = '1';
            ret = nRet = SendRecv((byte) 0xC0, txbuf, 3, rxbuf, true, 3000);
            if (ret == 0) {
                System.arraycopy(rxbuf, 0, respbuf, 0, m_nRxSize);
                // Overwrites the local reply with 0xff and then 0x00 before requesting garbage
                // collection; the other commands repeat this step.
                Arrays.fill(rxbuf, (byte) 0xff);
                Arrays.fill(rxbuf, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }
        } else {
            nRet = 1006;

        }
        return nRet;
    }

    /**
     * Payload is 12 TID bytes, 9 amount bytes and commandType as two ASCII digits, 23 bytes in
     * all, sent with CID 0xC2; tid and amount must hold at least 12 and 9 bytes.
     */
    public long creditTransaction(byte[] tid, byte[] amount, int commandType, byte[] repData, int[] result) {
        if (isConnected) {
            byte txbuf[] = new byte[64];
            byte rxbuf[] = new byte[2048];
            long ret = 0;

            m_nRxSize = 0;
            int nIdx = 0;
            int i = 0;
            while (i < 12) { // TID
                txbuf[nIdx++] = tid[i++];

            }

            i = 0;
            while (i < 9) {  // price
                txbuf[nIdx++] = amount[i++];
            }
            // Example: commandType 3 formats as "03", so bytes '0' and '3' are sent; values of 100
            // or more format to three characters and only the first two are sent.
            byte temp[] = String.format("%02d", commandType).getBytes();
            txbuf[nIdx++] = temp[0];
            txbuf[nIdx++] = temp[1];

            // The wait grows with commandType: commandType 3 waits 5000 + 3000 = 8000 ms.
            ret = nRet = SendRecv((byte) 0xC2, txbuf, nIdx, rxbuf, true, (5000 + (commandType * 1000)));
            if (ret == 0) {
                // repData must hold m_nRxSize bytes, up to 2048; result[0] reports that count when
                // result is given.
                System.arraycopy(rxbuf, 0, repData, 0, m_nRxSize);
                if (result != null) {
                    result[0] = m_nRxSize;
                }

                Arrays.fill(rxbuf, (byte) 0xff);
                Arrays.fill(rxbuf, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();

            }
        } else {
            nRet = 1006;

        }
        return nRet;
    }

    /**
     * Payload is 12 TID bytes, 9 amount bytes, the first 2 bytes of repData, 3 bytes of SPB and
     * all of keyIndex, sent with CID 0xC3; the reply goes into IV, which is output only. txbuf
     * holds 512 bytes, so keyIndex may have at most 486.
     */
    public long secondGenerate(byte[] tid, byte[] amount, byte[] repData, byte[] SPB, byte[] keyIndex, byte[] IV) {
        if (isConnected) {
            byte txbuf[] = new byte[512];
            byte rxbuf[] = new byte[128];
            long ret = 0;
            m_nRxSize = 0;

            int nIdx = 0;
            int i = 0;
            while (i < 12) { // TID
                txbuf[nIdx++] = tid[i++];
            }

            i = 0;
            while (i < 9) {  // price
                txbuf[nIdx++] = amount[i++];
            }

            i = 0;
            while (i < 2) {
                txbuf[nIdx++] = repData[i++];
            }

            i = 0;
            while (i < 3) {
                txbuf[nIdx++] = SPB[i++];
            }


            for (i = 0; i < keyIndex.length; i++) {
                txbuf[nIdx++] = keyIndex[i];
            }

            // Example: an 8-byte keyIndex gives nIdx 12 + 9 + 2 + 3 + 8 = 34.
            ret = nRet = SendRecv((byte) 0xC3, txbuf, nIdx, rxbuf, true, 5000);
            if (ret == 0) {
                System.arraycopy(rxbuf, 0, IV, 0, m_nRxSize);
                Arrays.fill(rxbuf, (byte) 0xff);
                Arrays.fill(rxbuf, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();

            }
        } else {
            nRet = 1006;

        }
        return nRet;
    }

    /**
     * Sends the 16 TID bytes with 'K', then again with 'S' once the first exchange has succeeded.
     * The second reply replaces the first in rxbuf only when the first began with '0'.
     */
    public long checkIntegrity(byte[] tid, byte[] rxbuf) {
        if (isConnected) {
            // 17 bytes: 16 TID bytes plus the mode letter.
            byte txbuf[] = new byte[17];
            byte rxBuff[] = new byte[128];
            long ret = 0;

            m_nRxSize = 0;
            int i = 0;
            while (i < 16) { // TID
                txbuf[i] = tid[i];
                i++;
            }
            txbuf[i] = 'K';
            i++;

            // A failed first exchange returns at once, before rxbuf is written.
            ret = nRet = SendRecv((byte) 0xC4, txbuf, i, rxBuff, true, 3000);
            if (ret == 0) {
                System.arraycopy(rxBuff, 0, rxbuf, 0, m_nRxSize);
            } else {
                return nRet;
            }
            // Both exchanges share rxBuff and m_nRxSize, so the first reply is copied out before
            // the second overwrites them.
            m_nRxSize = 0;
            i = 0;
            while (i < 16) { // TID
                txbuf[i] = tid[i];
                i++;
            }
            txbuf[i] = 'S';
            i++;
            ret = nRet = SendRecv((byte) 0xC4, txbuf, i, rxBuff, true, 3000);
            if (ret == 0) {
                if ((rxbuf[0] == '0') && (rxbuf[0] == '0')) {
                    System.arraycopy(rxBuff, 0, rxbuf, 0, m_nRxSize);
                }

                Arrays.fill(rxBuff, (byte) 0xff);
                Arrays.fill(rxBuff, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }
        } else {
            nRet = 1006;

        }
        return nRet;
    }


    /**
     * Payload follows creditTransaction's 23-byte layout, but the 9-byte amount field is 7 spaces
     * followed by partialVoidAmount as two big-endian bytes; sent with CID 0xC5 and a wait of 5000
     * + commandType × 1000 ms.
     */
    public long fallbackTransaction(byte[] tid, int partialVoidAmount, int commandType, byte[] repData, int[] result) {
        if (isConnected) {
            byte txbuf[] = new byte[64];
            byte rxBuff[] = new byte[2048];
            long ret = 0;

            m_nRxSize = 0;
            int nIdx = 0;
            int i = 0;
            while (i < 12) { // TID
                txbuf[nIdx++] = tid[i++];

            }

            i = 0;
            while (i < 7) {  // AMT
                txbuf[nIdx++] = 0x20;
                i++;
            }

            // Only the low 16 bits are kept: 300 becomes 0x01, 0x2C.
            txbuf[nIdx++] = (byte) ((partialVoidAmount >>> 8) & 0xff);
            txbuf[nIdx++] = (byte) (partialVoidAmount & 0xff);

            byte[] temp = String.format("%02d", commandType).getBytes();
            txbuf[nIdx++] = temp[0];
            txbuf[nIdx++] = temp[1];

            ret = nRet = SendRecv((byte) 0xC5, txbuf, nIdx, rxBuff, true, 5000 + (commandType * 1000));
            if (ret == 0) {
                System.arraycopy(rxBuff, 0, repData, 0, m_nRxSize);
                if (result != null) {
                    result[0] = m_nRxSize;
                }
                Arrays.fill(rxBuff, (byte) 0xff);
                Arrays.fill(rxBuff, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }
        } else {
            nRet = 1006;

        }
        return nRet;
    }

    /**
     * Sends CID 0xC0 with an empty payload, an 11-byte frame, and waits up to 3000 ms; the reply,
     * up to 1024 bytes, is copied into rxBuff.
     */
    public long cancelTransaction(byte[] rxBuff) {
        if (isConnected) {
            byte txbuf[] = null;
            byte rxbuf[] = new byte[1024];
            long ret = 0;
            m_nRxSize = 0;


            ret = nRet = SendRecv((byte) 0xC0, txbuf, 0, rxbuf, true, 3000);
            if (ret == 0) {
                System.arraycopy(rxbuf, 0, rxBuff, 0, m_nRxSize);
            }
        } else {
            nRet = 1006;

        }
        return nRet;
    }

    /**
     * Frames txbuf, writes it to device 0x0A and, when recv is set, polls the reader queue until a
     * reply with CID | 0x10 is parsed into rxbuf (0), the timeout passes (1017) or m_bReceiveData
     * is false (1018). With recv false it returns 0 after writing; an interruption or
     * NullPointerException also gives 1017.
     */
    public long SendRecv(byte CID, byte[] txbuf, int txSize, byte[] rxbuf, boolean recv, int timeout) {
        // 11 framing bytes surround the payload: 5 header bytes, STX, 2 length bytes, CID, ETX and
        // LRC.
        byte[] tx = new byte[txSize + 11];
        int len = 0;

        nStep = KS_NET_STEP.STEP_INI;

        int i = 0;
        {
            // Drops chunks left from earlier exchanges so they are not parsed as this reply.
            mServiceManager.getReaderQueue().clear();
            if (rxbuf != null) {
                Arrays.fill(rxbuf, (byte) 0x00);
            }
            try {
                tx[0] = 0x1F;
                tx[1] = 'T';
                tx[2] = 0x00;
                // Outer length, little-endian, counts bytes from STX to LRC: txSize + 6, so txSize
                // 3 gives 0x09, 0x00.
                tx[3] = (byte) (txSize + 6 & 0xff);
                tx[4] = (byte) ((txSize + 6) >> 0x08 & 0xff);
                tx[5] = (byte) 0x02;
                // Inner length, big-endian, counts CID, data and ETX: txSize + 2, so txSize 3
                // gives 0x00, 0x05.
                tx[6] = (byte) ((txSize + 2) >>> 0x08 & 0xff);
                tx[7] = (byte) ((txSize + 2) & 0xff);
                tx[8] = CID;
                for (int j = 0; j < txSize; j++) {
                    tx[9 + j] = txbuf[j];
                }
                tx[9 + txSize] = 0x03;
                // Written last because the LRC covers the ETX byte set just above.
                tx[10 + txSize] = getLRC(tx, 11 + txSize);

                mServiceManager.getConnectivityManager().write(0x0A, tx);
                i = 0;
                if (recv) {
                    m_nRxSize = 0;

                    // The timeout is measured from here but checked only after each poll, which
                    // waits up to 1000 ms, so it can be overrun by about one poll interval.
                    long lStartTime = System.currentTimeMillis();
                    m_bReceiveData = true;
                    // firstLen, lenMSB and len live outside the poll loop, so a frame split across
                    // chunks keeps its parse position.
                    boolean firstLen = true;
                    int lenMSB = 0;
                    do {
                        i = 0;

                        // Returns null after 1000 ms of silence; the loop then only checks the end
                        // conditions.
                        byte[] read = mServiceManager.getReaderQueue().poll(1000, TimeUnit.MILLISECONDS);
                        // the frame bytes follow a 5-byte header in every chunk
                        while (read != null && i + 5 < read.length) {
                            switch (nStep) {
                                case STEP_INI:
                                    // Bytes before STX 0x02 are skipped.
                                    if (read[i + 5] == 0x02) {
                                        nStep = KS_NET_STEP.STEP_LEN;
                                    }
                                    break;
                                case STEP_LEN:
                                    // Java bytes are signed, so negative values get 256 added to
                                    // read them unsigned: 0x85 reads as 133.
                                    if (firstLen) {
                                        if (read[i + 5] < 0x0) {
                                            lenMSB = (read[i + 5] + 256);
                                        } else {
                                            lenMSB = read[i + 5];
                                        }
                                        firstLen = false;
                                    } else {
                                        if (read[i + 5] < 0x0) {
                                            // Example: bytes 0x00 and 0x05 give len 5, that is
                                            // CID, 3 data bytes and ETX.
                                            len = (lenMSB << 0x08) | (read[i + 5] + 256);
                                        } else {
                                            len = (lenMSB << 0x08) | (read[i + 5]);
                                        }
                                        // A reply is rejected when there is no buffer, len is
                                        // below 3, or its data (len − 2) would not fit rxbuf.
                                        if (rxbuf == null || len < 3 || (len - 2) > rxbuf.length) {
                                            nStep = KS_NET_STEP.STEP_MISMATCH;
                                            break;
                                        }
                                        nStep = KS_NET_STEP.STEP_CID;
                                        m_nRxSize = 0;
                                    }
                                    break;
                                case STEP_CID:
                                    // The reply CID is the sent CID with bit 0x10 set: 0xC2
                                    // expects 0xD2.
                                    if (((CID & 0xFF) | 0x10) != (read[i + 5] & 0xFF)) {

                                        // a 0xD6 frame is not the response; wait for the next frame
                                        if (read[i + 5] == (byte) 0xD6) {
                                            nStep = KS_NET_STEP.STEP_INI;
                                            firstLen = true;
                                            break;
                                        }
                                        nStep = KS_NET_STEP.STEP_MISMATCH;
                                    } else {
                                        nStep = KS_NET_STEP.STEP_DAT;
                                    }
                                    break;
                                case STEP_DAT:
                                    if (m_nRxSize >= rxbuf.length) {
                                        nStep = KS_NET_STEP.STEP_MISMATCH;
                                        break;
                                    }
                                    rxbuf[m_nRxSize++] = read[i + 5];
                                    if (m_nRxSize == (len - 2)) { // 2 is Back of CID, ETX
                                        nStep = KS_NET_STEP.STEP_ETX;
                                    }
                                    break;
                                // The two bytes after the data move the parser through STEP_ETX
                                // and STEP_LRC to STEP_END.
                                case STEP_ETX:
                                    nStep = KS_NET_STEP.STEP_LRC;
                                    break;
                                case STEP_LRC:
                                    nStep = KS_NET_STEP.STEP_END;
                                    break;
                                default:
                                    break;
                            }
                            if (nStep == KS_NET_STEP.STEP_MISMATCH) {
                                // drop the rest of this chunk and start over
                                nStep = KS_NET_STEP.STEP_INI;
                                firstLen = true;
                                m_nRxSize = 0;
                                len = 0;
                                break;
                            }
                            i++;
                        }
                        // Each chunk is scrubbed after parsing, before the end checks.
                        if (read != null) {
                            Arrays.fill(read, (byte) 0xff);
                            Arrays.fill(read, (byte) 0x00);
                            System.gc();
                            Runtime.getRuntime().gc();
                        }
                        // STEP_END is tested only after the whole chunk is scanned; bytes after
                        // the LRC fall to the default case.
                        if (nStep == KS_NET_STEP.STEP_END) {
                            return 0;
                        }
                        if (!m_bReceiveData) {
                            return 1018;

                        }
                        // Returns 1017 once more than timeout ms have passed since sending, even
                        // with a reply partly parsed.
                        if ((System.currentTimeMillis() - lStartTime) > timeout) {
                            return 1017;
                        }
                    } while (true);
                }
                // nothing to receive
                return 0;
            } catch (InterruptedException interrupt) {
                interrupt.printStackTrace();
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
        }
        return 1017;

    }

    /**
     * XORs btParam[6] through btParam[nLen − 2], that is from the first inner length byte to ETX,
     * leaving out the header, STX and the LRC slot. Example: nLen 14 XORs indices 6 to 12.
     */
    public byte getLRC(byte[] btParam, int nLen) {
        int nLRC = 0;
        for (int i = 0; i < nLen - 7; i++) {
            // Adding 256 to negative bytes makes the XOR work on unsigned values; the final mask
            // keeps the same low 8 bits either way.
            if (btParam[i + 6] < 0x0) {
                nLRC = nLRC ^ (btParam[i + 6] + 256);
            } else {
                nLRC = nLRC ^ btParam[i + 6];
            }
        }
        return (byte) (nLRC & 0xFF);
    }

    /**
     * Handles messages on the Looper of the thread that created this object; what 1 carries
     * connection state in arg1 and what 2 carries reader input as a byte[] in obj.
     */
    private final Handler mKSNETHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "mMSRHandler.handleMessage(" + msg + ")");
            switch (msg.what) {
                case 1: // connectivity changed
                    // Disconnect queues status 2000 only if the device was connected, so repeated
                    // disconnect messages give one event.
                    if (msg.arg1 == 1000) { // disconnected
                        if (isConnected) {
                            isConnected = false;
                            try {

                                eventQueue.put(new StatusUpdateEvent(MPosIcKSNET.this, 2000));


                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    // Runnables are started before isConnected is set, and each connect message
                    // submits two more to the pool.
                    if (msg.arg1 == 1002) { // connected

                        executeRunnbles();
                        MPosIcKSNET.this.isConnected = true;
                        try {

                            eventQueue.put(new StatusUpdateEvent(MPosIcKSNET.this, 2001));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                // Input chunks go to isDetectedIcCard, which acts only on 0xD6 notification
                // frames.
                case 2: // input data
                    byte[] buffer = (byte[]) msg.obj;
                    isDetectedIcCard(buffer);
            }

            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }

    });


    /**
     * Packs pairs of uppercase hex ASCII digits into bytes: "3F" gives 0x3F. rxData must have even
     * length, since each pass reads two characters.
     */
    public byte[] convertHexaToInteger(byte[] rxData) {
        byte[] tempRead = new byte[rxData.length / 2];
        int nIndex = 0;
        int i = 0;
        while (i < rxData.length) {
            tempRead[nIndex++] = (byte) ((CONVERTINT(rxData[i++]) << 4) + (CONVERTINT(rxData[i++]) & 0x0F));
        }
        return tempRead;
    }

    /**
     * Maps '0'–'9' to 0–9 and 'A'–'F' to 10–15: 'F' (70) gives 10 + 70 − 65 = 15. Lowercase
     * letters do not map into 0–15.
     */
    public byte CONVERTINT(byte ch) {
        if (ch > (byte) '9') {
            return (byte) ((10 + ch) - 65);
        }
        return (byte) (ch - 48);
    }

    // registered listeners
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();


    /**
     * Creates the callbacks once, then submits an InputRunnable over inputQueue and printQueue and
     * an EventRunnable over eventQueue to the shared pool.
     */
    public void executeRunnbles() {
        if (eventCallbacks == null) {
            eventCallbacks = createEventCallbacks();
        }

        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    /**
     * Synchronized so concurrent first calls build one pool; with core and maximum size 4 and an
     * unbounded workQueue, at most four runnables run at once and later ones wait in workQueue.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE,
                    0L, TimeUnit.MILLISECONDS, workQueue);
        }
        return threadPoolExecutor;
    }

    /**
     * Interrupts all workers, then waits in slices of timeout ms (100 when timeout ≤ 0) until they
     * stop; an interrupt ends the wait early. The pool field is cleared either way, so the next
     * getThreadPoolExecutor call builds a new pool.
     */
    protected void shutdownThreadPool() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();
            try {
                // wait until every worker has stopped
                while (!threadPoolExecutor.awaitTermination(timeout <= 0 ? 100 : timeout, TimeUnit.MILLISECONDS)) {
                }
            } catch (InterruptedException e) {
                // stop waiting
            } finally {
                threadPoolExecutor = null;
            }
        }
        // Clearing the queues discards pending events and runnables that had not started.
        eventQueue.clear();
        workQueue.clear();
    }

    /**
     * Null until executeRunnbles has run.
     */
    public EventCallbacks getEventCallbacks() {
        return eventCallbacks;
    }

    protected EventCallbacks createEventCallbacks() {
        return new MPosIcKSNETCallbacks();
    }

    public void addDataListener(DataListener listener) {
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

    /**
     * Dispatches events to this instance's listener lists.
     */
    protected class MPosIcKSNETCallbacks implements EventCallbacks {

        public MPosControllerDevices getEventSource() {
            return MPosIcKSNET.this;
        }

        /**
         * Each fire method holds the list's lock while calling listeners, so add and remove calls
         * from other threads wait until dispatch ends.
         */
        public void fireDataEvent(DataEvent event) {
            synchronized (dataListeners) {
                for (int i = 0; i < dataListeners.size(); i++) {
                    ((DataListener) dataListeners.elementAt(i)).dataOccurred(event);
                }
            }
        }

        public void fireDirectIOEvent(DirectIOEvent event) {
            synchronized (directIOListeners) {
                for (int i = 0; i < directIOListeners.size(); i++) {
                    ((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(event);
                }
            }
        }

        public void fireErrorEvent(ErrorEvent event) {
            synchronized (errorListeners) {
                for (int i = 0; i < errorListeners.size(); i++) {
                    ((ErrorListener) errorListeners.elementAt(i)).errorOccurred(event);
                }
            }
        }

        public void fireOutputCompleteEvent(OutputCompleteEvent event) {
            synchronized (outputCompleteListeners) {
                for (int i = 0; i < outputCompleteListeners.size(); i++) {
                    ((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(event);
                }
            }
        }

        public void fireStatusUpdateEvent(StatusUpdateEvent event) {
            synchronized (statusUpdateListeners) {
                for (int i = 0; i < statusUpdateListeners.size(); i++) {
                    ((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(event);
                }
            }
        }
    }

    public long selectForceConvertHIDInputDeviceTo(int inputDevice) {
        return 0;
    }


    /**
     * Accepts only chunks with the 0x1F 'T' 0x00 header and CID 0xD6 at byte 8, appends them to
     * byRead, and once 14 bytes are gathered queues status 1003 for "INS" or 1002 for "DEL" at
     * bytes 9 to 11.
     */
    public void isDetectedIcCard(byte[] payload) {
        try {

            if (payload.length > 8) {
                if ((payload[0] & 0xFF) == 0x1F && (payload[1] & 0xFF) == 0x54 && (payload[2] & 0xFF) == 0x00) {
                    if ((payload[8] == (byte) 0xD6)) {
                        // The outer length is little-endian as in SendRecv: 0x09, 0x00 gives 9,
                        // and with the 5 header bytes count is 14, exactly byRead's capacity.
                        int bytesToRead = (payload[3] & 0xFF) + ((payload[4] & 0xFF) * 256);
                        int count = payload.length > (bytesToRead + 5) ? bytesToRead + 5 : payload.length;
                        // A chunk that does not fit the space left empties byRead instead, so that
                        // chunk is dropped.
                        if (count <= byRead.remaining()) {
                            byRead.put(payload, 0, count);
                        } else {
                            ((Buffer) byRead).clear();
                        }

                    }
                }
            }
            // Only a completely filled buffer is checked; a full buffer with another code stays
            // until the next 0xD6 chunk, which finds no room and clears it.
            if (byRead.position() == byRead.capacity()) {
                if (byRead.get(8) == (byte) 0xD6) {

                    if ((byRead.get(9) == (byte) 'I') && (byRead.get(10) == (byte) 'N') && (byRead.get(11) == (byte) 'S')) {

                        eventQueue.put(new StatusUpdateEvent(this, 1003));
                        ((Buffer) byRead).clear();

                    } else if ((byRead.get(9) == (byte) 'D') && (byRead.get(10) == (byte) 'E') && (byRead.get(11) == (byte) 'L')) {

                        eventQueue.put(new StatusUpdateEvent(this, 1002));
                        ((Buffer) byRead).clear();

                    }
                }

            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
