/*
 * Runs the client. At start it logs in with stored credentials when it can and otherwise shows the
 * login form; after that it routes every command from the screens to calls on the shared TC
 * object, then shows the next screen. The forms are static and reach this class through singleton,
 * tc and the Command constants, so singleton must be set before any form is activated. ValuesForm
 * is rebuilt for each new entry and dropped when the entry is saved or cancelled.
 */
package nl.quarara.timeconnect.mobile.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import nl.quarara.timeconnect.mobile.bo.TC;

public class TCMobile extends MIDlet implements CommandListener{
	public static final Command exitCommand = new Command("Exit",
			Command.EXIT, 2);
	public static final Command sendToExternalCommand = new Command("Acceptrn",
			Command.ITEM, 1);
	public static final Command newOk = new Command("Ok",
			Command.OK, 1);
	public static final Command cancelCommand = new Command("Terug",
			Command.CANCEL, 2);
	public static final Command legendCommand = new Command("Legenda",
			Command.ITEM, 6);
	public static final Command newTransCommand = new Command("Nieuw",
			Command.ITEM, 2);
	public static final Command nextCommand = new Command("Select",
			Command.ITEM, 1);
	public static final Command hourCommand = new Command("Uren",
			Command.OK, 1);
	public static final Command nextPeriodCommand = new Command("Volgende",
			Command.ITEM, 3);
	public static final Command previousPeriodCommand = new Command("Vorige",
			Command.ITEM, 4);
	public static final Command signOffCommand = new Command("Afmelden",
			Command.EXIT, 5);
	public static final Command loginCommand = new Command("Aanmelden",
			Command.ITEM, 1);
	
	/**
	 * instance of the server interface
	 */
	public static TC tc = new TC();
	public static PeriodForm form = new PeriodForm();
	public static LoginForm login = new LoginForm();
	public static ValuesForm values = null;
	
	public static TCMobile singleton = null; 
	
	protected void startApp() throws MIDletStateChangeException {
		Display display = Display.getDisplay(this);
		// Set before any activate, which passes it to setCommandListener.
		singleton = this;
		
		if(!tc.isStored())
			display.setCurrent(login.activate());
		else{
			display.setCurrent(form.activate());
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		tc.close();
		tc.lo();
	}

	public void commandAction(Command command, Displayable displayable) {		
		Display display = Display.getDisplay(this);

		if(command.equals(exitCommand)){
			tc.close();
			notifyDestroyed();
		} else if(command.equals(legendCommand)){
			display.setCurrent(new LegendForm().activate());
		} else if (command.equals(loginCommand)){
			// On failure the alert is shown first, and the login form comes back after it.
			if(tc.login(login.login.getString(), 
					login.password.getString(), login.url.getString()))
				display.setCurrent(form.activate());
			else
				display.setCurrent(new Alert("Aanmelding mislukt!"), 
						login.activate());
		} else if (command.equals(sendToExternalCommand)){
			tc.accPer();
			display.setCurrent(form.activate());
		} else if (command.equals(newTransCommand)){
			values = new ValuesForm();
			display.setCurrent(values.activate());
		} else if (command.equals(nextCommand)){
			// Sends the chosen index, then re-activates the same list, which reloads its title,
			// options and select command.
			tc.setVal(values.getSelectedIndex());
			display.setCurrent(values.activate());
		} else if (command.equals(hourCommand)){
			tc.setVal(values.getSelectedIndex());
			display.setCurrent(new HoursForm().activate());
		} else if (command.equals(newOk)){
			// The cast holds because only HoursForm.activate adds newOk.
			tc.sveNwH(((HoursForm) displayable).values());
			tc.rst();
			display.setCurrent(form.activate());
			values = null;
		} else if (command.equals(nextPeriodCommand)){
			tc.nextPer();
			display.setCurrent(form.activate());
		} else if (command.equals(previousPeriodCommand)){
			tc.prePer();
			display.setCurrent(form.activate());
		} else if (command.equals(cancelCommand)){
			// Cancel from the list or the hours screen drops the current entry and calls rst
			// before returning to the period view.
			values = null;
			tc.rst();
			display.setCurrent(form.activate());
		} else if (command.equals(signOffCommand)){
			tc.lo();
			tc.close();
			notifyDestroyed();
		}
	}
	
	public static String getWkDesc(){
		// A period text of 12 and a year text y give Wk 12/y; each part costs one server request.
		StringBuffer buffer = new StringBuffer("Wk ");
		buffer.append(tc.getPeriod());
		buffer.append("/");
		buffer.append(tc.getYear());
		return buffer.toString();
	}
}
