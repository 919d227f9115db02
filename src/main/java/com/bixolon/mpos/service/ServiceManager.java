/*
 * Holds the connection objects every controller uses and the facts learned from the devices,
 * reached through MPosControllerDevices.getServiceManager as ReaderRunnable does. Each getter
 * returns whatever was last set, or null until then. The printer width is derived from the stored
 * model reply: getModelName takes the name out of it and getMaxWidth reads the name's first digit.
 */
package com.bixolon.mpos.service;

import com.bixolon.mpos.connectivity.BluetoothService;
import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.connectivity.NetworkService;
import com.bixolon.mpos.connectivity.UsbService;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State shared by every controller: the link and its services, the queue that replies are read
 * from, the current process code and what is known of the printer and the display.
 */
public class ServiceManager {
	/** Width in dots of an image the customer display can store. */
	private static final int BCD_STORE_IMAGE_MAX_WIDTH = 160;

	private ConnectivityHandler mConnectivityHandler;
	private ConnectivityManager mConnectivityManager;
	private LinkedBlockingQueue<byte[]> mReaderQueue;
	/**
	 * volatile so a value set on one thread is seen at once by the others that read it.
	 */
	private volatile int mProcess = 1000;
	private String mPrinterModel;
	private String mCodepage;
	private BluetoothService mBluetoothService;
	private NetworkService mNetworkService;
	private UsbService mUsbService;

	public ConnectivityHandler getConnectivityHandler() {
		return mConnectivityHandler;
	}

	public ConnectivityManager getConnectivityManager() {
		return mConnectivityManager;
	}

	public void setConnectivity(ConnectivityHandler handler, ConnectivityManager manager) {
		mConnectivityHandler = handler;
		mConnectivityManager = manager;
	}

	public LinkedBlockingQueue<byte[]> getReaderQueue() {
		return mReaderQueue;
	}

	public void setReaderQueue(LinkedBlockingQueue<byte[]> queue) {
		mReaderQueue = queue;
	}

	public int getProcess() {
		return mProcess;
	}

	public void setProcess(int process) {
		mProcess = process;
	}

	/** Stores the printer's raw reply to the model query. */
	public void setPrinterModel(String model) {
		mPrinterModel = model;
	}

	/**
	 * The model name from a reply of the form 0x5F, name, 0x00; null when no such reply was
	 * stored.
	 */
	public String getModelName() {
		// A reply that does not begin with '_' (0x5F) counts as no model.
		if (mPrinterModel == null || !mPrinterModel.startsWith("_")) {
			return null;
		}
		// Without a NUL the name runs to the end of the reply; for example "_X-4\0" gives "X-4",
		// while "_ \0" trims to empty and gives null.
		int end = mPrinterModel.indexOf('\0');
		String name = mPrinterModel.substring(1, end < 0 ? mPrinterModel.length() : end).trim();
		return name.length() == 0 ? null : name;
	}

	/**
	 * The printer's widest line in dots (203 dpi): the first digit of the model number gives the
	 * paper width in inches, 2 for 384 dots and 4 for 832; any other model prints 576 dots.
	 */
	public int getMaxWidth() {
		// Only the first digit anywhere in the name counts: "X-210" gives 384, "Q-410" gives 832,
		// and a name with no digit, or no name at all, falls to 576.
		Matcher digit = Pattern.compile("\\d").matcher(getModelName() == null ? "" : getModelName());
		switch (digit.find() ? digit.group() : "") {
		case "2":
			return 384;
		case "4":
			return 832;
		default:
			return 576;
		}
	}

	public int getBCDStoreImageMaxWidth() {
		return BCD_STORE_IMAGE_MAX_WIDTH;
	}

	public String getCodepage() {
		return mCodepage;
	}

	public void setCodepage(String codepage) {
		mCodepage = codepage;
	}

	public BluetoothService getBluetoothService() {
		return mBluetoothService;
	}

	public void setBluetoothService(BluetoothService service) {
		mBluetoothService = service;
	}

	public NetworkService getNetworkService() {
		return mNetworkService;
	}

	public void setNetworkService(NetworkService service) {
		mNetworkService = service;
	}

	public UsbService getUSBService() {
		return mUsbService;
	}

	public void setUSBService(UsbService service) {
		mUsbService = service;
	}
}
