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

/*
 * Controller for NFC devices.
 */
public class MPosControllerNFC extends MPosControllerDevices {

    private static final String TAG = "MPosControllerNFC";

    public long nRet = 0L;
    public int mDevID = 0;
    public boolean isConnected = false;
    private int timeout = 0;
    CountDownTimer mCountDownTimer = null;


    /**
     * Static, so all instances share one pool.
     */
    private static ThreadPoolExecutor threadPoolExecutor;


    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<>();

    
    /*
     * Handles connection status and input data messages.
     */
    private final Handler mNFCHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            Log.d(TAG, "mNFCHandler.handleMessage("+msg+")");

            switch (msg.what) {

                case 1: { // connection status

                    // Status 2000 is queued only on the change from connected to disconnected, so
                    // a repeated 1000 message adds no second event.
                    if (msg.arg1 == 1000) { // disconnected

                        if (isConnected) {

                            isConnected = false;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerNFC.this, 2000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                    }

                    if (msg.arg1 == 1002) { // device opened

                        // mDevID 0 means no device was chosen, so the service is closed instead of
                        // being marked connected.
                        if (mDevID == 0) {

                            closeService(0);
                            // closeService has already cleared isConnected, so this 1000 message
                            // passes through case 1 without queuing a status event.
                            mNFCHandler.obtainMessage(1, 1000, 0).sendToTarget();

                        } else {
                        	// Starts the runnables that take from eventQueue and inputQueue, so
                        	// the 2001 event queued below is consumed once a pool thread is free.
                        	executeRunnbles();

                            isConnected = true;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerNFC.this, 2001));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Read mode 1 is set only after the device is marked connected;
                            // closeService sets mode 2 before clearing the flag.
                            setReadMode(1);
                        }

                    }
                }
                	break;

                case 2 : { // input data arrived

                	// msg.obj must hold a byte array or the cast throws ClassCastException.
                	byte[] sInputData = (byte[])msg.obj;

                	try {
                       eventQueue.put(new DataEvent(MPosControllerNFC.this, sInputData));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                	break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }

    });
    
    /**
     * Handler of incoming input data events.
     *
     * <P> If you wish to be informed of input data events,
     * you must create a class that implements DataListener.
     * Then you create an instance of that class and register it with 
     * MPosControllerNFC.
     *
     * @param listener An instance of an object that implements the 
     * DataListener class
     * @see DataListener
     */
    public void addDataListener(DataListener listener)
    {
        synchronized(dataListeners)
        {
            dataListeners.addElement(listener);
        }
    }

    /**
     * Remove an instance of DataListener from this class's list of
     * interested data listeners
     * @param listener The DataListener to remove
     **/
    public void removeDataListener(DataListener listener)
    {
        synchronized(dataListeners)
        {
            dataListeners.removeElement(listener);
        }
    }       


    /**
     * Handler of incoming Direct I/O events.
     *
     * <P> If you wish to be informed of Direct I/O events,
     * you must create a class that implements DirectIOListener.
     * Then you create an instance of that class and register it with 
     * MPosControllerNFC.
     *
     * @param listener An instance of an object that implements the 
     * DirectIOListener class
     * @see DirectIOListener
     */
    public void addDirectIOListener(DirectIOListener listener)
    {
        synchronized(directIOListeners)
        {
            directIOListeners.addElement(listener);
        }
    }

    /**
     * Remove an instance of DirectIOListener from this class's list of
     * interested Direct I/O listeners
     * @param listener The DirectIOListener to remove
     **/
    public void removeDirectIOListener(DirectIOListener listener)
    {
        synchronized(directIOListeners)
        {
            directIOListeners.removeElement(listener);
        }
    }


    /**
     * Handler of incoming Status Update events.
     *
     * <P> If you wish to be informed of Status Update events,
     * you must create a class that implements StatusUpdateListener.
     * Then you create an instance of that class and register it with 
     * MPosControllerNFC.
     *
     * @param listener An instance of an object that implements the 
     * StatusUpdateListener class
     * @see StatusUpdateListener
     */     
    public void addStatusUpdateListener(StatusUpdateListener listener)
    {
        synchronized(statusUpdateListeners)
        {
            statusUpdateListeners.addElement(listener);
        }
    }

    /**
     * Remove an instance of StatusUpdateListener from this class's list of
     * interested status update listeners
     * @param listener The StatusUpdateListener to remove
     **/
    public void removeStatusUpdateListener(StatusUpdateListener listener)
    {
        synchronized(statusUpdateListeners)
        {
            statusUpdateListeners.removeElement(listener);
        }
    }

	
	@Override
    public long getResult(){
		
		// Always 0L.
		return 0L;
    }

	@Override
	public int getCurrentDeviceID()
	{
		return mDevID;
	}
	

	@Override
    public long selectInterface(int devif, String address)
    {
    	return super.selectInterface(devif, address);
    }




	@Override
	public long setTimeout(int time) {
		super.setTimeout(time);
		this.timeout = time;

		// Kept here too, for closeService and shutdownThreadPool; this always returns 0L.
		return 0L;
	}
	
	
	@Override
	public long selectForceConvertHIDInputDeviceTo(int _FORCE_CONVERT_HID_TO){

		// The argument is ignored; always 0L.
		return 0L;
	}
	

	public long openService(Context context) {
		
		nRet = 0;
	
		// An open connection is kept as is and 1 is returned without reopening.
		if (this.isConnected) return nRet = 1;

		nRet = super.openService(context, mNFCHandler);
		if (nRet != 0) return nRet;

		// The reader queue is set before any device is chosen, so input from the device goes to
		// readQueue.
		mServiceManager.setReaderQueue(readQueue);


		if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {

			int[] sDevices = MPosControllerConfig.searchDevices();

			// With no device found, 1005 is set and the service is closed.
			if( sDevices != null && sDevices.length > 0) {
	
				final ByteBuffer sDevicesBuffer = ByteBuffer.allocate(sDevices.length);

				for (int i = 0; i < sDevices.length; i++) {
					sDevicesBuffer.put((byte) sDevices[i]);
				}

				sDevicesBuffer.array();


			} else {
				
				nRet = 1005;
				closeService(0);
				return nRet;

			}

		} 
		
		if (mConnectivityManager != null) {
			

			

			// Interface type 0 means none has been selected; 1001 is returned.
			if (mInterfaceType != 0) { 


				// Takes the first device ID from 80 to 89 that is physically connected and has no
				// entry in the connected list.
				for (int i = 80; i <= 89; i ++) {

					if(mConnectivityManager.getPhysicallyconnectedList(i) != 0 && mConnectivityManager.getConnectedList()[i] == 0) { // take the first free device

						mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
						break;
					}
				}

				// 0 means no free device was found in the range; the service is closed with 1006.
				if (mDevID != 0) {

					if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mNFCHandler) == 0L) {
						
						// The open finishes on the handler's thread, so a return value of 0 does
						// not mean isConnected is already true.
						mNFCHandler.obtainMessage(1, 1002,0).sendToTarget();

					} else {

						// A nonzero result from checkInvalidHandler closes the service with 1006.
						nRet = 1006;
						closeService(0);

					}
				} else {

					nRet = 1006;
					closeService(0);
				}

			} else { // no interface selected

				nRet = 1001;

			}
		}

		return nRet;
	}

	public long openService(int DeviceID, Context context) 
	{
		nRet = 0L;


		if (isConnected)
			return nRet = 1;

		nRet = super.openService(context, mNFCHandler);
		if (nRet != 0) return nRet;

		mServiceManager.setReaderQueue(readQueue);


		if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {

			int[] sDevices = MPosControllerConfig.searchDevices();

			if( sDevices != null && sDevices.length > 0) {

				final ByteBuffer sDevicesBuffer = ByteBuffer.allocate(sDevices.length);

				for (int i = 0; i < sDevices.length; i++) {
					sDevicesBuffer.put((byte) sDevices[i]);
				}

				sDevicesBuffer.array();


			} else {

				nRet = 1005;
				closeService(0);
				return nRet;

			}

		} 

		if (mConnectivityManager != null) {


				if (mInterfaceType == 0) {

					nRet = 1001;

				} else if (mInterfaceType == 0) {

					nRet = 1001;


				} else {


					// DeviceID indexes getConnectedList() directly, so it must be inside that
					// array's bounds or an ArrayIndexOutOfBoundsException is thrown.
					if(      mConnectivityManager.getPhysicallyconnectedList(DeviceID) != 0 && mConnectivityManager.getConnectedList()[DeviceID] == 0) {
						mDevID = mConnectivityManager.getPhysicallyconnectedList(DeviceID);
					}

					if (mDevID != 0) {

						if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mNFCHandler) == 0L) {
							
							mNFCHandler.obtainMessage(1, 1002,0).sendToTarget();

						} else {

							nRet = 1006;
							closeService(0);

						}
					} else { 

						nRet = 1006;
						closeService(0);
					}

				} 
		}


		return nRet;
	}


	@Override
	/*
	* Closes the device connection.
	*
	* @param	iTimeout  	not used; the stored timeout is passed on
	* @return   result value
	*/
	public long closeService(int iTimeout)
	{
		
		// setReadMode targets mDevID, so it runs while mDevID still names this device.
		setReadMode(2);
		this.isConnected = false;

		if (mConnectivityManager != null) {

			// Frees this device's slot first; the shared connection is torn down only when no
			// connected device remains.
			mConnectivityManager.setConnectedList(0, mDevID);

		    if (mConnectivityManager.getConnectedListCnt() == 0) mConnectivityManager.disconnect(mNFCHandler); // no device left connected
		    
		    
		    // Clears interface, address and handler for mDevID so checkInvalidHandler starts from
		    // empty values on the next open.
		    if (mDevID != 0) {
			    mConnectivityHandler.setInterface(0, mDevID);
			    mConnectivityHandler.setInterfaceAddress(null, mDevID);
			    mConnectivityHandler.setHandler(null, mDevID);

			    mConnectivityManager.setDeviceID(0, mDevID);
		    }
		    mDevID = 0;

		}

		// Passes the stored timeout field, not iTimeout.
		super.closeService(timeout);
		return 0L;
	}

	/*
	* Is the device connected?
	*
	* @return true if connected, false otherwise
	*/
	@Override
    public boolean isOpen()
	{
		return this.isConnected;
	}

    public long getDeviceId() {
		
		// mDevID widened to long; 0 means no device is selected.
		return Long.parseLong(Integer.toString(mDevID));
	}

	@Override
	/*
	 * Sends data directly to the device.
	 *
	 * @param   sData  	data to be sent
	 * @return   result value
	 */
	public long directIO(byte[] sData)
	{
		long lRet = 0L;
		
		if (this.isConnected) {
			// Selects this device before the base call sends the data.
			setCurrentDeviceID(mDevID);
		}	else {
			// Without a connection nothing is sent and 1006 is returned.
			lRet = 1006;
		}
	
		if (lRet == 0L) {

			lRet = super.directIO(sData);
		}

		return lRet;

	} 

	@Override
	public long setReadMode(int iControlLevel)
	{

		// Makes mDevID the current device so the base call applies to this device.
		setCurrentDeviceID(mDevID);
		
		return super.setReadMode(iControlLevel);
	}

	/**
	 * Returns the transaction value of the base controller
	 * @return Transaction value
	 */
	@Override
	public long getTransaction()
	{
		return super.getTransaction();
	}

	/**
	 *  Set the transaction value of the base controller
	 *  @param transaction transaction value to set
	 */
	@Override
	public long setTransaction(int transaction)
	{
		return super.setTransaction(transaction);
	}


    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();

    /**
     * EventCallbacks method reference. Used for firing events.
     */
    private EventCallbacks eventCallbacks;
	

    protected class MPosControllerNFCCallbacks implements EventCallbacks
    {

		public MPosControllerDevices getEventSource() {
			
			return MPosControllerNFC.this;
		}
		
        public void fireDataEvent(DataEvent e)
        {
            // Listeners run while the list is locked, so add or remove calls from other threads
            // wait until the dispatch ends.
            synchronized(dataListeners)
            {
                for (int i = 0; i < dataListeners.size(); i++)
                {
                    DataListener pl = (DataListener) dataListeners.elementAt(i);
                    pl.dataOccurred(e);
                }
            }
        }
        
        public void fireDirectIOEvent(DirectIOEvent e)
        {
            synchronized(directIOListeners)
            {
            	for (int i = 0; i < directIOListeners.size(); i++)
                {
                    DirectIOListener pl = (DirectIOListener) directIOListeners.elementAt(i);
                    pl.directIOOccurred(e);
                }
            }
        }

        public void fireErrorEvent(ErrorEvent e)
        {
            synchronized(errorListeners)
            {
            	for (int i = 0; i < errorListeners.size(); i++)
                {
                    ErrorListener pl = (ErrorListener) errorListeners.elementAt(i);
                    pl.errorOccurred(e);
                }
            }
        }

        public void fireOutputCompleteEvent(OutputCompleteEvent e)
        {
            synchronized(outputCompleteListeners)
            {
               	for (int i = 0; i < outputCompleteListeners.size(); i++)
                {
                    OutputCompleteListener pl = (OutputCompleteListener) outputCompleteListeners.elementAt(i);
                    pl.outputCompleteOccurred(e);
                }
            }
        }

        public void fireStatusUpdateEvent(StatusUpdateEvent e)
        {
            synchronized(statusUpdateListeners)
            {
               	for (int i = 0; i < statusUpdateListeners.size(); i++)
                {
                    StatusUpdateListener pl = (StatusUpdateListener) statusUpdateListeners.elementAt(i);
                    pl.statusUpdateOccurred(e);
                }
            }
        }
    }	
    
    /**
     * Work queue of the thread pool. 
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    
    /**
     * Queue for print jobs. 
     */
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<>();
    
    /**
     * Queue for input job. 
     */
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<>();
    

    
    /**
     * Queue for outputID.
     */
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<>();
    
    /**
     * Queue for events. 
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>(); // unbounded


	/**
     * Number of threads in the pool.
     */
    protected static final int MAXIMUN_POOL_SIZE = 4;
    
    /**
     * Returns the shared thread pool, creating it on first use.
     * @return ThreadPoolExecutor
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor()
    {
        if (threadPoolExecutor == null)
        {
            // Four core threads with an unbounded work queue: tasks beyond four wait in workQueue
            // instead of being rejected.
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
        }

        return threadPoolExecutor;
    }

    /**
     * Shuts down the thread pool and clears the queues.
     **/
    protected void shutdownThreadPool()
    {		
        if(threadPoolExecutor != null)
        {
        	threadPoolExecutor.shutdownNow();        	  

        	boolean success = false;
        	try {
        		while (!success)
        		{
        			try {
        				// Waits in slices of the stored timeout, or 100 ms when it is 0 or less,
        				// until the pool has terminated; an interrupt ends the wait.
        				success = threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS);
        			} catch (InterruptedException e) {
        				success = true;
        			}
        		}
        	} finally {
        		// Cleared even if the wait throws, so the next getThreadPoolExecutor call builds a
        		// fresh pool.
        		threadPoolExecutor = null;
        	}
        }
           
        // These queues are static, so clearing them drops pending events and tasks for every
        // instance.
        eventQueue.clear();
        workQueue.clear();
    }

    public EventCallbacks getEventCallbacks() {
        return eventCallbacks;
    }
    
    /**
     * Creates new instance of MPosControllerNFCCallbacks.
     * @return MPosControllerNFCCallbacks
     */
    protected EventCallbacks createEventCallbacks()
    {
        return new MPosControllerNFCCallbacks();
    }
    
    /**
     * Creates the callbacks if needed and starts the input and event runnables. 
     */
	public void executeRunnbles(){

		// Created once and reused on later connects.
		if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}		
	

			// Each call submits a new pair of runnables; with four threads, a third pair waits in
			// workQueue until a thread is free.
			getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
			getThreadPoolExecutor().execute(new EventRunnable(eventQueue));


	} 




}
