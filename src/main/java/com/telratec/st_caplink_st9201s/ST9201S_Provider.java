/*
 * Plugin for a high-voltage tester that is reached over a serial link and offers three device test
 * types. The host picks an interface with setSelectedInterface and a step with setTest, and both
 * must be set before startMeasurement. That method checks the link with an identification query,
 * and falls back to auto-detection if the check fails. It then runs a TestRunner on its own thread
 * and keeps a copy of the started step for the next run. stopMeasurement acts on the runner
 * created by the last start, so it must follow a start.
 */
package com.telratec.st_caplink_st9201s;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.Command;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterChannelSelect;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.testplan.TestPlanManager;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.HighVoltageTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import javax.measure.unit.SI;

public class ST9201S_Provider implements DevicePluginProvider {

	/**
	 * Query sent to check that the tester answers on the link.
	 */
	public final String testMessage = "*IDN?";
	/**
	 * Reply that the connection test and auto-detection look for.
	 */
	public final String testMessageResponse = "ST9201";
	
	DeviceInterface deviceInterface;
	/**
	 * testStep is the step set by setTest; previousTeststep is a copy of the last started step,
	 * handed to the next runner.
	 */
	DeviceTestStep testStep, previousTeststep;
	TestRunner testRunner;
	
	@Override
	public String getDeviceName() {
		return "[HiPot] ST9201S";
	}

	@Override
	public String getPluginVersion() {
		return "0.0.1";
	}
	
	@Override
	public List<String> getSupportedFirmwareVersions() {
		return null;
	}
	
	@Override
	public Map<String, Command> getSupportedCommands() {
		return null;
	}
	
	@Override
	public List<DeviceInterface> getSupportedInterfaces() {
		List<DeviceInterface> interfaces = new ArrayList<>();
		// Serial is the only interface offered.
		interfaces.add(DeviceInterface.getDeviceCommuncation(DeviceInterface.DeviceCommuncationType.SERIAL));
		
		return interfaces;
	}
	
	@Override
	public void setDeviceSettings(List<Pair<String, String>> settingsList) {
		
	}

	@Override
	public DeviceInterface getSelectedInterface() {
		return deviceInterface;
	}

	@Override
	public void setSelectedInterface(DeviceInterface selectedInterface) {
		this.deviceInterface = selectedInterface;
		
	}

	@Override
	public List<DeviceTestStep> getProvidedTests() {
		List<DeviceTestStep> providedTests = new ArrayList<>();
		// Each provided step is bound to this provider, so the host can route it back here.
		providedTests.add(DeviceTestStep.getDeviceTestStep(DeviceTestStep.DeviceTestType.HIGHVOLTAGE, this));
		providedTests.add(DeviceTestStep.getDeviceTestStep(DeviceTestStep.DeviceTestType.INSULATIONRESISTANCE, this));
		providedTests.add(DeviceTestStep.getDeviceTestStep(DeviceTestStep.DeviceTestType.INSULATIONRESISTANCEWITHDCMODE, this));
		
		return providedTests;
	}
	
	
	@Override
	public void setTest(DeviceTestStep testStep) {
		this.testStep = testStep;
		
	}
	
	@Override
	public boolean startMeasurement() {
		try {
			String msg = getTestMessage();
			String resp = getTestMessageResponse();
			
			// A failed check is followed by auto-detection, and only if that also fails is the
			// step marked and false returned.
			if(!deviceInterface.testConnection(msg, resp)) {
				//Testing connection failed--> Reconnect
				if(deviceInterface.tryAutoDetect(this, msg, resp)) {
					//Do Nothing
				}else {
					//Could not find device --> ERROR
					testStep.setTestStatus("Device not detected");
					DeviceInterface.showAlertNoConnection(getDeviceName());
					return false;
				}
			}
						
		}catch(Exception e) {
			System.out.println("Exception while connecting (ST9201S): " + e.getMessage());
			DeviceInterface.showAlertNoConnection(getDeviceName());  
			return false;
		}
		// The runner is built with the old previous step before that reference is replaced below,
		// so it keeps the older copy.
		testRunner = new TestRunner(testStep, previousTeststep, deviceInterface);
		// The test runs on a separate thread, so this method returns true without waiting for the
		// result.
		Thread testThread = new Thread(testRunner);
		testThread.start();
		
		// The stored copy is removed before a fresh copy of the current step replaces it, so only
		// one copy is kept.
		ST_Caplink.getTheDAOFactory().deleteTestStep(previousTeststep);
		previousTeststep = (DeviceTestStep) TestPlanManager.getInstance().createCopyOfTestStep(testStep);
		return true;
	}

	@Override
	public void stopMeasurement() {
		// The flag is set before the stop command, so the runner learns of the cancel even if
		// sending fails, which is only printed.
		testRunner.setTestCanceled(true);
		try {
			deviceInterface.sendMessage(":SOUR:SAFE:STOP");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<DeviceTestParameter> getDeviceParameter(TestStep testStep) {
		// "AC" is the default choice and is marked with true.
		DeviceTestParameterList function = new DeviceTestParameterList("Function", Arrays.asList("AC", "DC"), "AC", true);
		// By argument order, the numbers are the lower bound, upper bound and default, for example
		// 100 V to 7000 V, defaulting to 500 V.
		DeviceTestParameterNumeric volt = new DeviceTestParameterNumeric("Voltage", SI.VOLT, 100, 7000, 500, SI.VOLT);
		DeviceTestParameterNumeric time = new DeviceTestParameterNumeric("Time", SI.SECOND, 0, 16383, 5, SI.SECOND);
		DeviceTestParameterNumeric ramp_up = new DeviceTestParameterNumeric("Ramp Up", SI.SECOND, 0, 16383, 0.2, SI.SECOND);
		DeviceTestParameterNumeric ramp_down = new DeviceTestParameterNumeric("Ramp Down", SI.SECOND, 0, 16383, 0.2, SI.SECOND);
		// The bound is set in amperes but shown in milliamperes, so 0.015 A appears as 15 mA.
		DeviceTestParameterNumeric arc = new DeviceTestParameterNumeric("ARC", SI.AMPERE, 0, .015, 0, SI.MILLI(SI.AMPERE));
		DeviceTestParameterChannelSelect channs = new DeviceTestParameterChannelSelect("Channel", "XXXXXXXX");
		
		// The returned order puts function and channel first, ahead of the numeric values.
		return new ArrayList<>(Arrays.asList(function, channs, volt, time, ramp_up, ramp_down, arc));
	}

	@Override
	public String getFirstValCaption(TestStep testStep) {
		// "I" heads the first value for high-voltage steps and "R" for insulation resistance;
		// other steps get an empty caption.
		if(testStep instanceof HighVoltageTest) {
			return "I";
		}else if(testStep instanceof InsulationResistanceTest) {
			return "R";
		}else {
			return "";
		}
	}

	@Override
	public String getSecondValCaption(TestStep testStep) {
		if((testStep instanceof HighVoltageTest) || (testStep instanceof InsulationResistanceTest)) {
			return "U";
		}else {
			return  "";
		}
	}
	/**
	 * startMeasurement passes this and the expected reply to the connection check and
	 * auto-detection.
	 */
	public String getTestMessage() {
		return testMessage;
	}

	public String getTestMessageResponse() {
		return testMessageResponse;
	}
	

}
