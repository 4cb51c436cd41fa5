/*
 * Collects the login, a masked password and the server URL on one screen whose commands go to the
 * shared listener.
 */
package nl.quarara.timeconnect.mobile.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

/**
 * UI for inlog
 *
 */
public class LoginForm extends Form implements TimeConnectForm{
	public TextField login = new TextField("Login", "", 15, TextField.ANY);
	public TextField password = new TextField("WW", "", 15,
			TextField.PASSWORD);
	public TextField url = new TextField("TC Server URL", "", 55, TextField.URL);
	
	public LoginForm(){
		super("Aanmelden");
		addCommand(TCMobile.loginCommand);
		addCommand(TCMobile.exitCommand);
		append(login);
		append(password);
		append(url);
	}

	/**
	 * The listener is set here rather than in the constructor, because the form is built in a
	 * static initializer while TCMobile.singleton is still null.
	 */
	public Screen activate() {
		setCommandListener(TCMobile.singleton);
		
		return this;
	}
}
