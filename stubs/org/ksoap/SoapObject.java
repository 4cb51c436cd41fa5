/*
 * Stand-in for kSOAP 1's org.ksoap.SoapObject, which no registry serves: the
 * namespace, name and properties of one SOAP call, as TC builds it.
 */
package org.ksoap;

import java.util.Vector;

public class SoapObject {
	public String namespace;
	public String name;
	public Vector names = new Vector();
	public Vector values = new Vector();

	public SoapObject(String namespace, String name){
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * a value is a String, null or a Vector of Strings; kept in call order
	 */
	public void addProperty(String name, Object value){
		this.names.addElement(name);
		this.values.addElement(value);
	}
}
