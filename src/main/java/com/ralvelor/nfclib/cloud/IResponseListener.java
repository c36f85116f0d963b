package com.ralvelor.nfclib.cloud;

/**
 * Interface to be implemented by applications to receive the response from the server through asynchronous calls
 *
 */
public interface IResponseListener {
	
	
	/**
	* Applications implementing this interface will receive this call-back if the server responds with success status code (that is 200)
	*
	* @param response
	*		   The response message from the server
	*
	*/

     public void onStatusOk(String response);

	
	/**
	* Applications implementing this interface will receive this call-back if the server responds with error status code (that is 3XX/4XX/5XX)
	*
	* @param statusCode
	*		   The http status code
	*
	* @param reason
	*		   The error message
	*
	*/
	 public void onServerError(int statusCode,String reason);

 	
 	/**
 	* Applications implementing this interface will receive this call-back if the call errors out
 	*
 	* @param reason
 	*		   The error message
 	*/

	 public void onError(String reason);
}
