// Stand-in for the ST Caplink host program: what the ST9201S plug-in calls of it, and a main that runs a test plan.
package com.telratec.st_caplink;

import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.dao.DAOFactory;
import com.telratec.st_caplink.gui.events.EventApplicationClosed;
import com.telratec.st_caplink.gui.events.EventTestPlanCanceled;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterChannelSelect;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.device.CurrentValues;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;

public class ST_Caplink {

	private static final EventBus eventBus = new EventBus();
	private static final DAOFactory daoFactory = new DAOFactory();

	private static final String USAGE = "usage: (HIGHVOLTAGE|INSULATIONRESISTANCE|INSULATIONRESISTANCEWITHDCMODE [Name=value]...)...\n"
			+ "  numbers in the base unit (V, s, A, ohm), Function=AC or DC, Channel= eight characters (\u25a0 high, \u2610 low, else open)\n"
			+ "  while a step runs, a line on standard input: stop, cancel (the test plan) or close (the program)";

	// plays the host's part: loads the plug-ins and runs the test steps named by the arguments as one test plan
	public static void main(String[] args) throws InterruptedException {
		Platform.startup(() -> {});
		List<DevicePluginProvider> providers = new ArrayList<>();
		for (DevicePluginProvider provider : ServiceLoader.load(DevicePluginProvider.class)) {
			List<DeviceInterface> interfaces = provider.getSupportedInterfaces();
			System.out.println(provider.getDeviceName() + " " + provider.getPluginVersion() + ", interfaces: "
					+ interfaces.stream().map(deviceInterface -> deviceInterface.getClass().getSimpleName()).collect(Collectors.joining(", ")));
			provider.setSelectedInterface(interfaces.get(0));
			providers.add(provider);
		}
		DevicePluginProvider provider = providers.get(0);
		List<DeviceTestStep> steps;
		try {
			steps = getTestSteps(args, provider);
		} catch (RuntimeException e) {
			System.out.println(USAGE);
			Platform.exit();
			return;
		}

		AtomicBoolean testPlanEnded = new AtomicBoolean();
		Thread input = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					switch (line.trim()) {
						case "stop" -> provider.stopMeasurement();
						case "cancel" -> {
							testPlanEnded.set(true);
							eventBus.post(new EventTestPlanCanceled());
						}
						case "close" -> {
							testPlanEnded.set(true);
							eventBus.post(new EventApplicationClosed());
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		input.setDaemon(true);
		input.start();

		for (DeviceTestStep step : steps) {
			if (testPlanEnded.get()) {
				break;
			}
			String name = step.getClass().getSimpleName();
			provider.setTest(step);
			if (!provider.startMeasurement()) {
				System.out.println(name + ": " + step.getTestStatus());
				continue;
			}
			FinalDeviceTestResults result = awaitFinalTestResult(step);
			List<CurrentValues> values = step.getCurrentValues();
			String last = values.isEmpty() ? "" : values.get(values.size() - 1).toString();
			System.out.println(name + " (" + provider.getFirstValCaption(step) + ", " + provider.getSecondValCaption(step) + "): "
					+ values.size() + " values received, last " + last + "\n  " + result);
		}
		Platform.exit();
	}

	// the steps named by the arguments: a type, then Name=value for its parameters
	private static List<DeviceTestStep> getTestSteps(String[] args, DevicePluginProvider provider) {
		TestPlan testPlan = new TestPlan();
		List<DeviceTestStep> steps = new ArrayList<>();
		for (String arg : args) {
			String[] nameValue = arg.split("=", 2);
			if (nameValue.length == 1) {
				DeviceTestStep step = DeviceTestStep.getDeviceTestStep(DeviceTestStep.DeviceTestType.valueOf(arg), provider);
				step.setTestplan(testPlan);
				steps.add(step);
				continue;
			}
			DeviceTestParameter parameter = steps.get(steps.size() - 1).getTestParameters().stream()
					.filter(testParameter -> testParameter.getParameterName().equals(nameValue[0])).findFirst().orElseThrow();
			if (parameter instanceof DeviceTestParameterNumeric numeric) {
				numeric.setSetValBase(Double.parseDouble(nameValue[1]));
			} else if (parameter instanceof DeviceTestParameterList list) {
				list.setChosenVal(nameValue[1]);
			} else {
				((DeviceTestParameterChannelSelect) parameter).setChannelStr(nameValue[1]);
			}
		}
		if (steps.isEmpty()) {
			throw new IllegalArgumentException("no test step");
		}
		return steps;
	}

	public static EventBus getEventBus() {
		return eventBus;
	}

	public static DAOFactory getTheDAOFactory() {
		return daoFactory;
	}

	public static String getCurrentUser() {
		return System.getProperty("user.name");
	}

	// waits for the final result of a started step, then for the values still queued for the JavaFX thread
	public static FinalDeviceTestResults awaitFinalTestResult(DeviceTestStep step) throws InterruptedException {
		while (step.getFinalTestResult() == null) {
			Thread.sleep(10);
		}
		CountDownLatch valuesAdded = new CountDownLatch(1);
		Platform.runLater(valuesAdded::countDown);
		valuesAdded.await();
		return step.getFinalTestResult();
	}
}
