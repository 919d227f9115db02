/*
 * Runs the print loop for label printer jobs.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.MPosControllerLabelPrinter;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.service.PrintJob;

import java.util.concurrent.BlockingQueue;

/** PrintRunnable for the label printer. */
public class PrintLabelRunnable extends PrintRunnable {
	/**
	 * Accepts only a label printer controller; the loop is PrintRunnable's unchanged, so each
	 * label job goes through the same write, output ID and countDown steps.
	 */
	public PrintLabelRunnable(MPosControllerLabelPrinter printer, BlockingQueue<PrintJob> printQueue,
			BlockingQueue<MPosEvent> eventQueue, BlockingQueue<Integer> outputIDQueue,
			ConnectivityManager connectivityManager) {
		super(printer, printQueue, eventQueue, outputIDQueue, connectivityManager);
	}
}
