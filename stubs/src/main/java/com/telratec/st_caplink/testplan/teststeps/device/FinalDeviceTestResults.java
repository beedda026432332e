// Stand-in for the ST Caplink host: the result of a device test step, as the host shows it.
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.Unit;

public record FinalDeviceTestResults(boolean passed, double min, double max, double last, String evaluationMode, Unit unit, int runID, String user) {

	// a result with no last value
	public FinalDeviceTestResults(boolean passed, double min, double max, Unit unit, int runID, String user) {
		this(passed, min, max, Double.NaN, null, unit, runID, user);
	}
}
