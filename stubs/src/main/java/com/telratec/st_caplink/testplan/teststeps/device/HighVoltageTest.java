// Stand-in for the ST Caplink host: the high-voltage (withstand) test step.
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.SI;

public class HighVoltageTest extends DeviceTestStep {

	public HighVoltageTest() {
		super(DeviceTestType.HIGHVOLTAGE, SI.AMPERE, SI.VOLT);
	}
}
