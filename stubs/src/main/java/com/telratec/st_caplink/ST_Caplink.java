// Stand-in for the ST Caplink host program: what the ST9201S plug-in calls of it.
package com.telratec.st_caplink;

import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.dao.DAOFactory;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

public class ST_Caplink {

	private static final EventBus eventBus = new EventBus();
	private static final DAOFactory daoFactory = new DAOFactory();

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
