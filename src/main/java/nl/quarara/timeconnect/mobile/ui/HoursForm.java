/*
 * Builds an editing screen of up to seven numeric fields from two server lists, and later reads
 * the entered texts back in screen order for sending.
 */
package nl.quarara.timeconnect.mobile.ui;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

public class HoursForm extends Form implements TimeConnectForm{
	private static final String ZO = "Zondag";
	private static final String ZA = "Zaterdag";
	private static final String VR = "Vrijdag";
	private static final String DO = "Donderdag";
	private static final String WO = "Woensdag";
	private static final String DI = "Dinsdag";
	private static final String MA = "Maandag";
	
	public HoursForm(){
		super("");
	}
	
	/**
	 * Walks the items in screen order and keeps the text of each TextField whose label is one of
	 * the seven constants. activate appends fields in a fixed order, so the Vector follows that
	 * order with hidden entries left out; flags true, false, true give two values.
	 */
	public Vector values(){
		Vector values = new Vector();
		
		for(int i = 0; i < size(); ++i){
			if(get(i) instanceof TextField){
				if(((TextField) get(i)).getLabel().equals(MA))
					values.addElement(((TextField) get(i)).getString());
				if(((TextField) get(i)).getLabel().equals(DI))
					values.addElement(((TextField) get(i)).getString());
				if(((TextField) get(i)).getLabel().equals(WO))
					values.addElement(((TextField) get(i)).getString());
				if(((TextField) get(i)).getLabel().equals(DO))
					values.addElement(((TextField) get(i)).getString());
				if(((TextField) get(i)).getLabel().equals(VR))
					values.addElement(((TextField) get(i)).getString());
				if(((TextField) get(i)).getLabel().equals(ZA))
					values.addElement(((TextField) get(i)).getString());
				if(((TextField) get(i)).getLabel().equals(ZO))
					values.addElement(((TextField) get(i)).getString());
			}
		}
		return values;
	}

	public Screen activate() {
		setTitle(TCMobile.getWkDesc());
		// values[i] and days[i] are paired by index, so both arrays need at least seven entries
		// for the checks below.
		String[] values = TCMobile.tc.getValues();
		// Commands are added on every activate, and TCMobile builds a new HoursForm each time it
		// shows one.
		addCommand(TCMobile.cancelCommand);
		addCommand(TCMobile.newOk);
		setCommandListener(TCMobile.singleton);
		
		Boolean[] days = TCMobile.tc.getAllDay();
		
		if(days[0]){
			// Each field takes at most two digits, so 0 to 99.
			append(new TextField(MA, values[0], 2, TextField.NUMERIC));
		}
		
		if(days[1]){
			append(new TextField(DI, values[1], 2, TextField.NUMERIC));
		}
		
		if(days[2]){
			append(new TextField(WO, values[2], 2, TextField.NUMERIC));
		}
		
		if(days[3]){
			append(new TextField(DO, values[3], 2, TextField.NUMERIC));
		}
		
		if(days[4]){
			append(new TextField(VR, values[4], 2, TextField.NUMERIC));
		}
		
		if(days[5]){			
			append(new TextField(ZA, values[5], 2, TextField.NUMERIC));
		}
		
		if(days[6]){
			append(new TextField(ZO, values[6], 2, TextField.NUMERIC));
		}
		
		for(int i = 0; i < size(); ++i){
			if(get(i) instanceof TextField){
				((TextField) get(i)).setLayout(Item.LAYOUT_CENTER);
			}
		}
		
		return this;
	}
}
