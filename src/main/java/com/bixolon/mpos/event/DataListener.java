/*
 * Implemented by an app to receive each DataEvent a controller raises.
 */
package com.bixolon.mpos.event;

import java.util.EventListener;

public interface DataListener extends EventListener {
	void dataOccurred(DataEvent e);
}
