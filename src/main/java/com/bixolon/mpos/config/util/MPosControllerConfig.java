/*
 * Exposes configuration and firmware-update operations for an mPOS controller, all carried as
 * command bytes written through a shared ConnectivityManager. Most query methods follow the same
 * pattern: write a command on channel 0, wait up to 3000 ms for one reply on the service manager's
 * reader queue, then decode the bytes. Firmware downloads pick a transfer path from the device's
 * reported version and the file's leading bytes, and end by posting message 31 to mConfigHandler.
 * That handler puts a StatusUpdateEvent(2000) on the static eventQueue, which is handed to an
 * EventRunnable on a shared four-thread pool; status updates reach listeners through
 * MPosControllerConfigCallbacks. The static methods use mConnectivityManager, which is only set by
 * the constructor, so an instance must be created first.
 */
package com.bixolon.mpos.config.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DirectIOEvent;
import com.bixolon.mpos.event.ErrorEvent;
import com.bixolon.mpos.event.EventCallbacks;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.event.OutputCompleteEvent;
import com.bixolon.mpos.event.StatusUpdateEvent;
import com.bixolon.mpos.event.StatusUpdateListener;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;
import com.bixolon.mpos.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * All instances share the static connectivity manager, event queue, work queue and thread pool, so
 * a new instance changes what every other instance and the static methods use.
 */
public class MPosControllerConfig {
	public static String TAG = MPosControllerConfig.class.getName();

	/**
	 * Only the constructor assigns this field; until an instance exists it stays null, and the
	 * static command methods would fail on their first write.
	 */
	public static ConnectivityManager mConnectivityManager;
	/**
	 * Never assigned here, so shutdownThreadPool waits in 100 ms steps.
	 */
	private int timeout = 0;

	public MPosControllerConfig mPosControllerConfig;
	public ServiceManager mServiceManager;
	public ConnectivityHandler mConnectivityHandler;

	/**
	 * Created lazily by getThreadPoolExecutor and set back to null by shutdownThreadPool, so the
	 * next request builds a new pool.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;
	/**
	 * Receives events from mConfigHandler and is handed to each EventRunnable that executeRunnbles
	 * submits.
	 */
	protected static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	protected static final int MAXIMUN_POOL_SIZE = 4;
	/**
	 * Unbounded, so with core and maximum size both 4, runnables past the fourth wait here instead
	 * of being rejected.
	 */
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	private EventCallbacks eventCallbacks;

	/**
	 * Raw Vector guarded by synchronizing on itself in add, remove and fire.
	 */
	protected Vector statusUpdateListeners;

	public MPosControllerConfig() {
		mServiceManager = MPosControllerDevices.getServiceManager();
		mConnectivityHandler = mServiceManager.getConnectivityHandler();
		mConnectivityManager = mServiceManager.getConnectivityManager();

		// The same interface type, address and handler are registered for both index 0 and index
		// 255, so replies on either route reach mConfigHandler.
		mConnectivityHandler.setInterface(MPosControllerDevices.mInterfaceType, 0);
		mConnectivityHandler.setInterfaceAddress(MPosControllerDevices.mAddress, 0);
		mConnectivityHandler.setHandler(mConfigHandler, 0);

		mConnectivityHandler.setInterface(MPosControllerDevices.mInterfaceType, 255);
		mConnectivityHandler.setInterfaceAddress(MPosControllerDevices.mAddress, 255);
		mConnectivityHandler.setHandler(mConfigHandler, 255);

		// Each construction submits one more EventRunnable; with four pool threads, a fifth
		// instance's runnable waits in workQueue.
		executeRunnbles();
		statusUpdateListeners = new Vector();
	}

	/**
	 * Lazily builds and caches a second instance in this object's field; later calls on the same
	 * object return that cached one.
	 */
	public MPosControllerConfig getMPosControllerConfig() {
		if (mPosControllerConfig == null)
			mPosControllerConfig = new MPosControllerConfig();
		return mPosControllerConfig;
	}

	/**
	 * Handler(Callback) binds to the Looper of the thread that constructs this object, so that
	 * thread must have one, and callbacks run on it.
	 */
	private final Handler mConfigHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mConfigHandler.handleMessage(" + msg + ")");
			switch (msg.what) {
				case 1:

					break;
				case 2:
					byte[] mBufferdata = (byte[]) msg.obj;


					break;
				// Each download method posts this message after its last write, which turns
				// completion into a StatusUpdateEvent with code 2000 on the shared queue.
				case 31:
					// firmware update finished
					try {
						eventQueue.put(new StatusUpdateEvent(MPosControllerConfig.this, 2000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
			}
			return true;
		}
	});

	/**
	 * search Ble, Serial, USB devices available can be detected
	 *
	 * @return state of connected devices, state = NULL, no device
	 */
	public static int[] searchDevices() {
		int[] state = null;
		// for other interfaces
		if (MPosControllerDevices.mInterfaceType != 0) {
			// The process code is switched before the command and restored to 1000 at the end; the
			// 3000 ms sleep gives the switch time before the command goes out.
			MPosControllerDevices.getServiceManager().setProcess(1016);
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The reply is the first item on the reader queue within 3000 ms, so a call can block
			// for about six seconds in total.
			mConnectivityManager.write(0, Command.PNP_DISABLE);
			byte[] devicedata = null;
			try {
				//searching process keep in 3000 ms
				devicedata = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (devicedata != null) {
				state = new int[devicedata.length];
				for (int i = 0; i < devicedata.length; i++) {
					// Masking turns signed bytes into 0–255, e.g. byte -1 becomes 255.
					state[i] = devicedata[i] & 0xFF;
				}
			}
			// Clearing drops any extra replies so they are not taken as the answer to a later
			// command.
			MPosControllerDevices.getServiceManager().getReaderQueue().clear();
			MPosControllerDevices.getServiceManager().setProcess(1000);
		}
		return state;
	}

	/**
	 * Get custom device list for kinddevice
	 */
	public static String[] getCustomDevices(int kindOfCustomDevice) {
		String[] mList = null;
		// The caller's device-kind code is sent as one index byte, e.g. 30 becomes 2.
		int data = convertCmd(kindOfCustomDevice);
		ByteBuffer command = ByteBuffer.allocate(Command.GET_CUSTOM_DEVICE.length + 1);
		command.put(Command.GET_CUSTOM_DEVICE);
		command.put((byte) data);
		// Unlike getUSBDevices, this sleeps 3000 ms after writing and then polls for up to another
		// 3000 ms.
		mConnectivityManager.write(0, command.array());
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] devicedata = null;
		try {
			devicedata = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (devicedata != null) {
			// The reply is taken as a 2-byte prefix followed by 4-byte VID/PID pairs, e.g. 10
			// bytes give (10 - 2) / 4 = 2 entries.
			mList = new String[(devicedata.length - 2) / 4];
			String mData = Utility.toHexStringNoSpace(devicedata);
			int a = 0;
			// Starting at hex index 4 skips the 2-byte prefix; each pass consumes 8 hex
			// characters, e.g. for 20 characters i runs 4 → 12 → 20.
			for (int i = 4; i < mData.length(); ) {
				int mVidInt = Integer.parseInt(mData.substring(i, i += 4), 16);
				int mPidInt = Integer.parseInt(mData.substring(i, i += 4), 16);
				// The IDs are printed in hex, as addCustomDevice and delCustomDevice take them, e.g.
				// bytes 0x04 0xB8 become "04B8".
				mList[a] = String.format("%04X", mVidInt) + "&" + String.format("%04X", mPidInt);
				a++;
			}
		}

		return mList;
	}

	/**
	 * Add a custom device on kinddevice customdevices list
	 */
	public static long addCustomDevice(int kindOfCustomDevice, String vid, String pid) {
		// VID and PID must each be exactly four characters; otherwise 1004 is returned and nothing
		// is written.
		if (vid.length() != 0x04) {
			return 1004L;
		}
		if (pid.length() != 0x04) {
			return 1004L;
		}

		int kind = convertCmd(kindOfCustomDevice);
		// Each ID is split into two hex byte pairs, e.g. "04B8" gives 0x04 then 0xB8; non-hex
		// characters make parseInt throw NumberFormatException.
		byte[] vid_hex = new byte[]{(byte) Integer.parseInt(vid.substring(0, 2), 16),
				(byte) Integer.parseInt(vid.substring(2), 16)};
		byte[] pid_hex = new byte[]{(byte) Integer.parseInt(pid.substring(0, 2), 16),
				(byte) Integer.parseInt(pid.substring(2), 16)};

		// Command layout is the ADD prefix, one kind byte from convertCmd, two VID bytes and two
		// PID bytes.
		ByteBuffer command = ByteBuffer.allocate(Command.ADD_CUSTOM_DEVICE.length + 1 + 2 + 2);
		command.put(Command.ADD_CUSTOM_DEVICE);
		command.put((byte) kind);
		command.put(vid_hex);
		command.put(pid_hex);
		mConnectivityManager.write(0, command.array());

		// 0 only means the command was written; no reply is read.
		return 0L;
	}

	/**
	 * delete a custom device on kinddevice customdevices list
	 */
	public static long delCustomDevice(int kindOfCustomDevice, String vid, String pid) {
		if (vid.length() != 0x04) {
			return 1004L;
		}
		if (pid.length() != 0x04) {
			return 1004L;
		}

		int kind = convertCmd(kindOfCustomDevice);
		byte[] vid_hex = new byte[]{(byte) Integer.parseInt(vid.substring(0, 2), 16),
				(byte) Integer.parseInt(vid.substring(2), 16)};
		byte[] pid_hex = new byte[]{(byte) Integer.parseInt(pid.substring(0, 2), 16),
				(byte) Integer.parseInt(pid.substring(2), 16)};

		// Same layout as addCustomDevice, with the DEL prefix in front.
		ByteBuffer command = ByteBuffer.allocate(Command.DEL_CUSTOM_DEVICE.length + 1 + 2 + 2);
		command.put(Command.DEL_CUSTOM_DEVICE);
		command.put((byte) kind);
		command.put(vid_hex);
		command.put(pid_hex);
		mConnectivityManager.write(0, command.array());

		return 0L;
	}

	/**
	 * Remove all customdevices list
	 */
	public static long reInitCustomDeviceType() {
		// Sends the command and returns 0 without waiting for a reply.
		mConnectivityManager.write(0, Command.RE_INIT_CUSTOM_DEVICE);

		return 0L;
	}

	/**
	 * Get all devices list added on USB Host mode
	 */
	public static String[] getUSBDevices() {
		String[] mUSBDevicesList = null;
		// Polls right after the write, with no sleep first, and decodes the reply with the same
		// prefix-and-pairs layout as getCustomDevices.
		mConnectivityManager.write(0, Command.LIST_USB_ID);
		byte[] devicedata = null;
		try {
			//searching process keep in 3000 ms
			devicedata = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (devicedata != null) {
			mUSBDevicesList = new String[(devicedata.length - 2) / 4];
			String mData = Utility.toHexStringNoSpace(devicedata);

			int a = 0;
			for (int i = 4; i < mData.length(); ) {
				int mVidInt = Integer.parseInt(mData.substring(i, i += 4), 16);
				int mPidInt = Integer.parseInt(mData.substring(i, i += 4), 16);
				mUSBDevicesList[a] = String.format("%04X", mVidInt) + "&" + String.format("%04X", mPidInt);
				a++;
			}
		}
		return mUSBDevicesList;
	}

	/**
	 * Get a device which matched index from USB Host Devices List
	 */
	public static String getUSBDevice(int index) {
		String mUSBDevice = null;
		ByteBuffer command = ByteBuffer.allocate(Command.FIND_DEVICE_MATCH_USB_VID_PID.length + 1);
		command.put(Command.FIND_DEVICE_MATCH_USB_VID_PID);
		// The index is cast to one byte, so only its low 8 bits are sent, e.g. 256 is sent as 0.
		command.put((byte) index);

		mConnectivityManager.write(0, command.array());

		byte[] devicedata = null;
		try {
			devicedata = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (devicedata != null) {
			String mData = Utility.toHexStringNoSpace(devicedata);
			// Here the reply holds one pair with no prefix: its first four bytes are VID then PID.
			int mVidInt = Integer.parseInt(mData.substring(0, 4), 16);
			int mPidInt = Integer.parseInt(mData.substring(4, 8), 16);
			mUSBDevice = String.format("%04X", mVidInt) + "&" + String.format("%04X", mPidInt);
		}
		return mUSBDevice;
	}

	/**
	 * Downloads the firmware from the firmware file specified by filePath.
	 *
	 * @param filePath
	 *               - a file that contains the firmware
	 * @param isMpos
	 *               - true = mpos, false = printer
	 * @param printerMode
	 *               - printer selector sent with the bypass command
	 * @return result code, 0 on success
	 */
	public long downloadFirmware(String filePath, boolean isMpos, int printerMode) {
		long result = 0L;
		byte[] mFWData = getFWData(filePath);
		int mModelNumber;
		String mType;
		String mVersion;
		// 1) file length check.
		if (mFWData.length < 4) {
			return 1008L;
		}
		// 2) get Peer's information (model, type, version)
		String mFWVersion = getFWVersion(isMpos);
		// The mPOS version string needs at least 12 characters for the substrings below, the
		// printer one at least 9.
		if (mFWVersion == null || mFWVersion.length() < (isMpos ? 12 : 9)) {
			return 1005L;
		}
		if (isMpos == true) {
			// The model number joins characters 3–4 and 6–7 before parsing, e.g. "01" and "01"
			// give "0101", i.e. 101; non-digits there make parseInt throw.
			mType = mFWVersion.substring(3, 5) + mFWVersion.substring(6, 8);
			mModelNumber = Integer.parseInt(mType);
			mVersion = mFWVersion.substring(9, 12);

			// The mPOS path validates the file header against model and version before sending;
			// the printer path checks its own file signature.
			result = checkFWHeader(mFWData, mModelNumber, mVersion);
		} else {
			result = downloadPrinterFirmware(mFWData, printerMode);
		}

		return result;
	}

	private String getFWVersion(boolean isMpos) {
		String mVersion = null;
		byte[] devicedata = null;
		// Clearing first keeps a stale reply from being taken as the version.
		MPosControllerDevices.getServiceManager().getReaderQueue().clear();

		if (isMpos) {
			mConnectivityManager.write(0, Command.MPOS_ID_FIRMWARE_VERSION);
		} else {
			mConnectivityManager.write(10, CommandPrinter.PRINTER_ID_FIRMWARE_VERSION);
		}

		try {
			//searching process keep in 3000 ms
			devicedata = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (devicedata != null && devicedata.length > 0) {
			if (isMpos) {
				// An mPOS reply counts only if its first byte equals the first byte of the
				// request; a printer reply is taken as it is.
				if (devicedata[0] == Command.MPOS_ID_FIRMWARE_VERSION[0]) {
					mVersion = new String(devicedata);
				}
			} else {
				mVersion = new String(devicedata);
			}
		}

		return mVersion;
	}

	private byte[] getFWData(String filePath) {
		byte[] mReturn = null;
		File file = new File(filePath);
		InputStream mInputStream = null;
		try {
			mInputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (mInputStream == null) {
			return new byte[0];
		}
		int mLength = 0;
		try {
			// The whole file is read in one call, sized by available().
			mLength = mInputStream.available();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				mInputStream.close();
			} catch (IOException e1) {
			}
		}
		mReturn = new byte[mLength];
		try {
			mInputStream.read(mReturn);
			mInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				mInputStream.close();
			} catch (IOException e1) {
			}
		}
		return mReturn;
	}

	private long checkFWHeader(byte[] mData, int mModel, String mVersion) {
		// 1) header check
		if (mData.length < 5) {
			return 1008L;
		}
		// For BGT models, model 101 with version "BRI" accepts only the BFS header; model 101 with
		// another version and models below 101 accept only the FLS header; models 102 and up
		// accept only BFS.
		if (mServiceManager.getModelName().indexOf("BGT") >= 0) {
			if (mModel == 101) {
				if (mVersion.equals("BRI")) {
					if ((mData[0] == Command.HEADER_FW[0]) && (mData[1] == Command.HEADER_FW[1])
							&& (mData[2] == Command.HEADER_FW[2]) && (mData[3] == Command.HEADER_FW[3])
							&& (mData[4] == Command.HEADER_FW[4])) {
						// error : file header(fls) and version(bri) dont match
						return 1023L;
					} else if ((mData[0] == Command.HEADER_FW_BFS[0]) && (mData[1] == Command.HEADER_FW_BFS[1])
							&& (mData[2] == Command.HEADER_FW_BFS[2]) && (mData[3] == Command.HEADER_FW_BFS[3])
							&& (mData[4] == Command.HEADER_FW_BFS[4])) {
						// file header(bfs) and device version(bri) : pass
						return downloadFirmwareforBGT100PBFS(mData);
					} else {
						// file header(error)
						return 1026L;
					}

				} else {
					if ((mData[0] == Command.HEADER_FW[0]) && (mData[1] == Command.HEADER_FW[1])
							&& (mData[2] == Command.HEADER_FW[2]) && (mData[3] == Command.HEADER_FW[3])
							&& (mData[4] == Command.HEADER_FW[4])) {
						// file header(fls) and device version(not bri) : pass
						return downloadFirmwareforBGT100PFLS(mData);
					} else {
						// error : file header(bfs) and version(not bri) dont
						// match
						return 1024L;
					}
				}
			} else if (mModel >= 102) {
				if ((mData[0] == Command.HEADER_FW[0]) && (mData[1] == Command.HEADER_FW[1])
						&& (mData[2] == Command.HEADER_FW[2]) && (mData[3] == Command.HEADER_FW[3])
						&& (mData[4] == Command.HEADER_FW[4])) {
					// error : file header(fls) and version(ble) dont match
					return 1025L;
				} else if ((mData[0] == Command.HEADER_FW_BFS[0]) && (mData[1] == Command.HEADER_FW_BFS[1])
						&& (mData[2] == Command.HEADER_FW_BFS[2]) && (mData[3] == Command.HEADER_FW_BFS[3])
						&& (mData[4] == Command.HEADER_FW_BFS[4])) {
					// file header(bfs) and device version(ble) : pass
					return downloadFirmwareforBGT100PBFS(mData);
				}
			} else {
				if ((mData[0] == Command.HEADER_FW[0]) && (mData[1] == Command.HEADER_FW[1])
						&& (mData[2] == Command.HEADER_FW[2]) && (mData[3] == Command.HEADER_FW[3])
						&& (mData[4] == Command.HEADER_FW[4])) {
					// file header(fls) and device version(fls) : pass
					return downloadFirmwareforBGT100PFLS(mData);
				} else if ((mData[0] == Command.HEADER_FW_BFS[0]) && (mData[1] == Command.HEADER_FW_BFS[1])
						&& (mData[2] == Command.HEADER_FW_BFS[2]) && (mData[3] == Command.HEADER_FW_BFS[3])
						&& (mData[4] == Command.HEADER_FW_BFS[4])) {
					// error : file header(bfs) and version(fls) dont match
					return 1025L;
				}
			}
		} else {
			// Other models accept only the BFS header; anything else ends with 1026.
			if ((mData[0] == Command.HEADER_FW_BFS[0]) && (mData[1] == Command.HEADER_FW_BFS[1])
					&& (mData[2] == Command.HEADER_FW_BFS[2]) && (mData[3] == Command.HEADER_FW_BFS[3])
					&& (mData[4] == Command.HEADER_FW_BFS[4])) {
				return downloadFirmwareforBGT100PBFS(mData);
			}
		}

		// Also reached when a BGT model of 102 or more, or below 101, matches neither header.
		return 1026L;
	}

	// start downloading
	private long downloadFirmwareforBGT100PFLS(byte[] mData) {
		byte[] ref_FWData = mData;
		// Transfer starts right after the FLS header; each block is an 11-byte header whose first
		// four bytes give the data size, followed by that many data bytes.
		int FWDataStartAddress = Command.HEADER_FW.length + 0;
		if (ref_FWData.length - FWDataStartAddress < 11) {
			return 1008L;
		}
		// The block count is read once, from byte 10 of the first block header.
		int FWDataBlockNumber = ref_FWData[FWDataStartAddress + 10] & 0xFF;

		// Calculate the Data Block Size at the FW File
		for (int k = 0; k < FWDataBlockNumber; k++) {
			if (ref_FWData.length - FWDataStartAddress < 11) {
				return 1008L;
			}
			// Cal Current Write Size
			int WriteCurrentSize =
					((int)ref_FWData[FWDataStartAddress + 0] & 0xFF) * 0x1000000 + ((int)ref_FWData[FWDataStartAddress + 1]
							& 0xFF) * 0x10000 + ((int)ref_FWData[FWDataStartAddress + 2] & 0xFF) * 0x100
							+ ((int)ref_FWData[FWDataStartAddress + 3] & 0xFF);
			// Size is big-endian, e.g. 00 00 01 00 gives 256, so the block spans 267 bytes; a top
			// byte of 0x80 or more overflows int to a negative value and is rejected, as is a size
			// past the end of the file.
			if (WriteCurrentSize < 0 || WriteCurrentSize > ref_FWData.length - FWDataStartAddress - 11) {
				return 1008L;
			}

			// block = 11 byte block header followed by the block data
			int FWDataEndAddress = FWDataStartAddress + 11 + WriteCurrentSize;

			ByteBuffer sendData = ByteBuffer.allocate(11 + WriteCurrentSize);
			for (int v = FWDataStartAddress; v < FWDataEndAddress; v++) {
				sendData.put(ref_FWData[v]);
			}

			// The FLS header goes out once, before the first block only.
			if (k == 0)
				mConnectivityManager.write(Command.HEADER_FW, true);

			mConnectivityManager.write(sendData.array(), true);

			try {
				// The thread blocks 60 seconds after every block, so a download takes at least
				// blocks × 60 s.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Update the FW File Data START Address for NEXT
			FWDataStartAddress = FWDataEndAddress;
		}

		// Posted only after all blocks were sent; an early 1008 return posts nothing.
		mConfigHandler.obtainMessage(31).sendToTarget();
		return 0L;
	}

	private long downloadFirmwareforBGT100PBFS(byte[] mData) {
		byte[] mFileFlag = new byte[1];
		byte[] mFileVersion = new byte[2];
		byte[] mFileChecksum = new byte[4];
		byte[] mFWVersion = new byte[32];
		byte[] mReserved = new byte[256];
		int headerlen = Command.HEADER_FW_BFS.length;
		// The BFS layout needs the header plus 1 + 2 + 4 + 32 + 256 = 295 bytes of fixed fields
		// before the loops below index into them.
		if (mData.length < headerlen + mFileFlag.length + mFileVersion.length + mFileChecksum.length
				+ mFWVersion.length + mReserved.length) {
			return 1008L;
		}
		int index = 0;
		index += headerlen;
		for (int i = 0; i < mFileFlag.length; i++) {
			mFileFlag[i] = mData[index];
			index++;
		}
		for (int i = 0; i < mFileVersion.length; i++) {
			mFileVersion[i] = mData[index];
			index++;
		}
		for (int i = 0; i < mFileChecksum.length; i++) {
			mFileChecksum[i] = mData[index];
			index++;
		}
		for (int i = 0; i < mFWVersion.length; i++) {
			mFWVersion[i] = mData[index];
			index++;
		}
		for (int i = 0; i < mReserved.length; i++) {
			mReserved[i] = mData[index];
			index++;
		}
		// The whole file, header included, goes out in one write, followed by a fixed 20-second
		// wait.
		mConnectivityManager.write(mData, true);
		try {
			Thread.sleep(20000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mConfigHandler.obtainMessage(31).sendToTarget();
		return 0L;
	}

	private long downloadPrinterFirmware(byte[] mFWData, int printerMode) {
		// The file's first six bytes must equal this fixed signature, or 1026 is returned.
		byte[] mDataSurePrinter = new byte[]{0x08, (byte) 0x23, 0x6d, 0x50, 0x4f, 0x53};
		byte[] mData = mFWData;
		if (mData.length < mDataSurePrinter.length) {
			return 1026L;
		}
		if ((mData[0] == mDataSurePrinter[0]) && (mData[1] == mDataSurePrinter[1]) && (mData[2] == mDataSurePrinter[2])
				&& (mData[3] == mDataSurePrinter[3]) && (mData[4] == mDataSurePrinter[4])
				&& (mData[5] == mDataSurePrinter[5])) {
			// The firmware is framed by bypass-on (carrying printerMode as one byte) and
			// bypass-off, written in that order.
			ByteBuffer bypassSetCmd = ByteBuffer.allocate(Command.PRINTER_BYPASS_ON.length + 1);
			bypassSetCmd.put(Command.PRINTER_BYPASS_ON);
			bypassSetCmd.put((byte) printerMode);
			mConnectivityManager.write(bypassSetCmd.array(), true);

			ByteBuffer fwData = ByteBuffer.allocate(mData.length);
			fwData.put(mData);
			mConnectivityManager.write(fwData.array(), true);

			ByteBuffer bypassDoneCmd = ByteBuffer.allocate(Command.PRINTER_BYPASS_OFF.length);
			bypassDoneCmd.put(Command.PRINTER_BYPASS_OFF);
			mConnectivityManager.write(bypassDoneCmd.array(), true);

			mConfigHandler.obtainMessage(31).sendToTarget();
			return 0L;
		}
		return 1026L;
	}

	public void executeRunnbles() {
		if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}

		// The callbacks object is built once per instance, before the runnable is submitted.
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		if (threadPoolExecutor == null) {
			// Core and maximum size are equal, so the pool never grows past four threads and the
			// zero keep-alive has no effect.
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS,
					workQueue);
		}
		return threadPoolExecutor;
	}

	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
			// shutdownNow interrupts running runnables; the loop then waits until termination, and
			// an interrupt ends the wait early.
			threadPoolExecutor.shutdownNow();
			try {
				while (!threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) ;
			} catch (InterruptedException e) {
			} finally {
				// Reset even after an interrupted wait, so the next getThreadPoolExecutor starts a
				// fresh pool.
				threadPoolExecutor = null;
			}
		}
		// Both queues are static, so this drops pending events and runnables for every instance.
		eventQueue.clear();
		workQueue.clear();
	}

	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}

	/**
	 * Subclasses can override this to supply their own callbacks; executeRunnbles calls it once.
	 */
	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerConfigCallbacks();
	}

	protected class MPosControllerConfigCallbacks implements EventCallbacks {
		public MPosControllerConfigCallbacks() {
		}

		public MPosControllerConfig getEventSource() {
			return MPosControllerConfig.this;
		}

		@Override
		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			// Listeners run in registration order while the lock is held, so add or remove calls
			// from other threads wait until dispatch ends.
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {

					((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);
				}
			}
		}

		/**
		 * Only status updates reach listeners; the other event kinds are accepted and dropped.
		 */
		@Override
		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
		}

		@Override
		public void fireDataEvent(DataEvent e) {
		}

		@Override
		public void fireDirectIOEvent(DirectIOEvent e) {
		}

		@Override
		public void fireErrorEvent(ErrorEvent e) {
		}
	}

	public void addStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			// Duplicates are allowed, so a listener added twice is notified twice.
			statusUpdateListeners.addElement(l);
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			// Removes only the first matching entry.
			statusUpdateListeners.removeElement(l);
		}
	}

	/**
	 * Maps device-kind codes 10, 1, 30, 40, 60, 70, 80, 110, 120 and 130 to indexes 0–9; any other
	 * code gives 0, the same as 10.
	 */
	private static int convertCmd(int deviceType) {
		int data = 0;
		switch (deviceType) {
			case 10:
				data = 0;
				break;

			case 1:
				data = 1;
				break;

			case 30:
				data = 2;
				break;

			case 40:
				data = 3;
				break;

			case 60:
				data = 4;
				break;

			case 70:
				data = 5;
				break;

			case 80:
				data = 6;
				break;

			case 110:
				data = 7;
				break;
			case 120:
				data = 8;
				break;
			case 130:
				data = 9;
				break;
		}
		return data;
	}
}
