/*
 * Implemented by an app to learn when each queued job has been sent.
 */
package com.bixolon.mpos.event;

import java.util.EventListener;

public interface OutputCompleteListener extends EventListener {
	void outputCompleteOccurred(OutputCompleteEvent e);
}
