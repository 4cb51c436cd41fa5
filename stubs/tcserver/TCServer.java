/*
 * Stand-in for the TC server, which can't be had. It answers the SOAP calls that
 * TC sends to <url>/soapi/TCSOapi.jws and draws the PNG images of <url>/week and
 * <url>/legend, on 127.0.0.1. Its users, bookable days, choice levels and items
 * come from a properties file (see tcserver.properties); sessions, bookings and
 * accepted weeks live in memory.
 * Start: java tcserver.TCServer <port> <data file>
 */
package tcserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.ksoap.transport.HttpTransport;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TCServer implements HttpHandler {
	private static final String DAYS = "MDWDVZZ";
	private static final Color[] COLOURS = {Color.BLUE, Color.RED, Color.GREEN,
			Color.ORANGE, Color.MAGENTA, Color.CYAN, Color.GRAY};
	
	public Hashtable sessions = new Hashtable(); // handler -> Session
	public Hashtable hours = new Hashtable(); // "login year-week item" -> int[7], Monday to Sunday
	public Vector accepted = new Vector(); // "login year-week" of the accepted periods
	private Properties data;
	private String days;
	private String[] levels;
	private String[] items;
	private HttpServer server;
	private Random random = new Random();

	static class Session {
		String login;
		Calendar period = Calendar.getInstance();
		Vector choices = new Vector();
	}

	public TCServer(int port, Properties data) throws IOException {
		this.data = data;
		this.days = data.getProperty("days");
		this.levels = data.getProperty("levels").split(",");
		this.items = data.getProperty("items").split(",");
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/", this);
		this.server.start();
	}

	public int getPort(){
		return this.server.getAddress().getPort();
	}

	public void stop(){
		this.server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = "text/xml; charset=utf-8";
		int code = 200;
		byte[] answer;
		
		try {
			if(path.equals("/week") || path.equals("/legend")){
				String query = "&" + exchange.getRequestURI().getQuery() + "&";
				answer = draw(path.equals("/week"), session(parameter(query, "handler")),
						Integer.parseInt(parameter(query, "w")), Integer.parseInt(parameter(query, "l")));
				type = "image/png";
			} else if(path.equals("/soapi/TCSOapi.jws")){
				answer = soap(exchange);
			} else {
				throw new IllegalArgumentException("no such page: " + path);
			}
		} catch (Exception e) {
			code = 500;
			answer = (HttpTransport.HEAD + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>"
					+ HttpTransport.escape(String.valueOf(e.getMessage()))
					+ "</faultstring></SOAP-ENV:Fault>" + HttpTransport.TAIL).getBytes("UTF-8");
		}
		
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private byte[] soap(HttpExchange exchange) throws Exception {
		Element call = HttpTransport.body(exchange.getRequestBody());
		Hashtable params = new Hashtable();
		
		for(Element param = HttpTransport.first(call.getFirstChild()); param != null;
				param = HttpTransport.first(param.getNextSibling())){
			Object value = HttpTransport.decode(param);
			if(value != null)
				params.put(param.getLocalName(), value);
		}
		
		String method = call.getLocalName();
		Object result = call(method, params);
		StringBuffer xml = new StringBuffer(HttpTransport.HEAD);
		xml.append("<n:").append(method).append("Response xmlns:n=\"")
				.append(HttpTransport.escape(call.getNamespaceURI())).append("\"><return xsi:type=\"");
		
		if(result instanceof Vector){
			Vector values = (Vector) result;
			xml.append("SOAP-ENC:Array\">");
			for(int i = 0; i < values.size(); ++i){
				xml.append("<item xsi:type=\"")
						.append(values.elementAt(i) instanceof Boolean ? "xsd:boolean" : "SOAP-ENC:string")
						.append("\">").append(HttpTransport.escape(values.elementAt(i).toString())).append("</item>");
			}
		} else {
			xml.append(result instanceof Boolean ? "xsd:boolean" : "xsd:string").append("\">")
					.append(HttpTransport.escape(result.toString()));
		}
		
		xml.append("</return></n:").append(method).append("Response>").append(HttpTransport.TAIL);
		return xml.toString().getBytes("UTF-8");
	}

	/**
	 * one operation as TC calls it; an operation that only does something answers true
	 */
	private Object call(String method, Hashtable params){
		if(method.equals("lg")){
			String login = (String) params.get("l");
			if(login == null || !String.valueOf(params.get("p")).equals(this.data.getProperty("user." + login)))
				throw new IllegalArgumentException("wrong login or password");
			
			Session session = new Session();
			session.login = login;
			session.period.setFirstDayOfWeek(Calendar.MONDAY);
			session.period.setMinimalDaysInFirstWeek(4);
			session.period.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			String handler = Long.toString(Math.abs(this.random.nextLong()), 36);
			this.sessions.put(handler, session);
			return handler;
		}
		
		Session session = session((String) params.get("handler"));
		
		if(method.equals("pW")){
			return String.valueOf(session.period.get(Calendar.WEEK_OF_YEAR));
		} else if(method.equals("pY")){
			return String.valueOf(thursday(session).get(Calendar.YEAR));
		} else if(method.equals("nt")){
			session.period.add(Calendar.DATE, 7);
		} else if(method.equals("pr")){
			session.period.add(Calendar.DATE, -7);
		} else if(method.equals("iPA")){
			return Boolean.valueOf(this.accepted.contains(week(session)));
		} else if(method.equals("acc")){
			if(!this.accepted.contains(week(session)))
				this.accepted.addElement(week(session));
		} else if(method.equals("d")){
			return this.levels[session.choices.size()];
		} else if(method.equals("n")){
			return Boolean.valueOf(session.choices.size() + 1 < this.levels.length);
		} else if(method.equals("gPV")){
			return choices(session);
		} else if(method.equals("sCV")){
			session.choices.addElement(choices(session).elementAt(Integer.parseInt((String) params.get("p"))));
		} else if(method.equals("r")){
			session.choices.removeAllElements();
		} else if(method.equals("alw")){
			Vector allowed = new Vector();
			for(int i = 0; i < 7; ++i){
				allowed.addElement(Boolean.valueOf(this.days.charAt(i) == '1'));
			}
			return allowed;
		} else if(method.equals("vl")){
			int[] booked = booked(session, item(session));
			Vector values = new Vector();
			for(int i = 0; i < 7; ++i){
				values.addElement(String.valueOf(booked[i]));
			}
			return values;
		} else if(method.equals("nVls")){
			Vector values = (Vector) params.get("v");
			int[] booked = new int[7];
			for(int i = 0, j = 0; i < 7; ++i){
				if(this.days.charAt(i) == '1'){
					String value = ((String) values.elementAt(j++)).trim();
					booked[i] = value.length() == 0 ? 0 : Integer.parseInt(value);
				}
			}
			this.hours.put(week(session) + " " + item(session), booked);
		} else if(method.equals("lo")){
			this.sessions.remove(params.get("handler"));
		} else {
			throw new IllegalArgumentException("no such operation: " + method);
		}
		
		return Boolean.TRUE;
	}

	private static String parameter(String query, String name){
		int start = query.indexOf("&" + name + "=") + name.length() + 2;
		return query.substring(start, query.indexOf('&', start));
	}

	private Session session(String handler){
		Session session = handler == null ? null : (Session) this.sessions.get(handler);
		if(session == null)
			throw new IllegalArgumentException("unknown handler: " + handler);
		return session;
	}

	/**
	 * the year of an ISO week is that of its Thursday
	 */
	private Calendar thursday(Session session){
		Calendar thursday = (Calendar) session.period.clone();
		thursday.add(Calendar.DATE, 3);
		return thursday;
	}

	private String week(Session session){
		return session.login + " " + thursday(session).get(Calendar.YEAR) + "-" + session.period.get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * the choices at the current level under those made so far, in the order of the items
	 */
	private Vector choices(Session session){
		String made = item(session);
		Vector choices = new Vector();
		for(int i = 0; i < this.items.length; ++i){
			if(made.length() == 0 || this.items[i].startsWith(made + "/")){
				String rest = this.items[i].substring(made.length() == 0 ? 0 : made.length() + 1);
				String choice = rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/'));
				if(!choices.contains(choice))
					choices.addElement(choice);
			}
		}
		return choices;
	}

	private String item(Session session){
		StringBuffer item = new StringBuffer();
		for(int i = 0; i < session.choices.size(); ++i){
			if(i > 0)
				item.append('/');
			item.append(session.choices.elementAt(i));
		}
		return item.toString();
	}

	private int[] booked(Session session, String item){
		int[] booked = (int[]) this.hours.get(week(session) + " " + item);
		return booked == null ? new int[7] : booked;
	}

	/**
	 * the week: a bar a day, Monday to Sunday, as high as its booked hours, a colour
	 * an item; the legend: each item with its colour
	 */
	private byte[] draw(boolean week, Session session, int w, int l) throws IOException {
		BufferedImage image = new BufferedImage(w, l, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, l);
		int line = g.getFontMetrics().getHeight();
		
		if(week){
			int[][] booked = new int[this.items.length][];
			for(int k = 0; k < this.items.length; ++k){
				booked[k] = booked(session, this.items[k]);
			}
			int most = 8;
			for(int i = 0; i < 7; ++i){
				int total = 0;
				for(int k = 0; k < this.items.length; ++k){
					total += booked[k][i];
				}
				most = Math.max(most, total);
			}
			
			for(int i = 0, y = l - line; i < 7; ++i, y = l - line){
				for(int k = 0; k < this.items.length; ++k){
					int h = booked[k][i] * (l - line) / most;
					g.setColor(COLOURS[k % COLOURS.length]);
					g.fillRect(i * w / 7 + 1, y -= h, w / 7 - 2, h);
				}
				g.setColor(Color.BLACK);
				g.drawString(DAYS.substring(i, i + 1), i * w / 7 + w / 14 - 3, l - 3);
			}
		} else {
			for(int k = 0; k < this.items.length; ++k){
				g.setColor(COLOURS[k % COLOURS.length]);
				g.fillRect(2, k * line + 2, line - 4, line - 4);
				g.setColor(Color.BLACK);
				g.drawString(this.items[k], line + 2, (k + 1) * line - 3);
			}
		}
		
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		Properties data = new Properties();
		FileInputStream in = new FileInputStream(args[1]);
		data.load(in);
		in.close();
		TCServer server = new TCServer(Integer.parseInt(args[0]), data);
		System.out.println("TC server stand-in: TC Server URL http://127.0.0.1:" + server.getPort());
	}
}
