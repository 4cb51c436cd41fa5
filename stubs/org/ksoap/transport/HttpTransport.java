/*
 * Stand-in for kSOAP 1's org.ksoap.transport.HttpTransport, which no registry
 * serves: posts a SoapObject as a SOAP 1.1 rpc/encoded call and decodes the
 * answer. It runs inside MicroEmulator on Java SE, so it uses java.net and javax.xml.
 */
package org.ksoap.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap.SoapObject;
import org.ksoap.SoapPrimitive;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransport {
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV + "\" xmlns:SOAP-ENC=\"" + ENC
			+ "\" xmlns:xsd=\"" + XSD + "\" xmlns:xsi=\"" + XSI
			+ "\" SOAP-ENV:encodingStyle=\"" + ENC + "\"><SOAP-ENV:Body>";
	public static final String TAIL = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	private String url;
	private String soapAction;

	public HttpTransport(String url, String soapAction){
		this.url = url;
		this.soapAction = soapAction;
	}

	/**
	 * sends the call; an HTTP error or a SOAP Fault throws IOException, else
	 * the first child of the response element comes back decoded
	 */
	public Object call(SoapObject request) throws IOException {
		StringBuffer xml = new StringBuffer(HEAD);
		xml.append("<n:").append(request.name).append(" xmlns:n=\"")
				.append(escape(request.namespace)).append("\">");
		for(int i = 0; i < request.names.size(); ++i){
			append(xml, (String) request.names.elementAt(i), request.values.elementAt(i));
		}
		xml.append("</n:").append(request.name).append('>').append(TAIL);
		
		HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", this.soapAction);
		OutputStream out = connection.getOutputStream();
		out.write(xml.toString().getBytes("UTF-8"));
		out.close();
		
		int code = connection.getResponseCode();
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		if(in == null)
			throw new IOException("HTTP " + code);
		
		Element answer;
		try {
			answer = body(in);
		} catch (Exception e) {
			throw new IOException("HTTP " + code + ": " + e);
		} finally {
			in.close();
		}
		
		// A Fault comes back as a plain IOException whose message is all of the Fault's text, with
		// faultcode and faultstring run together, whereas kSOAP 1 throws its own SoapFault, which
		// keeps those parts in separate fields.
		if(answer != null && ENV.equals(answer.getNamespaceURI())
				&& "Fault".equals(answer.getLocalName()))
			throw new IOException(answer.getTextContent());
		if(code != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + code);
		
		return answer == null ? null : decode(first(answer.getFirstChild()));
	}

	/**
	 * the first element in the Body of a SOAP envelope
	 */
	public static Element body(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return first(factory.newDocumentBuilder().parse(in)
				.getElementsByTagNameNS(ENV, "Body").item(0).getFirstChild());
	}

	private static void append(StringBuffer xml, String name, Object value){
		xml.append('<').append(name);
		
		if(value == null){
			xml.append(" xsi:nil=\"true\"/>");
			return;
		}
		
		if(value instanceof Vector){
			Vector items = (Vector) value;
			xml.append(" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[")
					.append(items.size()).append("]\">");
			for(int i = 0; i < items.size(); ++i){
				append(xml, "item", items.elementAt(i));
			}
		} else {
			// Every value other than null or a Vector goes out as xsd:string text made by
			// toString(), and every Vector is declared xsd:string[]; kSOAP 1 instead gives the
			// classes its ClassMap knows, such as Integer and Boolean, their own XML Schema types.
			xml.append(" xsi:type=\"xsd:string\">").append(escape(value.toString()));
		}
		
		xml.append("</").append(name).append('>');
	}

	public static Object decode(Element element){
		if(element == null || "true".equals(element.getAttributeNS(XSI, "nil")))
			return null;
		
		String type = element.getAttributeNS(XSI, "type");
		int colon = type.indexOf(':');
		String namespace = element.lookupNamespaceURI(colon < 0 ? null : type.substring(0, colon));
		type = type.substring(colon + 1);
		String text = element.getTextContent();
		
		if(XSD.equals(namespace) && type.equals("string"))
			return text;
		if(XSD.equals(namespace) && type.equals("boolean"))
			return Boolean.valueOf(text.equals("true") || text.equals("1"));
		if(ENC.equals(namespace) && type.equals("Array")){
			Vector items = new Vector();
			for(Element item = first(element.getFirstChild()); item != null;
					item = first(item.getNextSibling())){
				items.addElement(decode(item));
			}
			return items;
		}
		
		return new SoapPrimitive(text);
	}

	public static Element first(Node node){
		while(node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return (Element) node;
	}

	public static String escape(String text){
		return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
}
