package com.ralvelor.nfclib.cloud;

public class RestfulRequestParameters {
	
	/**
	*
	*This EnumType is for Http Request tyoe
	*
	*/
	public enum HttpRequestType {

	    Get("GET"),
	    Post("POST");
	    
	    private String value;
	   
	    private HttpRequestType(String value){
	    this.value = value;
	    }
	    
	    /**
	     * This value goes straight to setRequestMethod, so it must be a valid HTTP method name.
	     */
	    public final String toString() {
	    return this.value;
	    }
	    
	    	    
	};
	
	/**
	 * Both fields stay null until set; only the URL is checked before a request is sent.
	 */
	private String serverUrl;		
	
	private HttpRequestType httpRequestType;
	
	/**
	 * Setter to set the server to which the client needs to hit
	 *
	 * @param serverUrl
	 *          server url as string
	 */
	public void setServerUrl(String serverUrl) {
	   this.serverUrl = serverUrl;
	}
    
	/**
	 * Getter to retrieve the server url set
	 */	
	public String getServerUrl() {
	   return this.serverUrl;
	}
		
	/**
	 * Setter to set Http Webservice request Type like Get or Post
	 * @param httpRequestType Http Request Type:Get/Post
	 */
	public void setHttpRequestType(HttpRequestType httpRequestType){
	   this.httpRequestType = httpRequestType; 
	}
	
	/**
	 * Getter to retrieve the Http Request Type set
	 */
	public HttpRequestType getHttpRequestType() {
		 return this.httpRequestType;
	}	
}
