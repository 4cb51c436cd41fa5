/*
 * Drives the week form in name order against the server data from MIDletTestCase. The tests book
 * hours, move between weeks, open the legend, accept a week and drop a late answer. The last test
 * makes a server call fail while sign-off still works, and each test relies on the week and
 * bookings the one before left.
 */
package nl.quarara.timeconnect.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * the week screen and what it offers; the user books on Monday, Wednesday,
 * Thursday and Friday
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeekTest extends MIDletTestCase {
	/**
	 * Gives the expected title for the current week plus weeks, using the ISO week and the
	 * week-based year. A late-December day that falls in week 1 therefore gets the following year.
	 */
	private static String title(int weeks){
		LocalDate day = LocalDate.now().plusWeeks(weeks);
		return "Wk " + day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) + "/" + day.get(IsoFields.WEEK_BASED_YEAR);
	}

	/**
	 * whether Monday's bar reaches halfway up the week image
	 */
	private static boolean mondayBooked(Form form) throws InterruptedException {
		// image() polls every 50 ms, up to 100 times, until the form holds an image other than the
		// last one seen.
		Image image = image(form);
		// The server draws the week at the form height less 10.
		assertEquals(form.getHeight() - 10, image.getHeight());
		int[] rgb = new int[1];
		// Samples one pixel at x = width/14, the middle of Monday's column (0 to width/7), at half
		// the height. Bars grow up from the bottom on a white ground.
		image.getRGB(rgb, 0, 1, image.getWidth() / 14, image.getHeight() / 2, 1, 1);
		// Masks off the alpha byte before comparing with white.
		return (rgb[0] & 0xFFFFFF) != 0xFFFFFF;
	}

	@Test
	public void test1WeekScreen() throws Exception {
		// Logging in opens the week form for the current week, with nothing booked yet.
		Form form = (Form) logIn("jan", "geheim");
		assertEquals(title(0), form.getTitle());
		assertFalse(mondayBooked(form));
		assertTrue(commands().contains("Nieuw"));
	}

	@Test
	public void test2BookHours() throws Exception {
		// A new booking starts with the first choice level, Project, listing the top parts of the
		// items in order.
		List list = (List) press(TCMobile.newTransCommand);
		assertEquals("Project", list.getTitle());
		assertEquals("Website", list.getString(0));
		assertEquals("Beheer", list.getString(1));
		// Firing on the first level keeps the same List, refilled with the Activiteit choices
		// under Website.
		assertEquals(list, fire());
		assertEquals("Activiteit", list.getTitle());
		assertEquals("Bouw", list.getString(1));
		list.setSelectedIndex(1, true);
		// Choosing Bouw on the last level opens the hours form.
		HoursForm hours = (HoursForm) fire();
		assertEquals(title(0), hours.getTitle());
		String[] days = {"Maandag", "Woensdag", "Donderdag", "Vrijdag"};
		// Only four fields appear, one per '1' in days "1011100": Monday, Wednesday, Thursday and
		// Friday.
		assertEquals(days.length, hours.size());
		for(int i = 0; i < days.length; ++i){
			assertEquals(days[i], hours.get(i).getLabel());
			assertEquals("0", ((TextField) hours.get(i)).getString());
		}
		((TextField) hours.get(0)).setString("8");
		((TextField) hours.get(2)).setString("");
		((TextField) hours.get(3)).setString("4");
		
		// The fields map to Monday, Wednesday, Thursday and Friday. So 8, 0, "" and 4 become
		// [8,0,0,0,4,0,0], the empty Thursday counting as 0. The server scales bars to at least 8
		// hours, so Monday's 8 fills the bar height and passes halfway.
		assertTrue(mondayBooked((Form) press(TCMobile.newOk)));
		// This is the only booking so far, so the first element of server.hours is the one just
		// sent.
		assertEquals("[8, 0, 0, 0, 4, 0, 0]", Arrays.toString((int[]) server.hours.elements().nextElement()));
		list = (List) press(TCMobile.newTransCommand);
		fire();
		list.setSelectedIndex(1, true);
		hours = (HoursForm) fire();
		// Reopening the same item shows the hours stored for it.
		assertEquals("8", ((TextField) hours.get(0)).getString());
		assertEquals(TCMobile.form, press(TCMobile.cancelCommand));
	}

	@Test
	public void test3NextAndPreviousWeek() throws Exception {
		// The next week has no bookings.
		Form form = (Form) press(TCMobile.nextPeriodCommand);
		assertEquals(title(1), form.getTitle());
		assertFalse(mondayBooked(form));
		press(TCMobile.previousPeriodCommand);
		// Two steps back from the next week land one week before the current one.
		assertEquals(title(-1), press(TCMobile.previousPeriodCommand).getTitle());
		// Stepping forward returns to the current week, whose Monday is booked.
		assertTrue(mondayBooked((Form) press(TCMobile.nextPeriodCommand)));
	}

	@Test
	public void test4Legend() throws Exception {
		Form legend = (Form) press(TCMobile.legendCommand);
		assertEquals("Legenda", legend.getTitle());
		// The legend is requested 10 pixels narrower than the form.
		assertEquals(legend.getWidth() - 10, image(legend).getWidth());
		assertEquals(TCMobile.form, press(TCMobile.cancelCommand));
	}

	@Test
	public void test5AcceptWeek() throws Exception {
		// Once the period is accepted the new-booking command is gone. The following week is not
		// accepted, so the command returns there.
		press(TCMobile.sendToExternalCommand);
		assertFalse(commands().contains("Nieuw"));
		press(TCMobile.nextPeriodCommand);
		assertTrue(commands().contains("Nieuw"));
	}

	@Test
	public void test6LateAnswerIsDropped() throws Exception {
		// The server's handle method is synchronized, so holding its monitor keeps every request
		// waiting.
		String week = TCMobile.tc.getPeriod();
		// the server answers no one while the test holds it
		synchronized(server){
			// The test expects getYear to give up and return null while the server is blocked.
			assertNull(TCMobile.tc.getYear());
		}
		// After the server is released, the late answer must not change the period that was read
		// before.
		Thread.sleep(500);
		assertEquals(week, TCMobile.tc.getPeriod());
	}

	@Test
	public void test7ServerErrorStopsCommandButNotSignOff() throws Exception {
		// With no sessions the server rejects every call but lg as "unknown handler: ...". That
		// fault reaches the test as a RuntimeException from press.
		server.sessions.clear();
		try {
			press(TCMobile.nextPeriodCommand);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.toString(), e.getMessage().indexOf("unknown handler") > 0);
		}
		// The server also rejects this sign-off, since lo looks up its handler first, yet the
		// MIDlet must still end.
		access().commandAction(TCMobile.signOffCommand, TCMobile.form);
		assertNull(MIDletBridge.getMIDletContext(TCMobile.singleton));
	}
}
