// Stand-in for the ST Caplink host program: what the ST9201S plug-in calls of it.
package com.telratec.st_caplink;

import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.dao.DAOFactory;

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
}
