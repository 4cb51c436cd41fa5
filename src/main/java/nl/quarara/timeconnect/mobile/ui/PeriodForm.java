/*
 * Shows the current period as a server-rendered image loaded on a background thread, with commands
 * for moving between periods, accepting and signing off.
 */
package nl.quarara.timeconnect.mobile.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

public class PeriodForm extends Form implements Runnable, TimeConnectForm{

	public PeriodForm(){
		super("");
		
		addCommand(TCMobile.sendToExternalCommand);		
		addCommand(TCMobile.nextPeriodCommand);
		addCommand(TCMobile.previousPeriodCommand);
		addCommand(TCMobile.signOffCommand);
		addCommand(TCMobile.legendCommand);
	}

	public Screen activate() {
		setTitle(TCMobile.getWkDesc());
		setCommandListener(TCMobile.singleton);
		new Thread(this).start();
		// Removing the command first stops it being added twice over repeated activations; it is
		// added back only while isAcc answers false.
		removeCommand(TCMobile.newTransCommand);
		
		if(!TCMobile.tc.isAcc())
			addCommand(TCMobile.newTransCommand);
		
		return this;
	}

	public void run() {
		try {
			this.deleteAll();
			InputStream in = Connector.openInputStream(
					TCMobile.tc.svrWk(getWidth() - 10, getHeight() - 10));
			try {
				Image src  = Image.createImage(in);
				this.append(src);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
