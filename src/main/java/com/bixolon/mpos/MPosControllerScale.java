/*
 * Connects to one scale through the shared controller service and turns its messages into events
 * for registered listeners. openService picks a device ID, checks its handler and posts a message
 * to mScaleHandler. On that message the handler starts the input and event runnables, marks the
 * scale connected and queues a status event. Later data messages become DataEvents in the static
 * eventQueue. The queues and thread pool are static, so every instance of this class shares them.
 * Listener Vectors are read by the inner callbacks class, which getEventCallbacks exposes.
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

public class MPosControllerScale
		extends MPosControllerDevices {

	private static final String TAG = "MPosControllerScale";
	/**
	 * Used as both core and maximum size, so the pool stays at four threads.
	 */
	protected static final int MAXIMUN_POOL_SIZE = 4;
	/**
	 * Static and shared by every instance; the handler puts status and data events here, and the
	 * EventRunnable started in executeRunnbles is handed this queue.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	/**
	 * Passed with printQueue to the InputRunnable that executeRunnbles starts.
	 */
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	/**
	 * Created lazily by getThreadPoolExecutor and reset to null by shutdownThreadPool, so a later
	 * call builds a new pool.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;

	private EventCallbacks eventCallbacks;

	/**
	 * Result of the last openService call; 0 means the open went through, though the connection is
	 * only confirmed later by the handler.
	 */
	public long nRet = 0L;

	/**
	 * Zero means no device is selected; openService assigns it and closeService resets it to zero.
	 */
	public int mDevID = 0;

	public boolean isConnected = false;

	/**
	 * Stored by setTimeout; closeService passes it to the base class, and shutdownThreadPool uses
	 * it as its wait slice.
	 */
	private int timeout = 0;

	CountDownTimer mCountDownTimer = null;

	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	public long selectInterface(int interfaceType, String address) {
		return super.selectInterface(interfaceType, address);
	}

	public int getCurrentDeviceID() {
		return mDevID;
	}

	/**
	 * For message 1, arg1 carries a connection change; for message 2, obj carries received bytes.
	 * Returning false lets the Handler's own handleMessage run as well.
	 */
	private final Handler mScaleHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG , "mScaleHandler.handleMessage(" + msg + ")");
			switch (msg.what) {
			case 1:
				// The status event is queued only when the scale goes from connected to
				// disconnected, so repeated 1000 messages add no duplicate events.
				if(msg.arg1 == 1000) {
					if(isConnected) {
						isConnected = false;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerScale.this,
									2000));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
					}
				} 
				if(msg.arg1 == 1002) {
					// With no device ID, closeService clears isConnected first, so the 1000
					// message posted next finds it false and queues no event.
					if(mDevID == 0) {
						closeService(0);
						mScaleHandler.obtainMessage(1, 1000, 0).sendToTarget();
					} else {
						// The runnables are started before isConnected is set and the 2001 status
						// is queued.
						executeRunnbles();
						isConnected = true; 
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerScale.this,
									2001));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
					}
				}	
				break;
			case 2:
				// obj must be a byte array; any other type throws ClassCastException here.
				byte [] data = (byte[])msg.obj;
				try {
					eventQueue.put(new DataEvent(MPosControllerScale.this,
							data));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

				break;		
			default :
				break;
			}
			return false;
		}
	});

	public long selectForceConvertHIDInputDeviceTo(int codePage) {
		return 0L;
	}

	public long getResult() {
		return 0L;
	}

	/**
	 * Returns 1 if already connected, or the base openService result if that is nonzero. Returns
	 * 1005 when nothing is physically connected and searchDevices finds nothing, 1006 when no free
	 * device is found or the handler check fails, and 1001 when the interface type is zero.
	 * Otherwise it returns 0. When mConnectivityManager is null it returns 0 without posting any
	 * connect message.
	 */
	public long openService(Context context) {

		nRet = 0L;
		if (isConnected) {
			nRet = 0x1;
		} else {
			nRet = super.openService(context, mScaleHandler);
			if(nRet != 0)
				return nRet;
			mServiceManager.setReaderQueue(readQueue);
			// The device search runs only when the physical list count is zero; if it finds any
			// device, the open carries on.
			if (mServiceManager.getConnectivityManager()
					.getCntPhysicallyconnectedList() == 0) {
				int[] devices = null;

				devices = MPosControllerConfig.searchDevices();
				if (devices != null && devices.length > 0) {
					ByteBuffer byteBuffer = ByteBuffer.allocate(devices.length);
					for (int i = 0; i < devices.length; i++) {
						byteBuffer.put((byte) devices[i]);
					}
					byteBuffer.array();
				} else {
					nRet = 1005L;
					closeService(0);
					return nRet;
				}
			}

			if (mConnectivityManager != null) {

				if (mInterfaceType != 0) {

					// Takes the first ID from 130 through 139 that is physically connected but not
					// yet marked connected. For example, if 130 is in use and 131 is free, mDevID
					// gets the value listed for 131.
					for (int i = 130; i < 140; i++) {
						if (mConnectivityManager.getPhysicallyconnectedList(i) != 0) {

							if (mConnectivityManager.getConnectedList()[i] == 0) {
								this.mDevID = mConnectivityManager
										.getPhysicallyconnectedList(i);
								break;
							}
						}
					}
					if (mDevID != 0) {
						if (mConnectivityHandler.checkInvalidHandler(mDevID,
								mInterfaceType, mAddress, mScaleHandler) == 0) {							
							// Success is reported asynchronously: the 1002 message makes the
							// handler start the runnables and set isConnected.
							mScaleHandler.obtainMessage(1, 1002, 0)
							.sendToTarget();
						} else {
							nRet = 1006L;
							closeService(0);
						}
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
	 * Like openService(Context), except it checks only the given devid. If that slot is absent or
	 * already connected, mDevID stays 0 and the call returns 1006.
	 */
	public long openService(int devid, Context context) {
		nRet = 0;
		if (isConnected) {
			nRet = 0x1;
		} else {
			nRet = super.openService(context, mScaleHandler);
			if(nRet != 0)
				return nRet;
			mServiceManager.setReaderQueue(readQueue);
			if (mServiceManager.getConnectivityManager()
					.getCntPhysicallyconnectedList() == 0) {
				int[] devices = null;

				devices = MPosControllerConfig.searchDevices();
				if (devices != null && devices.length > 0) {
					ByteBuffer byteBuffer = ByteBuffer.allocate(devices.length);
					for (int i = 0; i < devices.length; i++) {
						byteBuffer.put((byte) devices[i]);
					}
					byteBuffer.array();
				} else {
					nRet = 1005L;
					closeService(0);
					return nRet;
				}
			}

			if (mConnectivityManager != null) {

				if (mInterfaceType != 0) {

					if (mConnectivityManager.getPhysicallyconnectedList(devid) != 0) {

						if (mConnectivityManager.getConnectedList()[devid] == 0) {
							this.mDevID = mConnectivityManager.getPhysicallyconnectedList(devid);
						}
					}

					if (mDevID != 0) {
						if (mConnectivityHandler.checkInvalidHandler(mDevID,
								mInterfaceType, mAddress, mScaleHandler) == 0) {							
							mScaleHandler.obtainMessage(1, 1002, 0)
							.sendToTarget();
						} else {
							nRet = 1006L;
							closeService(0);
						}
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

	@Override
	public long setTimeout(int timeout) {
		super.setTimeout(timeout);
		// Kept locally because closeService and shutdownThreadPool read it later.
		this.timeout = timeout;
		return 0;
	}

	/**
	 * The timeout argument is not used; the base class gets the value stored by setTimeout.
	 */
	@Override
	public long closeService(int timeout) {		

		isConnected = false;
		mConnectivityHandler.setHandler(null, mDevID);
		if (this.mConnectivityManager != null) {
			mConnectivityManager.setConnectedList(0, mDevID);
			// The physical link is dropped only when no other device remains in the connected
			// list.
			if (mConnectivityManager.getConnectedListCnt() == 0)
				mConnectivityManager.disconnect(mScaleHandler);
			// Per-device interface, address, handler and ID slots are cleared only for a real
			// device ID.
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
	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId() {
		// Converting through a string gives the same value as widening the int, so ID 131 returns
		// 131L.
		return Long.parseLong(Integer.toString(mDevID));
	}

	@Override
	public long directIO(byte[] data) {
		// Returns 1006 when not connected; otherwise it selects this scale's ID so the base call
		// acts on this device.
		if (!isConnected)
			return 1006L;
		setCurrentDeviceID(mDevID);
		return super.directIO(data);
	}

	@Override
	public long setReadMode(int mode) {
		// Unlike directIO, this does not check isConnected before selecting the device.
		setCurrentDeviceID(mDevID);
		return super.setReadMode(mode);
	}

	public long getTransaction() {
		return super.getTransaction();
	}

	public long setTransaction(int transaction) {
		return super.setTransaction(transaction);
	}

	/**
	 * Each call submits another input and event task to the shared four-thread pool.
	 */
	public void executeRunnbles() {
		if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}

		getThreadPoolExecutor().execute(
				new InputRunnable(inputQueue, printQueue));

		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	/**
	 * Synchronized so that concurrent first calls create only one pool. Because the work queue is
	 * unbounded, the pool never grows beyond its core size.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		if (threadPoolExecutor == null) {
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE,
					MAXIMUN_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, workQueue);
		}
		return threadPoolExecutor;
	}

	/**
	 * shutdownNow interrupts running tasks. The loop then waits in slices of the stored timeout,
	 * or 100 ms when that is not positive, until the pool ends. An interrupt stops the wait early,
	 * and either way the pool reference is cleared.
	 */
	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
			threadPoolExecutor.shutdownNow();
			try {
				int time;
				if (timeout > 0) {
					time = timeout;
				} else {
					time = 100;
				}
				// keep waiting until the pool has terminated or the wait is interrupted
				while (!threadPoolExecutor.awaitTermination(time,
						TimeUnit.MILLISECONDS)) {
				}
			} catch (InterruptedException consumed) {
			} finally {
				threadPoolExecutor = null;
			}
		}
		// Pending events and queued tasks are dropped, so none of them reach listeners after
		// shutdown.
		eventQueue.clear();
		workQueue.clear();
	}


	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}

	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerScaleCallbacks();
	}

	/**
	 * Each Vector is locked on itself during add, remove and fire, so a fire loop blocks other
	 * threads' changes to that list until it finishes.
	 */
	protected Vector dataListeners = new Vector();
	protected Vector directIOListeners = new Vector();
	protected Vector errorListeners = new Vector();
	protected Vector outputCompleteListeners = new Vector();
	protected Vector statusUpdateListeners = new Vector();

	public void addDataListener(DataListener l) {
		synchronized (dataListeners) {
			dataListeners.addElement(l);
		}
	}

	public void removeDataListener(DataListener l) {
		synchronized (dataListeners) {
			dataListeners.removeElement(l);
		}
	}

	public void addDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.addElement(l);
		}
	}

	public void removeDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.removeElement(l);
		}
	}

	public void addStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.addElement(l);
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.removeElement(l);
		}
	}

	/**
	 * Each fire method calls listeners in order of registration, on the thread that invokes it,
	 * while holding that list's lock.
	 */
	protected class MPosControllerScaleCallbacks implements EventCallbacks {

		public MPosControllerDevices getEventSource() {
			return MPosControllerScale.this;
		}

		public void fireDataEvent(DataEvent event) {
			synchronized (dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++) {
					((DataListener) dataListeners.elementAt(i))
					.dataOccurred(event);
				}
			}
		}

		public void fireDirectIOEvent(DirectIOEvent event) {
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					((DirectIOListener) directIOListeners.elementAt(i))
					.directIOOccurred(event);
				}
			}
		}

		public void fireErrorEvent(ErrorEvent event) {
			synchronized (errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++) {
					((ErrorListener) errorListeners.elementAt(i))
					.errorOccurred(event);
				}
			}
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent event) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					((OutputCompleteListener) outputCompleteListeners
							.elementAt(i)).outputCompleteOccurred(event);
				}
			}
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent event) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					((StatusUpdateListener) statusUpdateListeners.elementAt(i))
					.statusUpdateOccurred(event);
				}
			}
		}
	}
}
