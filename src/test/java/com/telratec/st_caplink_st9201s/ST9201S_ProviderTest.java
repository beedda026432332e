package com.telratec.st_caplink_st9201s;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.HighVoltageTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceWithDCModeTest;

import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ST9201S_ProviderTest {

	@Test
	void hostLoadsThePlugin() {
		DevicePluginProvider provider = ServiceLoader.load(DevicePluginProvider.class).findFirst().orElseThrow();
		assertEquals("[HiPot] ST9201S", provider.getDeviceName());
		assertEquals(1, provider.getSupportedInterfaces().size());

		List<DeviceTestStep> tests = provider.getProvidedTests();
		assertEquals(List.of(HighVoltageTest.class, InsulationResistanceTest.class, InsulationResistanceWithDCModeTest.class),
				tests.stream().map(Object::getClass).collect(Collectors.toList()));
		for (DeviceTestStep test : tests) {
			assertEquals(List.of("Function", "Channel", "Voltage", "Time", "Ramp Up", "Ramp Down", "ARC", "Lower Limit", "Upper Limit"),
					test.getTestParameters().stream().map(DeviceTestParameter::getParameterName).collect(Collectors.toList()));
		}
		assertEquals("I U", provider.getFirstValCaption(tests.get(0)) + " " + provider.getSecondValCaption(tests.get(0)));
		assertEquals("R U", provider.getFirstValCaption(tests.get(1)) + " " + provider.getSecondValCaption(tests.get(1)));
	}
}
