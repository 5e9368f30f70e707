/*
 * A process-wide counter starting at 1. incrementAndGet gives concurrent callers different values,
 * and the count starts again when the process restarts.
 */
package com.calmenix.zahirhabibullahapp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent gets its own and never matches an older one.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	/** A request code that no earlier call returned. */
	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
