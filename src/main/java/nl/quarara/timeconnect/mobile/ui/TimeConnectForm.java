package nl.quarara.timeconnect.mobile.ui;

import javax.microedition.lcdui.Screen;

public interface TimeConnectForm {
	/**
	 * prepare this screen and return it for display
	 */
	public Screen activate();
}
