/*
 * Connects one USB TTY device through the MPosControllerDevices base and turns its Handler
 * messages into events. openService claims a free device slot and posts a "device added" message
 * (what 1, arg1 1002) to mTTYUSBHandler. When the Handler processes that message it starts the
 * worker tasks, sets isConnected and queues a 2001 StatusUpdateEvent. Later data and removal
 * messages become DataEvent and StatusUpdateEvent objects on the static eventQueue, which is
 * handed to EventRunnable. The inner callbacks class delivers events to the registered listener
 * Vectors. The queues and the thread pool are static, so every instance shares them.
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

public class MPosControllerTTYUSB extends MPosControllerDevices {
	private static final String TAG = "MPosControllerTTYUSB";

	/**
	 * Result of the latest openService call: 0 on success, 1 if already open, 1005 if the device
	 * search finds nothing, 1006 if no free device is found or the handler check fails, 1001 for
	 * interface type 0, or any nonzero code from the base open.
	 */
	public long nRet = 0L;
	/**
	 * Device this instance owns; 0 means none. closeService resets it to 0, and the Handler treats
	 * 0 on "device added" as a failed open.
	 */
	public int mDevID = 0x00000000;
	/**
	 * Set true only by the Handler on message 1002 with a nonzero mDevID; set false by
	 * closeService and by the 1000 "removed" message.
	 */
	public boolean isConnected = false;

	/**
	 * Last value given to setTimeout. closeService passes this value to the base instead of its
	 * own argument, and shutdownThreadPool waits in slices of it, or of 100 ms when it is 0 or
	 * negative.
	 */
	private int timeout = 0;
	CountDownTimer mCountDownTimer = null;

	/*Runnable 테스크 실행환경을 위한..*/
    protected static final int MAXIMUN_POOL_SIZE = 4;
    private EventCallbacks eventCallbacks;
    /**
     * Static, so one pool serves all instances; it is created lazily and set back to null by
     * shutdownThreadPool.
     */
    private static ThreadPoolExecutor threadPoolExecutor;

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

    /**
     * Shared by every instance; mTTYUSBHandler puts events here and executeRunnbles hands the
     * queue to EventRunnable.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
    /**
     * Unbounded task queue used by the thread pool.
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	@Override
	public long selectInterface(int interfaceType,
			String address) {
		return super.selectInterface(interfaceType, address);
	}

    public int getCurrentDeviceID(){
        return mDevID;
    }

	public long openService(Context context) {
		nRet = 0L;

		// Check if already open 
		if (isConnected) {
			nRet = 1L;
			return nRet;
		}

		// The base open registers mTTYUSBHandler, so connectivity and data messages for this
		// device are delivered to it.
		nRet  = super.openService(context, mTTYUSBHandler);
		if( nRet != 0 ) return nRet;

		mServiceManager.setReaderQueue(readQueue);

		// The search runs only when the connectivity manager reports no physical devices; if it
		// finds nothing, the open is undone and 1005 is returned.
		if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
			// 물리적인 연결 장치 검색  
			int[] deviceId = MPosControllerConfig.searchDevices();
			if (deviceId != null && deviceId.length > 0) {
				ByteBuffer buf = ByteBuffer.allocate(deviceId.length);
				for (int i = 0; i < deviceId.length; i++) {
					buf.put((byte)deviceId[i]);
				}
				buf.array();
			}
			else {
				nRet = 1005L;
				closeService(0);
				return nRet;
			}
		}
		if (mConnectivityManager != null) {
			if (mInterfaceType != 0) {
				// Takes the first slot from 120 to 129 that holds a physical device not yet in the
				// connected list. For example, if slot 120 is already connected and slot 121 holds
				// id X with a connected entry of 0, mDevID becomes X.
				for (int i = 120; i < 130; i++) {
					if (mConnectivityManager.getPhysicallyconnectedList(i) != 0x00000000 && mConnectivityManager.getConnectedList()[i] == 0x00000000) {  // 연결이 되지 않은 장치 
						mDevID =  mConnectivityManager.getPhysicallyconnectedList(i);
						break;

					}
				}
				if (mDevID != 0x00000000) {
					if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mTTYUSBHandler) == 0) {
						// connectivity changed (1): device added (1002)
						mTTYUSBHandler.obtainMessage(1, 1002, 0).sendToTarget();
					} else {
						nRet = 1006L;
						closeService(0);
					}

				} else {
					nRet = 1006L;
					closeService(0);
				}
			} else {
				// Interface type 0 returns 1001 and closes the service opened above.
				nRet = 1001L;
				closeService(0);

			}
		}
		return nRet;
	}
	
	/**
	 * Checks only the given slot instead of scanning 120 to 129; otherwise it follows the same
	 * steps and return codes as openService(Context).
	 */
	public long openService(int index, Context context) {
		// Check if already open  
		nRet = 0L;

		if (isConnected) {
			nRet = 1L;
			return nRet;
		}

		nRet  = super.openService(context, mTTYUSBHandler);

		if( nRet != 0 ) return nRet;

		mServiceManager.setReaderQueue(readQueue);
				
		if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
			// 물리적인 연결 장치 검색  
			int[] deviceId = MPosControllerConfig.searchDevices();
			if (deviceId != null && deviceId.length > 0) {
				ByteBuffer buf = ByteBuffer.allocate(deviceId.length);
				for (int i = 0; i < deviceId.length; i++) {
					buf.put((byte)deviceId[i]);
				}
				buf.array();
			}
			else {
				nRet = 1005L;
				closeService(0);
				return nRet;
			}
		}
		if (mConnectivityManager != null) {
			if (mInterfaceType != 0) {
				// index is the slot number in both lists.
				// It must be a valid index into getConnectedList().
				if (mConnectivityManager.getPhysicallyconnectedList(index) != 0x00000000 && mConnectivityManager.getConnectedList()[index] == 0x00000000) {  // 연결이 되지 않은 장치 
					mDevID =  mConnectivityManager.getPhysicallyconnectedList(index);
				}
				if (mDevID != 0x00000000) {
					if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mTTYUSBHandler) == 0) {
						// connectivity changed (1): device added (1002)
						mTTYUSBHandler.obtainMessage(1, 1002, 0).sendToTarget();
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
		return nRet;
	}

	@Override
	public long setTimeout(int timeOut) {
		super.setTimeout(timeOut);
		// Kept for closeService and shutdownThreadPool.
		this.timeout = timeOut;
		return 0L;
	}

	@Override
	public long closeService(int timeout) {
		// Marks this instance closed first, then releases its device entry. The shared transport
		// is disconnected only when no connected device remains, so other open devices keep it.
		isConnected = false;
		if (mConnectivityManager != null) {
			mConnectivityManager.setConnectedList(0, mDevID); 			// 해당 장치 번호 삭제  
			if (mConnectivityManager.getConnectedListCnt() == 0) { 		// 현재 연결된 장치번호가 없으면 연결 종료 
				mConnectivityManager.disconnect(mTTYUSBHandler);
			}

			if (mDevID != 0) {
				// Clears this device's interface, address, handler and device ID entries so its
				// slot can be claimed again by a later scan.
				mConnectivityHandler.setInterface(0, mDevID);
				mConnectivityHandler.setInterfaceAddress(null, mDevID);
				mConnectivityHandler.setHandler(null, mDevID);						// 해당 채널 삭제 
				mConnectivityManager.setDeviceID(0, mDevID); 
			}
			mDevID = 0;
		}
		// Uses the stored timeout, not the timeout parameter.
		super.closeService(this.timeout);

		return 0L;
	}

	@Override
	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId() {
		// The round trip through a decimal string gives the same value as widening the int; for
		// example 0x7B becomes 123L.
		return Long.parseLong(Integer.toString(mDevID));
	}

	@Override
	public long directIO(byte[] data) {
		long ret;
		
		// Targets this instance's device before the base sends; returns 1006 while isConnected is
		// false.
		if (isConnected) {
			setCurrentDeviceID(mDevID);
			ret = super.directIO(data);
		}
		else {
			ret = 1006L;
		}
		return ret;
	}

	@Override
	public long selectForceConvertHIDInputDeviceTo(
			int codePage) {
		// Returns 0 without any device call.
		return 0L;
	}

	@Override
	public long setReadMode(int mode) {
		// Sets the current device first so the base applies the mode to this device.
		setCurrentDeviceID(mDevID);
		return super.setReadMode(mode);
	}

	@Override
	public long getTransaction() {
		return super.getTransaction();
	}

	@Override
	public long setTransaction(int transaction) {
		return super.setTransaction(transaction);
	}

	@Override
	public long getResult() {
		// Returns 0 without any device call.
		return 0L;
	}

	/**
	 * Creates the callbacks on first use, then submits one InputRunnable and one EventRunnable to
	 * the shared pool. Each 1002 message calls this again, adding two more tasks.
	 */
	public void executeRunnbles(){
        if(eventCallbacks == null)
        {
            eventCallbacks = createEventCallbacks();
        }

        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    protected synchronized ThreadPoolExecutor getThreadPoolExecutor(){
        if(threadPoolExecutor == null){
            // Core and maximum sizes are both 4, and the work queue is unbounded, so the pool
            // never runs more than 4 threads; extra tasks wait in workQueue.
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, workQueue);
        }

        return threadPoolExecutor;
    }

    /**
     * shutdownNow interrupts the running tasks; the loop then blocks until they have all ended. An
     * interrupt during the wait ends the loop early.
     */
    protected void shutdownThreadPool(){
        if(threadPoolExecutor != null){
            threadPoolExecutor.shutdownNow();
            try{
                // keep waiting until all tasks have stopped
                while (!threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) {
                }
            }catch (InterruptedException e){

            }finally {
                // Setting the pool to null lets the next getThreadPoolExecutor call build a new
                // one.
                threadPoolExecutor = null;
            }
        }
        // Only the event and work queues are cleared; inputQueue and printQueue keep their
        // contents.
        eventQueue.clear();
        workQueue.clear();
    }

    public EventCallbacks getEventCallbacks(){
        return eventCallbacks;
    }

    protected EventCallbacks createEventCallbacks(){
        return new MPosControllerTTYUSBCallbacks();
    }

    /**
     * Delivers each event type to its listener Vector; getEventSource returns the enclosing
     * controller.
     */
    protected class MPosControllerTTYUSBCallbacks implements EventCallbacks{
        public MPosControllerTTYUSBCallbacks(){
        }

        public MPosControllerDevices getEventSource(){
            return MPosControllerTTYUSB.this;
        }

        @Override
        public void fireDataEvent(DataEvent event){
            // Listeners are called in order of registration while the Vector's lock is held. An
            // add or remove from another thread waits until dispatch finishes.
            synchronized (dataListeners){
                for(int i=0; i < dataListeners.size(); i++){
                    ((DataListener) dataListeners.elementAt(i)).dataOccurred(event);
                }
            }
        }

        @Override
        public void fireDirectIOEvent(DirectIOEvent event){
            synchronized (directIOListeners){
                for(int i=0; i < directIOListeners.size(); i++){
                    ((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(event);
                }
            }
        }

        @Override
        public void fireErrorEvent(ErrorEvent event){
            synchronized (errorListeners){
                for(int i=0; i < errorListeners.size(); i++){
                    ((ErrorListener) errorListeners.elementAt(i)).errorOccurred(event);
                }
            }
        }

        @Override
        public void fireOutputCompleteEvent(OutputCompleteEvent event){
            synchronized (outputCompleteListeners){
                for(int i=0; i < outputCompleteListeners.size(); i++){
                    ((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(event);
                }
            }
        }

        @Override
        public void fireStatusUpdateEvent(StatusUpdateEvent event){
            synchronized (statusUpdateListeners){
                for(int i=0; i < statusUpdateListeners.size(); i++){
                    ((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(event);
                }
            }
        }
    }

    /**
     * Each Vector is guarded by synchronizing on itself, both when listeners are registered and
     * when events are dispatched.
     */
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();

    public void addDataListener(DataListener listener){
        synchronized (dataListeners){
            dataListeners.addElement(listener);
        }
    }

    public void removeDataListener(DataListener listener){
        synchronized (dataListeners){
            dataListeners.removeElement(listener);
        }
    }

    public void addDirectIOListener(DirectIOListener listener){
        synchronized (directIOListeners){
            directIOListeners.addElement(listener);
        }
    }

    public void removeDirectIOListener(DirectIOListener listener){
        synchronized (directIOListeners){
            directIOListeners.removeElement(listener);
        }
    }

    public void addStatusUpdateListener(StatusUpdateListener listener){
        synchronized (statusUpdateListeners){
            statusUpdateListeners.addElement(listener);
        }
    }

    public void removeStatusUpdateListener(StatusUpdateListener listener){
        synchronized (statusUpdateListeners){
            statusUpdateListeners.removeElement(listener);
        }
    }

    /**
     * Built with Handler(Callback), so it binds to the Looper of the thread that constructs the
     * controller, and all messages run on that thread. Returning false lets Handler.handleMessage
     * run as well.
     */
    private final Handler mTTYUSBHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mTTYUSBHandler.handleMessage(" + msg + ")");
			switch (msg.what) {
				case 2: // data received
					// For message 2, msg.obj must be a byte array; it is wrapped as a DataEvent.
					byte[] receivedData = (byte[]) msg.obj;
					try {
						eventQueue.put(new DataEvent(MPosControllerTTYUSB.this, receivedData));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case 1: // connectivity changed
					// 1000: device removed
					if(msg.arg1 == 1000) {
						// A 2000 removal status is queued only when the device was connected, so
						// repeated removals report once.
						if (isConnected) {
							isConnected = false;
							try {
								eventQueue.put(new StatusUpdateEvent(MPosControllerTTYUSB.this, 2000));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					// 1002: device added
					if(msg.arg1 == 1002) {

						// With no device claimed, the open is undone. closeService has already
						// cleared isConnected, so the 1000 message it posts queues no 2000 event.
						if(mDevID == 0x00000000) {
							closeService(0);
							mTTYUSBHandler.obtainMessage(1, 1000, 0).sendToTarget();
						} else {
							// The worker tasks are started before isConnected is set and before
							// the 2001 status is queued.
							executeRunnbles();
							isConnected = true;
							try {
								eventQueue.put(new StatusUpdateEvent(MPosControllerTTYUSB.this, 2001));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					break;
			}
			return false;
		}
	});
}
