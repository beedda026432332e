// Stand-in for the ST Caplink host: posted on ST_Caplink.getEventBus().
package com.telratec.st_caplink.gui.events;

public class EventApplicationClosed {
}
