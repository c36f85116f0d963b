/*
 * Stand-in for the licence tracker web service that LibraryManager.registerJavaApp posts the
 * licence file's fields to (SOAP call checkSDK, urn:javasdktracker). It listens on loopback only,
 * reads the SOAP request, keeps the fields of its <input> element, and always answers a refusal:
 * a <return> element that never says "Active", so no registration succeeds.
 *
 * Start by hand: java -cp target/classes licensetracker.LicenseTrackerStandIn [port]
 * and run the program with -Dnfclib.license.trackerUrl=http://127.0.0.1:<port>/
 */
package licensetracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LicenseTrackerStandIn {

	/**
	 * The refusal that every request gets.
	 */
	static final String REFUSAL = "Refused";

	private final HttpServer server;

	private volatile Map<String, String> lastFields = Collections.emptyMap();

	/**
	 * Starts the stand-in on loopback.
	 * 
	 * @param port
	 *            port to listen on, 0 for a free one
	 */
	public LicenseTrackerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/**
	 * @return the URL to give as the tracker URL
	 */
	public String getUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
				+ server.getAddress().getPort() + "/";
	}

	/**
	 * @return the fields of the last request's input element, by element name
	 */
	public Map<String, String> getLastFields() {
		return lastFields;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] request;
		try (InputStream in = exchange.getRequestBody()) {
			request = in.readAllBytes();
		}
		Map<String, String> fields = new LinkedHashMap<>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(request));
			NodeList inputs = doc.getElementsByTagName("input");
			if (inputs.getLength() > 0) {
				NodeList children = inputs.item(0).getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						fields.put(child.getNodeName(), child.getTextContent());
					}
				}
			}
		} catch (Exception e) {
			// a request that is no SOAP envelope gets the same refusal
		}
		lastFields = Collections.unmodifiableMap(fields);
		System.out.println("checkSDK " + fields + " -> " + REFUSAL);

		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<SOAP-ENV:Body>"
				+ "<ns1:checkSDKResponse xmlns:ns1=\"urn:javasdktracker\">"
				+ "<return xsi:type=\"xsd:string\">" + REFUSAL + "</return>"
				+ "</ns1:checkSDKResponse>"
				+ "</SOAP-ENV:Body>"
				+ "</SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * @param args
	 *            optional port (default 8089)
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		LicenseTrackerStandIn standIn = new LicenseTrackerStandIn(port);
		System.out.println("Licence tracker stand-in at " + standIn.getUrl());
	}
}
