/*
 * Handles a server request for device information: it turns the command's requested group names
 * into report types, hands them to the device info manager for upload, and turns the upload
 * outcome into a command result. An unrecognized name is logged and skipped. "NoCache" triggers
 * local refreshes instead of adding a type. When no type ends up selected, every known type is
 * sent. Any exception along the way becomes an error result carrying the exception's message
 * rather than propagating.
 */
package app.command;

import android.util.Pair;

import activation.GoodDynamicsActivation;

import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.brarovia.mdm.v1.dto.CommandSendDeviceInfo;

import deviceinfo.DeviceInfoManager;
import deviceinfo.DeviceReporter;
import deviceinfo.SendInfoResult;
import deviceinfo.DeviceInfoResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging.ReportLogger;

public class DeviceInfoCommandHandler extends CommandBase {
	private final CommandSendDeviceInfo command;
	private final DeviceInfoManager deviceManager;
	private final ApplicationStateManager applicationStateManager;
	private final GoodDynamicsActivation goodDynamicsActivation;

	DeviceInfoCommandHandler(CommandSendDeviceInfo command, DeviceInfoManager deviceMgr, ApplicationStateManager applicationStateManager, GoodDynamicsActivation goodDynamicsActivation) {
		super(command.getUri());
		this.command = command;
		this.deviceManager = deviceMgr;
		this.applicationStateManager = applicationStateManager;
		this.goodDynamicsActivation = goodDynamicsActivation;
	}

	@Override
	String getCommandName() {
		return "DeviceInfoCommand";
	}

	@Override
	public CommandResult performCommand() {
		// The result is keyed by the command's URI and this handler's name, and is returned on
		// every path, including after an exception.
		CommandResult commandResult = new CommandResult(command.getUri(), getCommandName());

		List<DeviceReporter.InfoType> infoTypeList = new ArrayList<>();

		try {
			//if getInfoTypes is populated we'll send the specific groups of data requested
			//otherwise the default List<InfoType> is populated with all values
			if (command.getInfoTypes() != null) {
				for (String infoType : command.getInfoTypes().getItem()) {
					DeviceReporter.InfoType theInfoType;

					switch (infoType) {
						case "SWInfo":
							theInfoType = DeviceReporter.InfoType.SOFTWARE_INFO;
							break;
						case "HWInfo":
							theInfoType = DeviceReporter.InfoType.HARDWARE_INFO;
							break;
						case "DevCaps":
							theInfoType = DeviceReporter.InfoType.DEVICE_CAPABILITIES;
							break;
						case "DevStatus":
							theInfoType = DeviceReporter.InfoType.DEVICE_STATUS;
							break;
						case "AppInfo":
							theInfoType = DeviceReporter.InfoType.APPLICATION_INFO;
							break;
						case "NoCache":
                            // NoCache selects no info type; it triggers local refreshes instead
                            deviceManager.clearDeviceInfoCache();
                            deviceManager.onAppRestrictionsChanged();
							goodDynamicsActivation.sendPersonalDeviceIdOnUpgrade();
							// continue skips the add at the bottom of the loop, because NoCache
							// has no report type of its own.
							continue;
						default:
							logger.log(ReportLogger.warningLevel, DeviceInfoCommandHandler.class, "Unknown Device info type: " + infoType);
							continue;
					}

					infoTypeList.add(theInfoType);
				}

				// App events are enabled only when the requested list contains "NoCache" and
				// disabled otherwise, so a request of just ["SWInfo"] turns them off. A command
				// with no info type list never reaches this line and leaves the setting unchanged.
				boolean sendData = command.getInfoTypes().getItem().contains("NoCache");
				applicationStateManager.setAppEventsEnabled(sendData);
			}

			//if the command did not request a specific InfoType we will send all the InfoTypes we know about to the server
			if (infoTypeList.isEmpty()) {
				// A list holding only unknown names, or only "NoCache", also arrives here empty.
				// For example, ["NoCache"] first clears the cache and refreshes locally, then
				// uploads every type.
				infoTypeList.addAll(Arrays.asList(DeviceReporter.InfoType.values()));
			}

			Pair<Boolean, DeviceInfoResult> result = deviceManager.sendInfo(infoTypeList);

			// An error is reported only when the pair's first flag is true and the code is not
			// SUCCESS. When the flag is false, the command is marked successful whatever the code
			// is.
			if (result.first && result.second.getResultCode() != SendInfoResult.ResultCode.SUCCESS) {
				commandResult.markError("Problem uploading device info");
			}
			else {
				commandResult.markSuccess();
			}
		}
		catch (Exception ex) {
			commandResult.markError(ex.getMessage());
		}

		return commandResult;
	}
}
