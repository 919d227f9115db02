/*
 * Drives one HID-type device through the connectivity layer inherited from MPosControllerDevices.
 * openService picks a free, physically connected device ID, registers mHIDHandler for it and posts
 * a state message with arg1 1002 to that handler. The handler then either closes the service (no
 * ID) or starts the input and event runnables, marks the controller connected and queues a status
 * event. Incoming data messages become DataEvents on eventQueue. The queues and the thread pool
 * are static, so every instance shares them. Listeners sit in Vectors that the inner callbacks
 * class walks under each Vector's lock.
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

public class MPosControllerHID extends MPosControllerDevices {
	private static final String TAG = "MPosControllerHID";
	/**
	 * Created lazily by getThreadPoolExecutor and set back to null by shutdownThreadPool, so the
	 * next use builds a fresh pool.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;

	/**
	 * The handler puts status and data events here, and executeRunnbles hands this queue to
	 * EventRunnable. As a static field, it holds events from every instance.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	private EventCallbacks eventCallbacks;

	/**
	 * Last openService result: 0 means the connect message was posted, 1 means already connected,
	 * and any other value is an error code set below.
	 */
	public long nRet = 0;
	/**
	 * 0 means no device is held. closeService resets it to 0, and the handler's 1002 branch uses
	 * it to choose between closing and connecting.
	 */
	public int mDevID = 0;
	public boolean isConnected = false;

	/**
	 * Kept by setTimeout and passed to super.closeService; shutdownThreadPool also uses it as the
	 * wait slice in milliseconds.
	 */
	private int timeout = 0;

	CountDownTimer mCountDownTimer = null;

	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();
	/**
	 * Used as both core and maximum size, and the work queue is unbounded, so at most four tasks
	 * run at once and later ones wait in workQueue.
	 */
	protected static final int MAXIMUN_POOL_SIZE = 4;

	/**
	 * Built at field initialisation with no Looper argument, so it binds to the Looper of the
	 * thread that creates this instance. Returning false lets the message fall through to the
	 * Handler's own handleMessage.
	 */
	private final Handler mHIDHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mScaleHandler.handleMessage(" + msg + ")");

			switch (msg.what) {
			case 1:		// state change
				// The change is acted on only when currently connected, so repeated 1000 messages
				// queue a single 2000 event.
				if (msg.arg1 == 1000) {
					if (isConnected == true) {
						isConnected = false;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerHID.this, 2000));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (msg.arg1 == 1002) {
					if (mDevID == 0) {		// disconnect
						closeService(0);
						mHIDHandler.obtainMessage(1, 1000, 0).sendToTarget();
					} else {					// connect
						// The runnables start before the 2001 event is queued, so EventRunnable is
						// already draining eventQueue. setReadMode(1) runs last, once mDevID is
						// known to be nonzero.
						executeRunnbles();
						isConnected = true;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerHID.this, 2001));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						setReadMode(1);
					}
				}
				break;
			case 2:		// data read
				// msg.obj must be a byte[]; any other type throws ClassCastException here.
				byte[] readData = (byte[]) msg.obj;
				try {
					eventQueue.put(new DataEvent(MPosControllerHID.this, readData));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			}
			return false;
		}
	});
	
	/**
	 * Returns 1 without reopening if already connected, and returns a base-class failure
	 * unchanged. It returns 1005 when no device is present or found, 1001 when mInterfaceType is
	 * 0, and 1006 when no free device exists or the handler check fails. A 0 result only means the
	 * 1002 message was posted; isConnected turns true later, when the handler processes it.
	 */
	public long openService(Context context) {
		nRet = 0;
		if (isConnected == true) {
			nRet = 1;
		} else {
			nRet = super.openService(context, mHIDHandler);
			if (nRet != 0) {
				return nRet;
			}
			mServiceManager.setReaderQueue(MPosControllerDevices.readQueue);

			// Device search runs only when no device is counted as physically connected; a null or
			// empty search result closes the service and returns 1005.
			if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
				int[] intArray = MPosControllerConfig.searchDevices();
				if(intArray != null && intArray.length > 0){
					ByteBuffer bf = ByteBuffer.allocate(intArray.length); 
					for (int i = 0; i < intArray.length; i++) {
					    bf.put((byte) intArray[i]);
					}
					bf.array();
				}else{
					nRet = 1005;
					closeService(0);
					return nRet;
				}
			}
			if (mConnectivityManager != null) {
				if (mInterfaceType != 0) {
					// Takes the first slot from 20 to 29 that has a physical device not yet marked
					// connected. Example: slot 20 already connected and slot 21 free gives mDevID
					// = the value at slot 21.
					for (int n = 20; n < 30; n++) {
						if ((mConnectivityManager.getPhysicallyconnectedList(n) != 0) && (mConnectivityManager.getConnectedList()[n] == 0)) {
							mDevID = mConnectivityManager.getPhysicallyconnectedList(n);
							break;
						}
					}
					if (mDevID != 0) {
						// The connect message is posted only when checkInvalidHandler returns 0
						// for this device, interface type, address and handler.
						if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mHIDHandler) == 0) {
							mHIDHandler.obtainMessage(1, 1002, 0).sendToTarget();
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
	 * Same flow as openService(Context), but only the given slot is checked instead of scanning 20
	 * to 29.
	 */
	public long openService(int index, Context context) {
		nRet = 0;
		if (isConnected == true) {
			nRet = 1;
		} else {
			nRet = super.openService(context, mHIDHandler);
			if (nRet != 0) {
				return nRet;
			}
			mServiceManager.setReaderQueue(MPosControllerDevices.readQueue);

			if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
				int[] intArray = MPosControllerConfig.searchDevices();
				if(intArray != null && intArray.length > 0){
					ByteBuffer bf = ByteBuffer.allocate(intArray.length); 
					for (int i = 0; i < intArray.length; i++) {
					    bf.put((byte) intArray[i]);
					}
					bf.array();
				}else{
					nRet = 1005;
					closeService(0);
					return nRet;
				}
			}
			if (mConnectivityManager != null) {
				if (mInterfaceType != 0) {
					if ((mConnectivityManager.getPhysicallyconnectedList(index) != 0) && (mConnectivityManager.getConnectedList()[index] == 0)) {
						mDevID = mConnectivityManager.getPhysicallyconnectedList(index);
					}
					if (mDevID != 0) {
						if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mHIDHandler) == 0) {
							mHIDHandler.obtainMessage(1, 1002, 0).sendToTarget();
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

	@Override
	public long setTimeout(int mTimeout) {
		super.setTimeout(mTimeout);
		this.timeout = mTimeout;
		return 0;
	}

	@Override
	public long closeService(int flag) {
		setReadMode(2);
		isConnected = false;

		if (mConnectivityManager != null) {
			mConnectivityManager.setConnectedList(0, mDevID);

			// The manager-wide disconnect happens only once no connected entries remain, so other
			// devices stay up.
			if (mConnectivityManager.getConnectedListCnt() == 0) {
				mConnectivityManager.disconnect(mHIDHandler);
			}
			if (mDevID != 0) {
				mConnectivityHandler.setInterface(0, mDevID);
				mConnectivityHandler.setInterfaceAddress(null, mDevID);
				mConnectivityHandler.setHandler(null, mDevID);
				mConnectivityManager.setDeviceID(0, mDevID);
			}
			mDevID = 0;
		}
		super.closeService(timeout);
		return 0;
	}
	
	@Override
	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId(){
		// The parse through a string just widens mDevID to long, so the result equals mDevID.
		return Long.parseLong(Integer.toString(mDevID));
	}
	
	@Override
	public long selectInterface(int interfaceType, String Address) {
		return super.selectInterface(interfaceType, Address);
	}
	
	@Override
	public long selectForceConvertHIDInputDeviceTo(int deviceType) {
		return 0;
	}
	
	@Override
	public long directIO(byte[] msg){
		long lRet = 0;
		if (isConnected == true) {
			// Points the base class at this instance's device before the shared directIO call;
			// returns 1006 when not connected.
			setCurrentDeviceID(mDevID);
			lRet = super.directIO(msg);
		}else{
			lRet = 1006;
		}
		return lRet;
	}
	
	@Override
	public long setReadMode(int mode) {
		// The shared base-class read mode applies to whichever device is current, so this one is
		// selected first.
		setCurrentDeviceID(mDevID);
		return super.setReadMode(mode);
	}
	
	@Override
	public long getTransaction() {
		return super.getTransaction();
	}

	@Override
	public long setTransaction(int transactionIndex) {
		return super.setTransaction(transactionIndex);
	}
	
	@Override
	public long getResult(){
		return 0;
	}
	
	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}

	// *****************************************************************************
	// Runnbles
	// *****************************************************************************
	public void executeRunnbles() {
		if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}
		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	/**
	 * Synchronized on the instance while the field is static.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		if (threadPoolExecutor == null) {
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
		}
		return threadPoolExecutor;
	}

	/**
	 * shutdownNow interrupts the running tasks. The loop then waits in slices of timeout ms (100
	 * if timeout is 0 or less) until the pool ends, and stops early if this thread is interrupted.
	 * Clearing the two queues afterwards drops events not yet delivered.
	 */
	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
			threadPoolExecutor.shutdownNow();

			// Wait until all pool threads have terminated before dropping the executor.
			boolean completeTermination = false;
			try {
				do {
					try {
						completeTermination = threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						// Not to handle this exception.
						break;
					}
				} while (!completeTermination);
			} finally {
				threadPoolExecutor = null;
			}
		}

		eventQueue.clear();
		workQueue.clear();
	}

	// *****************************************************************************
	// Callbacks management
	// *****************************************************************************
	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}

	/**
	 * Subclasses can override this factory to supply their own callbacks.
	 */
	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerHIDCallbacks();
	}

	/**
	 * Each Vector is also the lock that its add, remove and fire methods take, so the list cannot
	 * change during a dispatch.
	 */
	@SuppressWarnings("unchecked")
	protected Vector dataListeners = new Vector();
	@SuppressWarnings("unchecked")
	protected Vector directIOListeners = new Vector();
	@SuppressWarnings("unchecked")
	protected Vector errorListeners = new Vector();
	@SuppressWarnings("unchecked")
	protected Vector outputCompleteListeners = new Vector();
	@SuppressWarnings("unchecked")
	protected Vector statusUpdateListeners = new Vector();
	
	/**
	 * A listener added twice is stored twice and called twice; removeElement drops only its first
	 * occurrence.
	 */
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
	 * Each fire method calls listeners in registration order while holding that list's lock, so a
	 * listener that blocks also blocks add and remove on that list.
	 */
	protected class MPosControllerHIDCallbacks implements EventCallbacks {

		public MPosControllerDevices getEventSource() {
			return MPosControllerHID.this;
		}
		
		@Override
		public void fireDataEvent(DataEvent event) {
			synchronized (dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++) {
					((DataListener) dataListeners.elementAt(i)).dataOccurred(event);
				}
			}
		}
		
		@Override
		public void fireDirectIOEvent(DirectIOEvent event) {
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(event);
				}
			}
		}
		
		@Override
		public void fireErrorEvent(ErrorEvent event) {
			synchronized (errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++) {
					((ErrorListener) errorListeners.elementAt(i)).errorOccurred(event);
				}
			}			
		}
		
		@Override
		public void fireOutputCompleteEvent(OutputCompleteEvent event) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(event);
				}
			}			
		}
		
		@Override
		public void fireStatusUpdateEvent(StatusUpdateEvent event) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(event);
				}
			}			
		}

	}
}
