/*
 * Stand-in for kSOAP 1's org.ksoap.SoapPrimitive, which no registry serves: a
 * value of a type that the transport does not map to a Java class.
 */
package org.ksoap;

public class SoapPrimitive {
	private String text;

	public SoapPrimitive(String text){
		this.text = text;
	}

	public String toString(){
		return this.text;
	}
}
