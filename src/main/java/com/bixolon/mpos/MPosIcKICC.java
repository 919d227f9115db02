/*
 * Sends IC commands to a device through the inherited controller service and returns the device's
 * reply payload to the caller. openService claims a physically connected device in slots 10 to 19
 * and posts a connect message to mKICCHandler. That handler sets isConnected, starts the input and
 * event runnables on a static pool and queues status events. Each transaction method builds its
 * own payload and calls SendRecv, which frames and writes the command, then runs the KICC_STEP
 * parser over polled reader chunks. nStep, m_nRxSize and mICCnt are per-instance state shared by
 * SendRecv and its callers, so transactions on one instance must not overlap.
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
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosIcKICC extends MPosControllerDevices {
	
    private static final String TAG = "MPosIcKICC"; 
    
    /**
     * Last result code of openService and the transaction methods; each of them also returns it.
     */
    public long nRet = 0;
    
    /**
     * Set by openService from the physically connected list, and reset to 0 by closeService;
     * directIO and setReadMode pass it to setCurrentDeviceID.
     */
    public int mDevID = 0;
    
    /**
     * Set to 19 once a free slot is found; closeService uses it to release that slot and clear its
     * interface, address, handler and device ID.
     */
    public int mVirtualDevID = 0;

    /**
     * Used as both the core and the maximum pool size, so at most four runnables run at once and
     * the rest wait in workQueue.
     */
    protected static final int MAXIMUN_POOL_SIZE = 4;
    
    /**
     * Static, so every instance shares one pool; created lazily by getThreadPoolExecutor and set
     * back to null by shutdownThreadPool.
     */
    private static ThreadPoolExecutor threadPoolExecutor;
    
    /**
     * Static and shared by all instances: mKICCHandler puts status events here, and the same queue
     * is handed to each EventRunnable.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
    
    /**
     * Handed with printQueue to each InputRunnable that executeRunnbles starts.
     */
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
    
    /**
     * workQueue of the ThreadPoolExecutor
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
    
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();
    
    private EventCallbacks eventCallbacks;
    
	public boolean isConnected = false;

	/**
	 * Never assigned in this class, so closeService passes 0 to the parent and shutdownThreadPool
	 * waits in 100 ms steps.
	 */
	private int timeout = 0;

	int nTimeOut;

	CountDownTimer mCountDownTimer = null; 
	
	/**
	 * Parser state of SendRecv; it is reset to STEP_INI at the start of every call.
	 */
	KICC_STEP nStep = KICC_STEP.STEP_INI;
	
	/**
	 * Number of payload bytes SendRecv wrote into the receive buffer; the transaction methods use
	 * it as the copy length into pResponseData.
	 */
	private int m_nRxSize = 0;
	
	public byte[] mbyRxBuffer;
	
	long lStartTime = 0;
	
	long lEndTime = 0;
	
	private boolean bResponse = false;
	
	/**
	 * Packet counter written into every request frame; SendRecv advances it only after a complete
	 * payload has been received.
	 */
	private int mICCnt = 1;
	
	/**
	 * Fixed request bytes; the reply parser also matches the 0xFB value, GroupCode and the sent
	 * Command byte.
	 */
	private byte STX = 0x02;
	private byte CMD = (byte)0xFB;
	private byte GroupCode = 0x11;
	private byte FunctionCode = 0x20;
	private byte ETX = 0x03;
	
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();
	
	
	/**
	 * True only while cancelTransaction waits; while set, SendRecv no longer stops scanning a
	 * chunk at an ACK byte.
	 */
	public boolean isCancel = false;
    
    @Override
    public long selectInterface(int nInterfaceType, String sInterfaceAddress) {
        return super.selectInterface(nInterfaceType, sInterfaceAddress);
    }    
    
    @Override
    public int getCurrentDeviceID() {
        return mDevID;
    } 
    
    /**
     * Returns 0 when the open is under way, 1 if already connected, and 1001, 1005 or 1006 after
     * closing the service again. isConnected becomes true only later, when mKICCHandler handles
     * the posted connect message, so transaction calls made before then return 1006.
     */
    public long openService(Context context) {
    	
    	nRet = 0;
    	
    	// An open service is not reopened; the call reports 1 and changes nothing.
    	if (isConnected) {
    		nRet = 1;
    	} else {
    		nRet = super.openService(context, mKICCHandler);	
    	
    		if (nRet == 0) {
    			
    			mServiceManager.setReaderQueue(readQueue);
    			
    			// With nothing physically connected, a device search runs; an empty or null result
    			// gives 1005 and closes the service.
    			if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
    				
    				 int nResultSize = 0;
    				 int[] deviceList = null;
    				 deviceList = MPosControllerConfig.searchDevices();
    	             
    	             if (deviceList != null &&  deviceList.length > 0) {               
    	                 nResultSize = deviceList.length;              
    	            
    	                 byte[] result = ByteBuffer.allocate(nResultSize).array();       
    	                
    	                 for (int i = 0 ; i < deviceList.length ; i++ ) { 
    	                	 result = ByteBuffer.allocate(nResultSize).put((byte)(deviceList[i])).array();                	 
    	                 }	               
    	             } else {             	
    	            	 nRet = 1005;
    	            	 closeService(0);    	             
    	             }	
    			}   
    			
    			if (mServiceManager != null) {
    				
                    if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() != 0) {              
               
                        if (mInterfaceType != 0x00) {

							// Take the first physically connected device in slots 10..19 that is still free
							for (int i = 10; i < 20; i++) {

								if (mConnectivityManager.getPhysicallyconnectedList(i) != 0) {

									// A slot counts as free when its connected-list entry is 0 or
									// 10.
									if (mConnectivityManager.getConnectedList()[i] == 0 || mConnectivityManager.getConnectedList()[i] == 10) {
										
										mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
										mVirtualDevID = 19;
										break;
									}
								}
							}

							if (mDevID != 0) {
								// A 0 result posts what 1, arg1 1002 to mKICCHandler, which marks
								// the instance connected and starts the runnables; any other
								// result gives 1006.
								if (mConnectivityHandler.checkInvalidHandler(mVirtualDevID,
										mInterfaceType, mAddress, mKICCHandler) == 0) {
									mKICCHandler.obtainMessage(1, 1002, 0).sendToTarget();
									mServiceManager.setProcess(1000);
								} else {
									nRet = 1006;
									closeService(0);
								}
							} else {
								nRet = 1006;
								closeService(0);
							}						
                        } else {
                            // An interface type of 0 fails and closes the service.
                            nRet = 1001;
                            closeService(0);
                        }
                    }
                }           
    		}	
    	}
    	return nRet;
    }

    @Override
    public long setTimeout(int timer) {
    	
    	// The parent's result is ignored; this always returns 0.
    	super.setTimeout(timer);
    	
    	return 0;
    }
    
    // Service Close
    @Override
    public long closeService(int nMode) {
        
        // The slot is released before the link is checked, so the shared link is disconnected only
        // when no other slot still counts as connected.
        isConnected = false;
        
        mConnectivityManager.setConnectedList(0, mVirtualDevID);
        
        if (mConnectivityManager.getConnectedListCnt() == 0) {            
            mConnectivityManager.disconnect(mKICCHandler);
        }
        
        // Skipped when openService never claimed a slot, leaving other slots' settings alone.
        if (mVirtualDevID != 0) {
            mConnectivityHandler.setInterface(0, mVirtualDevID);
            mConnectivityHandler.setInterfaceAddress(null, mVirtualDevID);
            mConnectivityHandler.setHandler(null, mVirtualDevID);
            mConnectivityManager.setDeviceID(0, mVirtualDevID);
        }
        mDevID = 0;
        
        super.closeService(this.timeout);
        
        return 0;
        
    }
       
    // Service interface state
    @Override
    public boolean isOpen() {
        return isConnected;
    }

    // Get device identify serial number
    public long getDeviceId() {
        // Returns mDevID widened to long, which is 0 until openService finds a device and after
        // closeService.
        return Long.parseLong(Integer.toString(mDevID));
    }
    
    /**
     * Returns data length plus 6 as two big-endian bytes; for a 52-byte payload that is 58, giving
     * {0x00, 0x3A}, and an empty payload gives {0x00, 0x06}.
     */
    public byte[] getLenICPacket(int nIccnt, int nDatalen){
    	
    	byte[] bDatalen = new byte[2];
    	int nLen = nDatalen + 6;
    	
    	bDatalen[0] = (byte)(nLen / 256);
    	bDatalen[1] = (byte)(nLen % 256);
    	
    	return  bDatalen;
    }
    
    @Override
    public long directIO(byte[] bDevicedata) {
        // Returns 1006 without touching the device when the connect message has not yet been
        // handled.
        if (isConnected) {
            setCurrentDeviceID(mDevID);
            return super.directIO(bDevicedata);
        } else {
            return 1006;
        }
    }
    
    @Override
    public long setReadMode(int nMode) {
        setCurrentDeviceID(mDevID);
        return super.setReadMode(nMode);
    }
    
    @Override
    public long getTransaction() {
        return super.getTransaction();
    }
    
    @Override
    public long setTransaction(int nCode) { 
        return super.setTransaction(nCode);
    }
    
    /**
     * Sends command 0x18 with pData as payload and a 5000 ms limit; pData must not be null, and
     * pResponseData must hold at least m_nRxSize bytes. On success the local receive buffer is
     * overwritten after the copy.
     */
    public long secondGenerate(byte[] pData, byte[] pResponseData) {
    	if (isConnected) {
	    	byte[] RxBuffer = new byte[1024];
	    	m_nRxSize = 0x0000;
	    	byte Command = (byte)0x18;
	   
	    	if ((nRet = SendRecv(Command, pData, pData.length, RxBuffer, true, 5000, false)) == 0) {
	    		System.arraycopy(RxBuffer, 0, pResponseData, 0, m_nRxSize);

	            Arrays.fill(RxBuffer, (byte) 0xFF);
	            Arrays.fill(RxBuffer, (byte) 0x00);
	            System.gc();
	            Runtime.getRuntime().gc();
	    	}
    	} else {
    		nRet = 1006;
    	}
    	return nRet;
    }
    
    /**
     * Any empty argument returns 1004 before anything is sent. Fields go to fixed offsets 0, 1, 2,
     * 16, 25, 33, 34, 35 and 36 of the 52-byte payload, and each string must encode to at least
     * its field's width, or arraycopy throws.
     */
    public long creditTransaction(String TradeType, String installment, String amt, String termID, 
    		String moniterID, String encKey, String iccData, String tz1Data, String tz3Data, 
    		int nTimeout, byte[] pResponseData) {
    	
    	if (isConnected) {
	   
	    	// [1 byte][1 byte][14 byte][9 byte][8 byte][1 byte][1 byte][1 byte][16 byte] = 52 byte
	    	byte[] bData = new byte[52];
	    	byte[] RxBuffer = new byte[1024];
	    	byte Command = 0x20;
	    	
	    	if (TradeType.length() == 0 || installment.length() == 0 || amt.length() == 0 ||
	    			termID.length() == 0 || moniterID.length() == 0 || encKey.length() == 0 ||
	    			iccData.length() == 0 || tz1Data.length() == 0 || tz3Data.length() == 0){
	    		
	    		return 1004;
	    	}
	        
	        System.arraycopy(TradeType.getBytes(), 0, bData, 0, 1);
	        System.arraycopy(installment.getBytes(), 0, bData, 1, 1);
	        System.arraycopy(amt.getBytes(), 0, bData, 2, 14);
	        System.arraycopy(termID.getBytes(), 0, bData, 16, 9);
	        System.arraycopy(moniterID.getBytes(), 0, bData, 25, 8);
	        System.arraycopy(encKey.getBytes(), 0, bData, 33, 1);
	        System.arraycopy(iccData.getBytes(), 0, bData, 34, 1);
	        System.arraycopy(tz1Data.getBytes(), 0, bData, 35, 1);
	        System.arraycopy(tz3Data.getBytes(), 0, bData, 36, 16);
	        
	    	m_nRxSize = 0x0000;
	  
	    	// The limit is nTimeout seconds plus one second, so nTimeout 30 waits up to 31000 ms.
	    	if ((nRet = SendRecv(Command, bData, bData.length, RxBuffer, true, (nTimeout*1000)+1000, false)) == 0) {
	    		System.arraycopy(RxBuffer, 0, pResponseData, 0, m_nRxSize);
	            Arrays.fill(RxBuffer, (byte) 0xFF);
	            Arrays.fill(RxBuffer, (byte) 0x00);
	            System.gc();
	            Runtime.getRuntime().gc();
	    	}
    	} else {
    		nRet = 1006;
    	}
    	return nRet;
    }
    
    public long fallbackTransaction(byte[] pResponseData) {
    	
    	if (isConnected) {
	   
	    	// Uses the same command byte 0x20 as creditTransaction, so the parser accepts a reply
	    	// to an earlier credit request; it waits up to 31000 ms.
	    	byte[] RxBuffer = new byte[1024];
	    	byte Command = 0x20;
	    	
	    	// Nothing is sent; only the pending response is awaited
	    	if ((nRet = SendRecv(Command, null, 0, RxBuffer, true, 31000, true)) == 0) {
	    		System.arraycopy(RxBuffer, 0, pResponseData, 0, m_nRxSize);
	            Arrays.fill(RxBuffer, (byte) 0xFF);
	            Arrays.fill(RxBuffer, (byte) 0x00);
	            System.gc();
	            Runtime.getRuntime().gc();
	    	}
    	} else {
    		nRet = 1006;
    	}
    	
    	return nRet;
    }
    
    
    public long checkIntegrity(byte[] pResponseData) {
    	if (isConnected) {
	    	// The 3-byte buffer caps the reply: SendRecv returns 1017 for any payload longer than
	    	// the buffer.
	    	byte[] RxBuffer = new byte[3];
	    	byte Command = 0x30;
	    	m_nRxSize = 0x0000;
	 
	    	if ((nRet = SendRecv(Command, null, 0, RxBuffer, true, 5000, false)) == 0) {
	    		
	    		System.arraycopy(RxBuffer, 0, pResponseData, 0, m_nRxSize);
	            Arrays.fill(RxBuffer, (byte) 0xFF);
	            Arrays.fill(RxBuffer, (byte) 0x00);
	            System.gc();
	            Runtime.getRuntime().gc();
	    	}
    	} else {
    		nRet = 1006;
    	}
    	return nRet;
    }
    
    public long getDeviceInformation(byte[] pResponseData) {
    	
    	if (isConnected) {
	    	// Payloads over 30 bytes are rejected by SendRecv with 1017.
	    	byte[] RxBuffer = new byte[30];
	    	byte Command = 0x40;
	    	m_nRxSize = 0x0000;
	  
	    	if ((nRet = SendRecv(Command, null, 0, RxBuffer, true, 5000, false)) == 0) {
	    		System.arraycopy(RxBuffer, 0, pResponseData, 0, m_nRxSize);
	           
	            Arrays.fill(RxBuffer, (byte) 0xFF);
	            Arrays.fill(RxBuffer, (byte) 0x00);
	            System.gc();
	            Runtime.getRuntime().gc();
	    	}
    	} else {
    		nRet = 1006;
    	}
    	return nRet;
    }
    
    public boolean getCancelReadICCard() {
		return isCancel;
	}
	public void setCancelReadICCard(boolean isCancel) {
		this.isCancel = isCancel;
	}
    
    public long cancelTransaction(byte[] pResponseData) {
        	
    	if (isConnected) {
    		
    		// While the flag is set, an ACK byte in the reply no longer stops the scan of a chunk.
    		setCancelReadICCard(true);
    		
	    	byte[] RxBuffer = new byte[1024];
	    	byte Command = 0x50;
	    	m_nRxSize = 0x0000;
	 
	    	if ((nRet = SendRecv(Command, null, 0, RxBuffer, true, 5000, false)) == 0) {
	    		System.arraycopy(RxBuffer, 0, pResponseData, 0, m_nRxSize);
	           
	            Arrays.fill(RxBuffer, (byte) 0xFF);
	            Arrays.fill(RxBuffer, (byte) 0x00);
	            System.gc();
	            Runtime.getRuntime().gc();
	    	}
	    	
	    	// Cleared on both success and failure, so later transactions handle ACK bytes normally
	    	// again.
	    	setCancelReadICCard(false);
    	} else {
    		nRet = 1006;
    	}
    	return nRet;
    }

    public void setResponse(boolean bResponse) {
        this.bResponse = bResponse;
    }

    public boolean getResponse() {
        return bResponse;
    }
            
    /**
     * Each fire method holds the matching listener vector's lock while calling listeners, so add
     * and remove calls on that vector wait until delivery ends.
     */
    protected class MPosIcKICCCallbacks implements EventCallbacks {

        public MPosControllerDevices getEventSource() {
            return MPosIcKICC.this;
        }

        @Override
        public void fireDataEvent(DataEvent dataevent) {
            synchronized (dataListeners) {
                for (int i = 0; i < dataListeners.size(); i++) {
                    ((DataListener) dataListeners.elementAt(i)).dataOccurred(dataevent);
                }
            }
        }

        @Override
        public void fireDirectIOEvent(DirectIOEvent directioevent) {           
            synchronized (directIOListeners) {
                for (int i = 0; i < directIOListeners.size(); i++) {
                    ((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(directioevent);
                }
            }
        }

        @Override
        public void fireErrorEvent(ErrorEvent errorevent) {
            synchronized (errorListeners) {
                for (int i = 0; i < errorListeners.size(); i++) {
                    ((ErrorListener) errorListeners.elementAt(i)).errorOccurred(errorevent);
                }
            }
        }

        @Override
        public void fireOutputCompleteEvent(OutputCompleteEvent outputcompleteevent) {
            synchronized (outputCompleteListeners) {
                for (int i = 0; i < outputCompleteListeners.size(); i++) {
                    ((OutputCompleteListener) outputCompleteListeners.elementAt(i))
                            .outputCompleteOccurred(outputcompleteevent);
                }
            }
        }   
        
        @Override
        public void fireStatusUpdateEvent(StatusUpdateEvent statusupdateevent) {
            synchronized (statusUpdateListeners) {
                for (int i = 0; i < statusUpdateListeners.size(); i++) {
                    ((StatusUpdateListener) statusUpdateListeners.elementAt(i))
                            .statusUpdateOccurred(statusupdateevent);
                }
            }
        }
    }
    
    /**
     * Vectors allow duplicates: a listener added twice is called twice, and each remove drops only
     * its first occurrence.
     */
    protected Vector dataListeners = new Vector();

    protected Vector directIOListeners = new Vector();

    protected Vector errorListeners = new Vector();

    protected Vector outputCompleteListeners = new Vector();
    
    protected Vector statusUpdateListeners = new Vector();
    
    /**
     * Null until the first connect message reaches mKICCHandler and executeRunnbles creates it.
     */
    public EventCallbacks getEventCallbacks() {
        return eventCallbacks;
    }
    
	/**
	 * Built with the looper of the thread that creates the instance, so connect and disconnect
	 * updates run on that thread. Returning false lets the message go on to the Handler's own
	 * handleMessage.
	 */
	private final Handler mKICCHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			Log.d(TAG, "mMSRHandler.handleMessage(" + msg + ")");
			if (msg.what == 1) {
				// Disconnected
				if (msg.arg1 == 1000) {
					// Only a change from connected posts status 2000, so repeated disconnect
					// messages queue one event.
					if (isConnected) {
						isConnected = false;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosIcKICC.this, 2000));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Connected
				else if (msg.arg1 == 1002) {
					// The runnables start before the flag is set; status 2001 is queued after it.
					executeRunnbles();
					isConnected = true;

					try {
						eventQueue.put(new StatusUpdateEvent(MPosIcKICC.this, 2001));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			return false;
		}
	});
	
    /**
     * Each call submits two more runnables to the shared pool, with no check for ones already
     * running.
     */
    public void executeRunnbles() {
        
        if (eventCallbacks == null) {
            eventCallbacks = createEventCallbacks();
        }
        
        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    protected EventCallbacks createEventCallbacks() {
        return new MPosIcKICCCallbacks();
    }

    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            // Keep-alive is 0 and workQueue is unbounded, so tasks beyond four wait in the queue
            // instead of being rejected.
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE,
                                                        MAXIMUN_POOL_SIZE,
                                                        0,
                                                        TimeUnit.MILLISECONDS,
                                                        workQueue);
        }
        return threadPoolExecutor;
    }
    
    protected void shutdownThreadPool() {
        
        if (threadPoolExecutor != null) {
            
            // shutdownNow interrupts running tasks; the loop then waits until they end, or stops
            // waiting if this thread is interrupted.
            threadPoolExecutor.shutdownNow();
            
            try {
                boolean terminated = false;
                while (!terminated) {
                    terminated = threadPoolExecutor
                            .awaitTermination(timeout > 0 ? timeout
                                    : 100,
                                    TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
            
            } finally {
            	
                // Nulled even after an interrupt, so the next getThreadPoolExecutor call builds a
                // fresh pool.
                threadPoolExecutor = null;
            }
        }
        eventQueue.clear();
        workQueue.clear();
    }
    
    public void addDataListener(DataListener datalistener) {
        synchronized (dataListeners) {
            dataListeners.addElement(datalistener);
        }
    }


    public void removeDataListener(DataListener datalistener) {
        synchronized (dataListeners) {
            dataListeners.removeElement(datalistener);
        }
    }
    
    public void addDirectIOListener(DirectIOListener directiolistener) {
        synchronized (directIOListeners) {
            directIOListeners.addElement(directiolistener);
        }
    }

    public void removeDirectIOListener(DirectIOListener directiolistener) {
        synchronized (directIOListeners) {
            directIOListeners.removeElement(directiolistener);
        }
    }
    
    public void addStatusUpdateListener(StatusUpdateListener statusupdatelistener) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.addElement(statusupdatelistener);
        }
    }
    
    public void removeStatusUpdateListener(StatusUpdateListener statusupdatelistener) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.removeElement(statusupdatelistener);
        }
    }

    @Override
    public long getResult() {
        return 0;
    }

    @Override
    public long selectForceConvertHIDInputDeviceTo(int nHIDDeviceID) {
        return 0;
    }
    
	/**
	 * SendRecv moves through INI, LEN, CNT, GCD, FCD, CID, DAT, ETX and END in that order; NAK
	 * ends the call with 1004.
	 */
	public enum KICC_STEP {
		 STEP_INI,
		 STEP_NAK,
		 STEP_LEN,
		 STEP_CNT,
		 STEP_CID,
		 STEP_GCD,
		 STEP_FCD,
		 STEP_DAT,
		 STEP_ETX,
		 STEP_CRC,
		 STEP_END
		 }
	
	/**
	 * Sends an IC command frame (unless bSystemCancel is set) and parses the response.
	 * Returns 0 on success, 1004 on NAK, 1017 on a length mismatch, timeout or error.
	 */
	public long SendRecv(byte Command, byte[] pbyData, int DataSize, byte[] pbyRxBuffer, boolean IsConfirm, int nTimeOut, boolean bSystemCancel){
        
        // The request frame is the 5-byte prefix, STX, 2 length bytes, counter, CMD, GroupCode,
        // Command, payload, ETX and 2 checksum bytes, which is 15 plus DataSize; a 52-byte payload
        // gives 67.
        int nFrameLen = 10 + DataSize + 5;
        
        // nLen leaves out the 5-byte prefix and goes into the prefix low byte first; 52 data bytes
        // give 62.
        int nLen = 10 + DataSize;
        
        // [Prefix(5)][STX][Len(2)][ICCnt][CMD][GroupCode][Command][Data][ETX][CheckSum(2)]
        byte[] buffer = new byte[nFrameLen];
        // [Len(2)][ICCnt][CMD][GroupCode][Command][Data][ETX], the part covered by the checksum
        byte[] bufferCRC = new byte[DataSize + 9];

        // Resetting the step means state left by an earlier, abandoned reply never carries into
        // this call.
        nStep = KICC_STEP.STEP_INI;
        
        // Clear read queue
        mServiceManager.getReaderQueue().clear();

        
        // Clear Rx Buffer
        for (int i = 0 ; i < pbyRxBuffer.length ; i++) {
        	pbyRxBuffer[i] = 0x00;
        }

    	try {
    		
    		// When bSystemCancel is true nothing is written and the call only waits for a reply to
    		// an earlier request.
    		if (!bSystemCancel) {
    			
    			buffer[0] = 0x1F;
				buffer[1] = 0x54;
				buffer[2] = 0x00;
				buffer[3] = (byte)(nLen & 0x00ff);
				buffer[4] = (byte)((nLen >> 8) & 0x00ff);
    			
    			buffer[5] = STX;
            	buffer[6] = getLenICPacket(mICCnt, DataSize)[0];
            	buffer[7] = getLenICPacket(mICCnt, DataSize)[1];
            	buffer[8] = (byte)mICCnt;
            	buffer[9] = CMD;
            	buffer[10] = GroupCode;
            	
            	//Command
            	int i = 11;
            	buffer[i++] = Command;

            	for (int j = 0 ; j < DataSize ; j++) {
            		buffer[i++] = pbyData[j];
            	}
            	
            	//ETX
            	buffer[i++] = ETX;
            	
            	bufferCRC[0] = getLenICPacket(mICCnt, DataSize)[0];
				bufferCRC[1] = getLenICPacket(mICCnt, DataSize)[1];
				bufferCRC[2] = (byte) mICCnt;
				bufferCRC[3] = CMD;
				bufferCRC[4] = GroupCode;
				bufferCRC[5] = Command;

				int idx = 6;
				for (int j = 0; j < DataSize; j++) {
					bufferCRC[idx++] = pbyData[j];
				}

				bufferCRC[idx++] = ETX;

				// nFrameLen - 8 equals DataSize + 7, exactly the filled part of bufferCRC from the
				// length bytes through ETX; the last two bytes of bufferCRC are not covered.
				buffer[i++] = getCheckSum(bufferCRC, nFrameLen - 6 - 2)[0];
				buffer[i++] = getCheckSum(bufferCRC, nFrameLen - 6 - 2)[1];
				
				mServiceManager.getConnectivityManager().write(10, buffer);
    		}

            // response field

            m_nRxSize = 0;
            // Each poll waits up to 1000 ms, so the call can run about a second past nTimeOut
            // before the deadline check ends it.
            long nStartTime = System.currentTimeMillis(); 
            int nICLen = 0;
            long nErrorCode = 0;
            
            while (true) {

                // Read Data
                byte[] data = mServiceManager.getReaderQueue().poll(1000, TimeUnit.MILLISECONDS);
                
                // Parsing of every chunk starts at index 5, skipping a 5-byte lead-in.
                for (int i = 5; data != null && i < data.length ; i++) {
                	
                    byte byValue = data[i];

                    if (nStep == KICC_STEP.STEP_INI) {     
                    	if (byValue == STX) {
        					nStep = KICC_STEP.STEP_LEN;
                    	}
                    	
                    	// ACK: stop parsing this chunk and wait for the next one
                    	if (byValue == 0x06 && !getCancelReadICCard()) {
							break;
                    	}

                    	// NAK
                    	if (byValue == 0x15) {
                    		nStep = KICC_STEP.STEP_NAK;
                    	}
                    }
                    else if (nStep == KICC_STEP.STEP_LEN) {   
                    	if (i + 1 >= data.length) {
                    		nErrorCode = 1017;
                    		break;
                    	}
                    	// The reply length is big-endian. It must equal the chunk length minus 9,
                    	// so the whole reply must come in one chunk; a 20-byte chunk needs 11,
                    	// giving a 5-byte payload that must be between 1 and the buffer size.
                    	nICLen = (byValue & 0x00ff) * 256 + (data[i + 1] & 0x00ff); 
                    	if (nICLen + 9 != data.length || nICLen - 6 < 1 || nICLen - 6 > pbyRxBuffer.length){
                    		nErrorCode = 1017;
                        	break;
                    	}
                    	nStep = KICC_STEP.STEP_CNT;
                    	m_nRxSize = 0;
                    }
                    else if (nStep == KICC_STEP.STEP_CNT) {    
                    	// The index has not moved past the second length byte, so this step
                    	// consumes it; GCD then skips the counter byte and any others until the
                    	// 0xFB byte appears.
                    	nStep = KICC_STEP.STEP_GCD;
                    }
                    else if (nStep == KICC_STEP.STEP_GCD) {   
                    	if ((byValue & 0x00ff) == 0x00FB) {
        					nStep = KICC_STEP.STEP_FCD;
                    	}
                    }
                    else if (nStep == KICC_STEP.STEP_FCD) {   
                    	// FCD and CID likewise stay put and skip bytes until GroupCode, then the
                    	// sent Command, are seen.
                    	if (byValue == GroupCode) {
        					nStep = KICC_STEP.STEP_CID;
                    	}
                    }
                    else if (nStep == KICC_STEP.STEP_CID) {   
                    	if (byValue == Command) {
        					nStep = KICC_STEP.STEP_DAT;
                    	}
                    }
                    else if (nStep == KICC_STEP.STEP_DAT) {      
                    	pbyRxBuffer[m_nRxSize++] = byValue; 
                    	// The payload is complete at nICLen - 6 bytes; only then does the counter
                    	// advance, reaching 256 before wrapping back to 1.
                    	if (m_nRxSize == nICLen - 6){
        					nStep = KICC_STEP.STEP_ETX;
        					// Advance the packet counter
        					if (mICCnt > 255) {
        						mICCnt = 1;
        					} else {
        						mICCnt++;
        					}
                    	}
                    }
                    else if (nStep == KICC_STEP.STEP_ETX) {
    					// The byte after the payload ends parsing; the bytes after it are not
    					// read.
    					nStep = KICC_STEP.STEP_END;
    					break;
                    }
                    
					if (nStep == KICC_STEP.STEP_NAK) {
						nErrorCode = 1004;
						break;
					}
                }
                
				if (data != null){
					Arrays.fill(data, (byte) 0xFF);
					Arrays.fill(data, (byte) 0x00);
					System.gc();
					Runtime.getRuntime().gc();
					// Chunks queued while a frame was parsed are discarded; after an ACK the
					// reply queued behind it is kept.
					if (nStep != KICC_STEP.STEP_INI) {
						// Once a frame has started, other queued chunks are dropped so they are
						// not parsed later.
						mServiceManager.getReaderQueue().clear();
					}
				}
				
		    	if (nStep == KICC_STEP.STEP_END) {
		    		return nErrorCode;
		    	}

		    	// The deadline is checked before the error code, so a NAK or length error seen
		    	// after nTimeOut has passed returns 1017 instead.
		    	if ((System.currentTimeMillis() - nStartTime) > nTimeOut) {
		    		break;
		    	}
		    		
				if (nErrorCode != 0) {
					return nErrorCode;						
				}
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        } 
        
        // Reached on a timeout, an interrupted poll or a NullPointerException, such as a null
        // pbyData with a non-zero DataSize.
        return 1017;
	}    
	
	// CRC-16 (reflected, polynomial 0x8005), returned byte-swapped
	public byte[] getCheckSum(byte[] bData, int len) {

		// Starts at 0xFFFF and processes each byte least significant bit first. Because the loop
		// is do-while, len must be at least 1 and at most bData.length, and len 0 still reads one
		// byte.
		long crc = 0xFFFF;
		int idx = 0;
		long flag;

		do {
			long chr = bData[idx++] & 0x000000FF;
			for (int i = 0; i < 8; i++) {
				flag = ((chr & 1) ^ (crc & 1)) & 0x0000FFFF;
				crc = crc >> 1;

				if (flag != 0) {
					crc = crc ^ 0x8005;
				}

				chr = chr >> 1;
			}
		} while (--len > 0);

		crc = ~crc;
		crc = crc & 0x0000FFFF;
		// After the complement the two bytes are swapped, so byCHECKSUM[0] receives the low byte
		// of the complemented value and byCHECKSUM[1] the high byte.
		crc = ((crc << 8) & 0x0000FF00) | ((crc >> 8) & 0x000000FF);
		byte[] byCHECKSUM = new byte[2];
		byCHECKSUM[0] = (byte) ((crc & 0x0000FF00) >> 8); // HighByte
		byCHECKSUM[1] = (byte) crc; // LowByte
		return byCHECKSUM;
	}
	
	/**
	 * XOR of bytes from index 5 up to byteLength - 1, skipping the 5-byte lead-in; a byteLength of
	 * 5 or less gives 0, and 0x02 with 0x03 gives 0x01.
	 */
	public static byte getLRC(byte[] bByte, int byteLength) {
		
		byte LRC = 0;
		for (int i = 5; i < byteLength; i++) {
			LRC ^= bByte[i];			
		}

		return LRC;
	}
    
	/**
	 * Turns pairs of ASCII hex digits into bytes, so {'3','A'} becomes 0x3A; the input must have
	 * even length, or bData[++i] runs past the end.
	 */
	public static byte[] convertHexaToInteger(byte[] bData) {
		byte[] bDecoded = new byte[bData.length / 2];
		int i = 0;
		int j = 0;

		while (i < bData.length) {
			bDecoded[j] = (byte) ((CONVERTINT(bData[i]) << 4) + (CONVERTINT(bData[++i]) & 0x0F));
			i++;
			j++;
		}

		return bDecoded;
	}

	/**
	 * Anything above '9' is treated as an uppercase letter counted from 'A': '3' gives 3 and 'A'
	 * gives 10.
	 */
	public static byte CONVERTINT(byte a) {
		int b = 0x00;
		b = ((int) a > 0x39) ? (a & 0x00FF) - (int) ('A') + 10 : (a & 0x00FF)
				- (int) ('0');
		return (byte) b;
	}
    
}
