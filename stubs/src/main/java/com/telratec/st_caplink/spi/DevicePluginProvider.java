// Stand-in for the ST Caplink host: the interface its device plug-ins implement, found with java.util.ServiceLoader.
package com.telratec.st_caplink.spi;

import com.telratec.st_caplink.bo.Command;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;

import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public interface DevicePluginProvider {

	String getDeviceName();

	String getPluginVersion();

	List<String> getSupportedFirmwareVersions();

	Map<String, Command> getSupportedCommands();

	List<DeviceInterface> getSupportedInterfaces();

	void setDeviceSettings(List<Pair<String, String>> settingsList);

	DeviceInterface getSelectedInterface();

	void setSelectedInterface(DeviceInterface selectedInterface);

	List<DeviceTestStep> getProvidedTests();

	void setTest(DeviceTestStep testStep);

	// starts the test set with setTest; false when the device is not found
	boolean startMeasurement();

	void stopMeasurement();

	// the device's own parameters of a test step
	List<DeviceTestParameter> getDeviceParameter(TestStep testStep);

	String getFirstValCaption(TestStep testStep);

	String getSecondValCaption(TestStep testStep);
}
