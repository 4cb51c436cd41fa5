/*
 * Logs in, then sends sign-off from the week form, checking that the server drops the session and
 * that the MIDlet is destroyed.
 */
package nl.quarara.timeconnect.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SignOffTest extends MIDletTestCase {
	@Test
	public void signOffEndsSessionAndMIDlet() throws Exception {
		assertEquals(TCMobile.form, logIn("jan", "geheim"));
		assertEquals(1, server.sessions.size());
		access().commandAction(TCMobile.signOffCommand, TCMobile.form);
		assertTrue(server.sessions.isEmpty());
		assertNull(MIDletBridge.getMIDletContext(TCMobile.singleton));
	}
}
