package com.ralvelor.nfclib.cloud;

import com.ralvelor.nfclib.desfire.MIFAREIdentityValidationAttributes;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

/**
 *  TrustIdCloudClient is a central point for interacting with the transaction validation server
 *
 * Exceptions to be handled by the application:
 *
 * UsageException (extends RuntimeException):
 * Thrown by methods on this class if the request parameters, the server endpoint or the validation attributes are NULL 
 * or the endpoint is not in the expected format.
 *
 */
public class TrustIdCloudClient {

	/**
	 * Instance of TrustIdCloudClient
	 */
	private static TrustIdCloudClient instance;

	/**
	 * Constructor of TrustIdCloudClient
	 */
	private TrustIdCloudClient() {
	}

	/**
	 * Creates a singleton instance of TrustIdCloudClient
	 *
	 * @return instance   of the singleton TrustIdCloudClient client
	 */

	public static TrustIdCloudClient getInstance() {
		// Created lazily on first call; the instance holds no request state.
		if (instance == null) {
			instance = new TrustIdCloudClient();
		}
		return instance;
	}
	

	/**
	 * Started by validateTransactionAsync to validate the transaction
	 * 
	 */
	
	final class ValidationThread extends Thread {
		
		private IResponseListener listener;		
		private RestfulRequestParameters.HttpRequestType requestType;		
		private String requestUrl;		
		private MIFAREIdentityValidationAttributes attributes;

		ValidationThread(String requestUrl,RestfulRequestParameters.HttpRequestType requestType,
				MIFAREIdentityValidationAttributes attributes,IResponseListener listener) {
			this.requestUrl = requestUrl;
			this.requestType = requestType;
			this.listener = listener;
			this.attributes = attributes;
		}
		
		@Override
		public final void run() {
			// A new client per request, so the stored response code is not shared between
			// concurrent validations.
			CloudHttpClient client = new CloudHttpClient();
				
			try {				
				int responseStatusCode;
				String responseData;
							
				// The scheme test ignores case and decides between the HttpsURLConnection and
				// plain HttpURLConnection paths.
				if (requestUrl.toLowerCase(Locale.getDefault()).startsWith("https")) {
					responseData = client.sendSecureRequest(requestUrl,
							requestType,
							CloudHttpClient.contentType,
							attributes.toString());
				} else {
					responseData = client.sendRequest(requestUrl,
							requestType,
							CloudHttpClient.contentType,
							attributes.toString());
				}
				
				responseStatusCode = client.getResponseCode();
				// Callbacks run on this worker thread, not the caller's; with no listener the
				// outcome is dropped.
				if (listener != null) {
					if (responseStatusCode == 200) {
						// The 200 response body is ignored and a fixed message is reported.
						String jsonResponse = "TMAC is valid."; // We don't have response in success

						listener.onStatusOk(jsonResponse);
					}
					else if (responseStatusCode == 409) { 
						// May be null when the body has no "message" entry in the form
						// extractJsonValue expects.
						String message = extractJsonValue(responseData, "message");
									
						listener.onServerError(responseStatusCode, message);
					}		
				}				
			} catch (SocketTimeoutException e) {
				if (listener != null) {
					listener.onError(CloudHttpClient.timeoutMessage);
				}
				
			} catch (IOException e) {
				if (listener != null) {
					listener.onError(CloudHttpClient.networkErrorMessage);
				}
				
			} catch (ServerResponseException e) {
				if (listener != null) {
					int responseStatusCode = client.getResponseCode();
					// Reached for every code other than 200 and 409; the reason is the
					// ResponseStatus description, not the server's body.
					listener.onServerError(responseStatusCode, client.resolveStatus().toString());
				}					
			}
		}
	}
		
	/**
	 * Validate a Transaction asynchronously
	 * 
	 * @param restfulRequestParams
	 *        RestfulRequestParameters instance with all its fields filled appropriately
	 *  @param attributes
	 *        MIFAREIdentityValidationAttributes instance
	 * @param responseCallback
	 *        instance of IResponseListener interface to be implemented by the
	 *        client. This will be notified to notify the result of the validation
	 *        operation
	 * @see    RestfulRequestParameters
	 */
	
	public void validateTransactionAsync(RestfulRequestParameters restfulRequestParams,MIFAREIdentityValidationAttributes attributes,
			IResponseListener responseCallback)
	{		
		if (restfulRequestParams == null) {
			throw new UsageException("RestfulRequestParameters instance should not be null");
		}		
		
		if (restfulRequestParams.getServerUrl() == null)
			throw new UsageException("Server endpoint url in  requestParams should not be null");
		
		if (attributes == null) {
			throw new UsageException("MIFAREIdentityValidateAttributes instance should not be null");
		}
								
		String url = restfulRequestParams.getServerUrl();

		try {
			// Only checks URL syntax; the server is not contacted until the thread runs.
			new URL(url);
		}
		catch (MalformedURLException e) {
			throw new UsageException("Server endpoint URL is not in valid format.");					
		}     	   			
		        
		// Create a thread to execute the request
		ValidationThread validationThread = new ValidationThread(
				url,
				restfulRequestParams.getHttpRequestType(),
				attributes,
				responseCallback);
		
		// Request getResult
		validationThread.start();

	}

	/*
	 * To get the JSON value from a Name/Value pair JSON string
	 *
	 * jsonString: Json String
	 * key: The Key to request the value for.
	 * Returns the JSON value for the given key or null if the key is not
	 * found in the String.
	 */
	private static String extractJsonValue(String jsonString, String key) {

		if (key == null || jsonString == null)
			return null;

		String value = null;
		try {
			// Find the key in string and truncate there.
			String tmpKey = "\"" + key + "\"";
			int nStartPosition = jsonString.indexOf(tmpKey);
			// The value is taken from after the quoted key up to the next "\",". For example,
			// {"message":"bad value","code":1} gives :"bad value before stripping. A string value
			// not followed by a comma, such as the last field, ends at its closing quote.
			if (nStartPosition != -1 && nStartPosition < jsonString.length()) {
				int nEndPosition = jsonString.indexOf("\",",
						nStartPosition + tmpKey.length());
				if (nEndPosition == -1) {
					int nValueStart = jsonString.indexOf('"', nStartPosition + tmpKey.length());
					if (nValueStart != -1 && jsonString.substring(nStartPosition + tmpKey.length(), nValueStart).trim().equals(":"))
						nEndPosition = jsonString.indexOf('"', nValueStart + 1);
				}
				if (nEndPosition != -1 && nEndPosition < jsonString.length())
					value = jsonString.substring(nStartPosition
							+ tmpKey.length(), nEndPosition);
			}

			// value still holds the separating colon and the opening
			// quote of the JSON value, strip them.
			if (value != null) {
				value = value.trim();
				if (value.startsWith(":"))
					value = value.replaceFirst(":", "");

				value = value.trim();
				if (value.startsWith("\""))
					value = value.replaceFirst("\"", "");
			}
		} catch (Exception exception) {
			// keep whatever value was extracted so far
		}

		return value;
	}
}
