/*
 * Keeps static per-slot tables of device id, interface code, address and Android Handler, indexed
 * 0 to 255, and uses them both to frame outgoing data and to route incoming data. Outgoing
 * payloads pass through makeMPosCommand, which adds Command.HEADER, a device id and a two-byte
 * length when command mode is 0. Incoming reads go to getRealData, which rebuilds framed data
 * across reads using the fields capacity, tempRevBuf and revBuf. It then hands the result to the
 * service manager's reader queue and to the Handler registered at the frame's device id. Because
 * the tables and commandMode are static, every instance and subclass sees the same state.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.Devices;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ConnectivityHandler {
	// Debugging
    private static final String TAG = ConnectivityHandler.class.getSimpleName();
	
	/**
	 * Context and Handler given at construction; the subclass passes them on to the transport
	 * services it creates.
	 */
	protected Context mContext;
	protected Handler mHandler;
	
	/**
	 * 0 selects framed traffic with the layout built by makeMPosCommand; any other value sends and
	 * receives payloads unwrapped.
	 */
	public static int commandMode;
	public static int devID = 0;
	public static int connectListPos = 0;
	/**
	 * Parallel tables indexed by slot position; checkInvalidHandler fills one slot of each at the
	 * same position, so a registered slot stores its own index as device id. A position outside 0
	 * to 255 makes the array access throw.
	 */
	public static byte[]   connectListID = new byte[256];
	public static byte[]   connectListInterface = new byte[256];
	public static String[] connectListAddress = new String[256];
	public static Object[] connectListHandlerObj = new Object[256];
	public static ConnectivityHandler connectivityHandler;
	
	/**
	 * Builds the shared instance on the first call only; later calls ignore their arguments and
	 * return that same instance.
	 */
	public static ConnectivityHandler getInstance(Context context, Handler handler) {
        if (connectivityHandler == null) {
        	connectivityHandler = new ConnectivityHandler(context, handler);
        	for (int i=0;i<connectListID.length;i++) {
        	}
        }
        return connectivityHandler;
    }
	
	public ConnectivityHandler(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}
	
	public int getSelectCommandMode() {
		return commandMode;
	}
	
	public void selectCommandMode(int mode) {
		commandMode = mode;
	}

	/**
	 * The stored byte is widened to int with its sign, so an id above 127 comes back negative;
	 * setDeviceID keeps only the low eight bits.
	 */
	public int getDeviceID(int position) {
		return connectListID[position];
	}
	
	public void setDeviceID(int id, int position) {
		connectListID[position] = (byte) id;
	}

	public byte getInterface(int position) {
		return connectListInterface[position];
	}
	
	public void setInterface(int id, int position) {
		connectListInterface[position] = (byte) id;
	}

	public String getInterfaceAddress(int position) {
		return connectListAddress[position];
	}
	
	public void setInterfaceAddress(String address, int position) {
		connectListAddress[position] = address;
	}
	
	public Handler getHandler(int position) {
		return (Handler) connectListHandlerObj[position];
	}
	
	public void setHandler(Handler handler, int position) {
		connectListHandlerObj[position] = handler;
	}
	
	/**
	 * Returns 0 after storing mode, address, handler and device id at slot type and marking type
	 * in the connected list, or 1001 when nothing is stored. A slot with interface code 0 is
	 * claimed only if it has no address, holds a different handler and its device id is not
	 * already type. A slot with a nonzero interface code is overwritten only for type 10 to 19.
	 * Example: type 12 with interface 1 already stored is re-registered with the new values and
	 * returns 0.
	 */
	public long checkInvalidHandler(int type, int mode, String address, 
			Handler handler) {
		long result = 1001L;
		if (getInterface(type) == 0) {
			if (getInterfaceAddress(type) == null && getHandler(type) != handler) {
				if (getDeviceID(type) != type) {
					setInterface(mode, type);
					setInterfaceAddress(address, type);
					setHandler(handler, type);
					setDeviceID(type, type);
					MPosControllerDevices.getServiceManager().getConnectivityManager().setConnectedList(type, type);
					result = 0;
				}
			}
		} else {
			if (type >= 10 && type < 20) {
				setInterface(mode, type);
				setInterfaceAddress(address, type);
				setHandler(handler, type);
				setDeviceID(type, type);
				MPosControllerDevices.getServiceManager().getConnectivityManager().setConnectedList(type, type);
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Example with protocol 0 and a 300-byte buffer: the length bytes are 1 and 44 (1*256+44), and
	 * the frame is HEADER, the device id byte, 1, 44, then the 300 payload bytes. The length field
	 * holds 16 bits, so a payload of 65536 bytes or more wraps. Any other protocol returns a new
	 * array holding the payload alone.
	 */
	public byte[] makeMPosCommand(int deviceID, byte[] buffer, int protocol) {
		byte[] cmd = null;
		
		byte[] len = new byte[2];
		len[0] = (byte) (buffer.length/256);
		len[1] = (byte) (buffer.length%256);
		
		if (protocol == 0) {
			int cmdLen = Command.HEADER.length +
					1 +										// 1 byte (Device ID)
					(1+1) +									// 2 bytes (len[0], len[1])
					buffer.length;
			
			ByteBuffer bb = ByteBuffer.allocate(cmdLen);
			bb.put(Command.HEADER);
			bb.put((byte)deviceID);
			bb.put(len);						
			bb.put(buffer);

			cmd = bb.array();
		}
		else {	// Other protocols: data is sent without an MPOS header
			ByteBuffer bb = ByteBuffer.allocate(buffer.length);
			bb.put(buffer);

			cmd = bb.array();
		}
		
		return cmd;
	}

	/**
	 * Rebuild state kept between calls to getRealData: capacity is the payload length announced by
	 * the last header, and tempRevBuf gathers payload bytes until it reaches capacity. revBuf
	 * receives the completed payload, and revIdPos is the header's device id, which picks the
	 * target Handler.
	 */
	int capacity = 0;
	ByteBuffer revBuf = null;
	int revIdPos = 0;
    ByteBuffer tempRevBuf = null;
    
	 /** Get raw data from MPOS	 */
	public void getRealData(byte[] buffer, byte[] physicallyConnectedList) {
		// Header, device ID and two length bytes
		int headerLength = Command.HEADER.length + 1
				+ 2;
		
		int mode = getSelectCommandMode();
		if (mode == 0) {	// Frames carry the MPOS header, device ID and data length.
			// In framed mode, a read shorter than header plus id plus length is ignored entirely,
			// continuation chunks included.
			if (buffer.length >= headerLength) {
				if (buffer[0] == Command.HEADER[0] && 
		  	          buffer[1] == Command.HEADER[1] && 
		  	          buffer[2] == Command.HEADER[2] ) {
					
					// Reads a big-endian length from bytes 4 and 5, masked to unsigned, so 0x01
					// 0x2C gives 300. These fixed offsets, like the id at index 3, match
					// makeMPosCommand's layout when HEADER has three bytes.
					capacity = (buffer[4] & 0xff)*256 + (buffer[5] & 0xff);

					tempRevBuf = ByteBuffer.allocate(capacity); 
					revBuf = ByteBuffer.allocate(capacity); 
        			revIdPos = buffer[3] & 0xff;
        			
					// Copies at most capacity bytes after the header; bytes beyond the frame are
					// not kept. If the read ends early, the frame stays open for the continuation
					// branch below.
					for (int i = headerLength ; i < capacity + headerLength && i < buffer.length ; i++){
						tempRevBuf.put(buffer[i]);
					}
					
					// A frame is delivered here only when its whole payload arrived in this read.
					if(tempRevBuf.position() == capacity){

    		    		revBuf.put(tempRevBuf.array() );
						if(tempRevBuf != null){
							for(int i=0; i<tempRevBuf.capacity(); i++){
	    		    			tempRevBuf.put(i, (byte) 0xff);  // Clear buffer value
	    		    		}
	    		    		for(int i=0; i<tempRevBuf.capacity(); i++){
	    		    			tempRevBuf.put(i, (byte) 0x00); // Clear buffer value
	    		    		}
	    		    		System.gc();
	    		    		Runtime.getRuntime().gc();
						}
	    				Arrays.fill(buffer, (byte) 0xff);  // Clear buffer value
	    				Arrays.fill(buffer, (byte) 0x00);  // Clear buffer value
	    				System.gc();
	    				Runtime.getRuntime().gc();
						
	    				
	    				// Device ids 0x00 and 0xFF take the else branch below; any other id goes
	    				// to the reader queue for the listed process codes and to the Handler
	    				// registered at that id.
	    				if ((byte)revIdPos != (byte)0xff && (byte)revIdPos != (byte)0x00) {
							// Each delivery clears the reader queue before putting the frame, so
							// the queue holds only the newest payload. An interrupt while putting
							// is printed and that frame is not queued.
							if (MPosControllerDevices.mServiceManager.getProcess() == 1012) {
								ServiceManager serviceManager=MPosControllerDevices.getServiceManager();
								try {
									if(serviceManager.getReaderQueue()!=null){
										serviceManager.getReaderQueue().clear();
										serviceManager.getReaderQueue().put(revBuf.array());
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (MPosControllerDevices.mServiceManager.getProcess() == 102 || MPosControllerDevices.mServiceManager.getProcess() == 103) {
								ServiceManager serviceManager=MPosControllerDevices.getServiceManager();
								try {
									if(serviceManager.getReaderQueue()!=null){
										serviceManager.getReaderQueue().clear();
										serviceManager.getReaderQueue().put(revBuf.array());
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (MPosControllerDevices.mServiceManager.getProcess() == 202 || MPosControllerDevices.mServiceManager.getProcess() == 203) {
								ServiceManager serviceManager=MPosControllerDevices.getServiceManager();
								try {
									if(serviceManager.getReaderQueue()!=null){
										serviceManager.getReaderQueue().clear();
										serviceManager.getReaderQueue().put(revBuf.array());
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (getHandler(revIdPos) != null) {
								
								// Message what is 2, arg1 the payload length and obj the payload
								// array; frames for id 10 are also copied to the Handler at slot
								// 19.
								getHandler(revIdPos).obtainMessage(2, capacity, -1, revBuf.array()).sendToTarget();                                        										
								if (revIdPos == 10) {
									if (getHandler(19) != null) {
										getHandler(19).obtainMessage(2, capacity, -1, revBuf.array()).sendToTarget();
									}
								}

								ServiceManager serviceManager=MPosControllerDevices.getServiceManager();
								try {
									if(serviceManager.getReaderQueue()!=null){
										serviceManager.getReaderQueue().clear();
										serviceManager.getReaderQueue().put(revBuf.array());
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								
							}
							// With revBuf dropped, a later headerless read returns early until a
							// new header opens a frame.
							revBuf.clear();
							revBuf = null;
						}
		    			else
						{
							// For ids 0 and 0xFF under process 1016, every payload byte is taken
							// as a device id and marked in the physically connected list.
							if(MPosControllerDevices.mServiceManager.getProcess() == 1016)
							{
								for (int i=0; i<capacity; i++) {
									MPosControllerDevices.mServiceManager.getConnectivityManager().addPhysicallyconnectedList(revBuf.array()[i] & 0xFF);
								}
							}
							ServiceManager serviceManager=MPosControllerDevices.getServiceManager();
							try {
								if(serviceManager.getReaderQueue()!=null){
									serviceManager.getReaderQueue().clear();
									serviceManager.getReaderQueue().put(revBuf.array());
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (getHandler(revIdPos) != null) {
								getHandler(revIdPos).obtainMessage(2, capacity, -1, revBuf.array()).sendToTarget();
							}
						}
					}

				} else {
					/* Continuation of a frame that was split across reads.*/
					if (tempRevBuf == null || revBuf == null || !tempRevBuf.hasRemaining()) {
						return;
					}
					// A headerless read extends the open frame. Nothing happens if no frame is
					// open, revBuf was released or the payload is already full, and bytes past
					// capacity are not kept.
					for(int i=0; i<buffer.length && tempRevBuf.hasRemaining(); i++){
						tempRevBuf.put(buffer[i]);
					}
					
					if(tempRevBuf.position() == capacity){
    		    		revBuf.put(tempRevBuf.array() );
						if(tempRevBuf != null){
							for(int i=0; i<tempRevBuf.capacity(); i++){
	    		    			tempRevBuf.put(i, (byte) 0xff);  // Clear buffer value
	    		    		}
	    		    		for(int i=0; i<tempRevBuf.capacity(); i++){
	    		    			tempRevBuf.put(i, (byte) 0x00); // Clear buffer value
	    		    		}
	    		    		System.gc();
	    		    		Runtime.getRuntime().gc();
						}
	    				Arrays.fill(buffer, (byte) 0xff);  // Clear buffer value
	    				Arrays.fill(buffer, (byte) 0x00);  // Clear buffer value
	    				System.gc();
	    				Runtime.getRuntime().gc();
	    				
						// Same delivery as the header branch, except that the reader queue is
						// filled only when a Handler is registered at the frame's id.
						if (getHandler(revIdPos) != null) {
							getHandler(revIdPos).obtainMessage(2, capacity, -1, revBuf.array()).sendToTarget();
							if (revIdPos == 10 && getHandler(19) != null) {
								getHandler(19).obtainMessage(2, capacity, -1, revBuf.array()).sendToTarget();
							}
							
								
							ServiceManager serviceManager=MPosControllerDevices.getServiceManager();
							try {
								if(serviceManager.getReaderQueue()!=null){
									serviceManager.getReaderQueue().clear();
									serviceManager.getReaderQueue().put(revBuf.array());
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
						}
						revBuf.clear();
						revBuf = null;							
					}
					
					
				} 

			}// Invalid data 

		} else {	// Raw protocol: data arrives without an MPOS header
			
			// Raw reads have no header, so the target is chosen by the service manager's current
			// process code, and Handler sends use the slot numbered by Devices.DEVICE_10[0].
			// Process 104 passes the read buffer itself, with its length as arg1.
			if (MPosControllerDevices.mServiceManager.getProcess() == 104) {
				getHandler(Integer.parseInt(
				Devices.DEVICE_10[0]))
				.obtainMessage(2, buffer.length, -1, buffer)
				.sendToTarget();
			}
			
			else if (MPosControllerDevices.mServiceManager.getProcess() == 102
					|| MPosControllerDevices.mServiceManager.getProcess() == 103) {
				
				// These process codes copy the read into a fresh array and only feed the reader
				// queue.
				revBuf = ByteBuffer.allocate(buffer.length); 
    			revBuf.put(buffer);
				   
				ServiceManager serviceManager=MPosControllerDevices.getServiceManager();
				try {
					if(serviceManager.getReaderQueue()!=null){
						serviceManager.getReaderQueue().clear();
						serviceManager.getReaderQueue().put(revBuf.array());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				
			}

			else if (MPosControllerDevices.mServiceManager
					.getProcess() == 1012) {
				// Queued the same way, and then also sent to the DEVICE_10 Handler.
				revBuf = ByteBuffer.allocate(buffer.length);
				revBuf.put(buffer);

				ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
				try {
					if (serviceManager.getReaderQueue() != null) {
						serviceManager.getReaderQueue().clear();
						serviceManager.getReaderQueue().put(revBuf.array());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				getHandler(Integer.parseInt(
						Devices.DEVICE_10[0])).obtainMessage(2, capacity, -1, revBuf.array())
				.sendToTarget();
			}
			
			else if (MPosControllerDevices.mServiceManager.getProcess() 
					== 1015){
				revBuf = ByteBuffer.allocate(buffer.length); 
    			revBuf.put(buffer);
				   
				ServiceManager serviceManager=MPosControllerDevices.getServiceManager();
				try {
					if(serviceManager.getReaderQueue()!=null){
						serviceManager.getReaderQueue().clear();
						serviceManager.getReaderQueue().put(revBuf.array());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			
			else if (MPosControllerDevices.mServiceManager.getProcess() == 202 || MPosControllerDevices.mServiceManager.getProcess() == 203
					|| MPosControllerDevices.mServiceManager.getProcess() == 1030 || MPosControllerDevices.mServiceManager.getProcess() == 1031) {
				revBuf = ByteBuffer.allocate(buffer.length); 
    			revBuf.put(buffer);
				   
				ServiceManager serviceManager=MPosControllerDevices.getServiceManager();
				try {
					if(serviceManager.getReaderQueue()!=null){
						serviceManager.getReaderQueue().clear();
						serviceManager.getReaderQueue().put(revBuf.array());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			else {
				// Any other process code logs the last framed device id and sends the read buffer
				// unchanged to the DEVICE_10 Handler.
				Log.e(TAG, "revIdPos"+revIdPos);
				getHandler(Integer.parseInt(
						Devices.DEVICE_10[0])).obtainMessage(2, capacity, -1, buffer)
				.sendToTarget();
			}
		}
					
	}
}
