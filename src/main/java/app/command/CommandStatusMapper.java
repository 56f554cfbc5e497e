/*
 * Stores command results in the database and rebuilds the status objects reported back from them.
 * createProfile and updateProfile copy a CommandResult's state, code, message and extras into a
 * CommandProfile and save it. buildStatus reads a profile back by command name and picks the
 * status type and extra properties by that name. It reads only the extras keys the handlers wrote,
 * such as "logId", "snapshotSize", "BlobData" and "SubCodesJson".
 */
package app.command;

import android.text.TextUtils;

import com.garrobex.ema.service.persistence.CommandProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.CommandGenericStatus;
import com.brarovia.mdm.v1.dto.CommandRetrieveConfigStatus;
import com.brarovia.mdm.v1.dto.CommandStatus;
import com.brarovia.mdm.v1.dto.CommandStatusCreateLogSnapshot;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.TaskResultCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandStatusMapper {

	private final Db database;

	public CommandStatusMapper(Db database) {
		this.database = database;
	}

	/**
	 * Reads these three identifiers from the profile's stored extras. They are copied as they are,
	 * null included, when a key was never written.
	 */
	private void copyGenericFields(CommandGenericStatus generic, CommandProfile profile) {
		generic.setDestinationId(profile.getExtraData("DestinationId"));
		generic.setSourceId(profile.getExtraData("SourceId"));
		generic.setName(profile.getExtraData("NameId"));
	}

	private void copyStatusFields(CommandStatus status, CommandProfile profile) {
		status.setCode(profile.getCode());
		status.setMessage(profile.getMessage());
	}

	/**
	 * Turns a JSON array into task result codes. For example,
	 * [{"code":0,"message":"ok","taskId":7}] gives one entry with code 0, message "ok" and task 7.
	 * Each element needs all three keys. On a JSONException the error is logged and the entries
	 * parsed before the failure are returned.
	 */
	private List<TaskResultCode> parseSubCodes(String json) {
		List<TaskResultCode> subCodes = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); ++i) {
				JSONObject obj = array.getJSONObject(i);
				TaskResultCode taskCode = new TaskResultCode();
				taskCode.setCode(obj.getInt("code"));
				taskCode.setMessage(obj.getString("message"));
				taskCode.setTaskId(obj.getInt("taskId"));
				subCodes.add(taskCode);
			}
		} catch (JSONException e) {
			CommandBase.logger.logException(e);
		}
		return subCodes;
	}

	/**
	 * Looks the profile up by command uri and uses it without a null check, so a profile for this
	 * uri must already exist. It replaces the state, code, message and extras but leaves the
	 * execution time and command name as they were.
	 */
	CommandProfile updateProfile(CommandResult commandResult, String commandBusUri) {
		CommandProfile result = (CommandProfile) database.findProfileByParam("CommandUriKey", commandBusUri, DbEnum.COMMANDS);
		result.setState(commandResult.getState());
		result.setCode(commandResult.getCode());
		result.setMessage(commandResult.getMessage());
		result.setExtraData(commandResult.getExtras());
		database.saveProfile(result);
		return result;
	}

	/**
	 * Gets the profile keyed by command name and stamps the execution time in epoch milliseconds,
	 * so a later run of the same command overwrites the earlier one.
	 */
	CommandProfile createProfile(CommandResult commandResult) {
		CommandProfile result = (CommandProfile) database.getProfile(commandResult.getCommandName(),
				DbEnum.COMMANDS);
		result.setState(commandResult.getState());
		result.setCode(commandResult.getCode());
		result.setMessage(commandResult.getMessage());
		result.setUri(commandResult.getUri());
		result.setCommandName(commandResult.getCommandName());
		result.setExecutionTime(new Date().getTime());
		result.setExtraData(commandResult.getExtras());
		database.saveProfile(result);
		return result;
	}

	/**
	 * Returns null for an empty name or when no profile is stored under it.
	 */
	CommandStatus buildStatus(String commandName) {

		if (TextUtils.isEmpty(commandName))
			return null;

		CommandProfile profile = (CommandProfile) database.getProfileByName(commandName, DbEnum.COMMANDS);
		if (profile == null)
			return null;

		CommandStatus resultCommandStatus;
		// These labels must match the strings the handlers return from getCommandName, for example
		// "CreateBugReportCommand". A name that does not match falls to the default branch and
		// loses its extra properties.
		switch (commandName) {
			case "EnableVerboseAuditLoggingCommand":
			case "ExecAttestCommand":
				CommandGenericStatus commandGenericStatus = new CommandGenericStatus();
				copyStatusFields(commandGenericStatus, profile);
				copyGenericFields(commandGenericStatus, profile);
				// Add blob item when blob data is present
				String blobData = profile.getExtraData("BlobData");
				// The blob property is added only when blob data was stored. An empty string
				// counts as absent.
				if (!TextUtils.isEmpty(blobData)) {
					ItemList itemList = new ItemList();
					itemList.getItem().add(BDMIUtils.createConfigItem("blob", blobData));
					commandGenericStatus.getProperties().add(itemList);
				}
				resultCommandStatus = commandGenericStatus;
				break;
			case "CreateBugReportCommand":
				CommandGenericStatus commandGenericStatusCBR = new CommandGenericStatus();
				copyStatusFields(commandGenericStatusCBR, profile);
				copyGenericFields(commandGenericStatusCBR, profile);
				// Unlike the blob case, this ItemList is added even when it is empty, so the
				// status always carries one properties entry.
				ItemList itemList = new ItemList();
				String logId = profile.getExtraData("logId");
				if (!TextUtils.isEmpty(logId)) {
					itemList.getItem().add(BDMIUtils.createConfigItem("logId", logId));
				}
				String snapShotSizeById = profile.getExtraData("snapshotSize");
				if (!TextUtils.isEmpty(snapShotSizeById)) {
					// Long.parseLong is not guarded here, so a stored value that is not numeric
					// throws NumberFormatException out of buildStatus.
					long diagreportSize = Long.parseLong(snapShotSizeById);
					itemList.getItem().add(BDMIUtils.createConfigItem("snapshotSize", diagreportSize));
				}
				commandGenericStatusCBR.getProperties().add(itemList);
				resultCommandStatus = commandGenericStatusCBR;
				break;
			case "DeviceRebootCommand":
				CommandGenericStatus deviceRebootStatus = new CommandGenericStatus();
				copyStatusFields(deviceRebootStatus, profile);
				copyGenericFields(deviceRebootStatus, profile);
				resultCommandStatus = deviceRebootStatus;
				break;
			case "RetrieveConfigCommand":
				CommandRetrieveConfigStatus retrieveConfigStatus = new CommandRetrieveConfigStatus();
				copyStatusFields(retrieveConfigStatus, profile);
				String subCodes = profile.getExtraData("SubCodesJson");
				// Uses parseSubCodes, so malformed JSON produces the entries parsed before the
				// error rather than a failure.
				List<TaskResultCode> taskResultCodes = parseSubCodes(subCodes);
				retrieveConfigStatus.getSubCodes().addAll(taskResultCodes);
				resultCommandStatus = retrieveConfigStatus;
				break;
			case "CreateLogSnapshotCommand":
				CommandStatusCreateLogSnapshot createLogSnapshotStatus = new CommandStatusCreateLogSnapshot();
				copyStatusFields(createLogSnapshotStatus, profile);
				String sizeString = profile.getExtraData("snapshotSize");
				if (!TextUtils.isEmpty(sizeString)) {
					// CreateLogSnapshotHandler stores this value as String.valueOf of a long, so
					// 2048 round-trips as "2048" and back to 2048.
					long diagSize = Long.parseLong(sizeString);
					createLogSnapshotStatus.setSnapshotSize(diagSize);
				}
				resultCommandStatus = createLogSnapshotStatus;
				break;
			// Carries only the code and message. Every command name not listed above gets this
			// plain status.
			default:
				CommandStatus commandStatus = new CommandStatus();
				copyStatusFields(commandStatus, profile);
				resultCommandStatus = commandStatus;
				break;
		}

		return resultCommandStatus;
	}
}
