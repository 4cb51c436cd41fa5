/*
 * Shows a legend image fetched from the server. activate() sets the shared command listener and
 * starts run() on a new thread, so it returns before the image arrives. run() clears the form,
 * requests an image 10 pixels smaller than the form each way, and appends it.
 */
package nl.quarara.timeconnect.mobile.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

/**
 * shows the legend via a byte stream from the server
 *
 */
public class LegendForm extends Form implements Runnable, TimeConnectForm{
	public LegendForm(){
		super("Legenda");
		
		addCommand(TCMobile.cancelCommand);
	}

	public void run() {
		try {
			// Cleared first so that a repeated activation shows one image instead of stacking
			// them.
			this.deleteAll();			
			InputStream in = 
					Connector.openInputStream(TCMobile.tc.svrLeg(getWidth() - 10, getHeight() - 10));
			try {
				Image src  = Image.createImage(in);
				this.append(src);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// On any IOException the form stays empty and the error is only printed.
			e.printStackTrace();
		}
	}

	public Screen activate() {
		setCommandListener(TCMobile.singleton);
		
		// The network read runs off the UI thread, so the form is empty at first.
		new Thread(this).start();
		return this;
	}
}
