/*
 * Implemented by an app to receive each DirectIOEvent a controller raises.
 */
package com.bixolon.mpos.event;

import java.util.EventListener;

public interface DirectIOListener extends EventListener {
	void directIOOccurred(DirectIOEvent e);
}
