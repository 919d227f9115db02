/*
 * Implemented by an app to receive each ErrorEvent a controller raises.
 */
package com.bixolon.mpos.event;

import java.util.EventListener;

public interface ErrorListener extends EventListener {
	void errorOccurred(ErrorEvent e);
}
