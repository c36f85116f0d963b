package com.ralvelor.nfclib.cloud;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * CloudHttpClient  is responsible  for all HTTP communication
 *
 */
final class CloudHttpClient {

	// HTTP response code of the last request, -1 if none was received
	private int responseCode = -1;

	// Message reported when the server connection times out
	/* package */static String timeoutMessage = "Connection to server timed out.";

	// Message reported on a network error
	/* package */static String networkErrorMessage = "There could be a network issue, please check your network settings.";

	// Content type of the request body
	/* package */static String contentType = "application/json";

	/*
	 * Returns the server response status code
	 */
	/* package */final int getResponseCode() {
		// Stays -1 when the last request failed before any status line was read.
		return responseCode;
	}

	// Describes the status of a server response
	/* package */static enum ResponseStatus {
		// Success
		Status200OK("200 OK"),

		// // HTTP ERROR Code 3xx
		Redirected("3xx redirection"),

		// // HTTP ERROR Code 4XX
		UnauthorisedRequest("401 Unauthorized request"), ForbiddenRequest(
				"403 Forbidden request"), ResourceNotFound(
				"404 Resource not found"), BadRequest("400 BadRequest"), InvalidInputParameter(
				"409 Input Parameter(s) invalid"), ClientError(
				"4xx Client error"),

		// // HTTP ERROR Code 5XX
		InternalServerError("500 Internal server error"), ServiceUnavailable(
				"503 Service Unavailable"), NotImplemented(
				"501 Not implemented"), ServerError("5xx Server error"),

		// Unknown error
		UnknownError("Unknown error");

		private final String description;

		private ResponseStatus(String description) {
			this.description = description;
		}

		/**
		 * The description is what the validation client passes as the reason to onServerError.
		 */
		public final String toString() {
			return description;
		}
	};

	/*
	 * Maps the last response code to a response status
	 */
	/* package */final ResponseStatus resolveStatus() {
		// Exact codes are tested before the range containing them; moving a range check up would
		// hide those cases. -1 and any code outside 200 to 599 give UnknownError.
		if (responseCode == 200)
			return ResponseStatus.Status200OK;
		else if (responseCode >= 300 && responseCode < 400)
			return ResponseStatus.Redirected;
		else if (responseCode == 400)
			return ResponseStatus.BadRequest;
		else if (responseCode == 401)
			return ResponseStatus.UnauthorisedRequest;
		else if (responseCode == 403)
			return ResponseStatus.ForbiddenRequest;
		else if (responseCode == 404)
			return ResponseStatus.ResourceNotFound;
		else if (responseCode == 409)
			return ResponseStatus.InvalidInputParameter;
		else if (responseCode >= 400 && responseCode < 500)
			return ResponseStatus.ClientError;
		else if (responseCode == 500)
			return ResponseStatus.InternalServerError;
		else if (responseCode == 503)
			return ResponseStatus.ServiceUnavailable;
		else if (responseCode == 501)
			return ResponseStatus.NotImplemented;
		else if (responseCode >= 500 && responseCode < 600)
			return ResponseStatus.ServerError;
		else
			return ResponseStatus.UnknownError;
	}

	/**
	 *
	 * Web Service call synchronously
	 *
	 * @param url
	 *            Web Service URL
	 * @param httpRequestType
	 *            Http Request Type:GET,POST...
	 * @param contentType
	 *            Http Reqiest Contenet Type; like application/json,text/xml...
	 * @param requestBody
	 *            Send the POST request body
	 * @return Web Service Response string
	 * @throws ServerResponseException
	 * @throws IOException
	 */
	/* package */final String sendRequest(String url,
			RestfulRequestParameters.HttpRequestType httpRequestType,
			String contentType, String requestBody)
			throws ServerResponseException, IOException {

		HttpURLConnection conn;
		String responseBody;
		// Reset first so a failure before the response leaves -1 rather than the previous
		// request's code.
		responseCode = -1;
		InputStream inputStream;
		URL urlObj = new URL(url);

		// Same connect timeout as the secure variant.
		conn = (HttpURLConnection) urlObj.openConnection();
		conn.setConnectTimeout(10 * 1000);

		conn.setRequestMethod(httpRequestType.toString());
		conn.setUseCaches(false);

		// Write the request
		writeRequestBody(contentType, requestBody, conn);

		responseCode = conn.getResponseCode();

		// Any response code other than 200 or 409 is an error
		if (responseCode != 200 && responseCode != 409) {
			// responseCode is already stored, so the caller can still map it with resolveStatus.
			conn.disconnect();
			throw new ServerResponseException(
					"Server sent a error response code");
		}

		// // Get the InputStream of connection object
		if (responseCode == 200)
			inputStream = conn.getInputStream();
		else
			inputStream = conn.getErrorStream();

		// Get the response string
		responseBody = readResponseBody(inputStream);

		return responseBody;

	}

	/**
	 * Secure Web Service call synchronously
	 *
	 * @param url
	 *            Web Service URL
	 * @param httpRequestType
	 *            Http Request Type:GET,POST...
	 * @param contentType
	 *            Http Reqiest Contenet Type; like application/json,text/xml...
	 * @param requestBody
	 *            Send the POST or other request body to server, is can be json
	 *            or xml content
	 * @return Web Service Response string
	 * @throws ServerResponseException
	 * @throws IOException
	 */
	/* package */final String sendSecureRequest(String url,
			RestfulRequestParameters.HttpRequestType httpRequestType,
			String contentType, String requestBody)
			throws ServerResponseException, IOException {

		HttpsURLConnection conn;
		String responseBody;
		InputStream inputStream;
		responseCode = -1;

		URL urlObj = new URL(url);
		// The cast needs an https URL; callers choose this method by the URL's scheme.
		conn = (HttpsURLConnection) urlObj.openConnection();
		conn.setRequestMethod(httpRequestType.toString());

		// Connect timeout in milliseconds: 10 * 1000 = 10 seconds. Its expiry surfaces as
		// SocketTimeoutException.
		conn.setConnectTimeout(10 * 1000);
		conn.setUseCaches(false);

		// Write the request
		writeRequestBody(contentType, requestBody, conn);

		responseCode = conn.getResponseCode();

		// Any response code other than 200 or 409 is an error
		if (responseCode != 200 && responseCode != 409) {
			conn.disconnect();
			throw new ServerResponseException(
					"Server sent a error response code");
		}

		// // Get the InputStream of connection object
		if (responseCode == 200)
			inputStream = conn.getInputStream();
		else
			inputStream = conn.getErrorStream();

		// Get the response string
		responseBody = readResponseBody(inputStream);

		return responseBody;

	}

	/**
	 *
	 * @param contentType
	 *            Http Reqiest Contenet Type; like application/json,text/xml...
	 * @param requestBody
	 *            Send the POST or other request body to server, is can be json
	 *            or xml content
	 * @param conn
	 *            connection the body is written to
	 * @throws IOException
	 */
	private static void writeRequestBody(String contentType,
			String requestBody, URLConnection conn) throws IOException {
		OutputStream outputStream;

		// Without both a content type and a body, no headers are set and nothing is written, so
		// the request goes out without a body.
		if (contentType != null && requestBody != null) {
			conn.setRequestProperty("Content-Type", contentType);
			byte[] body = requestBody.getBytes();
			conn.setRequestProperty("Content-Length",
					Integer.toString(body.length));
			conn.setDoInput(true);
			conn.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			outputStream = wr;
			wr.write(body);
			outputStream.flush();
			// Closing the stream finishes the body before the response is requested.
			outputStream.close();
		}
	}

	/**
	 *
	 * @param inputStream
	 *            stream to read the response from
	 * @return the response lines joined, or null if the response is empty
	 * @throws IOException
	 */
	private static String readResponseBody(InputStream inputStream)
			throws IOException {
		if (inputStream == null) {
			return null;
		}
		InputStreamReader isr = new InputStreamReader(inputStream);
		BufferedReader br = new BufferedReader(isr);
		String temp;
		StringBuffer sb = new StringBuffer();

		// readLine drops line terminators, so a multi-line body comes back as one joined line.
		while ((temp = br.readLine()) != null) {
			sb.append(temp);
		}

		br.close();

		// An empty body yields null, not "", so callers must handle null.
		if (sb.length() > 0) {
			return sb.toString();
		}
		return null;

	}
}
