// Stand-in for the ST Caplink host: the insulation-resistance test step.
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.SI;

public class InsulationResistanceTest extends DeviceTestStep {

	public InsulationResistanceTest() {
		super(DeviceTestType.INSULATIONRESISTANCE, SI.OHM, SI.VOLT);
	}
}
