package nl.quarara.timeconnect.mobile.ui;

import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

import tcserver.TCServer;

/**
 * starts the server stand-in on a free loopback port, then TCMobile in MicroEmulator
 * without a window; each test class runs in a JVM of its own
 */
public abstract class MIDletTestCase {
	protected static TCServer server;
	protected static String url;
	private static Image last;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Properties data = new Properties();
		data.setProperty("user.jan", "geheim");
		data.setProperty("days", "1011100");
		data.setProperty("levels", "Project,Activiteit");
		data.setProperty("items", "Website/Ontwerp,Website/Bouw,Beheer/Support");
		server = new TCServer(0, data);
		url = "http://127.0.0.1:" + server.getPort();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"nl.quarara.timeconnect.mobile.ui.TCMobile"});
	}

	@AfterClass
	public static void stop(){
		server.stop();
	}

	/**
	 * what the display shows once the events queued before are done
	 */
	protected static Displayable current() throws InterruptedException {
		final Display display = Display.getDisplay(TCMobile.singleton);
		final Object done = new Object();
		synchronized(done){
			display.callSerially(new Runnable(){
				public void run(){
					synchronized(done){
						done.notify();
					}
				}
			});
			done.wait(5000);
		}
		return display.getCurrent();
	}

	protected static DisplayAccess access(){
		return MIDletBridge.getMIDletAccess(TCMobile.singleton).getDisplayAccess();
	}

	/**
	 * a command pressed as the emulator's soft keys press it
	 */
	protected static Displayable press(Command command) throws InterruptedException {
		access().commandAction(command, current());
		return current();
	}

	/**
	 * the fire key, which sends a List's select command
	 */
	protected static Displayable fire() throws InterruptedException {
		access().keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE));
		current();
		return current();
	}

	protected static Vector commands() throws InterruptedException {
		current();
		Vector labels = new Vector();
		Vector commands = access().getCurrentUI().getCommandsUI();
		for(int i = 0; i < commands.size(); ++i){
			labels.addElement(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
		}
		return labels;
	}

	protected static Displayable logIn(String login, String password) throws InterruptedException {
		TCMobile.login.login.setString(login);
		TCMobile.login.password.setString(password);
		TCMobile.login.url.setString(url);
		return press(TCMobile.loginCommand);
	}

	/**
	 * the image that the form loads from the server, once a new one is there
	 */
	protected static Image image(Form form) throws InterruptedException {
		for(int i = 0; i < 100 && (form.size() == 0 || ((ImageItem) form.get(0)).getImage() == last); ++i){
			Thread.sleep(50);
		}
		return last = ((ImageItem) form.get(0)).getImage();
	}
}
