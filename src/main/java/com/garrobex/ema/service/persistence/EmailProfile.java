package com.garrobex.ema.service.persistence;

import java.util.Map;

/**
 * Read-only view of an email profile. Every value, including ports and SSL settings, is returned
 * as the raw stored string, or null when absent.
 */
public class EmailProfile extends Profile {
	// The BES type value for IMAP email profiles
	private static final String EMAIL_TYPE_IMAP = "IMAP";

	// The BES type value for POP3 email profiles
	private static final String EMAIL_TYPE_POP = "POP";

	// The parameter name holding the type of the email profile
	private static final String EMAIL_TYPE_KEY = "email.type";

	// The parameter name holding the email address for the profile
	private static final String EMAIL_ADDRESS_KEY = "email.address";

	// The parameter name holding the incoming mail server for the profile
	private static final String INCOMING_SERVER_KEY = "in.server";

	// The parameter name holding the incoming mail server port for the profile
	private static final String INCOMING_SERVER_PORT_KEY = "in.port";

	// The parameter name holding if the incoming mail server SSL encryption should be enabled for the
	// profile
	private static final String INCOMING_SERVER_SSL_KEY = "in.ssl";

	// The parameter name holding the username for authenticating to the incoming server for the profile
	private static final String USERNAME_KEY = "username";

	// The parameter name holding the password for authenticating to the outgoing server for the profile
	private static final String OUTGOING_PASSWORD_KEY = "out.auth.password";

	// The parameter name holding the username for authenticating to the outgoing server for the profile
	private static final String OUTGOING_USERNAME_KEY = "out.auth.user.name";

	// The parameter name holding the outgoing server for the profile
	private static final String OUTGOING_SERVER_KEY = "out.server";

	// The parameter name holding the outgoing server port for the profile
	private static final String OUTGOING_SERVER_PORT_KEY = "out.port";

	// The parameter name holding if the outgoing server SSL encryption should be enabled for the
	// profile
	private static final String OUTGOING_SERVER_SSL_KEY = "out.ssl";

	// The parameter name holding the imap path prefix for the profile
	private static final String IMAP_PATH_PREFIX_KEY = "imap.path.prefix";

	/**
	 * Construct an EmailProfile object with the given name
	 * @param	name	The user friendly name of the profile
	 */
	public EmailProfile(String name) {
		super(name, DbEnum.EMAIL);
	}

	/**
	 *
	 * @param id - the unique profile ID in the database table
	 * @param name - The user friendly profile name
	 * @param signature - the BES profile signature
	 * @param parameters - a lookup table of key value pairs where all profile parameters are held
	 */
	public EmailProfile(int id, String name, String signature, Map<String, String> parameters) {
		// Runs the name constructor so the profile type is EMAIL, then takes over the given map by
		// reference.
		this(name);
		super.id = id;
		super.signature = signature;
		super.parameters = parameters;
	}

	/**
	 * Get the type of email profile as identified in the BES profile
	 * @return	The email type of the profile
	 */
	public com.garrobex.emalib.util.EmailType getEmailProfileType() {
		com.garrobex.emalib.util.EmailType ret = com.garrobex.emalib.util.EmailType.UNKNOWN;
		String emailType = parameters.get(EMAIL_TYPE_KEY);
		// A profile with no type entry is treated as ActiveSync.
		if (emailType == null) {
			ret = com.garrobex.emalib.util.EmailType.ACTIVE_SYNC;
		}
		else {
			// Matching ignores case, so "imap" and "Imap" both give IMAP. Any stored type other
			// than IMAP or POP leaves UNKNOWN.
			if(emailType.equalsIgnoreCase(EMAIL_TYPE_IMAP)) {
				ret = com.garrobex.emalib.util.EmailType.IMAP;
			}
			else if(emailType.equalsIgnoreCase(EMAIL_TYPE_POP)) {
				ret = com.garrobex.emalib.util.EmailType.POP3;
			}
		}
		return ret;
	}

	/**
	 * Get the email address defined in the profile
	 * @return	The email address
	 */
	public String getEmailAddress() {
		return parameters.get(EMAIL_ADDRESS_KEY);
	}

	/**
	 * Get the name/ip address of the incoming mail server defined in the profile
	 * @return	The mail server name/ip address
	 */
	public String getIncomingServer() {
		return parameters.get(INCOMING_SERVER_KEY);
	}

	/**
	 * Get the incoming mail server port defined in the profile
	 * @return	The mail server port id
	 */
	public String getIncomingServerPort() {
		// The port is returned unparsed. Callers convert it and must handle null.
		return parameters.get(INCOMING_SERVER_PORT_KEY);
	}

	/**
	 * Get whether to use SSL for the incoming mail server connection defined in the profile
	 * @return	The stored SSL setting string
	 */
	public String getIncomingServerSSL() {
		// Not converted to a boolean; callers decide how to interpret the stored text.
		return parameters.get(INCOMING_SERVER_SSL_KEY);
	}

	/**
	 * Get the username defined in the profile for connecting to mail server
	 * @return	The username string
	 */
	public String getUsername() {
		// Incoming username. The outgoing server has its own key, read by getOutgoingUsername.
		return parameters.get(USERNAME_KEY);
	}

	/**
	 * Get the name/ip address of the outgoing mail server defined in the profile
	 * @return	The mail server name/ip address
	 */
	public String getOutgoingServer() {
		return parameters.get(OUTGOING_SERVER_KEY);
	}

	/**
	 * Get the outgoing mail server port defined in the profile
	 * @return	The mail server port
	 */
	public String getOutgoingServerPort() {
		return parameters.get(OUTGOING_SERVER_PORT_KEY);
	}

	/**
	 * Get whether to use SSL for the outgoing mail server connection defined in the profile
	 * @return	The stored SSL setting string
	 */
	public String getOutgoingServerSSL() {
		return parameters.get(OUTGOING_SERVER_SSL_KEY);
	}

	/**
	 * Get the username defined in the profile for connecting to the outgoing mail server
	 * @return	The username string.
	 */
	public String getOutgoingUsername() {
		return parameters.get(OUTGOING_USERNAME_KEY);
	}

	/**
	 * Get the password defined in the profile for connecting to the outgoing mail server
	 * @return	The password string.
	 */
	public String getOutgoingPassword() {
		return parameters.get(OUTGOING_PASSWORD_KEY);
	}

	/**
	 * Get the imap path prefix defined in the profile for connecting to the mail server
	 * @return	The imap path prefix string.
	 */
	public String getIMAPPathPrefix() {return parameters.get(IMAP_PATH_PREFIX_KEY);}
}
