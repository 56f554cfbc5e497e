package app.command;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.emalib.util.SecureCharValue;
import com.brarovia.mdm.v1.dto.CommandReEnrol;
import enrol.CommandException;

/**
 * Command handler for Re-Enrol command
 */
public class ReEnrolHandler extends ReEnrolBase
{

	ReEnrolHandler(final CommandReEnrol enrol, final Db db)
	{
		super(enrol, db);
	}

	@Override
	public String isPostResponseRequired()
	{
		return "ReEnrolCommand";
	}

	@Override
	public CommandStatus execute() throws CommandException
	{
		final CommandReEnrol cmd = (CommandReEnrol) this.command;
		final String url = cmd.getUrl();
		// The secret is wrapped as characters. The final false marks the typed command; the
		// generic handler passes true.
		return performReEnrollment(new SecureCharValue(cmd.getSecret().toCharArray()), cmd.getUserId(), url, cmd.getCertificateClaim(), cmd.getCertificateChain(), false);

	}
}
