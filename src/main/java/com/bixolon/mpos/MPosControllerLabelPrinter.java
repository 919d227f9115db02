package com.bixolon.mpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.event.DataEvent;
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
import com.bixolon.mpos.print.BitmapManager;
import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.print.RunLengthEncoding;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;
import com.bixolon.mpos.services.runnable.PrintLabelRunnable;
import com.bixolon.mpos.utility.CommandPrinter;
import com.bixolon.mpos.utility.Devices;
import com.bixolon.mpos.utility.Utility;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class provides methods necessary for printing on a label printer.
 */
public class MPosControllerLabelPrinter extends MPosControllerDevices {
	private static final String TAG = "BixolonmPOSLabelPrinter";

	/**
	 * Static, so shared by every instance of this class.
	 */
	protected static int codepage;
	protected static int encoding;

	private int internationalChar = 0;

	public long nRet = 0;
	public int mDevID = 0;
	public boolean isConnected = false;

	private int timeout = 0;
	CountDownTimer mCountDownTimer = null;

	private boolean asyncMode;
	/**
	 * Latches waiting for countDown, released oldest first.
	 */
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	protected volatile int outputID;

	/** Thread pool running the input, print and event runnables. **/
	private static ThreadPoolExecutor threadPoolExecutor;

	/** @hide */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();

	/**
	 * Queue of incoming print jobs.
	 * 
	 * @see com.bixolon.mpos.service.PrintJob
	 */
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();

	/**
	 * The queue where jobs are placed to be processed in the
	 * background thread.
	 */
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Queue of print jobs handed from the input runnable to the print runnable.
	 * 
	 * @see com.bixolon.mpos.service.PrintJob
	 */
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();

	/**
	 * Queue of output IDs of finished transactions.
	 */
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	/**
	 * The number of the maximum thread pool.
	 */
	protected final static int MAXIMUN_POOL_SIZE = 4;

	/**
	 * Handles connectivity messages: posts a status update event when the
	 * device becomes valid or invalid, and starts the worker runnables on
	 * a successful connection.
	 * 
	 * @see com.bixolon.mpos.event.StatusUpdateEvent
	 */
	private final Handler mLabelHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mLabelHandler.handleMessage(" + msg + ")");
			switch (msg.what) {
			case 1: {
				// arg1 1000 acts only while connected. The flag is cleared first, so a repeated
				// 1000 message queues no second 2000 status event.
				if(msg.arg1 == 1000&&isConnected){
					isConnected = false;
					try {
						eventQueue.put(new StatusUpdateEvent(MPosControllerLabelPrinter.this, 2000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// arg1 1002 finishes an open. With no device ID chosen, the service is closed and
				// a 1000 message is posted. closeService has already cleared isConnected, so that
				// message queues no event. Otherwise the worker runnables are started before
				// isConnected is set, and a 2001 status event is queued.
				if(msg.arg1 == 1002){
					if( mDevID== 0)	{
						closeService(0);
						mLabelHandler.obtainMessage(1, 1000, 0).sendToTarget();
					}else{
						executeRunnbles();
						isConnected = true;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerLabelPrinter.this, 2001));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
				break;
			case 2:
				byte[] byteCode = (byte[]) msg.obj;
				mServiceManager.getProcess();
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run after this callback, as
			// android.os.Handler does for a callback that reports the message unhandled.
			return false;
		}
	});

	@Override
	public long selectInterface(int port, String identify) {
		return super.selectInterface(port, identify);
	}

	@Override
	public int getCurrentDeviceID() {
		// 0 until an open has chosen a device.
		return mDevID;
	}

	@Override
	public long setTimeout(int timeout) {
		// The base class's result is discarded; this always returns 0.
		super.setTimeout(timeout);
		return 0L;
	}

	/**
	 * Open a connection to the first free label printer found.
	 * 
	 * @param context
	 *          An object used in the caller whose current state of the application
	 * @return Result Code
	 *         <ul>
	 *         <li><code>Success : 0L (zero)</code></li>
	 *         <li><code>Already an existing connection is opened : 1L</code></li>
	 *         </ul>
	 */
	public long openService(Context context) {
		// A 0 result does not yet mean connected. isConnected is set only when mLabelHandler
		// handles the 1002 message posted below, and that runs on the handler's Looper thread. If
		// openService is called on that same thread, every draw or set call made before control
		// returns to the Looper gets 1006. Other results: 1 when already connected, the base
		// class's nonzero result as is, 1005 when nothing is physically connected and
		// searchDevices finds nothing, 1001 when mInterfaceType is 0, and 1006 when no free device
		// is found or checkInvalidHandler rejects it.
		nRet = 0L;
		if (isConnected) {
			nRet = 1L;
		} else {
			nRet = super.openService(context, mLabelHandler);
			if (nRet != 0L) {
				return nRet;
			}
			mServiceManager.setReaderQueue(readQueue);
			
			if (getSelectCommandMode() == 1) {
				// In this command mode the device ID is the first entry of Devices.DEVICE_10
				// parsed as an int. The result of checkInvalidHandler is not looked at, so this
				// branch always reports 0.
				mDevID = Integer.parseInt(Devices.DEVICE_10[0]);
				mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler);
				mLabelHandler.obtainMessage(1, 1002, 0).sendToTarget();
				nRet = 0L;
			} else {	
				try {
					// Blocks the calling thread for 2 s so the connectivity manager can register
					// physically connected devices before the list is counted.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
					int[] tempArray = MPosControllerConfig.searchDevices();
					if (tempArray != null && tempArray.length > 0) {
						ByteBuffer discoverList = ByteBuffer.allocate(tempArray.length);
						for (int i = 0; i < tempArray.length; i++) {
							discoverList.put((byte) tempArray[i]);
						}
						byte[] byteCode = discoverList.array();

					} else {
						nRet = 1005L;
						closeService(0);

					}
				}
				
				if (mServiceManager != null) {
					if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() != 0) {
						if (mInterfaceType != 0) {
							// Takes the first slot in 1..9 that is physically connected but not
							// yet in the connected list, so each open claims a different device.
							// Slot 0 is never tried.
							for (int i = 1; i < 10; i++) {
								if (mConnectivityManager.getPhysicallyconnectedList(i) != 0) {
									if (mConnectivityManager.getConnectedList()[i] == 0) {
										mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
										break;
									}
								}
							}
							if (mDevID != 0) {
								if (mConnectivityHandler
										.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler) == 0L) {
									mLabelHandler.obtainMessage(1, 1002, 0).sendToTarget();
									nRet = 0L;
								} else {
									nRet = 1006L;
									// closeService clears the interface, address and handler
									// registered for mDevID before 1006 is returned.
									closeService(0);
								}
							} else {
								nRet = 1006L;
								closeService(0);
							}
						} else {
							nRet = 1001L;
							closeService(0);
						}
					}
				}
			}
		}
		return nRet;
	}

	/**
	 * Open a connection to a specific device.
	 * 
	 * @param hDevice
	 *          The specific device to open.
	 * @param context
	 *          An object used in the caller whose current state of the application
	 * @return Result Code
	 */
	public long openService(int hDevice, Context context) {
		// Same flow as openService(Context), but only slot hDevice is tried. hDevice is used
		// directly as an index into getConnectedList().
		nRet = 0L;
		if (isConnected) {
			nRet = 1L;
		} else {
			nRet = super.openService(context, mLabelHandler);
			if (nRet != 0L) {
				return nRet;
			}
			mServiceManager.setReaderQueue(readQueue);

			if (getSelectCommandMode() == 1) {
				mDevID = Integer.parseInt(Devices.DEVICE_10[0]);
				mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler);
				mLabelHandler.obtainMessage(1, 1002, 0).sendToTarget();
				nRet = 0L;
			} else {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
					int[] tempArray = MPosControllerConfig.searchDevices();
					if (tempArray != null && tempArray.length > 0) {
						ByteBuffer discoverList = ByteBuffer.allocate(tempArray.length);
						for (int i = 0; i < tempArray.length; i++) {
							discoverList.put((byte) tempArray[i]);
						}
						byte[] byteCode = discoverList.array();

					} else {
						nRet = 1005L;
						closeService(0);

					}
				}
				
				if (mServiceManager != null) {
					if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() != 0) {
						if (mInterfaceType == 0) {
							nRet = 1001L;
							closeService(0);
						} else {
							if (mConnectivityManager.getPhysicallyconnectedList(hDevice) != 0) {
								if (mConnectivityManager.getConnectedList()[hDevice] == 0) {
									mDevID = mConnectivityManager.getPhysicallyconnectedList(hDevice);
								}
							}
							if (mDevID != 0) {
								if (mConnectivityHandler
										.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler) == 0L) {
									mLabelHandler.obtainMessage(1, 1002, 0).sendToTarget();
									nRet = 0L;
								} else {
									nRet = 1006L;
									closeService(0);
								}
							} else {
								nRet = 1006L;
								closeService(0);
							}
						}
					}
				}
			}
		}
		return nRet;
	}

	/**
	 * Close the connection and release the device.
	 * 
	 * @param timeout
	 *          Not used; the timeout configured in this object is passed on.
	 * @return Result Code
	 */
	@Override
	public long closeService(int timeout) {
		// isConnected is cleared first, so calls made during the close get 1006. The connectivity
		// manager keeps a connected list for several device slots, and it is disconnected only
		// when none remain.
		isConnected = false;
		if (mConnectivityManager != null)	{
			mConnectivityManager.setConnectedList(0, mDevID);
			if (mConnectivityManager.getConnectedListCnt() == 0) {
				mConnectivityManager.disconnect(mLabelHandler);
			}

			// These resets are keyed by mDevID, so they clear only this printer's slot, and none
			// when it holds no device. mDevID is then forgotten.
			if (mDevID != 0) {
				mConnectivityHandler.setInterface(0, mDevID);
				mConnectivityHandler.setInterfaceAddress(null, mDevID);
				mConnectivityHandler.setHandler(null, mDevID);
				mConnectivityManager.setDeviceID(0, mDevID);
			}
			mDevID = 0;
		}
		super.closeService(this.timeout);
		return 0L;
	}

	/**
	 * Check the connection status.
	 * 
	 * @return <code>true</code> if connected, otherwise <code>false</code>
	 */
	@Override
	public boolean isOpen() {
		return isConnected;
	}

	/**
	 * Gets the ID of the device in use.
	 * 
	 * @return Device ID of the current target device
	 */
	public long getDeviceId() {
		// Equal to mDevID widened to long; the string round trip changes nothing.
		return Long.parseLong(Integer.toString(mDevID));
	}

	/**
	 * Send raw data directly to the device.
	 * 
	 * @param data
	 *          A byte array of Direct IO Data.
	 * @return Result Code, 1006 if not connected
	 */
	@Override
	public long directIO(byte[] data) {
		long result = 0L;
		if (isConnected) {
			// Points the base class at this printer's device before sending.
			setCurrentDeviceID(mDevID);
			result = super.directIO(data);
		} else {
			result = 1006L;
		}
		return result;
	}
	
	/**
	 * Set the read mode of the target device.
	 * 
	 * @param mode
	 *          Read mode
	 * @return Result Code
	 */
	@Override
	public long setReadMode(int mode) {
		// Points the base class at this printer's device first. This runs even when not connected.
		setCurrentDeviceID(mDevID);
		return super.setReadMode(mode);
	}

	/**
	 * Gets the currently set transaction mode of the target device.
	 * 
	 * @return Transaction mode
	 */
	@Override
	public long getTransaction() {
		return super.getTransaction();
	}

	/**
	 * Set transaction mode of the target device.
	 * 
	 * @param transctionStatus
	 *          The value of the transaction mode you want to set 
	 *          <ul>
	 *          <li><code>ENABLED : 1</code></li>
	 *          <li><code>DISABLED : 0</code></li>
	 *          </ul>
	 */
	@Override
	public long setTransaction(int transctionStatus) {
		return super.setTransaction(transctionStatus);
	}

	/**
	 * Sends the printer initialize command.
	 * 
	 * @return Result Code
	 */
	public long initializePrinter() {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			// Commands are ASCII text followed by CommandPrinter.TERMINATER. A 0 result only means
			// the bytes were handed to write; no reply is awaited. 1000 is returned when the
			// service manager or its connectivity manager is missing.
			ByteBuffer commandBuffer = ByteBuffer.allocate("@".getBytes().length
					+ CommandPrinter.TERMINATER.getBytes().length);
			commandBuffer.put("@".getBytes());
			commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
			mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Sends the printer information command.
	 * 
	 * @param data
	 *          Not used.
	 * @return Result Code
	 */
	public long printerInformation(byte[] data) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			ByteBuffer commandBuffer = ByteBuffer.allocate("PI".getBytes().length
					+ CommandPrinter.TERMINATER.getBytes().length);
			commandBuffer.put("PI".getBytes());
			commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
			mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Sends the clear buffer command.
	 * 
	 * @param data
	 *          Not used.
	 * @return Result Code
	 */
	public long bufferClear(byte[] data) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			ByteBuffer commandBuffer = ByteBuffer.allocate("CB".getBytes().length
					+ CommandPrinter.TERMINATER.getBytes().length);
			commandBuffer.put("CB".getBytes());
			commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
			mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Store code page and international character.
	 * 
	 * @param codepage
	 *          Code page.
	 * @param internationalize
	 *          International character.
	 */
	public long setCharacterset(int codepage, int internationalize) {
		long result = 0L;
		if (isConnected) {
			// Only stores the values; nothing is sent to the printer. codepage is static and so
			// shared by every instance, while internationalChar belongs to this instance.
			MPosControllerLabelPrinter.codepage = codepage;
			internationalChar = internationalize;
			result = 0L;
		} else {
			result = 1006L;
		}

		return result;
	}

	/**
	 * Get character code.
	 * 
	 * @return The stored code page
	 */
	public int getCharacterset() {
		return codepage;
	}

	/**
	 * Get international character.
	 * 
	 * @return The stored international character
	 */
	public int getInternationalChar() {
		return internationalChar;
	}

	/**
	 * Set text encoding.
	 * 
	 * @param encodingValue
	 *          Encoding used for text data.
	 * @return Result Code
	 */
	public long setTextEncoding(int encodingValue) {
		long result = 0L;
		if (isConnected) {
			// encoding is static and every draw method reads it through FontAttribute, so a change
			// here affects text from all instances.
			MPosControllerLabelPrinter.encoding = encodingValue;
			result = 0L;
		} else {
			result = 1006L;
		}
		return result;
	}

	/**
	 * Get text encoding.
	 * 
	 * @return The stored encoding
	 */
	public int getTextEncoding() {
		return encoding;
	}

	/**
	 * Draw text using a printer built-in font.
	 * 
	 * @param data
	 *          Specifies the text to be the printing object.
	 * @param x
	 *          X position of logical place where draw text.
	 * @param y
	 *          Y position of logical place where draw text.
	 * @param fontId
	 *          ID for printer internal font.
	 * @param width
	 *          Width of the text. (1~6)
	 * @param height
	 *          Height of the text. (1~6)
	 * @param space
	 *          space of text.
	 * @param direction
	 *          Rotation direction of the printed character. (0~3)
	 * @param isHighlight
	 *          is normal text or highlight text
	 * @param isBold
	 *          is set bold
	 * @param alignment
	 *          Alignment of text.
	 * @return Result Code
	 */
	public long drawTextDeviceFont(String data, int x, int y, int fontId,
			int width, int height, int space, int direction,
			boolean isHighlight, boolean isBold, int alignment) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			// Values outside these ranges send nothing and still return 0, the same as success.
			if (data != null && data.length() > 0 && width >= 1 && width <= 6 && height >= 1
					&& height <= 6 && direction >= 0 && direction <= 3) {
				int byteLength = 0;

				// The sum must cover every put below. ByteBuffer.allocate is fixed-size, so a put
				// past the end throws BufferOverflowException, and array() sends any unused bytes
				// as zeros. The lone 1 is the raw fontId byte, and "R" and "B" stand for the
				// one-letter highlight and bold flags. Example: x 10, y 20, fontId '0', width 1,
				// height 1, space 0, direction 0, no flags, alignment 0 and text "AB" give
				// "T10,20,0,1,1,0,0,N,N,F,'AB'", which is 27 bytes plus the terminator.
				byteLength = "T".getBytes().length
						+ Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length
						+ ",".getBytes().length
						+ 1 
						+ ",".getBytes().length
						+ Integer.toString(width).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(height).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(space).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(direction).getBytes().length
						+ ",".getBytes().length
						+ "R".getBytes().length
						+ ",".getBytes().length
						+ "B".getBytes().length
						+ ",".getBytes().length
						+ "'".getBytes().length
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				if (alignment == 0 
						|| alignment == 1 
						|| alignment == 2) {

					// Two bytes: the alignment letter and the comma after it.
					byteLength += 2;
				}

				// one byte for the sign prefix of the space value
				if (space != 0) {
					byteLength += 1;
				}

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("T".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				// fontId is written as one raw byte, not as decimal text: 48 sends the character
				// '0', while 0 sends a zero byte.
				commandBuffer.put((byte) fontId);
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(width).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(height).getBytes());
				commandBuffer.put(",".getBytes());

				if (space > 0) {
					commandBuffer.put((byte) 'C');
				} else if (space < 0) {
					commandBuffer.put((byte) 'E');
				}

				// Integer.toString keeps the minus sign, so space -2 goes out as "E-2" and space 3
				// as "C3".
				commandBuffer.put(Integer.toString(space).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(direction).getBytes());
				commandBuffer.put(",".getBytes());

				if (isHighlight) {
					commandBuffer.put("R".getBytes());
				} else {
					commandBuffer.put("N".getBytes());
				}
				commandBuffer.put(",".getBytes());

				if (isBold) {
					commandBuffer.put("B".getBytes());
				} else {
					commandBuffer.put("N".getBytes());
				}

				commandBuffer.put(",".getBytes());

				// Device-font alignment maps 0 to F, 1 to L and 2 to R. The vector-font command
				// maps these numbers differently.
				switch (alignment) {
				case 0:
					commandBuffer.put("F".getBytes());
					break;

				case 1:
					commandBuffer.put("L".getBytes());
					break;

				case 2:
					commandBuffer.put("R".getBytes());
					break;
				}

				if (alignment == 0 || alignment == 1 || alignment == 2) {
					commandBuffer.put(",".getBytes());
				}
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw text using a printer vector font.
	 * 
	 * @param data
	 *          Specifies the text to be the printing object.
	 * @param x
	 *          X position of logical place where draw text.
	 * @param y
	 *          Y position of logical place where draw text.
	 * @param fontId
	 *          ID for printer internal font.
	 * @param width
	 *          Width of the text.
	 * @param height
	 *          Height of the text.
	 * @param space
	 *          space of text.
	 * @param direction
	 *          Rotation direction of the printed character. (0~3)
	 * @param isHighlight
	 *          isNormal text or Highlight text
	 * @param isBold
	 *          isBold
	 * @param isItalic
	 *          isItalic
	 * @param isInverse
	 *          isInverse
	 * @param alignment
	 *          alignment of text.
	 * @return Result Code
	 */
	public long drawTextVectorFont(String data, int x, int y, int fontId,
			int width, int height, int space, int direction, boolean isHighlight,
			boolean isBold, boolean isItalic, boolean isInverse, int alignment) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			if (data != null && data.length() > 0 && direction >= 0 && direction <= 3) {
				int byteLength = 0;

				// Recount the bytes put below when changing any field. The fixed terms of this sum
				// do not pair one-to-one with those puts, and the total must still cover all of
				// them.
				byteLength = "V".getBytes().length 
						+ Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length
						+ ",".getBytes().length 
						+ 1 
						+ ",".getBytes().length
						+ Integer.toString(width).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(height).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(space).getBytes().length 
						+ ",".getBytes().length
						+ "B".getBytes().length 
						+ ",".getBytes().length
						+ "R".getBytes().length 
						+ ",".getBytes().length
						+ "I".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(0).getBytes().length 
						+ ",".getBytes().length 
						+ 1
						+ ",".getBytes().length 
						+ "'".getBytes().length
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				if (alignment == 0 || alignment == 1
						|| alignment == 2) {
					byteLength += 2;
				}

				// one byte for the sign prefix of the space value
				if (space != 0) {
					byteLength += 1;
				}

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("V".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				// Raw fontId byte, as in drawTextDeviceFont.
				commandBuffer.put((byte) fontId);
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(width).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(height).getBytes());
				commandBuffer.put(",".getBytes());

				if (space > 0) {
					commandBuffer.put((byte) 'C');
				} else if (space < 0) {
					commandBuffer.put((byte) 'E');
				}

				commandBuffer.put(Integer.toString(space).getBytes());
				commandBuffer.put(",".getBytes());

				// Flag order here is bold, highlight, italic. The device-font command sends
				// highlight before bold.
				if (isBold) {
					commandBuffer.put("B".getBytes());
				} else {
					commandBuffer.put("N".getBytes());
				}
				commandBuffer.put(",".getBytes());

				if (isHighlight) {
					commandBuffer.put("R".getBytes());
				} else {
					commandBuffer.put("N".getBytes());
				}
				commandBuffer.put(",".getBytes());

				if (isItalic) {
					commandBuffer.put("I".getBytes());
				} else {
					commandBuffer.put("N".getBytes());
				}
				commandBuffer.put(",".getBytes());

				commandBuffer.put(Integer.toString(direction).getBytes());
				commandBuffer.put(",".getBytes());

				// Vector-font alignment maps 0 to L, 1 to R and 2 to C.
				switch (alignment) {
				case 0:
					commandBuffer.put("L".getBytes());
					break;

				case 1:
					commandBuffer.put("R".getBytes());
					break;

				case 2:
					commandBuffer.put("C".getBytes());
					break;
				}

				if (alignment == 0 || alignment == 1 || alignment == 2) {
					commandBuffer.put(",".getBytes());
				}
				// Inverse goes out as the character '1' or '0'.
				commandBuffer.put(isInverse ? (byte) 0x31 : (byte) 0x30);
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw a linear barcode.
	 * 
	 * @param data
	 *          Specifies the linear barcode data to be the printing object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param widthNarrowUnit
	 *          Width of narrow unit. (0~16)
	 * @param heightBarcode
	 *          Second barcode parameter.
	 * @param hriFont
	 *          Third barcode parameter.
	 * @param hriDirection
	 *          Fourth barcode parameter.
	 * @param typeBarcode
	 *          Barcode parameter. (0~8)
	 * @param checkDigit
	 *          Optional parameter, sent only if in range. (0~20)
	 * @param hriPosition
	 *          Barcode parameter. (0~3)
	 * @return Result Code
	 */
	public long drawBarcode1D(String data, int x, int y,
			int widthNarrowUnit, int heightBarcode, int hriFont,
			int hriDirection, int typeBarcode, int checkDigit, int hriPosition) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			if (data != null && data.length() > 0 && widthNarrowUnit >= 0
					&& widthNarrowUnit <= 16 && hriPosition >= 0 && hriPosition <= 3
					&& typeBarcode >= 0 && typeBarcode <= 8) {

				int byteLength = 0;

				byteLength = "B1".getBytes().length
						+ Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(widthNarrowUnit).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(heightBarcode).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(hriFont).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(hriDirection).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(hriPosition).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(typeBarcode).getBytes().length
						+ ",".getBytes().length
						+ "'".getBytes().length
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				// A checkDigit outside 0..20 drops the field and its comma entirely, so the
				// printer sees one field fewer rather than an empty one.
				if (checkDigit >= 0 && checkDigit <= 20) {
					byteLength += Integer.toString(checkDigit).getBytes().length
							+ ",".getBytes().length;
				}

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				// On the wire hriPosition comes before typeBarcode, the reverse of the parameter
				// order.
				commandBuffer.put("B1".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(widthNarrowUnit).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(heightBarcode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(hriFont).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(hriDirection).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(hriPosition).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(typeBarcode).getBytes());
				commandBuffer.put(",".getBytes());

				if (checkDigit >= 0 && checkDigit <= 20) {
					commandBuffer.put(Integer.toString(checkDigit).getBytes());
					commandBuffer.put(",".getBytes());
				}

				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw two-dimensional barcode (MaxiCode).
	 * 
	 * @param data
	 *          Specifies the two-dimensional barcode data to be the printing
	 *          object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param curMode
	 *          MaxiCode mode (0, 2, 3 or 4).
	 * @return Result Code
	 */
	public long drawBarcodeMaxiCode(String data, int x, int y,
			int curMode) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			// Only modes 0, 2, 3 and 4 pass. Mode 1 or any other value sends nothing and returns
			// 0.
			if (data != null && data.length() > 0
					&& (curMode == 0 || curMode == 2 || curMode == 3 || curMode == 4)) {
				int byteLength = 0;

				byteLength = "B2".getBytes().length
						+ Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length
						+ ",".getBytes().length
						+ "M".getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(curMode).getBytes().length
						+ ",".getBytes().length 
						+ "'".getBytes().length
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B2".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("M".getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(curMode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw two-dimensional barcode (PDF417).
	 * 
	 * @param data
	 *          Specifies the two-dimensional barcode data to be the printing
	 *          object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param column
	 *          (3~90)
	 * @param row
	 *          (1~30)
	 * @param recLevel
	 *          (0~8)
	 * @param options
	 *          (0~2)
	 * @param macro
	 *          (0 or 1)
	 * @param widthNarrowUnit
	 *          (0~1)
	 * @param heightBarcode
	 *          (2~9)
	 * @param heightRow
	 *          (4~99)
	 * @param curMode
	 *          (0~3)
	 * @return Result Code
	 */
	public long drawBarcodePDF417(String data, int x, int y,
			int column, int row, int recLevel, int options,
			int macro, int widthNarrowUnit, int heightBarcode,
			int heightRow, int curMode) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);

			// Every parameter is range-checked. A single miss sends nothing and returns 0.
			if (data != null && data.length() > 0 && column >= 3 && column <= 90
					&& row >= 1 && row <= 30 && recLevel >= 0 && recLevel <= 8 && options >= 0
					&& options <= 2 && (macro == 0 || macro == 1) && widthNarrowUnit >= 0
					&& widthNarrowUnit <= 1 && heightBarcode >= 2 && heightBarcode <= 9
					&& heightRow >= 4 && heightRow <= 99 && curMode >= 0 && curMode <= 3) {
				int byteLength = 0;

				byteLength = "B2".getBytes().length
						+ Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length
						+ ",".getBytes().length
						+ "P".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(column).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(row).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(recLevel).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(options).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(macro).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(widthNarrowUnit).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(heightBarcode).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(heightRow).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(curMode).getBytes().length
						+ ",".getBytes().length
						+ "'".getBytes().length
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B2".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("P".getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(column).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(row).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(recLevel).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(options).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(macro).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(widthNarrowUnit).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(heightBarcode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(heightRow).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(curMode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw two-dimensional barcode (QR Code).
	 * 
	 * @param data
	 *          Specifies the two-dimensional barcode data to be the printing
	 *          object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param size
	 *          Specifies the element width. (1~4)
	 * @param model
	 *          Specifies the barcode model (1 or 2).
	 * @param levelRec
	 *          Specifies the level of the correction ('L', 'M', 'Q' or 'H').
	 * @param mask
	 *          Specifies the masking pattern. (0~3)
	 * @return Result Code
	 */
	public long drawBarcodeQRCode(String data, int x, int y, int size,
			int model, int levelRec, int mask) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			if (data != null && data.length() > 0 && model >= 1 && model <= 2 && (levelRec == 'L' || levelRec == 'M'
					|| levelRec == 'Q' || levelRec == 'H')
					&& size >= 1 && size <= 4 && mask >= 0 && mask <= 3) {
				int byteLength = 0;

				byteLength = "B2".getBytes().length
						+ Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length
						+ ",".getBytes().length
						+ "Q".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(model).getBytes().length 
						+ ",".getBytes().length
						+ 1
						+ ",".getBytes().length
						+ Integer.toString(size).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(mask).getBytes().length 
						+ ",".getBytes().length
						+ "'".getBytes().length
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B2".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("Q".getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(model).getBytes());
				commandBuffer.put(",".getBytes());
				// levelRec goes out as its single character, such as 'M', not as a number. It is
				// the 1 in the length sum.
				commandBuffer.put((byte) levelRec);
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(size).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(mask).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw two-dimensional barcode (Data Matrix).
	 * 
	 * @param data
	 *          Specifies the two-dimensional data to be the printing object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param numCol
	 *          (1~4)
	 * @param isColor
	 *          true sends 'R', false sends 'N'.
	 * @param qrCodeMode
	 *          (0~3)
	 * @return Result Code
	 */
	public long drawBarcodeDataMatrix(String data,
			int x, int y, int numCol, boolean isColor,
			int qrCodeMode) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			if (data != null && data.length() > 0 && numCol >= 1 && numCol <= 4
					&& qrCodeMode >= 0 && qrCodeMode <= 3) {
				int byteLength = 0;

				byteLength = "B2".getBytes().length
						+ Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length
						+ ",".getBytes().length 
						+ "D".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(numCol).getBytes().length
						+ ",".getBytes().length 
						+ "R".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(qrCodeMode).getBytes().length
						+ ",".getBytes().length 
						+ "'".getBytes().length
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B2".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("D".getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(numCol).getBytes());
				commandBuffer.put(",".getBytes());

				// The sum counts one byte here, whichever letter is sent.
				if (isColor) {
					commandBuffer.put("R".getBytes());
				} else {
					commandBuffer.put("N".getBytes());
				}

				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(qrCodeMode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw two-dimensional barcode (Aztec).
	 * 
	 * @param data
	 *          Specifies the two-dimensional data to be the printing object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param cMode
	 *          (1~10)
	 * @param Mode
	 *          (0 or 1)
	 * @param formatId
	 *          (0~99, 101~104, 201~204, 300)
	 * @param qrCodeMode
	 *          (0 or 1)
	 * @param wordNumber
	 *          (1~26)
	 * @param numData
	 *          Text of 1 to 24 characters.
	 * @param maskPattern
	 *          (0~3)
	 * @return Result Code
	 */
	public long drawBarcodeAztec(String data, int x,
			int y, int cMode, int Mode, int formatId,
			int qrCodeMode, int wordNumber, String numData,
			int maskPattern) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			// numData is read before any check, so a null numData throws NullPointerException.
			int numLen = numData.length();

			if (data != null && data.length() > 0 && cMode >= 1 && cMode <= 10 && Mode >= 0
					&& Mode <= 1 && ((formatId >= 0 && formatId <= 99)
					|| (formatId >= 101 && formatId <= 104) || (formatId >= 201 && formatId <= 204)
					|| (formatId == 300 && qrCodeMode >= 0 && qrCodeMode <= 1 && wordNumber >= 1
							&& wordNumber <= 26 && numLen >= 1 && numLen <= 24 && maskPattern >= 0 && maskPattern <= 3))) {
				int byteLength = 0;

				byteLength = "B2".getBytes().length
						+ Integer.toString(x).getBytes().length 
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length 
						+ ",".getBytes().length 
						+ "A".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(cMode).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(Mode).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(formatId).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(qrCodeMode).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(wordNumber).getBytes().length 
						+ ",".getBytes().length 
						+ numData.getBytes().length 
						+ ",".getBytes().length 
						+ Integer.toString(maskPattern).getBytes().length 
						+ ",".getBytes().length
						+ "'".getBytes().length 
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B2".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("A".getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(cMode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(Mode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(formatId).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(qrCodeMode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(wordNumber).getBytes());
				commandBuffer.put(",".getBytes());
				// numData is encoded with String.getBytes(), the platform default charset, not the
				// configured text encoding. The sum uses the same byte count.
				commandBuffer.put(numData.getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(maskPattern).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw two-dimensional barcode (Code 49).
	 * 
	 * @param data
	 *          Specifies the two-dimensional data to be the printing object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param rowRatio
	 *          First barcode parameter.
	 * @param colRatio
	 *          Second barcode parameter.
	 * @param wideness
	 *          Third barcode parameter.
	 * @param position
	 *          (0~2)
	 * @param margin
	 *          (0~7)
	 * @param align
	 *          (0~3)
	 * @return Result Code
	 */
	public long drawBarcodeCode49(String data, int x, int y,
			int rowRatio, int colRatio, int wideness,
			int position, int margin, int align) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			if (data != null && data.length() > 0 && position >= 0 && position <= 2
					&& margin >= 0 && margin <= 7 && align >= 0 && align <= 3) {
				int byteLength = 0;

				byteLength = "B2".getBytes().length
						+ Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length
						+ ",".getBytes().length
						+ "F".getBytes().length 
						+ ",".getBytes().length 
						+ Integer.toString(rowRatio).getBytes().length 
						+ ",".getBytes().length 
						+ Integer.toString(colRatio).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(wideness).getBytes().length 
						+ ",".getBytes().length 
						+ Integer.toString(position).getBytes().length 
						+ ",".getBytes().length 
						+ Integer.toString(margin).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(align).getBytes().length 
						+ ",".getBytes().length 
						+ "'".getBytes().length 
						+ commandText.length
						+ "'".getBytes().length 
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B2".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("F".getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(rowRatio).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(colRatio).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(wideness).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(position).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(margin).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(align).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw two-dimensional barcode (Coda Block).
	 * 
	 * @param data
	 *          Specifies the two-dimensional data to be the printing object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param barSize
	 *          First barcode parameter.
	 * @param hriMode
	 *          Second barcode parameter.
	 * @param linkFlag
	 *          Third barcode parameter.
	 * @param hriPosition
	 *          (0~1)
	 * @param hriSize
	 *          (2~62)
	 * @param hriAlign
	 *          'A', 'E' or 'F'.
	 * @param numData
	 *          1~18 when hriAlign is 'A', 2~4 when it is 'E' or 'F'.
	 * @param charDisplay
	 *          Must be 0.
	 * @return Result Code
	 */
	public long drawBarcodeCodaBlock(String data, int x, int y,
			int barSize, int hriMode, int linkFlag, int hriPosition,
			int hriSize, int hriAlign, int numData, int charDisplay) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			boolean checkHRIAlign = true;

			if (data != null && data.length() > 0 && hriPosition >= 0 && hriPosition <= 1
					&& hriSize >= 2 && hriSize <= 62 && (hriAlign == 'A' || hriAlign == 'E' || hriAlign == 'F')
					&& charDisplay == 0) {
				// The allowed numData range depends on hriAlign: 1..18 for 'A', 2..4 for 'E' and
				// 'F'. A miss sends nothing and returns 0.
				if (hriAlign == 'A') {
					if (!(numData >= 1 && numData <= 18)) {
						checkHRIAlign = false;
					}
				} else if (hriAlign == 'E' || hriAlign == 'F') {
					if (!(numData >= 2 && numData <= 4)) {
						checkHRIAlign = false;
					}
				}

				if (checkHRIAlign) {
					int byteLength = 0;

					byteLength = "B2".getBytes().length
							+ Integer.toString(x).getBytes().length 
							+ ",".getBytes().length
							+ Integer.toString(y).getBytes().length
							+ ",".getBytes().length 
							+ "C".getBytes().length 
							+ ",".getBytes().length
							+ Integer.toString(barSize).getBytes().length 
							+ ",".getBytes().length 
							+ Integer.toString(hriMode).getBytes().length
							+ ",".getBytes().length 
							+ Integer.toString(linkFlag).getBytes().length 
							+ ",".getBytes().length
							+ Integer.toString(hriPosition).getBytes().length 
							+ ",".getBytes().length 
							+ Integer.toString(hriSize).getBytes().length
							+ ",".getBytes().length 
							+ 1
							+ ",".getBytes().length
							+ Integer.toString(numData).getBytes().length 
							+ ",".getBytes().length
							+ Integer.toString(charDisplay).getBytes().length 
							+ ",".getBytes().length
							+ "'".getBytes().length 
							+ commandText.length
							+ "'".getBytes().length
							+ CommandPrinter.TERMINATER.getBytes().length;

					ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
					commandBuffer.put("B2".getBytes());
					commandBuffer.put(Integer.toString(x).getBytes());
					commandBuffer.put(",".getBytes());
					commandBuffer.put(Integer.toString(y).getBytes());
					commandBuffer.put(",".getBytes());
					commandBuffer.put("C".getBytes());
					commandBuffer.put(",".getBytes());
					commandBuffer.put(Integer.toString(barSize).getBytes());
					commandBuffer.put(",".getBytes());
					commandBuffer.put(Integer.toString(hriMode).getBytes());
					commandBuffer.put(",".getBytes());
					commandBuffer.put(Integer.toString(linkFlag).getBytes());
					commandBuffer.put(",".getBytes());
					commandBuffer.put(Integer.toString(hriPosition).getBytes());
					commandBuffer.put(",".getBytes());
					commandBuffer.put(Integer.toString(hriSize).getBytes());
					commandBuffer.put(",".getBytes());
					// hriAlign goes out as its single letter, such as 'A'. It is the 1 in the length
					// sum.
					commandBuffer.put((byte) hriAlign);
					commandBuffer.put(",".getBytes());
					commandBuffer.put(Integer.toString(numData).getBytes());
					commandBuffer.put(",".getBytes());
					commandBuffer.put(Integer.toString(charDisplay).getBytes());
					commandBuffer.put(",".getBytes());
					commandBuffer.put("'".getBytes());
					commandBuffer.put(commandText);
					commandBuffer.put("'".getBytes());
					commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
					mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
				}
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw two-dimensional barcode (MicroPDF).
	 * 
	 * @param data
	 *          Specifies the two-dimensional data to be the printing object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param size
	 *          (2~8)
	 * @param option
	 *          (1~99)
	 * @param widthNarrowUnit
	 *          (0~33)
	 * @param curMode
	 *          (0~3)
	 * @return Result Code
	 */
	public long drawBarcodeMicroPDF(String data, int x, int y,
			int size, int option, int widthNarrowUnit, int curMode) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			if (data != null && data.length() > 0 && size >= 2 && size <= 8
					&& option >= 1 && option <= 99 && widthNarrowUnit >= 0
					&& widthNarrowUnit <= 33 && curMode >= 0 && curMode <= 3) {
				int byteLength = 0;

				byteLength = "B2".getBytes().length
						+ Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length
						+ ",".getBytes().length
						+ "B".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(size).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(option).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(widthNarrowUnit).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(curMode).getBytes().length
						+ ",".getBytes().length
						+ "'".getBytes().length
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B2".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("B".getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(size).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(option).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(widthNarrowUnit).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(curMode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw barcode (IMB).
	 * 
	 * @param data
	 *          Specifies the data to be the printing object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param numElement
	 *          (0~1)
	 * @param widthElement
	 *          (0~3)
	 * @return Result Code
	 */
	public long drawBarcodeIMB(String data, int x, int y,
			final int numElement, final int widthElement) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			if (data != null && data.length() > 0 && numElement >= 0 && numElement <= 1
					&& widthElement >= 0 && widthElement <= 3) {
				int byteLength = 0;

				byteLength = "B3".getBytes().length
						+ Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length 
						+ ",".getBytes().length
						+ "I".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(widthElement).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(numElement).getBytes().length 
						+ ",".getBytes().length
						+ "'".getBytes().length
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B3".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("I".getBytes());
				commandBuffer.put(",".getBytes());
				// widthElement goes out before numElement, the reverse of the parameter order.
				commandBuffer.put(Integer.toString(widthElement).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(numElement).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw barcode (MSI).
	 * 
	 * @param data
	 *          Specifies the data to be the printing object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param widthElement
	 *          First barcode parameter.
	 * @param widthBarcode
	 *          Second barcode parameter.
	 * @param heightBarcode
	 *          Third barcode parameter.
	 * @param numCheckDigit
	 *          (0~3)
	 * @param modCheckDigit
	 *          (0~1)
	 * @param chekDigitProc
	 *          (0~1)
	 * @param handCharDisplay
	 *          (0~3)
	 * @return Result Code
	 */
	public long drawBarcodeMSI(String data, int x, int y,
			int widthElement, int widthBarcode, int heightBarcode,
			int numCheckDigit, int modCheckDigit, int chekDigitProc, int handCharDisplay) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			if (data != null && data.length() > 0 && numCheckDigit >= 0 && numCheckDigit <= 3
					&& modCheckDigit >= 0 && modCheckDigit <= 1 && handCharDisplay >= 0 && handCharDisplay <= 3
					&& chekDigitProc >= 0 && chekDigitProc <= 1) {
				int byteLength = 0;

				byteLength = "B3".getBytes().length
						+ Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length 
						+ ",".getBytes().length
						+ "M".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(widthElement).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(widthBarcode).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(heightBarcode).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(numCheckDigit).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(modCheckDigit).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(handCharDisplay).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(chekDigitProc).getBytes().length
						+ ",".getBytes().length
						+ "'".getBytes().length
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B3".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("M".getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(widthElement).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(widthBarcode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(heightBarcode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(numCheckDigit).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(modCheckDigit).getBytes());
				commandBuffer.put(",".getBytes());
				// handCharDisplay goes out before chekDigitProc, the reverse of the parameter
				// order.
				commandBuffer.put(Integer.toString(handCharDisplay).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(chekDigitProc).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw barcode (Plessey).
	 * 
	 * @param data
	 *          Specifies the data to be the printing object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param widthNarrowUnit
	 *          First barcode parameter.
	 * @param widthBarcode
	 *          Second barcode parameter.
	 * @param heightBarcode
	 *          Third barcode parameter.
	 * @param numCheckDigit
	 *          (0~1)
	 * @param checkDigitProc
	 *          (0~2)
	 * @param alignBarcode
	 *          (0~3)
	 * @return Result Code
	 */
	public long drawBarcodePlessey(String data, int x, int y,
			int widthNarrowUnit, int widthBarcode, int heightBarcode,
			int numCheckDigit, int checkDigitProc, int alignBarcode) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			if (data != null && data.length() > 0 && numCheckDigit >= 0 && numCheckDigit <= 1
					&& alignBarcode >= 0 && alignBarcode <= 3 && checkDigitProc >= 0 && checkDigitProc <= 2) {
				int byteLength = 0;

				byteLength = "B3".getBytes().length
						+ Integer.toString(x).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(y).getBytes().length 
						+ ",".getBytes().length 
						+ "P".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(widthNarrowUnit).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(widthBarcode).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(heightBarcode).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(numCheckDigit).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(alignBarcode).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(checkDigitProc).getBytes().length
						+ ",".getBytes().length
						+ "'".getBytes().length
						+ commandText.length
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B3".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("P".getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(widthNarrowUnit).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(widthBarcode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(heightBarcode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(numCheckDigit).getBytes());
				commandBuffer.put(",".getBytes());
				// alignBarcode goes out before checkDigitProc, the reverse of the parameter order.
				commandBuffer.put(Integer.toString(alignBarcode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(checkDigitProc).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw barcode (TLC 39).
	 * 
	 * @param data
	 *          Specifies the data to be the printing object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param widthNarrowUnit
	 *          First barcode parameter.
	 * @param numColumn
	 *          Second barcode parameter.
	 * @param heightBarcode
	 *          Third barcode parameter.
	 * @param numCheckDigit
	 *          (1~255)
	 * @param alignBarcode
	 *          (1~10)
	 * @param handCharDisplay
	 *          (0~3)
	 * @return Result Code
	 */
	public long drawBarcodeTLC39(String data, int x, int y,
			int widthNarrowUnit, int numColumn, int heightBarcode,
			int numCheckDigit, int alignBarcode, int handCharDisplay) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);

			if (data != null && data.length() > 0 && numCheckDigit >= 1
					&& numCheckDigit <= 255 && alignBarcode >= 1 && alignBarcode <= 10
					&& handCharDisplay >= 0 && handCharDisplay <= 3) {
				int byteLength = 0;

				byteLength = "B3".getBytes().length + Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length 
						+ ",".getBytes().length
						+ "T".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(widthNarrowUnit).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(numColumn).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(heightBarcode).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(numCheckDigit).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(alignBarcode).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(handCharDisplay).getBytes().length
						+ ",".getBytes().length 
						+ "'".getBytes().length
						+ commandText.length 
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B3".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("T".getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(widthNarrowUnit).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(numColumn).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(heightBarcode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(numCheckDigit).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(alignBarcode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(handCharDisplay).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw barcode (RSS).
	 * 
	 * @param data
	 *          Specifies the data to be the printing object.
	 * @param x
	 *          X position of logical place where draw object.
	 * @param y
	 *          Y position of logical place where draw object.
	 * @param barcodeType
	 *          (0~11)
	 * @param widthNarrowUnit
	 *          Second barcode parameter.
	 * @param sizeBarcode
	 *          Third barcode parameter.
	 * @param numColumn
	 *          Fourth barcode parameter.
	 * @param numRow
	 *          Fifth barcode parameter.
	 * @param alignBarcode
	 *          (0~3)
	 * @return Result Code
	 */
	public long drawBarcodeRSS(String data, int x, int y,
			int barcodeType, int widthNarrowUnit, int sizeBarcode,
			int numColumn, int numRow, int alignBarcode) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			FontAttribute fontAttr = new FontAttribute();
			fontAttr.setTextEncoding(encoding);
			byte[] commandText = fontAttr.getTextEncodingValue(data);
			if (data != null && data.length() > 0 && barcodeType >= 0 && barcodeType <= 11
					&& alignBarcode >= 0 && alignBarcode <= 3) {
				int byteLength = 0;

				byteLength = "B3".getBytes().length + Integer.toString(x).getBytes().length
						+ ",".getBytes().length 
						+ Integer.toString(y).getBytes().length
						+ ",".getBytes().length
						+ "R".getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(barcodeType).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(widthNarrowUnit).getBytes().length
						+ ",".getBytes().length
						+ Integer.toString(sizeBarcode).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(numColumn).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(numRow).getBytes().length 
						+ ",".getBytes().length
						+ Integer.toString(alignBarcode).getBytes().length
						+ ",".getBytes().length 
						+ "'".getBytes().length
						+ commandText.length 
						+ "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer commandBuffer = ByteBuffer.allocate(byteLength);
				commandBuffer.put("B3".getBytes());
				commandBuffer.put(Integer.toString(x).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(y).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("R".getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(barcodeType).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(widthNarrowUnit).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(sizeBarcode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(numColumn).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(numRow).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put(Integer.toString(alignBarcode).getBytes());
				commandBuffer.put(",".getBytes());
				commandBuffer.put("'".getBytes());
				commandBuffer.put(commandText);
				commandBuffer.put("'".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw a block according to x, y, width, height and shape.
	 * 
	 * @param width
	 *          Width for the part to draw block image.
	 * @param height
	 *          Height for the part to draw block image.
	 * @param shape
	 *          Shape of the block ('O', 'E', 'D', 'S' or 'B').
	 * @param thickness
	 *          Thickness, sent only for shape 'S' or 'B'.
	 * @return Result Code
	 */
	public long drawBlock(int x, int y, int width, int height, int shape, int thickness) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			// shape is a character code, and Character.toChars writes it as that character. For
			// example x 10, y 10, width 100, height 50, shape 'B', thickness 3 give
			// "BD10,10,100,50,B,3".
			if ((shape == 'O' || shape == 'E') || (shape == 'D') || (shape == 'S') || (shape == 'B')) {
				StringBuffer commandBuffer = new StringBuffer("BD").append(x)
						.append(",").append(y).append(",")
						.append(width).append(",").append(height)
						.append(",").append(Character.toChars(shape));

				// Only 'S' and 'B' take a thickness field. For other shapes thickness is ignored.
				if (shape == 'S' || shape == 'B') {
					commandBuffer.append(",").append(thickness);
				}

				commandBuffer.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw a circle according to x, y, diameter, thickness.
	 * 
	 * @param x
	 *          X position of logical place where draw diagram.
	 * @param y
	 *          Y position of logical place where draw diagram.
	 * @param diameter
	 *          Diameter of a circle. (1~6)
	 * @param thickness
	 *          Thickness of a circle. (1~4)
	 * @return Result Code
	 */
	public long drawCircle(int x, int y, int diameter, int thickness) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (diameter >= 1 && diameter <= 6 && thickness >= 1 && thickness <= 4) {
				StringBuffer commandBuffer = new StringBuffer("CD").append(x)
						.append(",").append(y).append(",")
						.append(diameter).append(",").append(thickness)
						.append(CommandPrinter.TERMINATER);

				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Print the label formatted in the buffer.
	 * 
	 * @param curCnt
	 *          Count (1~65535)
	 * @return Result Code
	 */
	public long printBuffer(int curCnt) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (curCnt >= 1 && curCnt <= 65535) {
				// The count is sent twice: curCnt 3 gives "P3,3".
				StringBuffer commandBuffer = new StringBuffer("P")
						.append(curCnt).append(",").append(curCnt)
						.append(CommandPrinter.TERMINATER);

				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Send code page and international character to the printer.
	 * 
	 * @param codePage
	 *          Code page value. (0~15)
	 * @param internalChar
	 *          International character value. (0~22)
	 * 
	 * @return Result Code
	 */
	public long setCharacterSet(int codePage, int internalChar) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (codePage >= 0 && codePage <= 15 && internalChar >= 0 && internalChar <= 22) {
				// This sends the values and does not store them, unlike setCharacterset.
				// getCharacterset still returns whatever setCharacterset stored.
				StringBuffer commandBuffer = new StringBuffer("CS")
						.append(codePage).append(",").append(internalChar)
						.append(CommandPrinter.TERMINATER);

				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set type of the printing that will be performed.
	 * 
	 * @param type
	 *          'd' : Direct Thermal Printing, 't' : Thermal Transfer Printing.
	 * 
	 * @return Result Code
	 */
	public long setPrintingType(int type) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (type == 'd' || type == 't') {
				StringBuffer commandBuffer = new StringBuffer("ST")
						.append(Character.toChars(type)).append(CommandPrinter.TERMINATER);

				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set the top and bottom margin values.
	 * 
	 * @param top
	 *          Top margin.
	 * @param bottom
	 *          Bottom margin.
	 * @return Result Code
	 */
	public long setMarginValue(int top, int bottom) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			// No range check here: any int goes out as decimal text, including negatives.
			StringBuffer commandBuffer = new StringBuffer("SM").append(top)
					.append(",").append(bottom).append(CommandPrinter.TERMINATER);

			mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set the back feed function.
	 * 
	 * @param enable
	 *          <ul>
	 *          <li><code>true : feed enable</code></li>
	 *          <li><code>false : feed disable</code></li>
	 *          </ul>
	 * @param dot
	 *          Height of back feed, sent only when enabled.
	 * @return Result Code
	 */
	public long setBackFeedOption(boolean enable, int dot) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			StringBuffer commandBuffer = new StringBuffer("SF");
			// Enabled sends "SF1," and dot, for example "SF1,40". Disabled sends "SF0" and ignores
			// dot.
			if (enable) {
				commandBuffer.append(1).append(",").append(dot);
			} else {
				commandBuffer.append(0);
			}
			commandBuffer.append(CommandPrinter.TERMINATER);

			mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set the length information of the label paper.
	 * 
	 * @param length
	 *          Length of label paper. (0~2432)
	 * @param gap
	 *          Gap of label paper.
	 * @param blackmark
	 *          Media type ('G', 'C' or 'B').
	 * @param offset
	 *          Offset, sent only if greater than zero.
	 * @return Result Code
	 */
	public long setLength(int length, int gap, int blackmark, int offset) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (length >= 0 && length <= 2432 && (blackmark == 'G' || blackmark == 'C' || blackmark == 'B')) {

				StringBuffer commandBuffer = new StringBuffer("SL").append(length)
						.append(",").append(gap).append(",")
						.append(Character.toChars(blackmark)).append(",");

				// The comma after the media type is always sent. With offset 0 or less the command
				// ends in that comma, for example "SL800,24,G,".
				if (offset > 0) {
					commandBuffer.append(offset);
				}

				commandBuffer.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set paper width, in dots.
	 * 
	 * @param width
	 *          Paper width. (0~864)
	 * @return Result Code
	 */
	public long setWidth(int width) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (width >= 0 && width <= 864) {
				StringBuffer commandBuffer = new StringBuffer("SW").append(width)
						.append(CommandPrinter.TERMINATER);

				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set buffer mode to on or off.
	 * 
	 * @param isOn
	 *          true to turn buffer mode on.
	 * @return Result Code
	 */
	public long setBufferMode(boolean isOn) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			StringBuffer commandBuffer = new StringBuffer("SB");
			if (isOn) {
				commandBuffer.append(1);
			} else {
				commandBuffer.append(0);
			}
			commandBuffer.append(CommandPrinter.TERMINATER);
			mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set speed of printer.
	 * 
	 * @param speed
	 *          Printing speed. (0~6)
	 * @return Result Code
	 */
	public long setSpeed(int speed) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (speed >= 0 && speed <= 6) {
				StringBuffer commandBuffer = new StringBuffer("SS").append(speed)
						.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set print density of printer.
	 * 
	 * @param density
	 *          Print density. (0~20)
	 */
	public long setDensity(int density) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (density >= 0 && density <= 20) {
				StringBuffer commandBuffer = new StringBuffer("SD").append(density)
						.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set orientation of printer.
	 * 
	 * @param orientationValue
	 *          'T' (top) or 'B' (bottom).
	 */
	public long setOrientation(int orientationValue) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (orientationValue == 'T' || orientationValue == 'B') {
				StringBuffer commandBuffer = new StringBuffer("SO")
						.append(Character.toChars(orientationValue)).append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set the offset value.
	 * 
	 * @param position
	 *          Offset in positive or negative numbers. (-100~100)
	 */
	public long offsetValue(int position) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (position >= -100 && position <= 100) {
				// A negative position keeps its minus sign: -5 sends "SA-5".
				StringBuffer commandBuffer = new StringBuffer("SA")
						.append(position).append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set the position where the paper will be cut.
	 * 
	 * @param position
	 *          Offset in positive or negative numbers. (-100~100)
	 */
	public long setCutterPosition(int position) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (position >= -100 && position <= 100) {
				StringBuffer commandBuffer = new StringBuffer("TA")
						.append(position).append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(commandBuffer.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set the AutoCutter value.
	 * 
	 * @param autocutter
	 *          Whether the printed object will be automatically cut or not.
	 * @param cnt
	 *          Number of labels printed before being cut, sent only if greater than zero.
	 * @return Result Code
	 */
	public long setAutoCutter(boolean autocutter, int cnt) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (autocutter) {
				String commandString = "CUTy";
				// cnt 5 gives "CUTy,5". A cnt of 0 or less gives plain "CUTy".
				if (cnt > 0) {
					commandString += "," + cnt + CommandPrinter.TERMINATER;
				} else {
					commandString += CommandPrinter.TERMINATER;
				}
				mServiceManager.getConnectivityManager().write(commandString.getBytes(), mLabelHandler);
			} else {
				String commandString = "CUTn" + CommandPrinter.TERMINATER;
				mServiceManager.getConnectivityManager().write(commandString.getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Set to 0 only when the first status query reports nothing. This class does not update it
	 * otherwise.
	 */
	public int mPrinterStatus;

	/**
	 * Check the current printer status.
	 * 
	 */
	public long checkPrinterStatus() {
		// Runs two queries, each a write, a 500 ms pause and a wait of up to 3 s for a reply, so
		// the caller can be blocked for about 7 s. Results: 0 when ready or when no reply arrives,
		// 1024..32768 from the first reply's status byte, 32, 64 or 128 from the second reply, and
		// 1006 when not connected.
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}
			// Sets the service manager's process code for this query. It is set back to 1000 after
			// both queries.
			mServiceManager.setProcess(202);
			setReadMode(1);
			// Transaction mode is on only around the write and is turned off before waiting for
			// the reply.
			setTransaction(1);
			mServiceManager.getConnectivityManager().write(mDevID, "^cu".getBytes());
			setTransaction(0);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			byte[] readByteCode = null;
			try {
				readByteCode = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				if (readByteCode != null) {
					// Bits are tested from 0x80 down to 0x04 and each match overwrites nRet, so
					// the lowest set bit wins. Each result is the bit shifted left by 8: status
					// 0x84 gives 1024 (0x0400), not 32768. Bits 0x02 and 0x01 are not tested. The
					// int cast sign-extends the byte, which does not affect these masks.
					int sPrinterStatus = (readByteCode[0]);
					if ((sPrinterStatus & 0x80) == 0x80) {
						nRet = 32768L;
					}
					if ((sPrinterStatus & 0x40) == 0x40) {
						nRet = 16384L;
					}
					if ((sPrinterStatus & 0x20) == 0x20) {
						nRet = 8192L;
					}
					if ((sPrinterStatus & 0x10) == 0x10) {
						nRet = 4096L;
					}
					if ((sPrinterStatus & 0x08) == 0x08) {
						nRet = 2048L;
					}
					if ((sPrinterStatus & 0x04) == 0x04) {
						nRet = 1024L;
					}
				}

				// The second query runs only when the first reported nothing, which includes the
				// case where no reply came within 3 s.
				if (nRet == 0L) {
					mPrinterStatus = 0;
					mServiceManager.setProcess(203);
					setReadMode(1);
					setTransaction(1);
					mServiceManager.getConnectivityManager().write(mDevID, "^cp".getBytes());
					setTransaction(0);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					readByteCode = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
					// Only a reply of exactly two bytes counts. Its second byte is tested the same
					// way, with the lowest of 0x80, 0x40 and 0x20 winning, and the bit value
					// itself is the result: 0xC0 gives 64.
					if (readByteCode != null && readByteCode.length == 2) {
						int headStatus = (readByteCode[1]);
						if ((headStatus & 0x80) == 0x80) {
							nRet = 128L;
						}
						if ((headStatus & 0x40) == 0x40) {
							nRet = 64L;
						}
						if ((headStatus & 0x20) == 0x20) {
							nRet = 32L;
						}
					}
				}
				mServiceManager.setProcess(1000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} else {
			nRet = 1006L;
		}

		return nRet;
	}

	/**
	 * Draw image data read from the specified file path.
	 * 
	 * @param strFileName
	 *          Specifies the Bitmap Image file to be the printing object.
	 * @param imgXpos
	 *          X position of logical place where draw Image.
	 * @param imgYpos
	 *          Y position of logical place where draw image.
	 * @param imgWidth
	 *          Width of printing range according to the imgXPos.
	 * @return Result Code
	 */
	public long drawImageFile(String strFileName, int imgXpos, int imgYpos, int imgWidth) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (strFileName != null && strFileName.length() > 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				// Decodes at full size first. RGB_565 uses 2 bytes per pixel.
				options.inSampleSize = 1;
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				try {
					Bitmap image = BitmapFactory.decodeFile(strFileName, options);
					// drawImage sets the shared nRet, and that is the value this method returns.
					drawImage(image, imgXpos, imgYpos, imgWidth);
				} catch (OutOfMemoryError e) {
					// On OutOfMemoryError the file is decoded again at half width and half height,
					// a quarter of the pixels. A second OutOfMemoryError propagates. decodeFile
					// returns null for a file it cannot read, and drawImage then sends nothing and
					// returns 0.
					options.inSampleSize = 2;
					Bitmap image = BitmapFactory.decodeFile(strFileName, options);
					drawImage(image, imgXpos, imgYpos, imgWidth);
				}
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Draw image data using specified bitmap object.
	 * 
	 * @param bitmap
	 *          Specifies the Bitmap Image to be the printing object.
	 * @param imgXpos
	 *          X position of logical place where draw Image.
	 * @param imgYpos
	 *          Y position of logical place where draw image.
	 * @param imgWidth
	 *          Width of printing range according to the imgXPos.
	 * @return Result Code
	 */
	public long drawImage(Bitmap bitmap, int imgXpos, int imgYpos, int imgWidth) {
		nRet = 0L;
		if (isConnected) {
			if (mServiceManager == null) {
				return 1000L;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return 1000L;
			}

			if (bitmap != null) {
				// The image is reduced to monochrome rows of imgWidth dots. imgHeight must come
				// from the same width so the header and the encoded data agree.
				byte[] monoImage = BitmapManager.bitmap2printerData(bitmap, imgWidth, 20, false);
				int imgHeight = BitmapManager.getBitmapHeight(bitmap, imgWidth);
				byte[] encodeImg = RunLengthEncoding.encodeforLabel(monoImage, imgWidth, imgHeight);

				// Width in bytes at one bit per dot, rounded up: 203 dots give 25 full bytes plus
				// 1, which is 26.
				int setImgWidth = imgWidth / 8;
				if (imgWidth % 8 != 0) {
					setImgWidth++;
				}

				// Layout: "LC", "R", a zero byte, then x, y, width in bytes and height, each as
				// two bytes with the low byte first, then the run-length data and the terminator.
				// That makes 2 + 1 + 1 + 4 × 2 = 12 header bytes.
				ByteBuffer commandBuffer = ByteBuffer
						.allocate("LC".getBytes().length + 1
								+ 1
								+ 2
								+ 2
								+ 2
								+ 2
								+ encodeImg.length
								+ CommandPrinter.TERMINATER.getBytes().length);
				commandBuffer.put("LC".getBytes());
				commandBuffer.put("R".getBytes());
				commandBuffer.put((byte) 0);
				// Low byte, then high byte: x = 300 goes out as 44, 1. Each value must be within
				// 0..65535 to fit its two bytes.
				commandBuffer.put((byte) (imgXpos % 256));
				commandBuffer.put((byte) (imgXpos / 256));
				commandBuffer.put((byte) (imgYpos % 256));
				commandBuffer.put((byte) (imgYpos / 256));
				commandBuffer.put((byte) (setImgWidth % 256));
				commandBuffer.put((byte) (setImgWidth / 256));
				commandBuffer.put((byte) (imgHeight % 256));
				commandBuffer.put((byte) (imgHeight / 256));
				commandBuffer.put(encodeImg);
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
			}
		} else {
			nRet = 1006L;
		}
		return nRet;
	}

	/**
	 * Get the printer model name as a hex string.
	 */
	public String getModelName() {
		String value = null;
		if (isConnected) {
			if (mServiceManager == null) {
				return value;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return value;
			}

			// In command mode 1 the query waits 2 s first and leaves read and transaction mode
			// alone. Otherwise transaction mode wraps only the write, and a 500 ms pause comes
			// before the read. Either way the first reply within 3 s is returned as hex. The
			// result is null when not connected, when a manager is missing, or when no reply
			// arrives.
			if (getSelectCommandMode() == 1){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				mServiceManager.setProcess(1030);
				String commandString = "^PI0" + CommandPrinter.TERMINATER;
				// Sized by character count, which matches the bytes put only while the command and
				// the terminator are single-byte characters.
				ByteBuffer commandBuffer = ByteBuffer.allocate(commandString.length());
				commandBuffer.put("^PI0".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
				byte[] readByteCode = null;

				try {
					readByteCode = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (readByteCode != null) {
					value = Utility.toHexString(readByteCode);
				}
			} else {
				mServiceManager.setProcess(1030);
				setReadMode(1);
				setTransaction(1);
				String commandString = "^PI0" + CommandPrinter.TERMINATER;
				ByteBuffer commandBuffer = ByteBuffer.allocate(commandString.length());
				commandBuffer.put("^PI0".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
				setTransaction(0);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				byte[] readByteCode = null;
				try {
					readByteCode = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (readByteCode != null) {
					value = Utility.toHexString(readByteCode);
				}
			}
		}

		return value;
	}

	/**
	 * Get the firmware version as a hex string.
	 */
	public String getFirmwareVersion() {
		String value = null;
		if (isConnected) {
			if (mServiceManager == null) {
				return value;
			}
			if (mServiceManager.getConnectivityManager() == null) {
				return value;
			}

			// Same flow as getModelName, with the "^PI2" query and process code 1031.
			if (getSelectCommandMode() == 1){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				mServiceManager.setProcess(1031);
				String commandString = "^PI2" + CommandPrinter.TERMINATER;
				ByteBuffer commandBuffer = ByteBuffer.allocate(commandString.length());
				commandBuffer.put("^PI2".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);

				byte[] readByteCode = null;
				try {
					readByteCode = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (readByteCode != null) {
					value = Utility.toHexString(readByteCode);
				}
			} else {
				mServiceManager.setProcess(1031);
				setReadMode(1);
				setTransaction(1);
				String commandString = "^PI2" + CommandPrinter.TERMINATER;
				ByteBuffer commandBuffer = ByteBuffer.allocate(commandString.length());
				commandBuffer.put("^PI2".getBytes());
				commandBuffer.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(commandBuffer.array(), mLabelHandler);
				setTransaction(0);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				byte[] readByteCode = null;
				try {
					readByteCode = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (readByteCode != null) {
					value = Utility.toHexString(readByteCode);
				}
			}

		}
		return value;
	}

	@Override
	public void countDown() {
		// In synchronous mode this releases the oldest queued latch, if there is one.
		if(super.asyncMode==false){
			CountDownLatch latch = latchQueue.poll();
			if (latch != null) {
				latch.countDown();
			}
		}
	}
	
	@Override
	public void setOutputID(int id) {
		super.setOutputID(id);
	}

	@Override
	public int increateAndGetOutputID() {
		return super.increateAndGetOutputID();
	}
	
	protected int transactionControl;

	public long getTransactionControl() {
		return transactionControl;
	}
	
	public void setTransactionControl(int transactionControl) {
		
		// Acts only on the change from 1 to 0: a new output ID is queued, then
		// PRINTER_ID_MANUFACTURER is written. Any other change only stores the value. If queuing
		// is interrupted, the command is still written. mServiceManager must be set at this point.
		if(this.transactionControl == 1 && transactionControl == 0){
				try {
					outputIDQueue.put(increateAndGetOutputID());
				} catch (InterruptedException e) {
				}
			mServiceManager.getConnectivityManager().write(CommandPrinter.PRINTER_ID_MANUFACTURER, mLabelHandler);
		}
		this.transactionControl = transactionControl;
	}
	
	/**
	 * Called from mLabelHandler on a successful open, before isConnected is set. Event callbacks
	 * are created once and reused when the printer is reopened. Each call submits three more tasks
	 * to the shared pool.
	 */
	public void executeRunnbles() {
		if(eventCallbacks==null){
			eventCallbacks = createEventCallbacks();
		}
		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
		getThreadPoolExecutor().execute(new PrintLabelRunnable(this, printQueue, eventQueue, outputIDQueue, mServiceManager.getConnectivityManager()));
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}
	
	/**
	 * Create the Thread Pool if it does not exist.
	 * 
	 * @return threadPoolExecutor
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		// Core and maximum size are both 4 and workQueue is unbounded, so the pool never grows
		// past 4 threads. When more than 4 tasks are submitted, the rest wait in workQueue until a
		// thread frees. The pool is static and shared by all instances.
		if (threadPoolExecutor == null)
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS,
					workQueue);
		return threadPoolExecutor;
	}
	
	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
			// shutdownNow interrupts running tasks and drops queued ones. The loop then waits in
			// slices of timeout ms, or 100 ms when timeout is not positive, until every worker has
			// ended. The field is nulled even if the wait is interrupted, so the next
			// getThreadPoolExecutor call builds a new pool.
			threadPoolExecutor.shutdownNow();
            try {
                while(!threadPoolExecutor.awaitTermination(this.timeout > 0 ? this.timeout:100, TimeUnit.MILLISECONDS)){}
            }
            catch (InterruptedException ignoredException) {
            }finally{
                threadPoolExecutor = null;
            }
		}
		
		// Only eventQueue and workQueue are emptied here.
		eventQueue.clear();
		workQueue.clear();
	}
	
	/**
	 * The object that dispatches events to the registered listeners.
	 */
	private EventCallbacks eventCallbacks;

	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}
	
	protected EventCallbacks createEventCallbacks()
	{
		return new MPosControllerLabelPrinterCallbacks();
	}
	/**
	 * Registered directIO listeners.
	 */
	protected Vector directIOListeners = new Vector();

	/**
	 * Registered error listeners.
	 */
	protected Vector errorListeners = new Vector();

	/**
	 * Registered output complete listeners.
	 */
	protected Vector outputCompleteListeners = new Vector();

	/**
	 * Registered status update listeners.
	 */
	protected Vector statusUpdateListeners = new Vector();

	protected class MPosControllerLabelPrinterCallbacks implements EventCallbacks {
		public MPosControllerDevices getEventSource() {
			return MPosControllerLabelPrinter.this;
		}

		@Override
		public void fireDirectIOEvent(DirectIOEvent event) {
			// Listeners run on the calling thread while the list's lock is held. Add and remove
			// calls from other threads wait until dispatch ends, and an exception from one
			// listener stops the rest. The lock is reentrant, so a listener that removes itself on
			// the same thread is not blocked, but the loop then skips the next listener. The same
			// applies to the three methods below.
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					DirectIOListener listener = (DirectIOListener) directIOListeners.elementAt(i);
					listener.directIOOccurred(event);
				}
			}
		}

		@Override
		public void fireErrorEvent(ErrorEvent event) {
			synchronized (errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++) {
					ErrorListener listener = (ErrorListener) errorListeners.elementAt(i);
					listener.errorOccurred(event);
				}
			}
		}

		@Override
		public void fireOutputCompleteEvent(OutputCompleteEvent event) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					OutputCompleteListener listener = (OutputCompleteListener) outputCompleteListeners.elementAt(i);
					listener.outputCompleteOccurred(event);
				}
			}
		}

		@Override
		public void fireStatusUpdateEvent(StatusUpdateEvent event) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					StatusUpdateListener listener = (StatusUpdateListener) statusUpdateListeners.elementAt(i);
					listener.statusUpdateOccurred(event);
				}
			}
		}

		/**
		 * Data events are dropped; this class keeps no data listeners.
		 */
		@Override
		public void fireDataEvent(DataEvent event) {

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

	@Override	
	public long getResult() { return 0L; }
	
	@Override
	public long selectForceConvertHIDInputDeviceTo(int HIDInputDeviceFlag) { return 0L; }
}
