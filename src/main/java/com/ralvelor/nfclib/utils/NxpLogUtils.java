package com.ralvelor.nfclib.utils;

import android.os.Environment;
import android.util.Log;

import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/********************************* Log Utilities *********************************************/

/**
 * The Class NxpLogUtils.
 */
public final class NxpLogUtils implements ILogger  {



	/** The Constant LOG_SEPARATOR_FIRST. */
	public static final String LOG_SEPARATOR_FIRST = "*+*";

	/** The Constant LOG_SEPARATOR_SECOND. */
	public static final String LOG_SEPARATOR_SECOND = "*-*";

	/** The log directory. */
	private static File logDirectory = null;

	/** The log entries. */
	private static ArrayList<String> logEntries = new ArrayList<String>();

	/** The custom log path. */
	private static String customLogPath = null;

	/** The default log path. */
	private static String defaultLogPath = null;

	/** Whether debug logging is enabled or not. */
	private static boolean debugEnabled = false; //disabling the debug logs

	/** The log dump file. */
	private static File logDumpFile;

	/** Whether info logging is enabled or not. */
	private static boolean infoEnabled = true;

	/** Whether warning logging is enabled or not. */
	private static boolean warningEnabled = true;

	/** Whether error logging is enabled or not. */
	private static boolean errorEnabled = true;

	static {
		// infoEnabled already defaults to true.
		enableLog();
	}

	/**
	 * Gets the log file path.
	 *
	 * @return the log file path
	 */
	public static String getLogFilePath() {
		// defaultLogPath stays null until save() or dumpLogsToTextFile() has run without a custom
		// path.
		if (customLogPath == null) {
			return defaultLogPath;
		} else {
			return customLogPath;
		}
	}

	/**
	 * Sets the log file path.
	 *
	 * @param logFilePath the new log file path
	 */
	public static void setLogFilePath(String logFilePath) {
		customLogPath = logFilePath;
		// Strips one trailing "/". A trailing backslash is stripped only when the path holds no
		// "/" at all. "/sdcard/logs/" becomes "/sdcard/logs". A null argument throws
		// NullPointerException.
		if (customLogPath.lastIndexOf("/") != -1) {
			if (customLogPath.lastIndexOf("/") == customLogPath.length() - 1) {
				customLogPath = customLogPath.substring(0,customLogPath.length() - 1);
			}
		} else {
			if ((customLogPath.lastIndexOf("\\") != -1)
					&& (customLogPath.lastIndexOf("\\") == customLogPath.length() - 1)) {
				customLogPath = customLogPath.substring(0,customLogPath.length() - 1);
			}
		}
	}

	/**
	 * Disable log.
	 */
	public static void disableLog() {
		// Only the info flag changes. It gates recording in i, v, w and wtf, not logcat output.
		infoEnabled = false;
	}

	/**
	 * Enable log.
	 */
	public static void enableLog() {
		infoEnabled = true;
	}

	/**
	 * Dump logs to text file.
	 */
	public static void dumpLogsToTextFile() {
		File logDir;
		String logcat_Txt = "/logcat.txt";
		try {
			if (customLogPath == null) {
				if (logDirectory == null) {
					logDirectory = Environment.getExternalStorageDirectory();
				}

				logDir = new File(logDirectory.getPath() + File.separator
						+ "NxpLogdump");
				// The leading "/" in the child name still resolves under logDir.
				logDumpFile = new File(logDir, logcat_Txt);
				defaultLogPath = logDir.getAbsolutePath();
			} else {
				logDir = new File(customLogPath);
				logDumpFile = new File(customLogPath + File.separator
						+ logcat_Txt);
			}

			if (logDir.exists() == false) {
				// mkdir creates only the last folder; its parent must already exist.
				logDir.mkdir();
			}

			if (logDumpFile.exists() == false) {
				try {
					logDumpFile.createNewFile();
				} catch (IOException e) {
				}
			}

			// "logcat -d" dumps the current buffer and exits, so readLine reaches end of stream.
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;
			try {
				while ((line = bufferedReader.readLine()) != null) {
					log.append(line).append(System.getProperty("line.separator"));
				}
			} finally {
				bufferedReader.close();
				process.destroy();
			}
			OutputStream out = new FileOutputStream(logDumpFile);
			try {
				// getBytes() uses the platform default charset, and FileOutputStream replaces any
				// earlier dump.
				out.write(log.toString().getBytes());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Save.
	 */
	public static void save() {
		File logDir;
		String logcat_Txt = "/logdump.xml";
		if (customLogPath == null) {
			if (logDirectory == null) {
				logDirectory = Environment.getExternalStorageDirectory();
			}

			logDir = new File(logDirectory.getPath() + File.separator
					+ "NxpLogdump");
			logDumpFile = new File(logDir, logcat_Txt);
			defaultLogPath = logDir.getAbsolutePath();
		} else {
			logDir = new File(customLogPath);
			logDumpFile = new File(customLogPath + File.separator + logcat_Txt);
		}

		if (logDir.exists() == false) {
			logDir.mkdir();
		}

		if (logDumpFile.exists() == false) {
			try {
				logDumpFile.createNewFile();
			} catch (IOException e) {
			}
		}

		// Failures while building or writing the XML are swallowed, so the empty file created
		// above may be all that remains.
		try {
			writeDumpXml();
		} catch (final Exception tx) {

		}
	}

	/**
	 * Write dump xml.
	 */
	private static void writeDumpXml() {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder;

			docBuilder = docFactory.newDocumentBuilder();

			Document docc = docBuilder.newDocument();
			Element rootElement = docc.createElement("Root");
			docc.appendChild(rootElement);

			// Each pass reads one record of three entries: timestamp, tag and message at i, i+1
			// and i+2. The loop's own i++ then moves to the next record. The bound size-2 keeps
			// i+2 in range. With 6 entries, i=0 reads 0..2, i=3 reads 3..5, then 6 < 4 stops. An
			// empty list gives an empty Root.
			for (int i = 0; i < logEntries.size() - 2; i++) {
				Element nxpNfcLib = docc.createElement("NxpNfcLib");
				rootElement.appendChild(nxpNfcLib);

				Element timeStamp = docc.createElement("TimeStamp");
				timeStamp.appendChild(docc.createTextNode(String
						.valueOf(logEntries.get(i++))));
				nxpNfcLib.appendChild(timeStamp);

				Element className = docc.createElement("ClassName");
				className.appendChild(docc.createTextNode(String
						.valueOf(logEntries.get(i++))));
				nxpNfcLib.appendChild(className);

				Element rawBytes = docc.createElement("RawBytes");
				rawBytes.appendChild(docc.createTextNode(String
						.valueOf(logEntries.get(i))));
				nxpNfcLib.appendChild(rawBytes);
			}

			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// ISO-8859-1 for English, Others
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			// Sets an indent width of 4 for the Apache serializer; it applies only with INDENT set
			// to "yes".
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(docc);

			try {
				OutputStream writer = new FileOutputStream(logDumpFile);
				try {
					StreamResult result = new StreamResult(writer);
					transformer.transform(source, result);
				} finally {
					writer.close();
				}
			} catch (IOException e) {
			}
		} catch (TransformerException e1) {
		} catch (ParserConfigurationException e1) {
		}
	}

	/**
	 * Gets the log dump.
	 *
	 * @return the log dump
	 */
	public static ArrayList<String> getLogDump() {
		ArrayList<String> strArr = new ArrayList<String>();

		StringBuffer sb = new StringBuffer();
		// Reads the custom log path when one is set, otherwise the NxpLogdump folder under
		// logDirectory, which is assigned here if save() or dumpLogsToTextFile() has not run yet.
		if (logDirectory == null) {
			logDirectory = Environment.getExternalStorageDirectory();
		}
		File logDir = customLogPath != null ? new File(customLogPath) : new File(logDirectory.getPath() + File.separator
				+ "NxpLogdump");
		try {
			File file = new File(logDir, "/logdump.xml");

			DocumentBuilderFactory dbf = null;
			DocumentBuilder db = null;
			Document doc = null;
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
			// A missing or malformed file leaves the list empty, since parse and I/O errors are
			// caught.
			doc = db.parse(file);
			doc.getDocumentElement().normalize();

			String strTimeStamp = null;
			String strLogTag = null;
			String strRawBytes = null;

			NodeList nList = doc.getElementsByTagName("NxpNfcLib");

			for (int i = 0; i < nList.getLength(); i++) {

				Element eElement = (Element) nList.item(i);
				strTimeStamp = eElement.getElementsByTagName("TimeStamp")
						.item(0).getChildNodes().item(0).getNodeValue();

				sb.append(strTimeStamp + LOG_SEPARATOR_FIRST);

				strLogTag = eElement.getElementsByTagName("ClassName").item(0)
						.getTextContent();

				sb.append(strLogTag + LOG_SEPARATOR_SECOND);

				strRawBytes = eElement.getElementsByTagName("RawBytes").item(0)
						.getTextContent();

				sb.append(strRawBytes);

				// Each string is "timestamp*+*tag*-*message" plus the platform line separator; sb
				// is then emptied for the next record.
				strArr.add(sb + System.getProperty("line.separator"));
				sb.delete(0, sb.length());
			}

		} catch (SAXException | ParserConfigurationException
				| IllegalArgumentException | IOException e) {

		}
		return strArr;
	}

	/**
	 * D.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 */
	public static void d(String tag, String msg) {
		if (debugEnabled) {
			Log.d(tag, msg);
		}
	}

	/**
	 * D.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 * @param tr the tr
	 */
	public static void d(String tag, String msg, Throwable tr) {
		if (debugEnabled) {
			Log.d(tag, msg, tr);
		}
	}

	/**
	 * I.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 */
	public static void i(String tag, String msg) {
		// infoEnabled decides only whether the entry is also recorded for the XML dump; logcat
		// output happens either way. The same holds for v, w and wtf, while e records whenever
		// error logging is enabled.
		if (infoEnabled) {
			Log.i(tag, msg);

			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
			Date date = new Date();
			// Every recording call appends exactly three entries in this order. writeDumpXml reads
			// them back in threes, so adding or dropping one shifts every later record.
			logEntries.add(sf.format(date));
			logEntries.add(tag);
			logEntries.add(msg);
		} else {
			Log.i(tag, msg);
		}
	}

	/**
	 * I.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 * @param tr the tr
	 */
	public static void i(String tag, String msg, Throwable tr) {
		if (infoEnabled) {
			Log.i(tag, msg, tr);

			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
			Date date = new Date();
			logEntries.add(sf.format(date));
			logEntries.add(tag);
			logEntries.add(msg);
		} else {
			Log.i(tag, msg, tr);
		}
	}

	/**
	 * E.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 */
	public static void e(String tag, String msg) {
		if (!errorEnabled) { return; }
		Log.e(tag, msg);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS",
				Locale.US);
		Date date = new Date();
		logEntries.add(sf.format(date));
		logEntries.add(tag);
		logEntries.add(msg);
	}

	/**
	 * E.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 * @param tr the tr
	 */
	public static void e(String tag, String msg, Throwable tr) {
		if (!errorEnabled) { return; }
		Log.e(tag, msg, tr);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS",
				Locale.US);
		Date date = new Date();
		logEntries.add(sf.format(date));
		logEntries.add(tag);
		logEntries.add(msg);
	}

	/**
	 * V.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 */
	public static void v(String tag, String msg) {
		if (infoEnabled) {
			Log.v(tag, msg);
			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
			Date date = new Date();
			logEntries.add(sf.format(date));
			logEntries.add(tag);
			logEntries.add(msg);
		} else {
			Log.v(tag, msg);
		}
	}

	/**
	 * V.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 * @param tr the tr
	 */
	public static void v(String tag, String msg, Throwable tr) {
		if (infoEnabled) {
			Log.v(tag, msg, tr);
			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
			Date date = new Date();
			logEntries.add(sf.format(date));
			logEntries.add(tag);
			logEntries.add(msg);
		} else {
			Log.v(tag, msg, tr);
		}
	}

	/**
	 * W.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 */
	public static void w(String tag, String msg) {
		if (!warningEnabled) { return; }
		if (infoEnabled) {
			Log.w(tag, msg);
			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
			Date date = new Date();
			logEntries.add(sf.format(date));
			logEntries.add(tag);
			logEntries.add(msg);
		} else {
			Log.w(tag, msg);
		}
	}

	/**
	 * W.
	 *
	 * @param tag the tag
	 * @param tr the tr
	 */
	public static void w(String tag, Throwable tr) {
		if (!warningEnabled) { return; }
		// Prints only when the tag's WARN level is loggable, and never records an entry. wtf(tag,
		// tr) also records nothing.
		if (Log.isLoggable(tag, Log.WARN)) {
			Log.w(tag, tr);
		}
	}

	/**
	 * W.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 * @param tr the tr
	 */
	public static void w(String tag, String msg, Throwable tr) {
		if (!warningEnabled) { return; }
		if (infoEnabled) {
			Log.w(tag, msg, tr);
			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
			Date date = new Date();
			logEntries.add(sf.format(date));
			logEntries.add(tag);
			logEntries.add(msg);
		} else {
			Log.w(tag, msg, tr);
		}
	}

	/**
	 * Wtf.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 */
	public static void wtf(String tag, String msg) {
		if (infoEnabled) {
			Log.wtf(tag, msg);
			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
			Date date = new Date();
			logEntries.add(sf.format(date));
			logEntries.add(tag);
			logEntries.add(msg);
		} else {
			Log.wtf(tag, msg);
		}
	}

	/**
	 * Wtf.
	 *
	 * @param tag the tag
	 * @param tr the tr
	 */
	public static void wtf(String tag, Throwable tr) {
		Log.wtf(tag, tr);
	}

	/**
	 * Wtf.
	 *
	 * @param tag the tag
	 * @param msg the msg
	 * @param tr the tr
	 */
	public static void wtf(String tag, String msg, Throwable tr) {
		if (infoEnabled) {
			Log.wtf(tag, msg, tr);
			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
			Date date = new Date();
			logEntries.add(sf.format(date));
			logEntries.add(tag);
			logEntries.add(msg);
		} else {
			Log.wtf(tag, msg, tr);
		}
	}

	/**
	 * Disables the logging of the particular log level.
	 *
	 * @param logLevel The log level for which the logging needs to be disabled.
	 */
	@Override
	public final void disableLogging(LogLevel logLevel) {

		// These flags are static, so every instance shares them with the static methods. INFO
		// toggles the same flag as enableLog and disableLog.
		switch (logLevel) {
			case DEBUG:
				debugEnabled = false;
				break;

			case ERROR:
				errorEnabled = false;
				break;

			case INFO:
				infoEnabled = false;
				break;

			case WARNING:
				warningEnabled = false;
				break;

			default:
				break;
		}
	}

	/**
	 * Enables the logging of the particular log level.
	 *
	 * @param logLevel The log level for which the logging needs to be enabled.
	 */

	@Override
	public final void enableLogging(LogLevel logLevel) {
		switch (logLevel) {
			case DEBUG:
				debugEnabled = true;
				break;

			case ERROR:
				errorEnabled = true;
				break;

			case INFO:
				infoEnabled = true;
				break;

			case WARNING:
				warningEnabled = true;
				break;

			default:
				break;
		}

	}

	/**
	 * Checks whether logging is enabled for the input log level or not.
	 *
	 * @param logLevel The log level that needs to be checked.
	 * @return false if the logging is disabled, true otherwise.
	 */

	@Override
	public final boolean isLoggingEnabled(LogLevel logLevel) {
		// e(), w() and log() skip ERROR and WARNING output when errorEnabled or warningEnabled
		// is cleared.
		switch (logLevel) {
			case DEBUG:
				return debugEnabled;

			case ERROR:
				return errorEnabled;

			case INFO:
				return infoEnabled;

			case WARNING:
				return warningEnabled;

			default:
				return false;
		}
	}

	/**
	 * Does nothing.
	 *
	 * @param logLevel The log level.
	 *
	 * @param tag The log category for the logs.
	 *
	 * @param buffer The bytes to log.
	 */

	@Override
	public final void logAsciiValue(LogLevel logLevel, String tag,
			byte[] buffer) {
		
	}

	/**
	 * Does nothing.
	 *
	 * @param logLevel The log level.
	 *
	 * @param tag The log category for the logs.
	 *
	 * @param buffer The bytes to log.
	 */

	@Override
	public final void logBinaryValue(LogLevel logLevel, String tag, byte[] buffer) {

		
	}

	/**
	 * Does nothing.
	 *
	 * @param logLevel The log level.
	 *
	 * @param tag The log category for the logs.
	 *
	 * @param buffer The bytes to log.
	 */

	@Override
	public final void logHexValue(LogLevel logLevel, String tag, byte[] buffer) {

		
	}

	/**
	 * Prints the logs corresponding to the log level and the log specifics.
	 * Debug logs are only printed when debug logging is enabled.
	 *
	 * @param logLevel The log level whose logs needs to be printed.
	 *
	 * @param tag The log category for the logs.
	 *
	 * @param message The message that needs to be printed.
	 */

	@Override
	public final void log(LogLevel logLevel, String tag, String message) {

		// DEBUG, ERROR and WARNING honour their flags; INFO always prints, and nothing is recorded
		// for the dump.
		switch (logLevel) {
			case DEBUG:
				if (debugEnabled) {
					Log.d(tag, message);
				}
                break;

			case ERROR:
			    if (errorEnabled) {
			        Log.e(tag, message);
			    }
				break;

			case INFO:
			    Log.i(tag, message);
				break;

			case WARNING:
			    if (warningEnabled) {
			        Log.w(tag, message);
			    }
				break;

			default:
				break;
		}
	}

	/**
	 * Prints the message as a debug log, then again at the given log level.
	 * The throwable is not printed.
	 *
	 * @param logLevel The log level whose logs needs to be printed.
	 *
	 * @param tag The log category for the logs.
	 *
	 * @param message The message that needs to be printed.
	 *
	 * @param trb The throwable.
	 */
	@Override
	public final void log(LogLevel logLevel, String tag, String message, Throwable trb) {

		// Printed regardless of debugEnabled, so a DEBUG call with debug enabled prints twice.
		Log.d(tag, message);

		switch (logLevel) {
		case DEBUG:
			if (debugEnabled) {
				Log.d(tag, message);
			}
			break;

		case ERROR:
			if (errorEnabled) {
				Log.e(tag, message);
			}
			break;

		case INFO:
			Log.i(tag, message);
			break;

		case WARNING:
			if (warningEnabled) {
				Log.w(tag, message);
			}
			break;

		default:
			break;
		}
		
	}

	

}
