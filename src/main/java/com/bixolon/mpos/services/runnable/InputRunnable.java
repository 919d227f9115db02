/*
 * Decouples the callers that queue jobs from the printing thread, handing jobs on one at a time in
 * arrival order.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.service.PrintJob;

import java.util.concurrent.BlockingQueue;

/** Moves print jobs from the input queue to the print queue, in order, until interrupted. */
public class InputRunnable implements Runnable {
	private final BlockingQueue<PrintJob> inputQueue;
	private final BlockingQueue<PrintJob> printQueue;

	public InputRunnable(BlockingQueue<PrintJob> inputQueue, BlockingQueue<PrintJob> printQueue) {
		this.inputQueue = inputQueue;
		this.printQueue = printQueue;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				// take waits while the input is empty, and put waits while a bounded print queue
				// is full; an interrupt during either throws and ends the loop through the catch.
				printQueue.put(inputQueue.take());
			}
		} catch (InterruptedException e) {
			// closeService ends the pool
		}
	}
}
