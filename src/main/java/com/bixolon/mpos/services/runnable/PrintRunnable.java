/*
 * Runs on the thread that drains the print queue, one job at a time in queue order, so jobs reach
 * the device in the order they were queued. A job's write finishes before the next job is taken.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.event.OutputCompleteEvent;
import com.bixolon.mpos.service.PrintJob;

import java.util.concurrent.BlockingQueue;

/**
 * Sends each job of the print queue to the printer's device; a job whose transaction has an output
 * ID then raises an OutputCompleteEvent, and the printer's countDown releases the job's waiter.
 * Ends when interrupted.
 */
public class PrintRunnable implements Runnable {
	private final MPosControllerDevices printer;
	private final BlockingQueue<PrintJob> printQueue;
	private final BlockingQueue<MPosEvent> eventQueue;
	private final BlockingQueue<Integer> outputIDQueue;
	private final ConnectivityManager connectivityManager;

	public PrintRunnable(MPosControllerDevices printer, BlockingQueue<PrintJob> printQueue,
			BlockingQueue<MPosEvent> eventQueue, BlockingQueue<Integer> outputIDQueue,
			ConnectivityManager connectivityManager) {
		this.printer = printer;
		this.printQueue = printQueue;
		this.eventQueue = eventQueue;
		this.outputIDQueue = outputIDQueue;
		this.connectivityManager = connectivityManager;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				PrintJob job = printQueue.take();
				// The device ID is read when the job is sent, not when it was queued.
				connectivityManager.write(printer.getCurrentDeviceID(), job.getData());
				// poll does not wait, so a job with no ID pending goes straight on; IDs pair with
				// jobs only by their order in the two queues.
				Integer outputID = outputIDQueue.poll();
				if (outputID != null) {
					eventQueue.put(new OutputCompleteEvent(printer, outputID));
				}
				// Called once for every job, whether or not an event was raised.
				printer.countDown();
			}
		} catch (InterruptedException e) {
			// closeService ends the pool
		}
	}
}
