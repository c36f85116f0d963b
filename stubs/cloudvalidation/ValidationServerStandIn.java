/*
 * Stand-in for the transaction validation server that cloud.TrustIdCloudClient posts MIFARE
 * Identity validation attributes to. It listens on loopback only, reads the posted attributes (the
 * "name": "value" pairs of the body) and answers as the client parses:
 *  - 200 when the attributes carry a uid and a file command ("uid" and "cmd"): the client reports
 *    its own fixed success text;
 *  - 409 with {"message":"...","code":409} when either is missing: the client reports the message;
 *  - any status set with setStatus (for instance 503), to play a failing server.
 * It holds no keys, so it checks no TMAC.
 *
 * Start by hand: java -cp target/classes cloudvalidation.ValidationServerStandIn [port]
 * It prints the URL to set as the server URL of RestfulRequestParameters.
 */
package cloudvalidation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ValidationServerStandIn {

	/**
	 * The message of the 409 answer.
	 */
	public static final String INCOMPLETE = "Validation attributes incomplete";

	private static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

	private final HttpServer server;

	private volatile int status = 0;

	private volatile Map<String, String> lastAttributes = Collections.emptyMap();

	/**
	 * Starts the stand-in on loopback.
	 * 
	 * @param port
	 *            port to listen on, 0 for a free one
	 */
	public ValidationServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/**
	 * @return the URL to set as the server URL
	 */
	public String getUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
				+ server.getAddress().getPort() + "/validate";
	}

	/**
	 * @return the attributes of the last request, by name
	 */
	public Map<String, String> getLastAttributes() {
		return lastAttributes;
	}

	/**
	 * @param status
	 *            status code to answer every request with; 0 for the normal answers
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		Map<String, String> attributes = new LinkedHashMap<>();
		Matcher pair = PAIR.matcher(body);
		while (pair.find()) {
			attributes.put(pair.group(1), pair.group(2));
		}
		lastAttributes = attributes;

		int code;
		String reply;
		if (status != 0) {
			code = status;
			reply = "{\"message\":\"Failure\",\"code\":" + status + "}";
		} else if (attributes.containsKey("uid") && attributes.containsKey("cmd")) {
			code = 200;
			reply = "{\"result\":\"ok\"}";
		} else {
			code = 409;
			reply = "{\"message\":\"" + INCOMPLETE + "\",\"code\":409}";
		}
		byte[] out = reply.getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	public static void main(String[] args) throws IOException {
		ValidationServerStandIn standIn = new ValidationServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Validation server stand-in at " + standIn.getUrl());
	}
}
