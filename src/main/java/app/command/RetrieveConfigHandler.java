/*
 * Fetches configuration through a ConfigRetriever and stores its per-task result codes as JSON
 * under "SubCodesJson" in the result extras. Those codes then set the result to success or error.
 * Afterwards it removes the re-enrol retrieve-config entry from MISC_DATA and saves the profile; a
 * disabled workspace skips this step. A NetworkRetryException sets the RETRY state;
 * NetworkException is declared and can pass to the caller.
 */
package app.command;

import app.ServiceContainer;
import app.device2.NetworkException;
import app.device2.NetworkRetryException;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mdm.v1.dto.CommandRetrieveConfig;
import com.brarovia.mdm.v1.dto.CommandRetrieveConfigStatus;
import com.brarovia.mdm.v1.dto.TaskResultCode;
import config.ConfigRetriever;
import z.EmaException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command handler for Retrieve Config command
 */
public class RetrieveConfigHandler extends CommandBase
{
	private final CommandRetrieveConfig command;
	private final Db db;

	RetrieveConfigHandler(final CommandRetrieveConfig command, final Db db)
	{
		super(command.getUri());
		this.command = command;
		this.db = db;
	}

	/**
	 * Produces an array with one object per task, holding code, message and taskId. An empty list
	 * gives "[]".
	 */
	private String buildSubCodesJson(final List<TaskResultCode> subCodes) throws JSONException
	{
		final JSONArray subCodesJson = new JSONArray();
		for (final TaskResultCode code: subCodes)
		{
			final JSONObject codeJson = new JSONObject();
			codeJson.put("code", code.getCode());
			codeJson.put("message", code.getMessage());
			codeJson.put("taskId", code.getTaskId());
			subCodesJson.put(codeJson);
		}
		return subCodesJson.toString();

	}

	private void applySubCodes(final CommandResult result, final CommandRetrieveConfigStatus configStatus)
	{
		// A code equal to 1 counts as failure, and markError is called once per failing code.
		// Success is marked only when no code is 1. Example: codes 0, 1, 0 give an error carrying
		// the second task's message; an empty list gives success.
		boolean completed = true;
		for (final TaskResultCode code: configStatus.getSubCodes())
		{
			if (code.getCode() == 1)
			{
				result.markError(code.getMessage());
				completed = false;
			}
		}
		if (completed)
		{
			result.markSuccess();
		}
	}

	/**
	 * Overridable hook; performCommand gets its retriever only through this method.
	 */
	protected ConfigRetriever createRetriever()
	{
		return new ConfigRetriever(false);
	}

	@Override
	public String getCommandName()
	{
		return "RetrieveConfigCommand";
	}


	@Override
	public CommandResult performCommand() throws NetworkException
	{
		final CommandResult result = new CommandResult(this.command.getUri(), getCommandName());

		try
		{
			// Same workspace-state guard as the password-reset command. It skips the retrieval and
			// the MISC_DATA update below.
			if (!ServiceContainer.getInstance().getWorkspaceManager().getWorkspaceStateString().isEmpty())
	        {
	            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Workspace disabled by system administrator. Command processing interrupted.");
	        }
			try
			{
				final ConfigRetriever retriever = createRetriever();
				final CommandRetrieveConfigStatus configStatus = retriever.retrieve();
				final String subCodesJson = buildSubCodesJson(configStatus.getSubCodes());
				result.getExtras().putString("SubCodesJson", subCodesJson);
				applySubCodes(result, configStatus);
			}
			catch (final NetworkRetryException e)
			{
				// A retry sets only the state, with no error message. The MISC_DATA entry is still
				// removed below.
				result.setState(CommandResult.Status.RETRY);

			}
			catch (final JSONException e)
			{
				// When JSON building fails, "SubCodesJson" is not added and the sub codes are not
				// applied.
				result.markError("Cannot get sub codes");
			}
			// Runs after success, a retry or a JSON failure. An exception not caught inside, such
			// as a NetworkException other than the retry case, leaves the entry in place.
			final MiscDataProfile dataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
			dataProfile.removeReenrolRetrieveConfig();
			this.db.saveProfile(dataProfile);
		}
		catch (final EmaException e)
		{
			// The error message is set first, and then the exception is logged.
			result.markError(e.getMessage());
			logger.logException(e);
		}
		return result;
	}
}
