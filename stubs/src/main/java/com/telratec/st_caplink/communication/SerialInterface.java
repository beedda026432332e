// Stand-in for the ST Caplink host's serial link: in place of a port it is wired to a simulated ST9201S.
// Setting (system property): st9201s.connected=false, nothing answers on the port.
package com.telratec.st_caplink.communication;

import com.telratec.st_caplink.spi.DevicePluginProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerialInterface extends DeviceInterface {

	// the one tester on the one port: it keeps its settings whichever interface object sends to it
	private static final SimulatedST9201S tester = new SimulatedST9201S();
	private final List<String> messages = new CopyOnWriteArrayList<>();

	@Override
	public boolean testConnection(String msg, String resp) {
		connectToInterface();
		sendMessage(msg);
		boolean answered = messages.stream().anyMatch(message -> message.contains(resp));
		disconnectToInterface();
		return answered;
	}

	// the stand-in has one port: it tries that one again
	@Override
	public boolean tryAutoDetect(DevicePluginProvider provider, String msg, String resp) {
		return testConnection(msg, resp);
	}

	// an opened port holds no old lines
	@Override
	public void connectToInterface() {
		messages.clear();
	}

	// nothing to close
	@Override
	public void disconnectToInterface() {
	}

	// the line takes its time on the wire, as at 9600 baud (about a millisecond a character), then the answer is received
	@Override
	public void sendMessage(String message) {
		try {
			Thread.sleep(message.length() + 1);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!"false".equals(System.getProperty("st9201s.connected"))) {
			String answer = tester.answer(message);
			if (answer != null) {
				messages.add(answer);
			}
		}
	}

	@Override
	public List<String> getAllMessages() {
		return messages;
	}
}
