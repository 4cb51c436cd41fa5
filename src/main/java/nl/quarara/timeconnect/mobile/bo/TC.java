/*
 * Talks to a SOAP service and keeps the last login, password and server URL that worked in a
 * record store. Each request builds a SoapObject in the shared rpc field and starts this object as
 * a thread, whose run sends it over HTTP. The caller then waits on the monitor in short steps
 * until run puts an answer in result or about 15 seconds pass. login obtains a handler string that
 * every later request sends as a property, and the week and legend URL builders also embed it.
 * isStored and login do nothing unless the constructor managed to open the store.
 */
package nl.quarara.timeconnect.mobile.bo;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.ksoap.SoapObject;
import org.ksoap.SoapPrimitive;
import org.ksoap.transport.HttpTransport;

public class TC implements Runnable{
	/**
	 * Name of the store; login deletes and re-creates it.
	 */
	private static final String TCML = "TCML" ;
	/**
	 * Appended to the base URL to form both the endpoint and the SOAP namespace.
	 */
	private static final String  SOAPI = "/soapi/TCSOapi.jws";
    RecordStore store = null;
    
    /**
     * These fields are static, so every instance shares them; handler stays null until a login
     * succeeds.
     */
    private static String login = null;
	private static String password = null;
	private static String handler = null;
	private static String serverURL = null;
	/**
	 * The request under way; run compares its own captured copy with this field, so only the
	 * current request may fill result.
	 */
	private SoapObject rpc = null;
	
	private static String method = null;
	private static String url = null;
	/**
	 * Filled by run and cleared by the waiting caller; an IOException object here stands for a
	 * failed transport.
	 */
	private Object result = null;
	
	/**
	 * Shared by login, which builds the namespace in it, and by the two URL builders, which
	 * overwrite it on each call.
	 */
	private StringBuffer buffer = new StringBuffer();
	
	/**
	 * opens the record store holding the stored login, password and server URL
	 */
	public TC(){
		try {
			this.store = RecordStore.openRecordStore(TCML, true);			
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * make the transaction with the server
	 */
	private Object sCall(String method){
		// The -1 selects the int overload and becomes "-1", but with a null param no property is
		// added.
		return sCall(method, null, -1);
	}
	
	private Object sCall(String method, String param, int value){		
		return sCall(method, param, String.valueOf(value));
	}
	
	private synchronized Object sCall(String method,
			String param, Object value) {
		// A base B gives the endpoint B/soapi/TCSOapi.jws and the namespace
		// urn:B/soapi/TCSOapi.jws; a null base becomes the text null.
		url = new StringBuffer(String.valueOf(serverURL)).append(SOAPI).toString();
    	rpc = new SoapObject(new StringBuffer("urn:").append(url).toString(),
    	        method);
    	rpc.addProperty("handler", handler);
    	
        if (param != null) {    		
    		rpc.addProperty(param, 
    						value);
        }
			
        // run reads method and url on the new thread, so both are set before the thread starts.
        this.method = method;      
        int times = 0;
        new Thread(this).start();
        // wait(100) releases the monitor so that run can enter its synchronized block and store
        // the answer; 150 rounds bound the wait at about 15 seconds.
        while(result == null && times++ < 150)
  	       try {
  	        wait(100);
  	      } catch (InterruptedException e) {
  	        e.printStackTrace();
  	      }
  	    
  	      Object tmp = result;
  	      // Clearing result and rpc makes run drop any answer that arrives later and leaves the
  	      // slot empty for the next request; after a timeout tmp is null, and null is returned.
  	      result = null;
  	      rpc = null;
  	      // A transport failure becomes unchecked, so callers such as lo can catch it.
  	      if(tmp instanceof IOException)
  	      	throw new RuntimeException(tmp.toString());
  	      return tmp;
	}
	
	public boolean isStored(){
		if(this.store != null){
			try {
				RecordEnumeration enums =
					  store.enumerateRecords(null, null, false);
				
				// The enumeration is never advanced, so with any record present the loop runs for
				// i = 2, 1 and 0 and reads record ids 3, 2 and 1. login adds the login, password
				// and URL records in that order to a freshly made store, which gives them ids 1 to
				// 3. With fewer records, getRecord throws InvalidRecordIDException, which is
				// caught, and false is returned.
				for(int i = 2; enums.hasNextElement() && i >= 0; --i){
					switch (i) {
					case 0:
						login = new String(store.getRecord(1));						
						break;
					case 1:
						password = new String(store.getRecord(2));
						break;
					case 2:
						serverURL = new String(store.getRecord(3));
						break;
					}
				}
				
				// log in again with the stored credentials
				
				if(login != null && password != null)
					return login(login, password, serverURL);
			}catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	public void close(){
		if(this.store != null){
			try {
				this.store.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized boolean login(String login, String password, String baseUrl){
		// Clears the shared buffer before the namespace is built.
		if(this.buffer.length() > 0)
			this.buffer.delete(0, this.buffer.length());
		
		this.buffer.append("urn:");
		this.buffer.append(baseUrl);
		this.buffer.append(SOAPI);
		
		if(this.store != null){
			try {
				this.method = "lg";
				int tries = 0;
				// Uses baseUrl rather than serverURL, because serverURL is set only after a
				// successful login.
				url = new StringBuffer(String.valueOf(baseUrl)).append(SOAPI).toString();
				
				// Sends at most two requests and stops early once a String answer arrives as the
				// handler; any other answer, an IOException or a timeout leaves handler null.
				while(tries < 2 && handler == null){
					rpc = new SoapObject(this.buffer.toString(),
					                   this.method); 
					rpc.addProperty("l", login);
			        rpc.addProperty("p", password);
			        
				    int times = 0;
			        new Thread(this).start();
			        while(result == null && times++ < 150)
		        	       try {
		        	        wait(100);
		        	      } catch (InterruptedException e) {
		        	        e.printStackTrace();
		        	      }
		        	    
		        	      handler = result instanceof String ? (String) result : null;
		        	      result = null;
		        	      tries++;
				}
				
		        // the store holds the last login that worked, or nothing
		        this.store.closeRecordStore();
		        RecordStore.deleteRecordStore(TCML);
		        // The new store is empty, so the addRecord calls below get the ids 1, 2 and 3 that
		        // isStored reads back.
		        this.store = RecordStore.openRecordStore(TCML, true);
		        
		        if(handler != null){
		        	this.store.addRecord(login.getBytes(), 0, login.getBytes().length);
		        	this.store.addRecord(password.getBytes(), 0, password.getBytes().length);
		        	this.store.addRecord(baseUrl.getBytes(), 0, baseUrl.getBytes().length);
		        	
		        	this.login = login;
		        	this.password = password;
		        	this.serverURL = baseUrl;
		        }
				
        	    rpc = null;
        	    
        	    if(handler != null)
        	    	return true;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		
		// Reached when the store is missing, when a store call threw, or when no handler was
		// obtained.
		return handler != null;
	}
	
	public String getYear(){
		return (String) sCall("pY");
	}
	
	public String getPeriod(){
		return (String) sCall("pW");
	}
	
	public void setVal(int selectedIndex){
		sCall("sCV", "p", selectedIndex);
	}
	
	public void accPer(){
		sCall("acc");
	}
	
	public void nextPer(){
		sCall("nt");
	}
	
	public void prePer(){
		sCall("pr");
	}
	
	public String[] getValues(){
		// Each element is a SoapPrimitive whose text becomes one entry, in the server's order.
		Vector result = (Vector) sCall("vl");
		String[] vl = new String[result.size()];
		
		for(int i = 0; i < result.size(); ++i){
			vl[i] = ((SoapPrimitive) result.elementAt(i)).toString();
		}
		
		return vl;
	}
	
	public String[] getPossVal(){
		Vector result = (Vector) sCall("gPV");
		String[] vl = new String[result.size()];
		
		for(int i = 0; i < result.size(); ++i){
			vl[i] = ((SoapPrimitive) result.elementAt(i)).toString();
		}
		
		return vl;
	}
	
	public Boolean[] getAllDay(){
		Vector result = (Vector) sCall("alw");
		
		// copyInto throws ArrayStoreException unless every element is a Boolean.
		Boolean[] val = new Boolean[result.size()];
		result.copyInto(val);
		return val;
	}
	
	public void sveNwH(Vector values){
		sCall("nVls" , "v", values);
	}
	
	public void lo(){
		try {
			// A failed transport is only printed, so the handler below is cleared even when the
			// request fails.
			sCall("lo");
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		this.handler = null;
	}

	public void run() {
		// Captured before sending, so the later check can tell whether the caller is still waiting
		// for this request.
		SoapObject call = rpc;
		Object answer;
		// Reads url and method from the shared fields at the moment run starts.
		HttpTransport ht = new HttpTransport(url,
                method);   
		try {
			answer = ht.call(call);
		} catch (IOException e) {
			e.printStackTrace();
			answer = e;
		}
		
		// an answer that comes after its caller gave up is dropped
		synchronized(this){
			if(call == rpc)
				result = answer;
		}
	}
	
	public String svrWk(int w, int l){
		// With w 230 and l 310 the result is serverURL/week?handler=H&w=230&l=310, where H is the
		// current handler.
		this.buffer.delete(0, this.buffer.length());
		this.buffer.append(serverURL);
		this.buffer.append("/week?handler=");
		this.buffer.append(this.handler);
		addwl(w, l);
		return this.buffer.toString();
	}

	private void addwl(int w, int l) {
		this.buffer.append("&w=");
		this.buffer.append(w);
		this.buffer.append("&l=");
		this.buffer.append(l);
	}
	
	public String crrtDscr(){
		return (String) sCall("d");
	}
	
	public void rst(){
		sCall("r");
	}
	
	public boolean hsNxtVal(){
		return ((Boolean) sCall("n")).booleanValue();
	}
	
	public boolean isAcc(){
		return ((Boolean) sCall("iPA")).booleanValue();
	}
	
	/**
	 * Same shape as svrWk, but with the path /legend.
	 */
	public String svrLeg(int w, int l){
		this.buffer.delete(0, this.buffer.length());
		this.buffer.append(serverURL);
		this.buffer.append("/legend?handler=");
		this.buffer.append(this.handler);
		addwl(w, l);
		return this.buffer.toString();
	}
}
