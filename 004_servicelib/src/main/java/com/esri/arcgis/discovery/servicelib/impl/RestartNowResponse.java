package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Response;

/**
 * Provides information back to the host process to indicate that host process 
 * should restart the service immediately.
 */
public class RestartNowResponse extends Response {

	private static final long serialVersionUID = 1L;

    private static final String defaultReason;
    
	private String reason = defaultReason;
	
	/**
	 * Construct the response to provide the reason.
	 * 
	 * @param reason A string containing a description of the reason for this response.
	 */
    public RestartNowResponse(String reason) {
    	this.reason = reason;
    }
    
    /**
     * Gets the reason contained in this response.
     * 
     * @return String containing the reason associated with this response.
     */
	public String getReason() {
		return reason;
	}

static {
  final char[] chars = "".toCharArray();
  for (int pos = 0; pos < chars.length; pos++) {
    final int key;
    switch (pos % 5) {
      case 0:
        key = 107;
        break;
      case 1:
        key = 100;
        break;
      case 2:
        key = 100;
        break;
      case 3:
        key = 7;
        break;
      default:
        key = 119;
        break;
    }
    chars[pos] = (char) (chars[pos] ^ key);
  }
  defaultReason = new String(chars).intern();
}
}
