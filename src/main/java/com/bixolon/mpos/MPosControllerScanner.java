/*
 * Manages one scanner session on top of MPosControllerDevices. openService picks a scanner device
 * ID from the connectivity lists and checks its handler, then posts a "port opened" message to
 * mScannerHandler. That handler starts the worker runnables, marks the session connected, queues a
 * status event and turns reading on. Scanned bytes arrive on the same handler and are queued as
 * DataEvents on the static eventQueue, which is handed to EventRunnable. closeService undoes the
 * open by disabling reading and clearing the device's slot and handler entries. The queues and
 * thread pool are static, so every instance of the class shares them.
 */
package com.bixolon.mpos;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.connectivity.ConnectivityManager;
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

public class MPosControllerScanner extends MPosControllerDevices {
	private static final String TAG = MPosControllerScanner.class.getSimpleName();

	protected static final int MAXIMUN_POOL_SIZE = 4;

	/**
	 * Static and public, so every scanner instance puts into the same queue; mScannerHandler fills
	 * it and the EventRunnable started in executeRunnbles receives it.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();

	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();

	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();

	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	/**
	 * Created lazily by getThreadPoolExecutor and set back to null by shutdownThreadPool, so a
	 * later call builds a fresh pool.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;

	private EventCallbacks eventCallbacks;

	/**
	 * Result of the last openService call, reset to 0 at the start of each call; any non-zero
	 * value ends the open early.
	 */
	public long nRet = 0;

	/**
	 * 0 means no device is chosen; openService sets it and closeService resets it when a
	 * connectivity manager exists.
	 */
	public int mDevID = 0;

	/**
	 * Only the handler sets this to true, on the port-opened message, so isOpen can still be false
	 * right after openService returns 0.
	 */
	public boolean isConnected;

	/**
	 * Kept for closeService and as the wait slice in shutdownThreadPool.
	 */
	private int timeout = 0;

	CountDownTimer mCountDownTimer = null;

	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	public MPosControllerScanner() {
		isConnected = false;
	}

	@Override
	public long selectInterface(int type, String value) {
		return super.selectInterface(type, value);
	}

	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}

	public long openService(Context context) {

		nRet = 0;

		if(isConnected) {
			// already opened
			nRet = 1;
			return nRet;
		}

		// Registers mScannerHandler with the base class; a non-zero result is returned unchanged,
		// before any device is searched.
		nRet = super.openService(context, mScannerHandler);

		if(nRet != 0) {
			return nRet;
		}

		MPosControllerDevices.mServiceManager.setReaderQueue(MPosControllerDevices.readQueue);

		// When nothing is physically listed, a device search runs; a null or empty result closes
		// the service and returns 1005.
		if (MPosControllerDevices.mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
			int[] devices = MPosControllerConfig.searchDevices();
			if (devices == null || devices.length <=0) {
				// no device found
				nRet = 1005;
				closeService(0);
				return nRet;
			} else {
				ByteBuffer buf = ByteBuffer.allocate(devices.length);
				for (int i = 0; i < devices.length; i++) {
					buf.put((byte)devices[i]);
				}
				buf.array();
			}
		}


		if (mConnectivityManager != null) {
			if(mInterfaceType == 0){
				// no interface selected
				nRet = 1001;
			}else{
				// scanner slots in the connectivity lists
				for (int i = 40; i < 50; i++) {
					// Slots 40 to 49 are checked in order, and the first one that is physically
					// connected but not yet marked connected wins. For example, if 40 is taken and
					// 41 is free, 41's ID is used and the break stops the scan.
					if (mConnectivityManager.getPhysicallyconnectedList(i) != 0 && mConnectivityManager.getConnectedList()[i] == 0) {
						mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
						break;
					}
				}


				// On success only a message is posted (what 1, arg1 1002), so the connection
				// finishes later on the handler's thread, while openService itself returns 0.
				if(mDevID != 0) {
					if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mScannerHandler) == 0) {
						mScannerHandler.obtainMessage(1, 1002, 0).sendToTarget();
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

	public long openService(int devIndex, Context context) {

		nRet = 0;

		if(isConnected) {
			// already opened
			nRet = 1;
			return nRet;
		}

		nRet = super.openService(context, mScannerHandler);

		if(nRet != 0) {
			return nRet;
		}

		MPosControllerDevices.mServiceManager.setReaderQueue(MPosControllerDevices.readQueue);

		if (MPosControllerDevices.mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
			int[] devices = MPosControllerConfig.searchDevices();
			if (devices == null || devices.length <=0) {
				// no device found
				nRet = 1005;
				closeService(0);
				return nRet;
			} else {
				ByteBuffer buf = ByteBuffer.allocate(devices.length);
				for (int i = 0; i < devices.length; i++) {
					buf.put((byte) devices[i]);
				}
				buf.array();
			}
		}

		ConnectivityManager connectivityManager = mConnectivityManager;
		if (mConnectivityManager != null) {
			if(mInterfaceType == 0)
				// no interface selected
				nRet = 1001;
			else{
				// Uses the caller's slot instead of scanning; if that slot is not free, mDevID
				// keeps whatever value it already held.
				if (connectivityManager.getPhysicallyconnectedList(devIndex) != 0 && connectivityManager.getConnectedList()[devIndex] == 0) {
					mDevID = connectivityManager.getPhysicallyconnectedList(devIndex);
				}


				if(mDevID != 0) {
					if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mScannerHandler) == 0) {
						mScannerHandler.obtainMessage(1, 1002, 0).sendToTarget();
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

	/**
	 * Passes the value to the base class and keeps a copy for closeService and the pool shutdown
	 * wait; always returns 0.
	 */
	public long setTimeout(int timeout) {
		super.setTimeout(timeout);
		this.timeout = timeout;

		return 0;
	}

	public long closeService(int nBeepPattern) {

		// disable reading
		setReadMode(2);

		isConnected = false;

		if (mConnectivityManager != null) {
			mConnectivityManager.setConnectedList(0, mDevID);
			// The shared connection is dropped only when no device remains in the connected list,
			// so other devices on it stay up.
			if (mConnectivityManager.getConnectedListCnt() == 0) {
				mConnectivityManager.disconnect(mScannerHandler);
			}
			if (mDevID != 0) {
				// The interface, address and handler entries for this ID are cleared so a later
				// open's checkInvalidHandler sees the slot as unused.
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

	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId() {
		// Goes through a string but gives the same value as widening the int, e.g. 41 becomes 41L.
		return Long.parseLong(Integer.toString(mDevID));
	}

	public long selectForceConvertHIDInputDeviceTo(int barcode_character_encoding) {
		return 0;
	}

	public long directIO(byte[] data) {
		long ret;
		// The base class acts on the current device ID, so it is set to this scanner before the
		// call; when not opened, 1006 is returned without sending.
		if (isConnected) {
			setCurrentDeviceID(mDevID);
			ret = super.directIO(data);
		} else {
			// not opened
			ret = 1006;
		}

		return ret;
	}

	public long setReadMode(int mode) {
		setCurrentDeviceID(mDevID);
		return super.setReadMode(mode);
	}

	public long getResult() {
		return 0;
	}

	public long getTransaction() {
		return super.getTransaction();
	}

	public long setTransaction(int bxl_transaction_mode) {
		return super.setTransaction(bxl_transaction_mode);
	}

	/**
	 * Callbacks are built once, but each call submits a new InputRunnable and EventRunnable pair
	 * to the shared pool.
	 */
	public void executeRunnbles() {
		if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}

		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		if (threadPoolExecutor == null) {
			// Core and maximum are both 4, and workQueue is unbounded, so at most 4 runnables run
			// and any others wait in workQueue.
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
		}

		return threadPoolExecutor;
	}

	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
			// shutdownNow interrupts the running runnables; the loop then waits in slices of
			// timeout milliseconds, or 100 when timeout is 0 or less.
			threadPoolExecutor.shutdownNow();

			try {
				while (!threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) {
					// keep waiting until the pool has terminated
				}
			} catch (InterruptedException e) {
				// stop waiting when interrupted
			} finally {
				// Cleared even after an interrupted wait, so the next getThreadPoolExecutor call
				// makes a new pool.
				threadPoolExecutor = null;
			}
		}

		eventQueue.clear();
		workQueue.clear();
	}

	public EventCallbacks getEventCallbacks() {
		return this.eventCallbacks;
	}

	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerScannerCallbacks();
	}

	/**
	 * what 1 carries the port state in arg1 (1000 closed, 1002 opened) and what 2 carries scanned
	 * bytes; returning false lets Handler.handleMessage run as well.
	 */
	private final Handler mScannerHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mScannerHandler.handleMessage(" + msg + ")");
			switch (msg.what) {
			case 1:
				// port closed
				if(msg.arg1 == 1000 && isConnected)
				{
					// The status is queued only when the session was connected, so a repeated
					// close message adds no second event.
					isConnected = false;
					try {
						eventQueue.put(new StatusUpdateEvent(MPosControllerScanner.this, 2000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// port opened
				if(msg.arg1 == 1002)
				{
					if(mDevID == 0)
					{
						// An open with no device is turned into a close, and the posted close
						// message then queues nothing because isConnected is already false.
						closeService(0);
						mScannerHandler.obtainMessage(1, 1000, 0).sendToTarget();
					} else {
						// The runnables start before the status is queued so the event has a
						// consumer, and reading is enabled last.
						executeRunnbles();
						isConnected = true;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerScanner.this, 2001));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						setReadMode(1);
					}
				}
				break;
			case 2:
				// scanned data
				byte[] rawData = (byte[])msg.obj;
				try {
					eventQueue.put(new DataEvent(MPosControllerScanner.this, rawData));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Each fire method holds the listener vector's lock while looping, so add or remove calls wait
	 * until delivery ends, and listeners run on the firing thread.
	 */
	protected class MPosControllerScannerCallbacks implements EventCallbacks {
		public MPosControllerDevices getEventSource() {
			return MPosControllerScanner.this;
		}

		public void fireDataEvent(DataEvent dataEvent) {
			synchronized (dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++)
					((DataListener) dataListeners.elementAt(i)).dataOccurred(dataEvent);
			}
		}

		public void fireDirectIOEvent(DirectIOEvent directIOEvent) {
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++)
					((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(directIOEvent);
			}
		}

		public void fireErrorEvent(ErrorEvent errorEvent) {
			synchronized (errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++)
					((ErrorListener) errorListeners.elementAt(i)).errorOccurred(errorEvent);
			}
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent outputCompleteEvent) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++)
					((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(outputCompleteEvent);
			}
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent statusUpdateEvent) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++)
					((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(statusUpdateEvent);
			}
		}

	}

	protected Vector dataListeners = new Vector();

	protected Vector directIOListeners = new Vector();

	protected Vector errorListeners = new Vector();

	protected Vector outputCompleteListeners = new Vector();

	protected Vector statusUpdateListeners = new Vector();

	/**
	 * A listener added twice is called twice per event; removeElement drops only its first
	 * occurrence.
	 */
	public void addDataListener(DataListener dataListener) {
		synchronized (dataListeners) {
			dataListeners.addElement(dataListener);
		}
	}

	public void removeDataListener(DataListener dataListener) {
		synchronized (dataListeners) {
			dataListeners.removeElement(dataListener);
		}
	}

	public void addDirectIOListener(DirectIOListener directIOListener) {
		synchronized (directIOListeners) {
			directIOListeners.addElement(directIOListener);
		}
	}

	public void removeDirectIOListener(DirectIOListener directIOListener) {
		synchronized (directIOListeners) {
			directIOListeners.removeElement(directIOListener);
		}
	}

	public void addStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.addElement(statusUpdateListener);
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.removeElement(statusUpdateListener);
		}
	}
}
