/*
 * Runs the ST9201S plug-in as the host would, against the simulated tester, and checks its names,
 * parameters, captions, pass and fail against limits, stop and cancel. Each test builds a step
 * with step(), which sets parameters by name. It then calls run(), which hands the step to the
 * provider, starts it and waits until the step holds a final result. JavaFX is started once
 * because awaitFinalTestResult waits on the JavaFX thread. The simulated tester is a static
 * object, so its settings carry from one test to the next, and the system properties st9201s.dut
 * and st9201s.connected configure it.
 */
package com.telratec.st_caplink_st9201s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.communication.SerialInterface;
import com.telratec.st_caplink.gui.events.EventTestPlanCanceled;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.HighVoltageTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceWithDCModeTest;

import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// Runs the plug-in as the host joins it, on the simulated ST9201S in stubs/
@Timeout(60)
class ST9201S_ProviderTest {

	/**
	 * With 1000 V across it, a withstand test should read 1000 / 1e9 = 1e-6 A.
	 */
	static final double DUT = 1e9; // ohm

	/**
	 * JUnit Jupiter makes a new test instance for each test method, so each test loads a fresh
	 * provider; orElseThrow fails the test if no provider is registered.
	 */
	DevicePluginProvider provider = ServiceLoader.load(DevicePluginProvider.class).findFirst().orElseThrow();

	@BeforeAll
	static void startHost() {
		// Platform.startup throws IllegalStateException when called a second time in one JVM, so
		// it runs once in the static @BeforeAll.
		Platform.startup(() -> {});
		// The simulated tester reads this on every measurement.
		System.setProperty("st9201s.dut", String.valueOf(DUT));
	}

	@BeforeEach
	void selectInterface() {
		// The plug-in offers exactly one interface, the serial one, as hostLoadsThePlugin checks.
		provider.setSelectedInterface(provider.getSupportedInterfaces().get(0));
	}

	// a step with a short Time, the other parameters as named
	DeviceTestStep step(DeviceTestType type, Object... nameValues) {
		// The provider's own parameters come first, then Lower Limit and Upper Limit, both 0; the
		// simulated tester ignores a limit of 0.
		DeviceTestStep step = DeviceTestStep.getDeviceTestStep(type, provider);
		// Each TestPlan takes the next run number from a static counter, so every step gets its
		// own runID.
		step.setTestplan(new TestPlan());
		set(step, "Time", 1);
		// The arguments alternate name and value, and a later pair overrides Time. Each value must
		// be a Double, so an Integer argument such as 1000 would throw ClassCastException on the
		// unboxing cast.
		for (int i = 0; i < nameValues.length; i += 2) {
			set(step, (String) nameValues[i], (double) nameValues[i + 1]);
		}
		return step;
	}

	static void set(DeviceTestStep step, String name, double value) {
		// An unknown name sets nothing and gives no error, and a parameter that is not numeric
		// throws ClassCastException.
		step.getTestParameters().stream().filter(parameter -> parameter.getParameterName().equals(name))
				.forEach(parameter -> ((DeviceTestParameterNumeric) parameter).setSetValBase(value));
	}

	FinalDeviceTestResults run(DeviceTestStep step) throws InterruptedException {
		// Without this reset, a second run of the same step would return the previous run's result
		// at once.
		step.setFinalTestResult(null);
		provider.setTest(step);
		// false means the device was not detected.
		assertTrue(provider.startMeasurement());
		return ST_Caplink.awaitFinalTestResult(step);
	}

	// a test that runs until stopped, once the plug-in has set the tester up
	DeviceTestStep startEndlessTest() throws InterruptedException {
		// A Time of 999 s outlasts the 60 s timeout, so only a stop or a cancel can end this test
		// in time.
		DeviceTestStep step = step(DeviceTestType.HIGHVOLTAGE, "Time", 999.0);
		provider.setTest(step);
		assertTrue(provider.startMeasurement());
		while (!step.getTestStatus().equals("Running...")) {
			Thread.sleep(10);
		}
		Thread.sleep(300);
		return step;
	}

	@Test
	void hostLoadsThePlugin() {
		assertEquals("[HiPot] ST9201S", provider.getDeviceName());
		List<?> interfaces = provider.getSupportedInterfaces();
		assertEquals(1, interfaces.size());
		assertInstanceOf(SerialInterface.class, interfaces.get(0));

		List<DeviceTestStep> tests = provider.getProvidedTests();
		// The list comparison checks the order of the steps as well as their classes.
		assertEquals(List.of(HighVoltageTest.class, InsulationResistanceTest.class, InsulationResistanceWithDCModeTest.class),
				tests.stream().map(Object::getClass).collect(Collectors.toList()));
		for (DeviceTestStep test : tests) {
			// The first seven parameters come from the plug-in, and the last two are the limits
			// that getDeviceTestStep appends.
			assertEquals(List.of("Function", "Channel", "Voltage", "Time", "Ramp Up", "Ramp Down", "ARC", "Lower Limit", "Upper Limit"),
					test.getTestParameters().stream().map(DeviceTestParameter::getParameterName).collect(Collectors.toList()));
		}
		// tests.get(0) is the HighVoltageTest and tests.get(1) is the InsulationResistanceTest,
		// following the order checked above.
		assertEquals("I U", provider.getFirstValCaption(tests.get(0)) + " " + provider.getSecondValCaption(tests.get(0)));
		assertEquals("R U", provider.getFirstValCaption(tests.get(1)) + " " + provider.getSecondValCaption(tests.get(1)));
	}

	@Test
	void highVoltageTestPassesAndFailsOverTheUpperLimit() throws InterruptedException {
		FinalDeviceTestResults result = run(step(DeviceTestType.HIGHVOLTAGE, "Voltage", 1000.0));
		assertTrue(result.passed());
		// 1000 V / 1e9 ohm = 1e-6 A, compared to within 1e-9 A.
		assertEquals(1000 / DUT, result.last(), 1e-9);

		// An upper limit of 0.5e-6 A is half the 1e-6 A expected, so the tester reports over the
		// high limit. Values are still expected before the failure.
		DeviceTestStep overLimit = step(DeviceTestType.HIGHVOLTAGE, "Voltage", 1000.0, "Upper Limit", 0.5 * 1000 / DUT);
		assertFalse(run(overLimit).passed());
		assertFalse(overLimit.getCurrentValues().isEmpty());
	}

	@Test
	void insulationResistanceTestMeasuresTheDut() throws InterruptedException {
		FinalDeviceTestResults result = run(step(DeviceTestType.INSULATIONRESISTANCE));
		assertTrue(result.passed());
		// The tolerance DUT * 1e-6 is 1000 ohm.
		assertEquals(DUT, result.last(), DUT * 1e-6);

		// the next insulation-resistance step sets the insulation-resistance function too
		assertFalse(run(step(DeviceTestType.INSULATIONRESISTANCE, "Lower Limit", 2 * DUT)).passed());
	}

	@Test
	void insulationResistanceInDcModeIsVoltageOverCurrentAndFailsUnderTheLowerLimit() throws InterruptedException {
		// The expected result is 1000 V divided by the 1e-6 A current, which is 1e9 ohm.
		FinalDeviceTestResults result = run(step(DeviceTestType.INSULATIONRESISTANCEWITHDCMODE, "Voltage", 1000.0));
		assertTrue(result.passed());
		assertEquals(DUT, result.last(), DUT * 1e-6);

		// A lower limit of 2e9 ohm is above the 1e9 ohm DUT; the simulated tester checks the low
		// limit only once the ramp has ended.
		assertFalse(run(step(DeviceTestType.INSULATIONRESISTANCEWITHDCMODE, "Lower Limit", 2 * DUT)).passed());
	}

	/**
	 * The shorter timeout turns a hang over the missing Ramp Down into a test failure.
	 */
	@Test
	@Timeout(10)
	void aStepWithoutARequiredParameterFails() throws InterruptedException {
		DeviceTestStep step = step(DeviceTestType.HIGHVOLTAGE);
		step.getTestParameters().removeIf(parameter -> parameter.getParameterName().equals("Ramp Down"));
		assertFalse(run(step).passed());
	}

	@Test
	void noTesterOnThePort() {
		// With this property set, the simulated port stays silent, so identification fails; the
		// finally block restores it because JUnit does not fix the order of tests.
		System.setProperty("st9201s.connected", "false");
		try {
			DeviceTestStep step = step(DeviceTestType.HIGHVOLTAGE);
			provider.setTest(step);
			assertFalse(provider.startMeasurement());
			assertEquals("Device not detected", step.getTestStatus());
		} finally {
			System.clearProperty("st9201s.connected");
		}
	}

	@Test
	void stopMeasurementEndsATestThatRunsUntilStopped() throws InterruptedException {
		DeviceTestStep step = startEndlessTest();
		provider.stopMeasurement();
		assertFalse(ST_Caplink.awaitFinalTestResult(step).passed());
	}

	@Test
	void canceledTestPlanEndsTheTest() throws InterruptedException {
		DeviceTestStep step = startEndlessTest();
		// The event goes on the host's shared bus, and the running step is expected to end with a
		// failed result.
		ST_Caplink.getEventBus().post(new EventTestPlanCanceled());
		assertFalse(ST_Caplink.awaitFinalTestResult(step).passed());
	}

	@Test
	void secondRunOfAStepMeasuresTheNewVoltage() throws InterruptedException {
		DeviceTestStep step = step(DeviceTestType.HIGHVOLTAGE, "Voltage", 1000.0);
		// Running the same step object again reuses its parameter list, and run() clears the old
		// result first. At 2000 V the expected reading is 2000 / 1e9 = 2e-6 A.
		run(step);
		set(step, "Voltage", 2000);
		assertEquals(2000 / DUT, run(step).last(), 1e-9);
	}
}
