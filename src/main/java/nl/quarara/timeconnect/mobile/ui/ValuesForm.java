/*
 * Presents the server's possible values as an implicit list whose select command depends on the
 * answer from hsNxtVal.
 */
package nl.quarara.timeconnect.mobile.ui;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

/**
 * List of values for the current activated period
 *
 */
public class ValuesForm extends List implements TimeConnectForm{
	public ValuesForm() {
		super("", List.IMPLICIT);
		addCommand(TCMobile.cancelCommand);
	}

	public Screen activate() {
		// Both are removed first, so exactly one select command is set: nextCommand on true and
		// hourCommand on false.
		removeCommand(TCMobile.nextCommand);
		removeCommand(TCMobile.hourCommand);
		
		if(TCMobile.tc.hsNxtVal())
			setSelectCommand(TCMobile.nextCommand);
		else
			setSelectCommand(TCMobile.hourCommand);
		
		setCommandListener(TCMobile.singleton);			
		setTitle(TCMobile.tc.crrtDscr());
		// Cleared before reloading, because the same list is re-activated after each selection.
		deleteAll();
		
		String[] values = TCMobile.tc.getPossVal();
		for(int i=0;i<values.length;i++) {
			append(values[i], null);
		}
		
		return this;
	}
}
