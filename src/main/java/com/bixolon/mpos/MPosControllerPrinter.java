/*
 * Drives a receipt printer through the connectivity manager held by the inherited service manager.
 * Opening finds a free, physically connected printer slot and may query its model; success posts a
 * message to mPrinterHandler, which starts the input, print and event runnables and sets
 * isConnected. Each print method checks that flag and the service manager, builds one command
 * array in a ByteBuffer and writes it with mPrinterHandler. Status queries write a request and
 * block, polling the reader queue for up to 3 seconds. Incoming data is parsed by mPrinterHandler
 * into events on the static eventQueue, which EventRunnable passes to the listener vectors through
 * MPosControllerPrinterCallbacks.
 */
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
import com.bixolon.mpos.print.BarCodeManager;
import com.bixolon.mpos.print.BitmapManager;
import com.bixolon.mpos.print.CharsetBuilder;
import com.bixolon.mpos.print.EscapeSequenceBuilder;
import com.bixolon.mpos.print.FarsiBuilder;
import com.bixolon.mpos.print.FarsiBuilderforEng;
import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;
import com.bixolon.mpos.services.runnable.PrintRunnable;
import com.bixolon.mpos.services.runnable.ReaderRunnable;
import com.bixolon.mpos.utility.CommandPrinter;
import com.bixolon.mpos.utility.Devices;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosControllerPrinter extends MPosControllerDevices {
	
	private static final String TAG = "MPosControllerPrinter";
	
	/**
	 * Result of the most recent openService call, kept in a public field so it can be read after
	 * the call returns.
	 */
	public long nRet = 0;
	
	/**
	 * Stored and returned by its getter only; setting it sends nothing to the printer.
	 */
	private int internationalChar = 0;

	/**
	 * True between setPageMode(1) and the next setPageMode call with any other value. The
	 * print-area and direction methods write nothing while it is false, and leaving page mode
	 * sends FORM_FEED only when it was true.
	 */
	private boolean mIsPageMode = false;
	
	/**
	 * Connectivity slot id of this printer, 0 when none is held. checkModel sets it, closeService
	 * resets it, and the open-completion message treats 0 as a failed open.
	 */
	public int mDevID = 0; 
	/**
	 * Set true only by mPrinterHandler when the open-completion message finds a non-zero mDevID.
	 * Every print and status method returns 1006 while it is false.
	 */
	public boolean isConnected = false;
	
	/**
	 * Set by setTimeout. closeService passes this field to super, not its own argument, and
	 * shutdownThreadPool waits in slices of this many milliseconds, or 100 when it is not
	 * positive.
	 */
	private int timeout = 0;
	
	CountDownTimer mCountDownTimer = null;
	
	/**
	 * Static, so one value is shared by every instance; printText reads it only when called
	 * without a FontAttribute.
	 */
	protected static int codepage;

	/**
	 * Static like codepage; printText uses it to choose the charset on the path without a
	 * FontAttribute.
	 */
	protected static int encoding;
	
	protected static ReaderRunnable readerRunnable;
	
	/**
	 * Installed as the service manager's reader queue by both openService methods; checkModel and
	 * the status queries poll it for replies.
	 */
	protected static final LinkedBlockingQueue<byte[]> readQueue = 
			new LinkedBlockingQueue<byte[]>();
	
	/**
	 * Filled by mPrinterHandler and the status-frame parser and drained by EventRunnable. Because
	 * it is static, events from every instance share it, and shutdownThreadPool clears it.
	 */
	protected static final LinkedBlockingQueue<MPosEvent> eventQueue = 
			new LinkedBlockingQueue<MPosEvent>();
	
	/**
	 * Jobs placed here are moved to printQueue by the InputRunnable started in executeRunnbles.
	 */
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = 
			new LinkedBlockingQueue<PrintJob>();
	
	/**
	 * Backing queue of the shared thread pool. It is unbounded, so tasks beyond the four running
	 * threads wait here.
	 */
	protected static final LinkedBlockingQueue<Runnable> workQueue = 
			new LinkedBlockingQueue<Runnable>();
	
	/**
	 * Read by PrintRunnable. The status parser treats a non-empty printQueue as a pending job when
	 * deciding whether cover-open, paper-empty or near-end also raises an ErrorEvent.
	 */
	protected static final LinkedBlockingQueue<PrintJob> printQueue = 
			new LinkedBlockingQueue<PrintJob>();
	
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = 
			new LinkedBlockingQueue<Integer>();
	
	/**
	 * Used as both core and maximum size of the pool, so up to four submitted runnables run at
	 * once.
	 */
	protected static final int MAXIMUN_POOL_SIZE = 4;
	
	private static ThreadPoolExecutor threadPoolExecutor;
	
	/**
	 * Reset to 0 at the start of checkPrinterStatus.
	 */
	public int mPrinterStatus;
	
	/**
	 * Last status code recorded by setASB. The status parser writes 1 for cover open, 2 for paper
	 * empty, 4 for near-end, 128 for overheat and 0 on recovery, and the open message resets it to
	 * 0.
	 */
	private int asbValue;
	
	private boolean asyncMode;
	
	protected volatile int outputID;

	/**
	 * Created lazily by executeRunnbles on the first successful open and reused after that.
	 */
	private EventCallbacks eventCallbacks;

	@Override
	public long selectInterface(int interfaceType, String address) {
		return super.selectInterface(interfaceType, address);
	}
	
	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}
	
	/**
	 * check printer model
	 * 
	 * @param searchAll false to search all devices, true to check only the device at index
	 * @param index printer identifier
	 */
	private long checkModel(boolean searchAll, int index) {
		// tempBuffer caps a model reply assembled from two reads at 30 bytes.
		byte[] checkBuffer = null;
		byte[] tempBuffer = new byte[30];
		long result;
		
		// Command mode uses a fixed device id, registers the handler after a 2-second wait and
		// sends the model request without mPrinterHandler.
		if(getSelectCommandMode() == 1) {	//command mode
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDevID = Integer.parseInt(Devices.DEVICE_10[0]);
			mConnectivityHandler.checkInvalidHandler(mDevID, MPosControllerDevices.mInterfaceType, MPosControllerDevices.mAddress, mPrinterHandler);
			// The pending request code is stored in the service manager; mPrinterHandler switches
			// on getProcess() when data arrives.
			mServiceManager.setProcess(1012);
			mServiceManager.getConnectivityManager().write(CommandPrinter.PRINTER_ID_PRINTER_MODEL, false);
			int length = 0;
			try {
				checkBuffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (checkBuffer != null) {
				// A reply starting with 0x5F and ending with 0x00 is taken as complete. Otherwise
				// it is treated as the first piece and a second read is appended, cut at 30 bytes.
				// For example, a 20-byte piece followed by a 15-byte piece keeps 30 bytes and
				// drops the last 5.
				if (checkBuffer[0] == 0x5F && checkBuffer[checkBuffer.length - 1] == 0x00) {
					mServiceManager.setPrinterModel(new String(checkBuffer));
				} else {
					for (int i = 0; i < checkBuffer.length && length < tempBuffer.length; i++) {
						tempBuffer[length] = checkBuffer[i];
						length++;
					}

					try {
						checkBuffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (checkBuffer != null) {
						
						for(int i = 0; i < checkBuffer.length && length < tempBuffer.length; i++) {
							tempBuffer[length] = checkBuffer[i];
							length++;
						}
						
						mServiceManager.setPrinterModel(new String(tempBuffer));
					}
				}
				// Completes the open and returns 0 once a first reply arrives, even if the second
				// read times out and no model is stored. 1005 means no reply within 3 seconds.
				mPrinterHandler.obtainMessage(1, 1002, 0).sendToTarget();
				result = 0L;
			} else {
				closeService(0);
				result = 1005L;
			}
			
		} else {
			// Without a recorded physical connection, a device search decides between 0 and 1005.
			// The slot selection below runs only when the connected count is non-zero.
			if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
				
				final int[] deviceList = MPosControllerConfig.searchDevices();
				
				if(deviceList != null && deviceList.length > 0) {
					ByteBuffer buffer = ByteBuffer.allocate(deviceList.length);
					for(int i = 0; i < deviceList.length; i++) {
						buffer.put((byte)deviceList[i]);
					}
					
					checkBuffer = buffer.array();
					result = 0L;
				} else {
					closeService(0);
					result = 1005L;
				}
			} else {
				result = 0L;
			}
			
			if(mServiceManager != null && mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() != 0) {
				// Interface type 0 is refused: the service is closed and 1001 returned.
				if (MPosControllerDevices.mInterfaceType == 0) {
					closeService(0);
					result = 1001L;
				} else {
					// Scans slots 19 down to 10 and takes the first one that is physically
					// connected and whose connected-list entry is 0 or 10. With slots 12 and 15
					// both free, slot 15 is chosen.
					if(searchAll == false) {
						for(int i = 19; i >= 10; i--) {
							if(mConnectivityManager.getPhysicallyconnectedList(i) != 0) {
								if(mConnectivityManager.getConnectedList()[i] == 0 || mConnectivityManager.getConnectedList()[i] == 10) {
									mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
									break;
								}
							}
						}
					} else {
						// Only the given index is tried; if it fails, mDevID keeps its previous
						// value, which is 0 after a close, and the open then returns 1006.
						if(mConnectivityManager.getPhysicallyconnectedList(index) != 0) {
							if(mConnectivityManager.getConnectedList()[index] == 0 || mConnectivityManager.getConnectedList()[index] == 10) {
								mDevID = mConnectivityManager.getPhysicallyconnectedList(index);
							}
						}
					}
					
					if(mDevID != 0) {
						// The open goes on only when checkInvalidHandler returns 0 for this slot,
						// interface and address; any other value closes and returns 1006.
						if(mConnectivityHandler.checkInvalidHandler(mDevID, MPosControllerDevices.mInterfaceType, MPosControllerDevices.mAddress, mPrinterHandler) == 0) {
							
							// Only device 10 is asked for its model. The write sits between
							// setTransaction(1) and setTransaction(0) in read mode 1, followed by
							// a 500 ms pause and a poll of up to 3 seconds.
							if(mDevID == 10) {
								mServiceManager.setProcess(1012);
								setReadMode(1);
								setTransaction(1);
								mServiceManager.getConnectivityManager().write(mDevID, CommandPrinter.PRINTER_ID_PRINTER_MODEL);
								setTransaction(0);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								try {
									checkBuffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								if(checkBuffer == null) {
									closeService(0);
									result = 1005L;
								} else {
									mServiceManager.setPrinterModel(new String(checkBuffer));
									
									if(mServiceManager.getModelName() == null) {
										closeService(0);
										result = 1006L;
									} else {
										// The message only queues work on mPrinterHandler.
										// isConnected becomes true when the handler processes it,
										// on the handler's thread, so it can still be false just
										// after openService returns 0.
										mPrinterHandler.obtainMessage(1, 1002, 0).sendToTarget();
										result = 0L;
									}
								}
							} else {
								mPrinterHandler.obtainMessage(1, 1002, 0).sendToTarget();
								result = 0L;
							}
							if(mServiceManager != null) {
								// Resets the pending request code so later incoming data is not
								// routed as a model reply.
								mServiceManager.setProcess(1000);
							}
						} else {
							closeService(0);
							result = 1006L;
						}
					} else {
						closeService(0);
						result = 1006L;
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public long setTimeout(int timeoutValue) {
		// Only stored; no value is checked or sent to the device.
		timeout = timeoutValue;
		return 0;
	}
	
	public long openService(Context context) {
		// Returns 1 without reopening when already connected.
		nRet = 0;
		
		if(isConnected == true) {
			nRet = 1;
			return nRet;
		}
		
		if((nRet = super.openService(context, mPrinterHandler)) != 0) {
			return nRet;
		}
		
		// Must come before checkModel, because the model query polls getReaderQueue() for its
		// reply.
		mServiceManager.setReaderQueue(readQueue);
		
		nRet = checkModel(false, 0);
		
		return nRet;
	}

	/**
	 * Same as openService(Context) but checks only the slot given by deviceId, as checkModel(true,
	 * deviceId).
	 */
	public long openService(int deviceId, Context context) {
		nRet = 0;
		
		if(isConnected == true) {
			nRet = 1;
			return nRet;
		}
		
		if((nRet = super.openService(context, mPrinterHandler)) != 0) {
			return nRet;
		}
		
		mServiceManager.setReaderQueue(readQueue);
		
		nRet = checkModel(true, deviceId);
		
		return nRet;
	}

	@Override
	public long closeService(int timeout) {
		// Clears the flag first, so print calls made during the close already return 1006.
		isConnected = false;
		
		if(mConnectivityManager != null) {
			// Frees this slot in the connected list; the shared link is disconnected only when no
			// slot remains connected, so other devices on it stay up.
			mConnectivityManager.setConnectedList(0, mDevID);
			
			if(mConnectivityManager.getConnectedListCnt() == 0) {
				mConnectivityManager.disconnect(mPrinterHandler);
			}
			
			// Handler, interface and address registrations are cleared only for a real slot;
			// mDevID is then 0 whether or not one was held.
			if (mDevID != 0) {
				mConnectivityHandler.setInterface(0, mDevID);
				mConnectivityHandler.setInterfaceAddress(null, mDevID);
				mConnectivityHandler.setHandler(null, mDevID);

				mConnectivityManager.setDeviceID(0, mDevID);
			}
			mDevID = 0;
		}
		
		// Passes the stored timeout field, so the argument of this method has no effect on the
		// inherited close.
		super.closeService(this.timeout);
		
		return 0;
	}
	
	@Override
	public boolean isOpen(){
		return isConnected;
	}
	
	public long getDeviceId() {
		// Widens mDevID to long by parsing its decimal string, which gives the same value.
		return Long.parseLong(Integer.toString(mDevID));
	}
	
	@Override
	public long directIO(byte[] parameters) {
		
		if(isConnected == false) {
			return 1006;
		}
		// Records this printer's id as the current device before the inherited call.
		setCurrentDeviceID(mDevID);
		
		return super.directIO(parameters);
	}
	
	public long setInternationalCharacterset(int setInternationalCharacterset) {
		internationalChar = setInternationalCharacterset;
		
		return 0;
	}
	
	public int getInternationalCharacterset(){
		return internationalChar;
	}

	public long setCharacterset(int chracterSet) {
		// Static field, so the code page applies to every instance's plain-text printing.
		codepage = chracterSet;
		
		return 0;
	}	
	
	public int getCharacterset() {
		return codepage;
	}

	public long setTextEncoding(int textEncoding) {
		encoding = textEncoding;
		return 0;
	}
	
	public int getTextEncoding() {
		return encoding;
	}
	
	public long printText(String text, FontAttribute fontAttribute) {
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		// With attributes, text encodings 27 and 28 go through the two Farsi converters, and any
		// other encoding uses the attribute's own conversion.
		if(fontAttribute != null) {
			byte[] fontEncoding = null;
			ByteBuffer buffer = null;

			//Farsi Code
			if (fontAttribute.getTextEncoding()==27){
				fontEncoding = FarsiBuilder.UnicodeToIran( text);
			}
			else if (fontAttribute.getTextEncoding()==28){
				fontEncoding = FarsiBuilderforEng.UnicodeToIranforEng( text);
			}
			else {
				fontEncoding = fontAttribute.getTextEncodingValue(text);
			}

            // The buffer is sized from the default command lengths and the text. Each
            // FontAttribute getter must return an array of the same length as its default command,
            // or put throws BufferOverflowException.
            buffer = ByteBuffer.allocate(CommandPrinter.ALIGNMENT_LEFT.length + CommandPrinter.DEVICE_FONT_A.length +
            		CommandPrinter.UNDERLINE_OFF.length + CommandPrinter.EMPHASIZED_OFF.length + 
            		CommandPrinter.REVERSE_OFF.length + CommandPrinter.CHARACTER_SIZE.length + fontEncoding.length);

			// Order is fixed: alignment, font, underline, bold, reverse and size commands, then
			// the text, all sent in one write so the settings come before the text.
			buffer.put(fontAttribute.getAlignment());
			buffer.put(fontAttribute.getFontType());
			buffer.put(fontAttribute.getUnderline());
			buffer.put(fontAttribute.getBold());
			buffer.put(fontAttribute.getReverse());
			buffer.put(fontAttribute.getFontSize());
			buffer.put(fontEncoding);
			
			mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
		} else {
			// Without attributes, the text is converted with the charset for getTextEncoding() and
			// the code page from setCharacterset.
			byte[] writeBuffer = EscapeSequenceBuilder.build(text, CharsetBuilder.getCharset(getTextEncoding()), getCharacterset());
			mServiceManager.getConnectivityManager().write(writeBuffer, mPrinterHandler);
		}
		// Returns 0 as soon as write is called; the write's own outcome is not reported here.
		return 0;
	}
	
	public long cutPaper(int cutType) {

		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		ByteBuffer buffer = null;
		
		// 0x41 selects PARTIAL_CUT; any other value sends PARTIAL_CUT_NO_FEED.
		if(cutType == 0x41) {
			buffer = ByteBuffer.allocate(CommandPrinter.PARTIAL_CUT.length);
			buffer.put(CommandPrinter.PARTIAL_CUT);
		} else {
			buffer = ByteBuffer.allocate(CommandPrinter.PARTIAL_CUT_NO_FEED.length);
			buffer.put(CommandPrinter.PARTIAL_CUT_NO_FEED);
		}
		
		mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
		return 0;
	}
	
	public long setPageMode(int enable) {
		
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		byte[] pageMode = null;
		
		// Only 1 enables page mode; every other value, including 0, leaves it.
		if(enable == 1) {
			mIsPageMode = true;
			setPrinterPageMode(true);
			pageMode = CommandPrinter.PAGE_MODE;
		} else {
			// Leaving page mode sends FORM_FEED if page mode was active, otherwise STANDARD_MODE.
			if(mIsPageMode)
				pageMode = CommandPrinter.FORM_FEED;
			else
				pageMode = CommandPrinter.STANDARD_MODE;
			mIsPageMode = false;
			setPrinterPageMode(false);
		}
		
		mServiceManager.getConnectivityManager().write(pageMode, mPrinterHandler);
		return 0;
	}
	
	public long setPagemodePrintArea(int xLocation, int yLocation, int width, int height) {
		
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		ByteBuffer buffer = null;
		
		// Outside page mode nothing is sent and 0 is still returned.
		if(mIsPageMode == true) {
			buffer = ByteBuffer.allocate(CommandPrinter.PRINT_AREA.length + 8);
			buffer.put(CommandPrinter.PRINT_AREA);
			// Each value goes out as two bytes, low then high (v % 256, v / 256), and y is doubled
			// first. For x = 300 the bytes are 44, 1; for y = 100 the value 200 gives 200, 0.
			// Width and height are not doubled.
			buffer.put((byte)(xLocation % 256));
			buffer.put((byte)(xLocation / 256));
			buffer.put((byte)((yLocation * 2) % 256));
			buffer.put((byte)((yLocation * 2) / 256));
			buffer.put((byte)(width % 256));
			buffer.put((byte)(width / 256));
			buffer.put((byte)(height % 256));
			buffer.put((byte)(height / 256));
			
			mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
		} else {
			return 0L;
		}
		
		return 0L;
	}
	
	public long setPagemodeDirection(int direction) {
		
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		if(mIsPageMode == true) {
			// 1 is bottom-to-top, 2 right-to-left, 3 top-to-bottom; 0 and any other value fall to
			// left-to-right. Outside page mode nothing is written.
			switch(direction) {
			case 1:
				mServiceManager.getConnectivityManager().write(CommandPrinter.PRINT_DIRECION_BOTTOM_TO_TOP, mPrinterHandler);
				break;
			case 2:
				mServiceManager.getConnectivityManager().write(CommandPrinter.PRINT_DIRECION_RIGHT_TO_LEFT, mPrinterHandler);
				break;
			case 3:
				mServiceManager.getConnectivityManager().write(CommandPrinter.PRINT_DIRECION_TOP_TO_BOTTOM, mPrinterHandler);
				break;
			default:
			case 0:
				mServiceManager.getConnectivityManager().write(CommandPrinter.PRINT_DIRECION_LEFT_TO_RIGHT, mPrinterHandler);
				break;
			}
		} else {
			return 0L;
		}
		
		return 0L;
	}
	
	public long setPagemodePosition(int x, int y) {
		
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		// Written whether or not page mode is on. x is sent as is and y is doubled, as in the
		// print area: y = 150 becomes 300, sent as 44, 1.
		ByteBuffer buffer = ByteBuffer.allocate(CommandPrinter.ABSOLUTE_POSITION.length + 2 
				+ CommandPrinter.ABSOLUTE_VERTICAL_POSITION.length + 2);
		
		buffer.put(CommandPrinter.ABSOLUTE_POSITION);
		buffer.put((byte)(x % 256));
		buffer.put((byte)(x / 256));
		buffer.put(CommandPrinter.ABSOLUTE_VERTICAL_POSITION);
		buffer.put((byte)((y * 2) % 256));
		buffer.put((byte)((y * 2) / 256));
		
		mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
		return 0;
	}
	
	@Override
	public long setReadMode(int readMode){
		// Sets the current device id first, so the inherited read mode applies to this printer's
		// slot.
		setCurrentDeviceID(mDevID);
		return super.setReadMode(readMode);
	}
	
	@Override
	public long getTransaction() {
		return super.getTransaction();
	}
	
	@Override
	public long setTransaction(int transaction) {
		return super.setTransaction(transaction);
	}	
	
	public long printLine(int x,int y,int width,int height,int linewidth) {
		
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		// Nine parameter bytes: x, y, width and height as low/high byte pairs with no doubling,
		// then the line width cast to one byte, keeping only its low 8 bits.
		ByteBuffer buffer = ByteBuffer.allocate(CommandPrinter.PRINT_LINE.length + 9);
		
		buffer.put(CommandPrinter.PRINT_LINE);
		buffer.put((byte)(x % 256));
		buffer.put((byte)(x / 256));
		buffer.put((byte)(y % 256));
		buffer.put((byte)(y / 256));
		buffer.put((byte)(width % 256));
		buffer.put((byte)(width / 256));
		buffer.put((byte)(height % 256));
		buffer.put((byte)(height / 256));
		buffer.put((byte)linewidth);
		
		mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
		return 0;
	}

	public long printBox(int x,int y,int width,int height,int linewidth) {
		
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		// Same layout as printLine, with the PRINT_BOX command prefix.
		ByteBuffer buffer = ByteBuffer.allocate(CommandPrinter.PRINT_BOX.length + 9);
		buffer.put(CommandPrinter.PRINT_BOX);
		buffer.put((byte)(x % 256));
		buffer.put((byte)(x / 256));
		buffer.put((byte)(y % 256));
		buffer.put((byte)(y / 256));
		buffer.put((byte)(width % 256));
		buffer.put((byte)(width / 256));
		buffer.put((byte)(height % 256));
		buffer.put((byte)(height / 256));
		buffer.put((byte)linewidth);
		
		mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
		return 0;
	}
	
	public long printBitmap(String fileName, int width, int alignment, int level, boolean isDither, boolean isCompress) {
		
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		// Decodes at full size in RGB_565. If the file cannot be decoded, decodeFile gives null
		// and the Bitmap overload returns 1004. If memory runs out, the error is caught and 0 is
		// returned with nothing sent.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		long retrunValue = 0;
		
		try {
			retrunValue = printBitmap(BitmapFactory.decodeFile(fileName, options), width, alignment, level, isDither, isCompress);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		return retrunValue;
	}
	
	public long printBitmap(Bitmap bitmap, int width, int alignment, int level, boolean isDither, boolean isCompress) {
		
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		if(bitmap == null) {
			return 1004;
		}
		
		// printWidth starts as the printer's maximum and shrinks to the requested width only when
		// that is smaller.
		int printWidth = mServiceManager.getMaxWidth();
		
		// -1: printer maximum width, -2: bitmap width
		if(width == -1) {
			// With a maximum of 576: -1 gives 576, -2 on a 400-wide bitmap gives 400, any other
			// negative value also uses the bitmap width, and 800 stays capped at 576.
			width = printWidth;
		} else if(width == -2 || width < 0) {
			width = bitmap.getWidth();
		}
		
		if (width <= printWidth) {
			printWidth = width;
		} 
		
		byte[] picData = null;
		try {
			// A RuntimeException during conversion returns 1021 and nothing is written.
			picData = BitmapManager.bitmap2printerData(bitmap, printWidth, level, 0);
		} catch(RuntimeException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
			return 1021L; 
		}
		
		int printHeight = BitmapManager.getBitmapHeight(bitmap, printWidth);
		
		int size = CommandPrinter.ALIGNMENT_LEFT.length + CommandPrinter.RASTER_BIT_IMAGE_NORMAL.length + 4 + picData.length;

		int cnt1 = size / 256;
		int cnt2 = size % 256;

		// Capacity is based on ALIGNMENT_LEFT, so the center and right commands put below must
		// have the same length.
		ByteBuffer buffer = ByteBuffer.allocate(CommandPrinter.ALIGNMENT_LEFT.length + 4 + CommandPrinter.RASTER_BIT_IMAGE_NORMAL.length + picData.length);
		
		// 1: center, 2: right, otherwise left
		switch (alignment) {
		case 1:
			buffer.put(CommandPrinter.ALIGNMENT_CENTER);
			break;
		case 2:
			buffer.put(CommandPrinter.ALIGNMENT_RIGHT);
			break;
		default:
			buffer.put(CommandPrinter.ALIGNMENT_LEFT);
		}
		
		buffer.put(CommandPrinter.RASTER_BIT_IMAGE_NORMAL);
		// The header gives bytes per row and rows, each as low/high pairs. A row of 72 bytes gives
		// 72, 0, and 300 rows give 44, 1.
		int byteOfWidth = BitmapManager.bytesOfWidth(printWidth);
		buffer.put((byte)(byteOfWidth % 256));
		buffer.put((byte)(byteOfWidth / 256));
		buffer.put((byte)(printHeight % 256));
		buffer.put((byte)(printHeight / 256));
		buffer.put(picData);
		mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
		return 0;
	}
	
	/**
	 * print 1d barcode
	 * 
	 * 
	 * @param data barcode data
	 * @param symbology	barcode type
	 * @param width width of one module
	 * @param height height of barcode 
	 * @param alignment barcode alignment
	 * @param hri hri position
	 */
	public long print1dBarcode(String data,int symbology,int width,int height,int alignment,int hri) {
		// Only the symbology codes listed below print anything; any other code writes nothing and
		// returns 0.
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		} 
		
		if(data == null || data.length() == 0) {
			return 1004L;
		} 
		
		// supported 1d symbologies
		switch(symbology) {
		case 101:
		case 102:
		case 103:
		case 104:
		case 106:
		case 107:
		case 108:
		case 109:
		case 110: {
			// The raw width, height, alignment and hri values go to BarCodeManager; the range
			// defaults below change only the prefix commands built here.
			byte[] kind1dBarcode = BarCodeManager.get1DBarCode(data, symbology, alignment, width, height, hri);
			
			if(kind1dBarcode == null) {
				return 1004L;
			}
			
			if(kind1dBarcode.length == 0) {
				return 1004L;
			}
			
			// Sized for the alignment command, width command plus one byte, height command plus
			// one byte, an HRI command and the symbol. The HRI variants must match the length of
			// HRI_CHARACTERS_NOT_PRINTED.
			int size = CommandPrinter.ALIGNMENT_LEFT.length + CommandPrinter.BAR_CODE_WIDTH.length +
					1 + CommandPrinter.BAR_CODE_HEIGHT.length + 1 + CommandPrinter.HRI_CHARACTERS_NOT_PRINTED.length 
					+ kind1dBarcode.length;
			
			ByteBuffer buffer = ByteBuffer.allocate(size);
			
			switch (alignment) {
			case 1:
				buffer.put(CommandPrinter.ALIGNMENT_CENTER);
				break;
			case 2:
				buffer.put(CommandPrinter.ALIGNMENT_RIGHT);
				break;
			default:
				buffer.put(CommandPrinter.ALIGNMENT_LEFT);
			}
			
			// Module width outside 1 to 6 becomes 3; for example, 0 or 9 both send 3.
			if(width < 1 || width > 6) {
				width = 3;
			}
			buffer.put(CommandPrinter.BAR_CODE_WIDTH);
			buffer.put((byte)width);
			// Height outside 1 to 255 becomes 162, so it always fits in one byte.
			if(height < 1 || height > 255) {
				height = 162;
			}
			buffer.put(CommandPrinter.BAR_CODE_HEIGHT);
			buffer.put((byte)height);
			// 1: above, 2: below, 3: above and below, otherwise not printed
			switch (hri) {
			case 1:
				buffer.put(CommandPrinter.HRI_CHARACTERS_ABOVE_BAR_CODE);
				break;
			case 2:
				buffer.put(CommandPrinter.HRI_CHARACTERS_BELOW_BAR_CODE);
				break;
			case 3:
				buffer.put(CommandPrinter.HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE);
				break;
			default:
				buffer.put(CommandPrinter.HRI_CHARACTERS_NOT_PRINTED);
				break;
			}
			
			buffer.put(kind1dBarcode);
			
			mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
			break;
		}
		}
		return 0;
	}
	
	/**
	 * print qr code
	 * 
	 * @param data barcode data
	 * @param qrModel qr code model 1 or 2
	 * @param alignment barcode alignment
	 * @param size module size
	 * @param level error correction level
	 */
	public long printQrCode(String data, int qrModel, int alignment, int size, int level) {
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		// The data is converted with the platform default charset. The model, module size and
		// level are passed through with a final 0, and a null result returns 1004.
		byte[] qrCode = BarCodeManager.getQrCode(data.getBytes(),qrModel,size,level,0);
		if(qrCode == null) {
			return 1004L;
		}
		// Same alignment prefix as the other symbols, then the generated QR command bytes.
		ByteBuffer buffer = ByteBuffer.allocate(CommandPrinter.ALIGNMENT_LEFT.length + qrCode.length);
		
		switch (alignment) {
		case 1:
			buffer.put(CommandPrinter.ALIGNMENT_CENTER);
			break;
		case 2:
			buffer.put(CommandPrinter.ALIGNMENT_RIGHT);
			break;
		default:
			buffer.put(CommandPrinter.ALIGNMENT_LEFT);
		}
		
		buffer.put(qrCode);
		mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
		return 0;
	}

	public long printPDF417(String data, int pdf417Model, int alignment, int columns, int row, int width, int height, int ecclevel) {
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		// Columns, rows, width, height and error-correction level are passed to BarCodeManager;
		// the alignment command is put in front of its bytes.
		byte[] pdf417 = BarCodeManager.getPdf417(data.getBytes(), columns, row, width, height, ecclevel);
		
		int size = CommandPrinter.ALIGNMENT_LEFT.length + pdf417.length;

		if (size == 0)
			return 1004L;

		int cnt1 = size / 256;
		int cnt2 = size % 256;

		ByteBuffer buffer = ByteBuffer.allocate(CommandPrinter.ALIGNMENT_LEFT.length + pdf417.length);
		
		switch (alignment) {
		case 1:
			buffer.put(CommandPrinter.ALIGNMENT_CENTER);
			break;
		case 2:
			buffer.put(CommandPrinter.ALIGNMENT_RIGHT);
			break;
		default:
			buffer.put(CommandPrinter.ALIGNMENT_LEFT);
		}
		
		buffer.put(pdf417);
		mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
		return 0;
	}
	
	public long printGS1Databar(String data,int symbology,int width,int height) {
		if(isConnected == false) {
			return 1006;
		}
		
		return 0;
	}
	
	public long printCompositeBarcode(String data,int model,int mode,int width) {
		if(isConnected == false) {
			return 1006;
		}
		return 0;
	}
	
	public long printDataMatrix(String data,int alignment,int symbolSize) {
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		// symbolSize is passed to the generator, and the result is sent after the alignment
		// command.
		byte[] dataMatrix = BarCodeManager.getDataMatrix(data.getBytes(),symbolSize);
		ByteBuffer buffer = ByteBuffer.allocate(CommandPrinter.ALIGNMENT_LEFT.length + dataMatrix.length);
		
		switch (alignment) {
		case 1:
			buffer.put(CommandPrinter.ALIGNMENT_CENTER);
			break;
		case 2:
			buffer.put(CommandPrinter.ALIGNMENT_RIGHT);
			break;
		default:
			buffer.put(CommandPrinter.ALIGNMENT_LEFT);
		}
		
		buffer.put(dataMatrix);
		mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
		return 0;
	}
	
	/**
	 * check printer status
	 * 
	 * @return 1 if offline, 2 if the paper roll is empty, otherwise 0
	 */
	public long checkPrinterStatus() {
		
		// Runs up to two real-time queries in sequence. Each uses read mode 1 and a transaction
		// bracket around the write, waits 500 ms, then polls for up to 3 seconds.
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		setReadMode(1);
		setTransaction(1);
		mPrinterStatus = 0;
		mServiceManager.setProcess(102);
		
		long result = 0;
		boolean isOffline = false;
		byte[] readBuffer = null;
		
		mServiceManager.getConnectivityManager().write(CommandPrinter.REAL_TIME_OFF_LINE_STATUS, mPrinterHandler);
		setTransaction(0);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			readBuffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
			
			// Bit 0x04 of the offline reply returns 1 and skips the paper query. A timeout leaves
			// the result at 0 and moves on to the paper query.
			if ((readBuffer != null) && ((readBuffer[0] & 0x04) == 0x04)){
				isOffline = true;
				result = 1L;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(isOffline == false) {
			setReadMode(1);
			setTransaction(1);
			mServiceManager.setProcess(103);
			mServiceManager.getConnectivityManager().write(CommandPrinter.REAL_TIME_PAPER_ROLL_SENSOR_STATUS, mPrinterHandler);
			setTransaction(0);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				readBuffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				
				// Both bits of the 0x60 mask must be set: a reply of 0x72 gives 2, while 0x12 or
				// 0x20 leaves 0.
				if ((readBuffer != null) && ((readBuffer[0] & 0x60) == 0x60)){
					result = 2L;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public long checkBattStatus() {
		
		if(isConnected == false) {
			return 1006;
		}
		
		// Unlike checkPrinterStatus, no read mode or transaction is set before this query.
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		long result = 0L;
		byte[] readBuffer = null;
		
		mServiceManager.setProcess(113);
		mServiceManager.getConnectivityManager().write(CommandPrinter.BATTERY_STATUS, mPrinterHandler);
		try {
			readBuffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
			
			if (readBuffer != null) {
				// 0x30: online, 0x31: battery low, 0x32: battery near end, 0x33: battery end
				if (readBuffer[2] == 0x30) {
					result = 0L;
				} else if (readBuffer[2] == 0x31) {
					result = 16L;
				} else if (readBuffer[2] == 0x32) {
					result = 32L;
				} else if (readBuffer[2] == 0x33) {
					result = 64L;
				}
			}
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * automatic status back enable
	 * 
	 * @param enalbe true(enable)/false(diable) 
	 */
	public long asbEnable(boolean enalbe) {
		// The command is written first and the request code set after it; returns 0 without
		// waiting for a reply.
		if(isConnected == false) {
			return 1006L;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		if(enalbe == true) {
			mServiceManager.getConnectivityManager().write(CommandPrinter.ENABLE_ASB, mPrinterHandler);
			mServiceManager.setProcess(104);
		} else {
			mServiceManager.getConnectivityManager().write(CommandPrinter.DISABLE_ASB, mPrinterHandler);
			mServiceManager.setProcess(105);
		}
		return 0;
	}

	/**
	 * get current ASB status
	 * 
	 * @return status of ASB
	 */
	public long getASB() {
		// Returns the value last given to setASB, which the status parser and the open message
		// update; no query is sent.
		if(isConnected == false) {
			return 1006L;
		}
		
		return asbValue;
	}

	/**
	 * set current ASB value
	 * 
	 * @param asbVal ASB value
	 */
	public void setASB(int asbVal) {
		// Called by the status parser and the open message; callers can also overwrite the stored
		// value.
		asbValue = asbVal;
	}
	
	/**
	 * get firmware version
	 * 
	 * @param buffer firmware version buffer
	 */
	public long getFirmwareVersion(byte[] buffer) {
		// The caller's buffer must not be null. Replies are copied into it, cut to its length; 0
		// is returned even when no reply arrives, and the buffer is then left unchanged.
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		byte[] checkBuffer = null;
		byte[] tempBuffer = new byte[40];
		int length = 0;

		if(getSelectCommandMode() == 1) {
			mServiceManager.setProcess(1015);
			mServiceManager.getConnectivityManager().write(CommandPrinter.PRINTER_ID_FIRMWARE_VERSION, false);
			try {
				checkBuffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				
			if (checkBuffer != null) {
				// As in checkModel, a reply framed by 0x5F and 0x00 is complete; otherwise two
				// reads are joined, up to 40 bytes. For example, 25 and 20 bytes keep 40, then
				// copy min(40, buffer.length).
				if (checkBuffer[0] == 0x5F && checkBuffer[checkBuffer.length - 1] == 0x00) {
					System.arraycopy(checkBuffer, 0, buffer, 0, Math.min(checkBuffer.length, buffer.length));
				} else {
					for (int i = 0; i < checkBuffer.length && length < tempBuffer.length; i++) {
						tempBuffer[length] = checkBuffer[i];
						length++;
					}

					try {
						checkBuffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (checkBuffer != null) {
						for (int i = 0; i < checkBuffer.length && length < tempBuffer.length; i++) {
							tempBuffer[length] = checkBuffer[i];
							length++;
						}

						System.arraycopy(tempBuffer, 0, buffer, 0, Math.min(length, buffer.length));
					}
				}
			}
		} else {
			// Outside command mode, the request goes to this slot with the same read-mode,
			// transaction and 500 ms sequence as the device-10 model query.
			mServiceManager.setProcess(1015);
			setReadMode(1);
			setTransaction(1);
			mServiceManager.getConnectivityManager().write(mDevID, CommandPrinter.PRINTER_ID_FIRMWARE_VERSION);
			setTransaction(0);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				checkBuffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (checkBuffer != null) {
				System.arraycopy(checkBuffer, 0, buffer, 0, Math.min(checkBuffer.length, buffer.length));
			}
		}
		
		return 0;
	}
	
	/**
	 * open cash drawer 
	 * 
	 * @param pin connector pin
	 */
	public long openDrawer(int pin) {
		
		if(isConnected == false) {
			return 1006;
		}
		
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
			return 1000L;
		}
		
		// Pin 0 selects PIN2 and any other value PIN5. The buffer is sized from PIN2, so PIN5 must
		// have the same length.
		ByteBuffer buffer = ByteBuffer.allocate(CommandPrinter.DRAWER_CONNECTOR_PIN2.length);
		if(pin == 0) {
			buffer.put(CommandPrinter.DRAWER_CONNECTOR_PIN2);
		} else {
			buffer.put(CommandPrinter.DRAWER_CONNECTOR_PIN5);
		}
		
		mServiceManager.getConnectivityManager().write(buffer.array(), mPrinterHandler);
		return 0;
	}
	
	/**
	 * Handler(Callback) binds to the Looper of the thread that constructs this object, so every
	 * message below is handled on that thread. what 2 carries incoming bytes and what 1 carries
	 * connection state in arg1.
	 */
	private final Handler mPrinterHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mPrinterHandler.handleMessage(" + msg + ")");
			
			switch(msg.what) {
			case 2:
				// Every incoming buffer is first offered to the status-frame parser, then routed
				// by the pending request code.
				byte[] readBuffer = (byte[])msg.obj;
				try {
					isAutomaticStatusBack(readBuffer);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				switch(mServiceManager.getProcess()) {
				// Request 25 delivers the bytes as a DataEvent and resets the request code to
				// 1000.
				case 25:
					try {
						eventQueue.put(new DataEvent(MPosControllerPrinter.this, readBuffer));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mServiceManager.setProcess(1000);
					break;
				
				case 1013:
					// A reply starting with 0x5F is stored as the code page string made of the
					// remaining bytes, trimmed. For example, bytes 0x5F, ' ', 'A', 'B', ' ' store
					// "AB". Any other first byte returns false and keeps the request pending.
					if(readBuffer[0] == 0x5F) {
						mServiceManager.setProcess(1000);
						String str = "";
						for(int i = 1; i < readBuffer.length; i++) {
							str += new String(readBuffer, i, 1);
						}
						str = str.trim();
						mServiceManager.setCodepage(str);
					} else {
						return false;
					}
					break;
				}
				break;
				
			case 1:
				// A loss message changes state and queues event 2000 only if the printer was
				// connected, so repeated loss messages raise one event.
				if(msg.arg1 == 1000) {
					if(isConnected == true) {
						isConnected = false;
						try {
							// connection lost
							eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 2000));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				if(msg.arg1 == 1002) {
					// An open message with no slot closes the service and posts a loss message.
					// That message finds isConnected false, so no event follows.
					if(mDevID == 0) {
						closeService(0);
						MPosControllerPrinter.this.mPrinterHandler.obtainMessage(1,1000,0).sendToTarget();
					} else {
						// The runnables are started before isConnected is set, and event 2001 is
						// queued after it, with the stored status reset to 0.
						executeRunnbles();
						isConnected = true;
						try {
							// open successful
							eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 2001));
							setASB(0);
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
	
	/**
	 * Raw Vectors of listeners. The add, remove and fire methods all lock the same vector, so the
	 * list cannot change while an event is being delivered.
	 */
	protected Vector dataListeners = new Vector();
	protected Vector directIOListeners = new Vector();
	protected Vector errorListeners = new Vector();
	protected Vector outputCompleteListeners = new Vector();
	protected Vector statusUpdateListeners = new Vector();

	/**
	 * countDown releases latches from this queue in arrival order.
	 */
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = 
			new LinkedBlockingQueue<CountDownLatch>();
	
	/**
	 * Allows only one ErrorEvent until a status frame equal to the initial value is seen again.
	 */
	private boolean occuredErrorEvent = false;
	
	/**
	 * Set whenever an error status arrives while a job is queued, or on battery low.
	 */
	private boolean occuredErrorPrinting = false;
	
	/**
	 * Delivers each event type to its own listener vector on the thread that calls the fire
	 * method, holding that vector's lock during delivery.
	 */
	protected class MPosControllerPrinterCallbacks implements EventCallbacks {

		/**
		 * Returns the enclosing printer instance as the event source.
		 */
		public MPosControllerDevices getEventSource() {
			return MPosControllerPrinter.this;
		}

		/**
		 * A listener registered twice is called twice, because addDataListener does not skip
		 * duplicates.
		 */
		@Override
		public void fireDataEvent(DataEvent e) {
			synchronized (dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++) {
					((DataListener) dataListeners.elementAt(i)).dataOccurred(e);
				}
			}
		}

		@Override
		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(e);
				}
			}
		}

		@Override
		public void fireErrorEvent(ErrorEvent e) {
			synchronized (errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++) {
					((ErrorListener) errorListeners.elementAt(i)).errorOccurred(e);
				}
			}
		}

		@Override
		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					((OutputCompleteListener) outputCompleteListeners.elementAt(i)).
						outputCompleteOccurred(e);
				}
			}
		}

		@Override
		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					((StatusUpdateListener) statusUpdateListeners.elementAt(i)).
						statusUpdateOccurred(e);
				}
			}
		}
	}
	
	@Override
	public void countDown() {
		// In sync mode this releases the oldest latch waiting in latchQueue, if there is one.
		if (!super.asyncMode) {
			CountDownLatch latch = latchQueue.poll();
			if (latch != null) {
				latch.countDown();
			}
		}
	}
	
	@Override
	public boolean isAsyncMode() {
		return super.asyncMode;
	}

	@Override
	public void setAsyncMode(boolean mode) {
		super.setAsyncMode(mode);
	}

	@Override
	public void setOutputID(int i) {
		super.setOutputID(i);
	}

	@Override
	public int increateAndGetOutputID() {
		return super.increateAndGetOutputID();
	}

	/**
	 * These four flags hold the last reported state, so each condition raises a StatusUpdateEvent
	 * only when it changes, not on every frame.
	 */
	private boolean batteryLow = false;
	
	private boolean coverOpen = false;
	
	private boolean paperEmpty = false;
	
	private boolean nearEnd = false;
	
	private boolean isBatteryLow() {
		return batteryLow;
	}
	
	private boolean isCoverOpen() {
		return coverOpen;
	}
	
	private boolean isPaperEmpty() {
		return paperEmpty;
	}
	
	private boolean isPaperNearEnd() {
		return nearEnd;
	}

	/**
	 * Holds one 4-byte status frame; its position counts the bytes collected so far.
	 */
	private ByteBuffer readBuf = ByteBuffer.allocate(4);

	/**
	 * automatic status back handle
	 * 
	 * @param readBuffer read buffer
	 * @return true if a complete status back was handled
	 * @throws InterruptedException
	 */
	private boolean isAutomaticStatusBack(byte[] readBuffer) throws InterruptedException {
		// Collects one 4-byte automatic status frame into readBuf, which may arrive whole or as a
		// 1-byte piece followed by a 3-byte piece. The 1-byte test matches the rules for byte 0 of
		// the full frame, and the 3-byte test matches bytes 1 to 3, ending in 0x0F. A whole frame or
		// a 1-byte piece starts readBuf afresh, and a 3-byte piece only follows a 1-byte piece.
		// Returns true only after a complete frame has been evaluated and readBuf cleared.
		if (readBuffer.length == 1
				&& (readBuffer[0] & 0x01) == 0
				&& (readBuffer[0] & 0x02) == 0
				&& (readBuffer[0] & 0x10) == 0x10
				&& (readBuffer[0] & 0x80) == 0x00) {
			
			// A new 1-byte header discards any partial frame before it is stored.
			readBuf.clear();
			readBuf.put(readBuffer);
		} else if (readBuffer.length == 3 && readBuf.position() == 1
				&& (readBuffer[0] & 0x01) == 0
				&& (readBuffer[0] & 0x02) == 0
				&& (readBuffer[0] & 0x80) == 0
				&& (readBuffer[1] & 0x10) == 0
				&& (readBuffer[1] & 0x20) == 0
				&& (readBuffer[1] & 0x40) == 0
				&& (readBuffer[1] & 0x80) == 0
				&& readBuffer[2] == 0x0F) {
			
			// Appended only when exactly one header byte is waiting, which fills the frame to four
			// bytes.
			readBuf.put(readBuffer);
		} else if (readBuffer.length == 4
				&& (readBuffer[0] & 0x01) == 0
				&& (readBuffer[0] & 0x02) == 0
				&& (readBuffer[0] & 0x10) == 0x10
				&& (readBuffer[0] & 0x80) == 0
				&& (readBuffer[2] & 0x20) == 0
				&& (readBuffer[2] & 0x40) == 0
				&& (readBuffer[2] & 0x80) == 0
				&& readBuffer[3] == 0x0F) {
			
			// A whole 4-byte frame replaces anything partly collected. Input matching none of the
			// three forms leaves readBuf as it was.
			readBuf.clear();
			readBuf.put(readBuffer);
		}

		if (readBuf.position() >= 4 
				&& (readBuf.get(0) & 0x01) == 0
				&& (readBuf.get(0) & 0x02) == 0
				&& (readBuf.get(0) & 0x10) == 0x10
				&& (readBuf.get(0) & 0x80) == 0
				&& (readBuf.get(2) & 0x20) == 0
				&& (readBuf.get(2) & 0x40) == 0
				&& (readBuf.get(2) & 0x80) == 0
				&& readBuf.get(3) == 0x0F) {
			
			// A frame equal to the initial status value re-arms occuredErrorEvent, so the next
			// error raises a new ErrorEvent.
			if (readBuf.get(0) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[0]
					&& readBuf.get(1) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[1]
					&& readBuf.get(2) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[2]
					&& readBuf.get(3) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[3]){
				occuredErrorEvent = false;
			}
			
			// print head overheat
			if ((readBuf.get(1) & 0x20) == 0x20
					|| (readBuf.get(1) & 0x21) == 0x21) {
				
				// Overheat has no remembered flag, so every frame with bit 0x20 of byte 1 set
				// queues event 128 again.
				eventQueue.put(new StatusUpdateEvent(this, 128));
				setASB(128);
			}
			
			// cover open
			if (!isCoverOpen() && (readBuf.get(0) & 0x3C) == 0x3C) {
				
				// Cover open needs all bits of 0x3C in byte 0. ErrorEvent 1 follows only if a job
				// is queued and no error has been reported yet.
				coverOpen = true;
				
				eventQueue.put(new StatusUpdateEvent(this, 1));
				setASB(1);
				
				if (!MPosControllerPrinter.printQueue.isEmpty()){
					occuredErrorPrinting = true;
					if (!occuredErrorEvent){
						occuredErrorEvent = true;
						eventQueue.put(new ErrorEvent(this, 1));
						setASB(1);
					}
				}
				
			} else if (isCoverOpen() && (readBuf.get(0) & 0x3C) != 0x3C) {
				
				coverOpen = false;
				
				eventQueue.put(new StatusUpdateEvent(this, 0));
				setASB(0);
			}
			
			// battery low
			if (!isBatteryLow() && (readBuf.get(1) & 0x01) == 0x01) {
				
				// Battery low is bit 0x01 of byte 1. Unlike cover and paper, it raises ErrorEvent
				// 64 even when no job is queued.
				batteryLow = true;
				
				eventQueue.put(new StatusUpdateEvent(this, 64));
				occuredErrorPrinting = true;
				if (!occuredErrorEvent){
					occuredErrorEvent = true;
					eventQueue.put(new ErrorEvent(this, 64));
				}
				
			} else if (isBatteryLow() && (readBuf.get(1) & 0x01) != 0x01) {
				
				batteryLow = false;
				
				eventQueue.put(new StatusUpdateEvent(this, 0));
				setASB(0);
			}
			
			// paper empty
			if (!isPaperEmpty() && (readBuf.get(0) & 0x1C) == 0x1C) {
				// The 0x1C mask is also contained in the cover-open mask. It is ignored while the
				// cover is open, or when bit 0x40 is also set. For example, 0x1C sets paper empty,
				// while 0x5C and 0x3C do not.
				if(!isCoverOpen()) {
					if((readBuf.get(0) & 0x5C) != 0x5C){
						paperEmpty = true;
						eventQueue.put(new StatusUpdateEvent(this, 2));
						setASB(2);
						if(!MPosControllerPrinter.printQueue.isEmpty()){
							occuredErrorPrinting = true;
							if (!occuredErrorEvent){
								occuredErrorEvent = true;
								eventQueue.put(new ErrorEvent(this, 2));
								setASB(2);
							}
						}
					}
				}
				
			} else if (isPaperEmpty() && (readBuf.get(0) & 0x1C) != 0x1C) {
				
				paperEmpty = false;
				
				eventQueue.put(new StatusUpdateEvent(this, 0));
				setASB(0);
			}
			
			// Near-end is both bits of 0x03 in byte 2. Both branches track it the same way, but
			// only the closed-cover branch raises ErrorEvent 2 when a job is queued.
			if(isCoverOpen()) {
				if (!isPaperNearEnd() && (readBuf.get(2) & 0x03) == 0x03) { //paper near-end
					
					nearEnd = true;
					
					eventQueue.put(new StatusUpdateEvent(this, 4));
					setASB(4);
				} else if (isPaperNearEnd() && (readBuf.get(2) & 0x03) != 0x03){
					
					nearEnd = false;
					
					eventQueue.put(new StatusUpdateEvent(this, 0));
					setASB(0);
				}
			}
			else if(!isCoverOpen()) {
				if (!isPaperNearEnd() && (readBuf.get(2) & 0x03) == 0x03) { //paper near-end
					
					nearEnd = true;
					
					eventQueue.put(new StatusUpdateEvent(this, 4));
					setASB(4);
					if(!MPosControllerPrinter.printQueue.isEmpty()){
						occuredErrorPrinting = true;
						if (!occuredErrorEvent){
							occuredErrorEvent = true;
							eventQueue.put(new ErrorEvent(this, 2));
							setASB(2);
						}
					}
				} else if (isPaperNearEnd() && (readBuf.get(2) & 0x03) != 0x03){
					
					nearEnd = false;
					
					eventQueue.put(new StatusUpdateEvent(this, 0));
					setASB(0);
				}
			}

			// Cleared so the next frame starts empty; true tells the caller a complete frame was
			// evaluated.
			readBuf.clear();
			return true;
		}
		
		return false;
	}

	public void executeRunnbles() {
		// Callbacks are created once and kept. Each call submits new runnables to the shared
		// static pool.
		if (eventCallbacks == null)
    		eventCallbacks = createEventCallbacks();
		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));	//input thread
		if(mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
			// PrintRunnable is started only when a connectivity manager exists to write through;
			// the input and event runnables start regardless.
			getThreadPoolExecutor().execute(new PrintRunnable(this, printQueue, eventQueue, outputIDQueue, mServiceManager.getConnectivityManager()));	//printer thread
		}
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));		//eventRunnable
	}
	
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		// Created on first use and shared by every instance through the static field; threads have
		// a keep-alive of 0 ms.
		if (threadPoolExecutor == null)
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, 
					TimeUnit.MILLISECONDS, workQueue);
		return threadPoolExecutor;
	}
	
	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
			// shutdownNow interrupts the running runnables. The loop then waits in timeout-sized
			// slices, 100 ms when timeout is not positive, until the pool has stopped; an
			// interrupt ends the wait early.
			threadPoolExecutor.shutdownNow();
			try {
				while (!threadPoolExecutor.awaitTermination((timeout > 0 ? timeout : 100), TimeUnit.MILLISECONDS));
			} catch (InterruptedException e) { 
			} finally {
				// Reset in finally, so the next executeRunnbles builds a fresh pool even if the
				// wait was interrupted.
				threadPoolExecutor = null;
			}
		}
		// Pending events and unstarted tasks are dropped; the input and print queues are not
		// cleared here.
		eventQueue.clear();
		workQueue.clear();
	}
	
	public EventCallbacks getEventCallbacks() {
		// Null until the first successful open has run executeRunnbles.
		return eventCallbacks;
	}
	
	protected EventCallbacks createEventCallbacks() {
		// Factory used by executeRunnbles; a subclass can override it to supply its own callbacks.
		return new MPosControllerPrinterCallbacks();
	}

	//===================================//
	//	    Listener Methods             //
	//===================================//
	public void addDataListener(DataListener l) {
		// Vector.addElement appends even a listener that is already present; removeDataListener
		// removes only its first occurrence.
		synchronized(dataListeners) {
			dataListeners.addElement(l);
		}
	}
	public void removeDataListener(DataListener l) {
		synchronized(dataListeners) {
			dataListeners.removeElement(l);
		}
	}

	public void addDirectIOListener(DirectIOListener l) {
		// Same locking and duplicate rules as the data listener methods.
		synchronized(directIOListeners) {
			directIOListeners.addElement(l);
		}
	}
	public void removeDirectIOListener(DirectIOListener l) {
		synchronized(directIOListeners) {
			directIOListeners.removeElement(l);
		}
	}
	
	public void addStatusUpdateListener(StatusUpdateListener l) {
		// Status listeners receive the connection, cover, paper, battery and overheat codes queued
		// by the handler and the status parser.
		synchronized(statusUpdateListeners) {
			statusUpdateListeners.addElement(l);
		}
	}
	public void removeStatusUpdateListener(StatusUpdateListener l) {
		synchronized(statusUpdateListeners) {
			statusUpdateListeners.removeElement(l);
		}
	}
	
	@Override
	public long getResult(){
		return 0L;
	}
	
	@Override
	public long selectForceConvertHIDInputDeviceTo(int encoding) {
		return 0L;
	}
}
