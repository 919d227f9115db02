/*
 * Holds the state all device controllers share and the calls that reach the hub. selectInterface
 * only records the type and address in static fields; openService then builds the shared
 * ServiceManager's connectivity objects once and opens the matching link, so selectInterface must
 * come first. Because those fields are static, every controller in the process uses the same link,
 * read queue and interface choice. The instance fields keep each controller's own device ID and
 * settings. directIO, setReadMode and setTransaction write through the shared ConnectivityManager
 * and return 1000 until a service has been opened.
 */
package com.bixolon.mpos;

import android.content.Context;
import android.os.Handler;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.connectivity.NetworkService;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.utility.Command;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base of every device controller. All controllers share one link to the hub (network, Bluetooth
 * or USB), chosen with selectInterface and opened by the first openService.
 */
public abstract class MPosControllerDevices {
	/**
	 * Created lazily by getServiceManager; directIO and tellHub read the field directly and so see
	 * null before any openService.
	 */
	public static ServiceManager mServiceManager;
	/** 0: none selected, 1 or 2: network, 4: Bluetooth, 16: USB. */
	public static int mInterfaceType;
	/** IP address or Bluetooth MAC address of the hub. */
	public static String mAddress;
	/**
	 * Handed to every connect call, so all interfaces share this one queue, created with the
	 * class.
	 */
	protected static final LinkedBlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<byte[]>();
	protected static ConnectivityManager mConnectivityManager;
	protected static ConnectivityHandler mConnectivityHandler;

	protected boolean asyncMode;
	private int currentDeviceID;
	private int timeout;
	private int transaction;
	private int readMode;
	private boolean printerPageMode;
	private int outputID;

	/**
	 * synchronized so that two controllers opening at once get the same ServiceManager instead of
	 * each making its own.
	 */
	public static synchronized ServiceManager getServiceManager() {
		if (mServiceManager == null) {
			mServiceManager = new ServiceManager();
		}
		return mServiceManager;
	}

	/**
	 * Nothing is checked or opened here; an unknown type shows up only as 1001 from openService.
	 */
	public long selectInterface(int type, String address) {
		mInterfaceType = type;
		mAddress = address;
		return 0;
	}

	/**
	 * Makes the shared ConnectivityManager on first use and opens the selected link unless it is
	 * open already; each new link registers the hub itself (slots 0 and 255) through a new
	 * MPosControllerConfig, so this must run on a thread with a Looper.
	 *
	 * @return 0, 1001 when no interface is selected, or the link's error (1022: Bluetooth off)
	 */
	public long openService(Context context, Handler handler) {
		if (mInterfaceType == 0) {
			return 1001;
		}
		ServiceManager serviceManager = getServiceManager();
		// The connectivity pair is made once per process; later calls reuse the first pair even
		// when given another context or handler.
		if (serviceManager.getConnectivityManager() == null) {
			serviceManager.setConnectivity(ConnectivityHandler.getInstance(context, handler),
					new ConnectivityManager(context, handler));
		}
		// Copied into the static fields so subclasses reach the link without going through
		// ServiceManager.
		mConnectivityHandler = serviceManager.getConnectivityHandler();
		mConnectivityManager = serviceManager.getConnectivityManager();

		long result = 0;
		switch (mInterfaceType) {
		case 1:
		case 2:
			// Types 1 and 2 both connect to HUB_PORT and pass the type on as the mode. A link that
			// is already connected skips both the connect and the hub registration, so every
			// controller may call openService.
			if (serviceManager.getNetworkService() == null || !serviceManager.getNetworkService().isConnected()) {
				mConnectivityManager.connect(mAddress, NetworkService.HUB_PORT, mInterfaceType, readQueue);
				// The object is not kept; it is built for what its constructor does, registering
				// the hub.
				new MPosControllerConfig();
			}
			break;
		case 4:
			if (serviceManager.getBluetoothService() == null || !serviceManager.getBluetoothService().isConnected()) {
				// Only the Bluetooth connect returns a code: the hub is registered only when it is
				// 0, and otherwise that code, such as 1022, is returned.
				result = mConnectivityManager.connect(mAddress, readQueue);
				if (result == 0) {
					new MPosControllerConfig();
				}
			}
			break;
		case 16:
			if (serviceManager.getUSBService() == null || !serviceManager.getUSBService().isConnected()) {
				mConnectivityManager.connect(readQueue);
				new MPosControllerConfig();
			}
			break;
		// An unknown nonzero type such as 3 ends here with 1001, after the connectivity objects
		// have already been made.
		default:
			result = 1001;
		}
		return result;
	}

	/** Ends the controller's threads. Subclasses free their slot first. */
	public long closeService(int timeout) {
		shutdownThreadPool();
		return 0;
	}

	protected abstract void shutdownThreadPool();

	public long setTimeout(int millis) {
		timeout = millis;
		return 0;
	}

	public abstract boolean isOpen();

	public abstract int getCurrentDeviceID();

	public abstract long getResult();

	public abstract long selectForceConvertHIDInputDeviceTo(int codePage);

	protected void setCurrentDeviceID(int id) {
		currentDeviceID = id;
	}

	/** Sends the bytes as they are to the current device. */
	public long directIO(byte[] data) {
		// 1000 means no service has been opened in this process yet, and the bytes are not sent.
		if (mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000;
		}
		// Sent under the ID a subclass set through setCurrentDeviceID; until then it is 0, the hub
		// itself.
		mServiceManager.getConnectivityManager().write(currentDeviceID, data);
		return 0;
	}

	/** 1: reading on, 2: reading off; tells the hub for the current device ID. */
	public long setReadMode(int mode) {
		readMode = mode;
		// The mode is stored even when tellHub then returns 1000.
		return tellHub(Command.SET_READ_MODE, mode);
	}

	/** 1: enabled, 0: disabled; tells the hub for the current device ID. */
	public long setTransaction(int transaction) {
		this.transaction = transaction;
		return tellHub(Command.SET_TRANSACTION, transaction);
	}

	/**
	 * Sends the command, the current device ID and the value to the hub itself (ID 0); in command
	 * mode 1 there is no hub.
	 */
	private long tellHub(byte[] command, int value) {
		if (mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000;
		}
		// In mode 1 nothing is sent, yet the value stays stored and the call returns 0.
		if (getSelectCommandMode() == 0) {
			// copyOf appends two zero bytes that are then filled: a command, device 10 and value 1
			// give the command bytes followed by 0x0A, 0x01. The casts keep only the low 8 bits,
			// so an ID of 257 goes out as 1.
			byte[] data = Arrays.copyOf(command, command.length + 2);
			data[command.length] = (byte) currentDeviceID;
			data[command.length + 1] = (byte) value;
			mServiceManager.getConnectivityManager().write(0, data);
		}
		return 0;
	}

	public long getTransaction() {
		return transaction;
	}

	/** 0: frames carry the hub header, 1: bytes go raw to a printer that is not behind a hub. */
	public int getSelectCommandMode() {
		// Static on ConnectivityHandler, so one mode holds for every controller.
		return ConnectivityHandler.commandMode;
	}

	protected void setPrinterPageMode(boolean pageMode) {
		printerPageMode = pageMode;
	}

	/** Releases a waiting print job; printers override it. */
	public void countDown() {
	}

	public boolean isAsyncMode() {
		return asyncMode;
	}

	public void setAsyncMode(boolean mode) {
		asyncMode = mode;
	}

	public void setOutputID(int id) {
		outputID = id;
	}

	/**
	 * synchronized so concurrent jobs get distinct IDs; the pre-increment makes the first ID after
	 * setOutputID(0) equal 1, and past Integer.MAX_VALUE it wraps to negative.
	 */
	public synchronized int increateAndGetOutputID() {
		return ++outputID;
	}
}
