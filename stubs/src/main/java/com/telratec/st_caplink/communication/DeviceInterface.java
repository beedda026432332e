// Stand-in for the ST Caplink host: the link to a device, chosen among a plug-in's supported interfaces.
package com.telratec.st_caplink.communication;

import com.telratec.st_caplink.spi.DevicePluginProvider;

import java.util.List;

public abstract class DeviceInterface {

	public enum DeviceCommuncationType { SERIAL }

	public static DeviceInterface getDeviceCommuncation(DeviceCommuncationType type) {
		return switch (type) {
			case SERIAL -> new SerialInterface();
		};
	}

	// the host shows an alert; the stand-in prints it
	public static void showAlertNoConnection(String deviceName) {
		System.out.println("No connection to " + deviceName);
	}

	// true when the answer to msg holds resp
	public abstract boolean testConnection(String msg, String resp);

	// looks for the device on the other ports; true when found
	public abstract boolean tryAutoDetect(DevicePluginProvider provider, String msg, String resp);

	public abstract void connectToInterface();

	public abstract void disconnectToInterface();

	public abstract void sendMessage(String message);

	// the lines received and not yet taken, safe to read, add to and remove from on several threads
	public abstract List<String> getAllMessages();
}
