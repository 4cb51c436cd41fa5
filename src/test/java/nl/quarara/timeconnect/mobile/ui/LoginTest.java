/*
 * Walks the login lifecycle in name order, each test relying on the state the one before left. It
 * covers the empty login form, then a failed login that clears a stored record. It then covers a
 * login that stores its credentials and opens a server session, a restart that logs in from the
 * store, and a host shutdown that ends the session.
 */
package nl.quarara.timeconnect.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import nl.quarara.timeconnect.mobile.bo.TC;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * start, log in, start again with the stored login, closed by the host
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest extends MIDletTestCase {
	@Test
	public void test1StartWithoutStoredLogin() throws Exception {
		Form form = (Form) current();
		assertEquals("Aanmelden", form.getTitle());
		// Three fields: login, password and server URL.
		assertEquals(3, form.size());
		assertEquals("Login", form.get(0).getLabel());
		assertEquals("WW", form.get(1).getLabel());
		assertEquals("TC Server URL", form.get(2).getLabel());
		assertTrue(commands().containsAll(Arrays.asList(new String[] {"Exit", "Aanmelden"})));
	}

	@Test
	public void test2WrongLoginEmptiesStore() throws Exception {
		// A stale record is put in the TCML store so the test can see that a failed login removes
		// it.
		RecordStore.openRecordStore("TCML", true).addRecord(new byte[] {'x'}, 0, 1);
		Displayable alert = logIn("jan", "fout");
		assertTrue(alert instanceof Alert);
		assertEquals("Aanmelding mislukt!", alert.getTitle());
		assertEquals(0, RecordStore.openRecordStore("TCML", true).getNumRecords());
		// A rejected login leaves no session on the server.
		assertTrue(server.sessions.isEmpty());
		// Dismissing the alert goes back to the login form.
		assertEquals(TCMobile.login, press(Alert.DISMISS_COMMAND));
	}

	@Test
	public void test3LoginStoresLogin() throws Exception {
		assertEquals(TCMobile.form, logIn("jan", "geheim"));
		assertEquals(1, server.sessions.size());
		RecordStore store = RecordStore.openRecordStore("TCML", true);
		// Record ids start at 1, so login, password and URL sit at ids 1, 2 and 3.
		assertEquals(3, store.getNumRecords());
		assertEquals("jan", new String(store.getRecord(1)));
		assertEquals("geheim", new String(store.getRecord(2)));
		assertEquals(url, new String(store.getRecord(3)));
	}

	@Test
	public void test4StartWithStoredLogin() throws Exception {
		// Destroying the app must end the server session before the restart.
		TCMobile.singleton.destroyApp(true);
		assertTrue(server.sessions.isEmpty());
		// A new TC drops any handler held from the previous run, so startApp has to log in again
		// from the store.
		TCMobile.tc = new TC();
		TCMobile.singleton.startApp();
		assertEquals(TCMobile.form, current());
		assertEquals(1, server.sessions.size());
		// Logging in from the store still leaves exactly three records, with no duplicates.
		assertEquals(3, RecordStore.openRecordStore("TCML", true).getNumRecords());
	}

	@Test
	public void test5ClosedByHost() throws Exception {
		// destroyApp must close the store as well as end the session, or the delete below fails.
		TCMobile.singleton.destroyApp(true);
		assertTrue(server.sessions.isEmpty());
		// a record store that is open can't be deleted
		RecordStore.deleteRecordStore("TCML");
	}
}
