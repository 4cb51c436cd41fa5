/*
 * Checks that exit on the login screen, which is current at start, ends the MIDlet so it has no
 * context left.
 */
package nl.quarara.timeconnect.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MIDletTestCase {
	@Test
	public void exitEndsMIDlet() throws Exception {
		assertEquals(TCMobile.login, current());
		access().commandAction(TCMobile.exitCommand, TCMobile.login);
		assertNull(MIDletBridge.getMIDletContext(TCMobile.singleton));
	}
}
