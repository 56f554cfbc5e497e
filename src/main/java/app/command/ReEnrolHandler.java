/*
 * Re-enrols from a typed re-enrol command. It reads the secret, user id, URL, certificate claim
 * and chain directly and passes them to the inherited executeReEnrol with false as the last
 * argument, where the generic variant passes true.
 */
package app.command;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.emalib.util.SecureCharValue;
import com.brarovia.mdm.v1.dto.CommandReEnrol;
import z.EmaException;

/**
 * Command handler for Re-Enrol command
 */
public class ReEnrolHandler extends ReEnrollCommand
{

	ReEnrolHandler(final CommandReEnrol enrol, final Db db)
	{
		super(enrol, db);
	}

	@Override
	public String getCommandName()
	{
		return "ReEnrolCommand";
	}

	@Override
	public CommandResult performCommand() throws EmaException
	{
		final CommandReEnrol cmd = (CommandReEnrol) this.command;
		final String url = cmd.getUrl();
		// The secret string is copied to a char array for SecureCharValue. A null secret would
		// throw NullPointerException here, before re-enrolment starts.
		return executeReEnrol(new SecureCharValue(cmd.getSecret().toCharArray()), cmd.getUserId(), url, cmd.getCertificateClaim(), cmd.getCertificateChain(), false);

	}
}
