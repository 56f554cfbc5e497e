package com.garrobex.android.scep;

import org.apache.http.Header;

/**
 * Container object for returning http responses to the native layer.
 */
public class HttpResponse {
	public String responseCodeDescription;
	public int responseCode;
	public String[] responseHeaderKeys;
	public String[] responseHeaderValues;
	public byte[] responseContent;
	
	/**
	 * Set response headers as String Arrays 
	 * 
	 * @param headers the response headers
	 */
	public void setHeaders(Header[] headers) {
		// Keys and values are parallel arrays of equal length; entry i of each comes from
		// headers[i], keeping header order and repeated names.
		this.responseHeaderKeys = new String[headers.length];
		this.responseHeaderValues = new String[headers.length];
		int index = 0;
		for (Header header : headers) {
			this.responseHeaderKeys[index] = header.getName();
			this.responseHeaderValues[index] = header.getValue();
			index++;
		}
	}
}
