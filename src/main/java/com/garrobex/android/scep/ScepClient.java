package com.garrobex.android.scep;

/**
 * The Client that instantiates the ScepService should implement this. It
 * provides access to the log utility of the hosting application and http
 * utility. Both http and logging are implemented using simple String arrays to
 * limit the interference with the C native layer.
 */
public interface ScepClient {

	/**
	 * Send HTTP request to a target, has support for key/value header
	 * pairs.
	 * 
	 * @param operation     operation identifier.
	 * @param url           destination url.
	 * @param headerKeys    header keys.
	 * @param headerValues  header values.
	 * @param body          HTTP message body.
	 * @return http         response object, see @link HttpResponse.
	 */
	public abstract HttpResponse httpRequest(int operation, String url,
			String[] headerKeys, String[] headerValues, byte[] body);

	/**
	 * Send an Assisted SCEP message (in DER format) to an MDM Configuration
	 * Server.
	 * 
	 * @param channelName  MDM configuration channel.
	 * @param aSCEPMessage the ASCEP message in DER format.
	 * @return byte[] DER encoded SCEP (or error) response.
	 */
	public byte[] sendAscepViaMdmChannel(String channelName, byte[] aSCEPMessage);

	/**
	 * Log via hosting Application.
	 * 
	 * @param severity log severity.
	 * @param tag log tag.
	 * @param msg log message.
	 * @param error Exception (if existing).
	 */
	public void log(int severity, String tag, String msg, Exception error);

	/**
	 * Log via hosting Application.
	 * 
	 * @param severity log severity.
	 * @param tag log tag.
	 * @param msg log message.
	 */
	public void log(int severity, String tag, String msg);

}
