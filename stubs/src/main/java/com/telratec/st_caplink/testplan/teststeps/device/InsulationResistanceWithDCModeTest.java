// Stand-in for the ST Caplink host: the insulation-resistance test step measured in DC mode.
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.SI;

public class InsulationResistanceWithDCModeTest extends DeviceTestStep {

	public InsulationResistanceWithDCModeTest() {
		super(DeviceTestType.INSULATIONRESISTANCEWITHDCMODE, SI.OHM, SI.VOLT);
	}
}
