package com.ralvelor.nfclib;

import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * NFC Library Manager Interface
 **/
public class LibraryManager {

	private CustomModules modules = null;

	/**
	 * @see #registerJavaApp(String)
	 * @return true if app registered
	 */
	public static boolean isRegistered() {
		return registered;
	}

	private static boolean registered = false;

	private String responseMessage = "";

	private final String logTag = "JAVA_LICENSE_VERIFIER";

	/**
	 * Licence tracker service endpoint; the system property
	 * {@code nfclib.license.trackerUrl} points it at another server.
	 */
	private String trackerUrl = System.getProperty("nfclib.license.trackerUrl",
			"https://license-tracker.example/webservice/soap/javasdktracker.php?wsdl");

	private final String soapAction = "urn:javasdktracker/checkSDK";

	/**
	 * Server response keyword that marks the licence as active.
	 */
	private final String expectedStatus = "Active";

	/**
	 * This object is used for maintaining the reference of custom modules.
	 * 
	 * @param m
	 *            Reference of the custom module
	 */
	public LibraryManager(CustomModules m) {
		modules = m;
	}

	/**
	 * Default Constructor.
	 */
	public LibraryManager() {
		modules = new CustomModules();
	}

	/**
	 * Returns the reference of the object holding all custom modules.
	 * 
	 * @return Reference to the custom modules.
	 */
	public CustomModules getSupportModules() {
		return modules;
	}

	/**
	 * Returns the reference to Utility Module.
	 * 
	 * @return Reference to the Utility module.
	 */
	public IUtility getUtility() {
		return CustomModules.getUtility();
	}

	/** 
	 * Sets the APDU handler in the custom modules.
	 * 
	 * @param handler
	 *            APDU handler to use.
	 */
	public void setApduHandler(IApduHandler handler) {
		modules.setTransceive(handler);
	}

	/**
	 * Sets the logger used by the library.
	 * 
	 * @param logger
	 *            Logger instance
	 */
	public void setLogger(ILogger logger) {
		modules.setLogger(logger);
	}

	/**
	 * Returns the version of the library.
	 * 
	 * @return String containing the version of the library
	 */
	public static String getTaplinxVersion() {
		return "1.7";
	}

	/**
	 * This function checks the server and sends the java package information to
	 * it.
	 *
	 * @param filePath
	 *            file path to the application license information
	 */
	public void registerJavaApp(String filePath) {

		if (filePath == null || filePath.isEmpty()) {
			throw new UsageException("Invalid argument :[Licence File Path]");
		}

		Properties properties = new Properties();
		try {

			properties.load(new FileReader(filePath));
			String licensee = properties.getProperty("licensee");
			String contact = properties.getProperty("contact");
			String contactEmail = properties.getProperty("contactEmail");
			String product = properties.getProperty("product");
			String applicationName = properties.getProperty("applicationName");
			String key = properties.getProperty("key");

			int responseCode;
			String responseCodeString;
			StringBuilder sb;
			byte[] xmlb;
			sb = new StringBuilder("");
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:tns=\"urn:javasdktracker\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");
			sb.append("<SOAP-ENV:Body>");
			sb.append("<mns:checkSDK xmlns:mns=\"urn:javasdktracker\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
			sb.append("<input xsi:type=\"tns:SDK\">");

			sb.append("<ApplicationName xsi:type=\"xsd:string\">"
					+ escapeXml(applicationName) + "</ApplicationName>");
			sb.append("<LicenseKey xsi:type=\"xsd:string\">" + escapeXml(key)
					+ "</LicenseKey>");
			sb.append("<Product xsi:type=\"xsd:string\">" + escapeXml(product)
					+ "</Product>");
			sb.append("<Licensee xsi:type=\"xsd:string\">" + escapeXml(licensee)
					+ "</Licensee>");
			sb.append("<Contact xsi:type=\"xsd:string\">" + escapeXml(contact)
					+ "</Contact>");
			sb.append("<ContactEmail xsi:type=\"xsd:string\">" + escapeXml(contactEmail)
					+ "</ContactEmail>");
			sb.append("</input><");
			sb.append("/mns:checkSDK>");
			sb.append("</SOAP-ENV:Body>");
			sb.append("</SOAP-ENV:Envelope>");
			xmlb = sb.toString().getBytes(Charset.forName("UTF-8"));

			URL postURL = new URL(trackerUrl);

			HttpURLConnection httpcon = (HttpURLConnection) postURL
					.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setInstanceFollowRedirects(false);
			httpcon.setRequestMethod("POST");
			httpcon.setRequestProperty("soapaction", soapAction);
			httpcon.setRequestProperty("Content-Type", "text/xml");
			httpcon.setRequestProperty("charset", "utf-8");
			httpcon.setUseCaches(false);

			DataOutputStream wr = new DataOutputStream(
					httpcon.getOutputStream());
			wr.write(xmlb);
			wr.flush();
			wr.close();

			responseCode = httpcon.getResponseCode();

			responseCodeString = "Response Code " + String.valueOf(responseCode);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, responseCodeString);

			StringBuffer xmlResponse = new StringBuffer();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					httpcon.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				xmlResponse.append(inputLine);
			}
			in.close();

			String dataString = "XML Response " + xmlResponse.toString();

			modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, dataString);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The response needs no DTD; refuse doctypes and external entities where the parser allows it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(
					xmlResponse.toString())));

			if (doc != null) {

				NodeList nodes = doc.getElementsByTagName("return");
				if (nodes.getLength() > 0) {

					responseMessage = nodes.item(0).getTextContent();
				}
			}

			String messageString = "Response Message " + responseMessage;

			modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, messageString);
			if (responseMessage
					.contains("Active")) {

				modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
						"Data Posted to the server");
				registered = true;
			} else {

				registered = false;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Escapes a value for use as XML element text; a missing value becomes "null".
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return "null";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
