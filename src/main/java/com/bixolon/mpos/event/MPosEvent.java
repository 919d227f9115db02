/*
 * Common supertype through which every event keeps its source via EventObject; it adds no state of
 * its own.
 */
package com.bixolon.mpos.event;

import java.util.EventObject;

/**
 * Base of every event a controller queues for its listeners. The source is the controller (or the
 * MPosControllerConfig) that raised it.
 */
public class MPosEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public MPosEvent(Object source) {
		super(source);
	}
}
