// Stand-in for the ST Caplink host: a run of a test plan.
package com.telratec.st_caplink.testplan;

import java.util.concurrent.atomic.AtomicInteger;

public class TestPlan {

	private static final AtomicInteger runs = new AtomicInteger();

	private final int runID = runs.incrementAndGet();

	public int getRunID() {
		return runID;
	}
}
