/*
 * Implemented by an app to receive each StatusUpdateEvent, such as 2001 on connect.
 */
package com.bixolon.mpos.event;

import java.util.EventListener;

public interface StatusUpdateListener extends EventListener {
	void statusUpdateOccurred(StatusUpdateEvent e);
}
