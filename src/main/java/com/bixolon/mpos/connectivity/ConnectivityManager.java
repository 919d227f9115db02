/*
 * Adds transport ownership to the slot tables: it creates the Bluetooth, network and USB services
 * and registers each with the service manager. It routes writes and disconnects to one of them by
 * the interface code stored for a slot. Writes find a slot by its Handler, frame the data through
 * makeMPosCommand and pass it to the matching service, while reads go straight to getRealData. Two
 * more static byte tables record device ids seen physically and ids marked connected, each indexed
 * by the id itself.
 */
package com.bixolon.mpos.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.bixolon.mpos.MPosControllerDevices;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectivityManager extends ConnectivityHandler {
    // Debugging
    private static final String TAG = ConnectivityManager.class.getSimpleName();
    
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The Bluetooth and network services are static, so one of each is shared by all instances;
	 * the USB service belongs to the instance.
	 */
	private static BluetoothService mBluetoothService = null;
	private BroadcastThread mBroadcastThread;
	private String mAddress;
	private static NetworkService mNetworkService = null;
    private UsbService mUsbService = null;
    
    /**
     * Indexed by device id: a slot holds its own id when present and 0 when absent, so id 0 can
     * never be recorded. The count below is kept by add, del and init rather than by scanning.
     */
    public static byte physicallyConnectedList[] = new byte[256];
    public static int physicallyConnectedListCNT=0;
    public static byte connectedDeviceList[] = new byte[256];
    

	public int getPhysicallyconnectedList(int position) {
		return physicallyConnectedList[position] & 0xFF;
	}

	/**
	 * An id already present is ignored, so duplicates do not raise the count. Example: adding 12
	 * twice leaves slot 12 holding 12 and the count raised by one.
	 */
	public void addPhysicallyconnectedList(int deviceID) {
		if (physicallyConnectedList[deviceID] == 0) {
			physicallyConnectedList[deviceID] = (byte) deviceID;
			setCntPhysicallyconnectedList();
		}
	}
	/**
	 * Clears the slot and lowers the count, stopping at zero.
	 */
	public void delPhysicallyconnectedList(int deviceID) {
			physicallyConnectedList[deviceID] = 0;
			if (physicallyConnectedListCNT > 0) {
				physicallyConnectedListCNT--;
			}
	}
	public void setCntPhysicallyconnectedList() {
		physicallyConnectedListCNT++;
	}
	public int getCntPhysicallyconnectedList() {
		return physicallyConnectedListCNT;
	}
	public void initCntPhysicallyconnectedList() {
		physicallyConnectedListCNT = 0;
	}

	/**
	 * Counts nonzero slots by scanning all 256 entries.
	 */
	public int getConnectedListCnt() {
		int count = 0;
		for (int i=0; i<connectedDeviceList.length; i++) {
			if (connectedDeviceList[i] != 0) {
				count++;
			}
		}
		
		return count;
	}

	public void setConnectedList(int deviceID) {
		connectedDeviceList[deviceID] = (byte) deviceID;
	}

	public void setConnectedList(int id, int position) {
		connectedDeviceList[position] = (byte) id;
	}

	public byte[] getConnectedList() {
		return connectedDeviceList;
	}

	public ConnectivityManager(Context context, Handler handler) {
		super(context, handler);
	}
	
	
    /**
     * Returns 1022 when there is no Bluetooth adapter or it is disabled; otherwise returns 0
     * without waiting for the connection. An existing Bluetooth service is reused, and a new one
     * is registered with the service manager.
     */
    public long connect (String address, LinkedBlockingQueue queue){
		long result = 0L;
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if( mBluetoothAdapter == null ){
			result = 1022L;

		} else if(!mBluetoothAdapter.isEnabled()) {
			result = 1022L;
		}else {
			if (mBluetoothService == null) {
				mBluetoothService = new BluetoothService(mContext, mHandler, queue);
				MPosControllerDevices.getServiceManager().setBluetoothService(mBluetoothService);
			}
			
			if (mBluetoothService != null) {
				connectDevice(address, false);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Always stops and replaces any existing network service, so only the latest network
	 * connection is kept. The address is saved for getMacAddress.
	 */
	public void connect (String address, int port, int mode, LinkedBlockingQueue queue) {
		if(mNetworkService != null){
			mNetworkService.stop();
			mNetworkService = null;
		}
		
		mNetworkService = new NetworkService(mContext, mHandler, queue);
		MPosControllerDevices.getServiceManager().setNetworkService(mNetworkService);

		mAddress = address;
		mNetworkService.connect(address, port, mode);
	}
	
	/**
	 * Creates the USB service once and calls connect on every call; exceptions from connect are
	 * printed, not thrown.
	 */
	public void connect(LinkedBlockingQueue queue) {
		if(mUsbService == null){
			mUsbService = new UsbService(mContext, mHandler, queue);
			MPosControllerDevices.getServiceManager().setUSBService(mUsbService);
		}
		if(mUsbService!=null){
			try {
				mUsbService.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Finds the first slot holding this Handler, falling back to slot 0 when none matches. It
	 * stops the service that the slot's interface code selects (4 Bluetooth, 1 network, 16 USB)
	 * and clears that slot's Handler; the other slot data and the connected lists stay as they
	 * were.
	 */
	public void disconnect(Handler handler) {
		int position = 0;
		for (int i=0; i<connectedDeviceList.length; i++) {
			if (super.getHandler(i) == handler ) {
				position = i;
				break;
			}
		}
		byte id = getInterface(position);
		switch (id) {
		case 4:
			if(mBluetoothService != null){
				mBluetoothService.stop();
				mBluetoothService = null;
			}
			break;
		case 1:
			if(mNetworkService != null){
				mNetworkService.stop();
				mNetworkService = null;
			}
			break;
		case 16:
			if (mUsbService != null) {
				mUsbService.stop();
				mUsbService = null;
			}
			break;
		
		default:
			break;
		}
		
		super.setHandler(null, position);
	
    }
	
    /**
     * Returns early when the adapter is missing or disabled; otherwise it examines bonded devices
     * whose address begins with one of the fixed prefixes.
     */
    public void findBluetooth() {
	
	    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Make sure the device has bluetooth
		if (mBluetoothAdapter == null) {
			return;
		}
		
		if (!mBluetoothAdapter.isEnabled()) {
			return;
		}

		Set<BluetoothDevice> pairedBluetoothDevice = mBluetoothAdapter.getBondedDevices();
		Set<BluetoothDevice> bixolonBluetoothDevice = new HashSet<BluetoothDevice>();
		
		if (pairedBluetoothDevice.size() > 0) {
		    for (BluetoothDevice device : pairedBluetoothDevice) {
		    	String address = device.getAddress();
		        if (address.startsWith("00:06") 
		    			|| address.startsWith("00:19") 
		    			|| address.startsWith("74:F0")
						|| address.startsWith("00:10")
		    			|| address.startsWith("00:15")) {
		        	bixolonBluetoothDevice.add(device);
		        }
		    }
		}
		
		if (bixolonBluetoothDevice.size() > 0) {
			String[] btPrinter = new String[bixolonBluetoothDevice.size()];
			int i = 0;
			
			for (BluetoothDevice device : bixolonBluetoothDevice) {
				btPrinter[i] = device.getName() + " " + device.getAddress();
				i++;
			}
		}

	}
    
	/**
	 * With no address, asks the Bluetooth service to connect to every bonded device matching the
	 * prefixes, one after another; otherwise connects to the given address in upper case. Always
	 * returns 0, and it needs mBluetoothAdapter and mBluetoothService set, as connect ensures
	 * before calling.
	 */
	private long connectDevice(String address, boolean secure){
		if (address == null ){
			Set<BluetoothDevice> pairedBluetoothDevice = mBluetoothAdapter.getBondedDevices();
			
			if (pairedBluetoothDevice.size() > 0) {
			    for (BluetoothDevice device : pairedBluetoothDevice) {
			    	String deviceAddress = device.getAddress();
			        if (deviceAddress.startsWith("00:06") 
			        		|| deviceAddress.startsWith("00:19") 
			        		|| deviceAddress.startsWith("74:F0")
							|| deviceAddress.startsWith("00:10")
			        		|| deviceAddress.startsWith("00:15")) {
			        	mBluetoothService.connect(device, secure);
			        }
			    }
			}
		} else {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address.toUpperCase(Locale.getDefault()));
			mBluetoothService.connect(device, secure);
		}
		
		return 0L;
	}
	
	/**
	 * Signals any running broadcast thread to stop through its mStop flag without waiting for it,
	 * then starts a new one on the given port.
	 */
	public void findNetworkPrinters(int port) {
		if(mBroadcastThread != null){
			mBroadcastThread.mStop = true;
			mBroadcastThread = null;
		}
		
		mBroadcastThread = new BroadcastThread(mContext, mHandler, port);
        mBroadcastThread.start();
	}

	/**
	 * Looks up the hardware address for the last network connection address in the kernel ARP
	 * table. Each line starts with the IP address, and splitting on runs of spaces makes column 3
	 * the hardware address. Returns null when no network connect has happened, the file is
	 * missing, a read fails or no line matches.
	 */
	public String getMacAddress(){
		if(mAddress == null){
			return mAddress;
		}
		
		FileReader fr = null;
		try {
			fr = new FileReader("/proc/net/arp");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
		BufferedReader br = new BufferedReader(fr);
		
		String line;
		try {
			while( (line = br.readLine()) != null){
				if( line.startsWith(mAddress + " ") ){
					String parts[] = line.split("[ ]+");
					return parts[3];
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally{
			try {
				br.close();
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * Finds the slot whose Handler is this instance's Handler, defaulting to slot 0, and wraps the
	 * data unless autoMode is true. It sends the result through the service for that slot's
	 * interface code, and an unknown code sends nothing.
	 */
	public void write(byte[] data, boolean autoMode) {
		int position = 0;
		if (data == null) return;
				
		for (int i=0; i<connectedDeviceList.length; i++) {
			if (mHandler == super.getHandler(i)) {
				position = i;
				break;
			}
		}
		
		if ( autoMode == false) {
			data = makeMPosCommand(getDeviceID(position), data, getSelectCommandMode());
		}
			
		byte id = getInterface(position);
		switch (id) {
		case 4:
			if (mBluetoothService != null) {
				mBluetoothService.write(data);
			}
			break;
		case 1:
			if(mNetworkService != null){
				mNetworkService.write(data);
			}
			break;
		case 16:
			if (mUsbService != null) {
				mUsbService.write(data);
			}
			break;
		}
	}

	/**
	 * Works like the previous write but is keyed by the given Handler and always framed, and
	 * interface code 2 also goes to the network service.
	 */
	public void write(byte[] data, Handler handler) {
		int position = 0;
		if (data == null) return;
		
		for (int i=0; i<connectedDeviceList.length; i++) {
			if (handler == super.getHandler(i)) {
				position = i;
				break;
			}
		}

		data = makeMPosCommand(getDeviceID(position), data, getSelectCommandMode());
			
		byte id = getInterface(position);
		switch (id) {
		case 4:
			if (mBluetoothService != null) {
				mBluetoothService.write(data);
			}
			break;
		case 1:
		case 2:
			if(mNetworkService != null){
				mNetworkService.write(data);
			}
			break;
		case 16:
			if (mUsbService != null) {
				mUsbService.write(data);
			}
			break;
		}
	}

	/**
	 * Uses position directly as both the slot and the frame's device id, and takes the services
	 * from the service manager instead of this instance's fields.
	 */
	public void write(int position, byte[] data) {
		if (data == null) return;
		
		data = makeMPosCommand(position, data, getSelectCommandMode());
			
		byte id = getInterface(position);
		switch (id) {
		case 4:
			if ( MPosControllerDevices.getServiceManager().getBluetoothService() != null) {
				MPosControllerDevices.getServiceManager().getBluetoothService().write(data);
			}
			break;
		case 1:
			if( MPosControllerDevices.getServiceManager().getNetworkService() != null) {
				MPosControllerDevices.getServiceManager().getNetworkService().write(data);
			}
			break;
		case 16:
			if (MPosControllerDevices.getServiceManager().getUSBService() != null) {
				MPosControllerDevices.getServiceManager().getUSBService().write(data);
			}
			break;
		}
	}
	
	/**
	 * Passes along the static physically connected table, which getRealData updates through the
	 * service manager's connectivity manager.
	 */
	public void read(byte[] data) {
		getRealData(data, physicallyConnectedList);
	}
	
}
