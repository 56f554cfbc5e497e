/*
 * Collects device audit events and uploads them. pollAuditLogs asks the platform for a dump
 * covering a stored start time up to now; on an organization-owned profile it also asks an audit
 * controller for a parent dump. The end time of each request is stored as a "temp" time.
 * handleKnoxDumpResult later deletes the pending file on failure, or on success turns the temp
 * time into the next start time and renames the file. sendAuditLogs and sendParentAuditLogs read
 * dump files from a saved line offset, send them through ReportSender and save the new offset only
 * after a successful send; runAuditSync repeats these sends. A verbose-logging window, stored in
 * seconds, lives in the same MISC_DATA profile, which the methods fetch from db and save back
 * after each change.
 */
package app.audit;

import deviceinfo.DeviceInfoManager;
import reporting.ReportSender;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.ServerRequestException;

import knox.KnoxException;

import tls.SslClientFactory;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import logging.AuditLogger;
import logging.ReportLogger;

public class AuditLogManager2
{
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    private final PlatformManager platformManager;
    private final MDMInterfaceFactory mdmFactory;
    private final DeviceInfoManager clientSettings;
    private final SslClientFactory sslClientFactory;
    /**
     * Set once from isProfileOwner. It picks the dump files and offsets read by sendAuditLogs, is
     * passed to every AuditLogController, and sets the "PO"/"DO" prefix of log messages.
     */
    private final boolean containerMode;

    public AuditLogManager2(Db db, MDMInterfaceFactory mdmFactory, SslClientFactory sslClientFactory, PlatformManager platformManager, DeviceInfoManager clientSettings)
    {
        this.db = db;
        this.platformManager = platformManager;
        this.mdmFactory = mdmFactory;
        this.sslClientFactory = sslClientFactory;
        this.clientSettings = clientSettings;
        this.containerMode = platformManager.isProfileOwner();
    }
    
    /**
     * Both arguments are in seconds, as stored by enableVerboseLogging. Example: event 1000 and
     * duration 600 give true at 1200, false at 1600 because the end is excluded, and false at 900
     * because the clock moved back. Callers treat both false cases as expired.
     */
    private boolean isVerboseLoggingWithinWindow(Long eventTimeInSecond, Long durationInSecond)
    {
		// Milliseconds are divided down to whole seconds so they compare with the stored seconds.
		long current = System.currentTimeMillis()/1000;

		if (current < eventTimeInSecond) 
		{
			log(ReportLogger.debugLevel, "System time has been updated to earlier than last received time. Mark this command is invalid.");
			return false;
		}
		else if (current < eventTimeInSecond + durationInSecond) 
		{
			return true;
		}
		else 
		{
			log(ReportLogger.infoLevel, "The verbose audit logging command has expired.");
			return false;
		}
    }
    
    /**
     * Same prefix as log, plus the exception, so PO and DO messages can be told apart.
     */
    private void logError(Level level, String message, Exception ex){
		logger.log(level, AuditLogManager2.class, (containerMode?"PO":"DO") + ": " + message, ex);
    }

	private void log(Level level, String message){
		logger.log(level, AuditLogManager2.class, (containerMode?"PO":"DO") + ": " + message);
	}
	
	/**
	 * Read-only check: an expired window is reported as inactive but is not cleared here. A
	 * missing time or duration counts as inactive.
	 */
	public boolean isVerboseLoggingActive(){
		MiscDataProfile miscDataProfile = (MiscDataProfile)db.getProfile(DbEnum.MISC_DATA);
		Long eventTime = miscDataProfile.getEnableVerboseLoggingReceivedTime();
		Long duration = miscDataProfile.getEnableVerboseLoggingDuration();
		
		if(eventTime == null || duration == null){
			log(ReportLogger.debugLevel, "No data for verbose audit logging was detected");
			return false;
		}
		else
		{
			return isVerboseLoggingWithinWindow(eventTime, duration);
		}
	}
	
	
	/**
	 * Returns -1 when there is no file, reading fails or sending fails. Returns 0 after a
	 * successful send, or when this file yields nothing. Returns 300 on SERVER_BUSY. runAuditSync
	 * keeps looping only while the result is 0.
	 */
	public int sendParentAuditLogs(){
		// A new sender is built on each call. The null argument is passed as it stands.
		ReportSender sender = new ReportSender(db, mdmFactory, sslClientFactory, null, platformManager, clientSettings);
		
		MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
		Long offset = miscDataProfile.getLastAuditReportLineNumberParent();

		// With no saved offset, reading starts at 0. A stored Long is narrowed to int.
		int fromOffset = offset != null ? offset.intValue() : 0;
		
		// Prepare data to send
		AuditDumpProcessor auditDumpProcessor = new AuditDumpProcessor();
		List<AuditRecord> auditReports;
		try
		{
			// These flag values select the parent dump. readProfiles below is called with the same
			// pair, so the file and its reading mode match.
			File file = auditDumpProcessor.prepareNextDumpFile(false, true);
			if(file == null)
			{
				log(ReportLogger.infoLevel, "No parent audit log events to send");
				return -1;
			}
			
			log(ReportLogger.infoLevel, "Sending parent audit events...");
	
			auditReports = auditDumpProcessor.readProfiles(file, fromOffset, false, true);
		}
		catch(RuntimeException ex)
		{
			log(ReportLogger.errorLevel, "Exception occurred when retrieving or processing the parent logs");
			return -1;
		}
			
		if(auditReports == null || auditReports.isEmpty())
		{
			log(ReportLogger.debugLevel, "There is nothing to send but there may be more files to process.");
			return 0;
		}
			
		boolean sendResult;
		try
		{
			sendResult = sender.sendAuditEvents(auditReports);
		}
		catch(ServerRequestException ex)
		{
			// A busy server skips the flag notification and the warning log. The 300 still stops
			// the runAuditSync loop.
			if(ex.errorCode == com.garrobex.emalib.util.ServerRequestException.ErrorCode.SERVER_BUSY)
				return 5*60 ;
			
			String msg = "ParentProfile: failed to send audit events to server. Will retry"; 
			AuditLogger.getInstance().onFlagCleared(5, true, msg);
			logError(ReportLogger.warningLevel, msg, ex);
			return -1;
		}
		catch(Exception ex)
		{
			String msg = "ParentProfile: failed to send audit events to server. Will retry"; 
			AuditLogger.getInstance().onFlagCleared(5, true, msg);
			logError(ReportLogger.warningLevel, msg, ex);
			return -1;
		}
			
		if(!sendResult)
		{
			String errr = "ParentProfile: failed to send audit events to server. Will retry";
			AuditLogger.getInstance().onFlagCleared(5, true, errr);
			log(ReportLogger.warningLevel, errr);
			return -1;
		}
			
		// The offset is saved only after the server accepted the batch, so a failed batch is read
		// and sent again on the next call. The processor's container offset is what is stored as
		// the parent line number.
		miscDataProfile.setLastAuditReportLineNumberParent(auditDumpProcessor.getContainerOffset());
		db.saveProfile(miscDataProfile);
			
		String msg = "ParentProfile: sent " + auditReports.size() + " audit events"; 
		AuditLogger.getInstance().onFlagCleared(5, true, msg);
		log(ReportLogger.infoLevel, msg);
		
		return 0;
	}
	
	/**
	 * Same return contract as sendParentAuditLogs, but for this profile's own dump. containerMode
	 * chooses the files and the "Container"/"Personal" message prefix.
	 */
	public int sendAuditLogs(){
		ReportSender sender = new ReportSender(db, mdmFactory, sslClientFactory, null, platformManager, clientSettings);
		
		MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
		Long offset = miscDataProfile.getLastAuditReportLineNumber();

		int fromOffset = offset != null ? offset.intValue() : 0; 
		
		// Prepare data to send
		AuditDumpProcessor auditDumpProcessor = new AuditDumpProcessor();
		List<AuditRecord> auditReports;
		
		try
		{
			// The flags here depend on containerMode, with the second flag false, unlike the
			// parent path.
			File file = auditDumpProcessor.prepareNextDumpFile(containerMode, false);
			if(file == null)
			{
				log(ReportLogger.infoLevel, "No audit log events to send");
				return -1;
			}
			
			log(ReportLogger.infoLevel, "Sending audit events...");
	
			auditReports = auditDumpProcessor.readProfiles(file, fromOffset, containerMode, false);
		}
		catch(RuntimeException ex)
		{
			log(ReportLogger.errorLevel, "Exception occurred when retrieving or processing the logs");
			return -1;
		}
			
		if(auditReports == null || auditReports.isEmpty())
		{
			log(ReportLogger.debugLevel, "There is nothing to send but there may be more files to process.");
			return 0;
		}
			
		boolean sendResult;
		try
		{
			sendResult = sender.sendAuditEvents(auditReports);
		}
		catch(ServerRequestException ex)
		{
			if(ex.errorCode == com.garrobex.emalib.util.ServerRequestException.ErrorCode.SERVER_BUSY)
				return 5*60 ;
			
			String msg = (containerMode? "Container" : "Personal") + ": failed to send audit events to server. Will retry"; 
			AuditLogger.getInstance().onFlagCleared(5, true, msg);
			logError(ReportLogger.warningLevel, msg, ex);
			return -1;
		}
		catch(Exception ex)
		{
			String msg = (containerMode? "Container" : "Personal") + ": failed to send audit events to server. Will retry"; 
			AuditLogger.getInstance().onFlagCleared(5, true, msg);
			logError(ReportLogger.warningLevel, msg, ex);
			return -1;
		}
			
		if(!sendResult)
		{
			String errr = (containerMode? "Container" : "Personal") + ": failed to send audit events to server. Will retry";
			AuditLogger.getInstance().onFlagCleared(5, true, errr);
			log(ReportLogger.warningLevel, errr);
			return -1;
		}
			
		// The personal offset, not the container offset, is stored for this profile even in
		// container mode.
		miscDataProfile.setLastAuditReportLineNumber(auditDumpProcessor.getPersonalOffset());
		db.saveProfile(miscDataProfile);
			
		String msg = (containerMode? "Container" : "Personal") + ": sent " + auditReports.size() + " audit events"; 
		AuditLogger.getInstance().onFlagCleared(5, true, msg);
		log(ReportLogger.infoLevel, msg);
		
		return 0;
	}

	/**
	 * Returns false only on a device without Knox audit support. It returns true whether or not an
	 * export was requested or succeeded.
	 */
	public boolean pollAuditLogs(boolean isTimerCall, int auditLogPolicyIntFromDB)
	{
		if (!isKnoxDevice())
		{
			log(ReportLogger.infoLevel, "Device does not support KNOX audit logging. Polling cancelled");
			return false;
		}
		// The verbose window is checked on every poll, so the level goes back to policy even when
		// nothing is sent.
		disableVerboseLoggingIfExpired(auditLogPolicyIntFromDB);

		MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
		Long lastAuditLogTempRetrieveTime = miscDataProfile.getLastAuditLogTempRetrieveTime();
		AuditLogManager auditLogManager = new AuditLogManager();

		// A nonzero temp time or a pending file means an earlier request has not yet been
		// confirmed by handleKnoxDumpResult. A new request is made only when neither is present,
		// so at most one request is outstanding per profile.
		if (!(lastAuditLogTempRetrieveTime != null && lastAuditLogTempRetrieveTime != 0)
				&& !auditLogManager.hasPendingFile(false))
		{
			long currentTime = new Date().getTime();
			Long lastAuditLogRetrieveTime = miscDataProfile.getLastAuditLogRetrieveTime();
			if (lastAuditLogRetrieveTime == null || lastAuditLogRetrieveTime == 0)
			{
				// With no stored start, the range begins 300000 ms (5 minutes) ago. For example, a
				// now of 1000000000 gives a start of 999700000.
				lastAuditLogRetrieveTime = (new Date().getTime() - 1000 * 60 * 5); // from
																					// now
																					// minus
																					// 5min
			}

			// The start can reach or pass now when the clock was set back. onUserTimeChanged
			// rewinds the stored start for that case.
			if (lastAuditLogRetrieveTime >= currentTime)
			{
				log(ReportLogger.infoLevel, "End time is prior to begin time, so just ignore. Wait for next cycle");
			}
			else
			{
				// create the dump file
				auditLogManager.trimStorage(false);

				// Old dumps are trimmed first. Then a new dump file is opened and the platform is
				// asked to export events from the start time to currentTime into it.
				if (!platformManager.exportAuditLog(auditLogManager.openDumpFile(auditLogManager.getNextDumpFileName(false),
						false), lastAuditLogRetrieveTime, currentTime))
				{
					if (isTimerCall)
					{
						log(ReportLogger.errorLevel, "Dump request to KNOX failed");
					}
					// The dump file opened for the failed request is not written; remove it so that
					// hasPendingFile does not hold back the next request.
					auditLogManager.deletePendingFile(false);
				}
				else
				{
					// The end time is stored only as a temp value. handleKnoxDumpResult makes it
					// the next start time once the dump succeeds, so consecutive ranges join up.
					miscDataProfile.setLastAuditLogTempRetrievedTime(currentTime);
					db.saveProfile(miscDataProfile);

					log(ReportLogger.infoLevel, "Requested audit log from " + lastAuditLogRetrieveTime + " to "
							+ currentTime);

					// check for parent profile
					if (platformManager.isOrganizationOwnedProfile())
					{
						// The parent dump is tried only after this profile's request succeeded in
						// the same cycle. It uses its own temp time, start time and pending file.
						Long lastAuditLogTempRetrieveTimeParent = miscDataProfile
								.getLastAuditLogTempRetrieveTimeParent();
						if (!(lastAuditLogTempRetrieveTimeParent != null && lastAuditLogTempRetrieveTimeParent != 0)
								&& !auditLogManager.hasPendingFile(true))
						{
							// The time is read again so the parent range ends after the first
							// request was made.
							currentTime = new Date().getTime();

							lastAuditLogRetrieveTime = miscDataProfile.getLastAuditLogRetrieveTimeParent();
							if (lastAuditLogRetrieveTime == null || lastAuditLogRetrieveTime == 0)
							{
								lastAuditLogRetrieveTime = (new Date().getTime() - 1000 * 60 * 5); // from
																									// now
																									// minus
																									// 5min
							}

							if (lastAuditLogRetrieveTime >= currentTime)
							{
								log(ReportLogger.infoLevel,
										"End time is prior to begin time, so just ignore. Wait for next cycle");
							}
							else
							{
								// create the dump file
								auditLogManager.trimStorage(true);

								// The parent export goes through AuditLogController.exportFiltered
								// rather than the platform manager.
								if (!new audit.AuditLogController(platformManager.getContext(), containerMode).exportFiltered(auditLogManager.openDumpFile(
										auditLogManager.getNextDumpFileName(true), true), lastAuditLogRetrieveTime,
										currentTime))
								{
									if (isTimerCall)
									{
										log(ReportLogger.errorLevel, "Dump parent request to KNOX failed");
									}
									// The unwritten parent dump file is removed so
									// hasPendingFile(true) does not hold back the next parent
									// request.
									auditLogManager.deletePendingFile(true);
								}
								else
								{
									miscDataProfile.setLastAuditLogTempRetrievedTimeParent(currentTime);
									db.saveProfile(miscDataProfile);

									log(ReportLogger.infoLevel, "Requested audit log (parent) from "
											+ lastAuditLogRetrieveTime + " to " + currentTime);
								}
							}

						}
						else
						{
							log(ReportLogger.infoLevel,
									"KNOX has not sent an intent for the completion of the previous parent dump request");
						}
					}

				}
			}
		}
		else
		{
			// A stored temp time or a pending file left from the last request blocks this cycle.
			// It clears when handleKnoxDumpResult runs or when onUserTimeChanged resets the temp
			// time.
			log(ReportLogger.infoLevel, "KNOX has not sent an intent for the completion of the previous dump request");
		}

		return true;
	}

	public boolean isKnoxDevice()
	{
		return platformManager.supportsKnoxAuditLogging();
	}

	/**
	 * Rewinds this profile's start time when the clock now reads earlier than it; parent times are
	 * left as they are. Example: a stored start of 5000000 with the clock moved back to 4000000
	 * becomes 3999970. Clearing the temp time lets the next poll pass its guard, though a pending
	 * file still blocks it.
	 */
	public void onUserTimeChanged()
	{
		MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
		Long lastAuditLogRetrieveTime = miscDataProfile.getLastAuditLogRetrieveTime();
		long currentTime = new Date().getTime() - 30;
		if (lastAuditLogRetrieveTime != null && currentTime < lastAuditLogRetrieveTime)
		{
			// if the user changed the time backward, pull out the retrieve
			// start time:
			log(ReportLogger.infoLevel, "User changed the time backward. Setting the retrieve start time to : "
					+ currentTime);

			miscDataProfile.setLastAuditLogRetrievedTime(currentTime);
			miscDataProfile.setLastAuditLogTempRetrievedTime(0L);

			db.saveProfile(miscDataProfile);
		}
		log(ReportLogger.infoLevel, "User changed the time event handled");
	}

	/**
	 * Only this profile's temp time is cleared. The pending file and the parent temp time stay, so
	 * hasPendingFile can still hold back polling.
	 */
	public void clearPendingDumpTime()
	{
		MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);

		miscDataProfile.setLastAuditLogTempRetrievedTime(0L);

		db.saveProfile(miscDataProfile);
	}

	public void startAuditPolling(boolean isTimerCall, int auditLogPolicyIntFromDB)
	{
		// The wake lock is released at the end of runAuditSync for timer calls.
		platformManager.getWakeLockManager().acquireWakeLock();
		 pollAuditLogs(isTimerCall, auditLogPolicyIntFromDB);
	}

	public boolean handleKnoxDumpResult(int result)
	{
		AuditLogManager auditLogManager = new AuditLogManager();
		// A result applies to the parent dump when the profile is organization-owned and parent
		// dumps are pending. Otherwise it applies to this profile's dump.
		boolean isParent = platformManager.isOrganizationOwnedProfile() && auditLogManager.hasPendingDumps();
		// Any nonzero result is a failure: the pending file is deleted, the times are left
		// unchanged, and the method returns true.
		if (result != 0)
		{
			log(ReportLogger.infoLevel, "Audit log copy by OS failed. Cleaning up the pending file.");
			auditLogManager.deletePendingFile(isParent);
		}
		else
		{
			log(ReportLogger.infoLevel, "Successful KNOX audit log dump result received");
			MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
			Long lastAuditLogTempRetrieveTime;

			if (isParent)
			{
				lastAuditLogTempRetrieveTime = miscDataProfile.getLastAuditLogTempRetrieveTimeParent();
				miscDataProfile.setLastAuditLogTempRetrievedTimeParent(0L);
				// The confirmed end time becomes the next start time, and the cleared temp time
				// lets pollAuditLogs request again.
				miscDataProfile.setLastAuditLogRetrievedTimeParent(lastAuditLogTempRetrieveTime);
			}
			else
			{
				lastAuditLogTempRetrieveTime = miscDataProfile.getLastAuditLogTempRetrieveTime();
				miscDataProfile.setLastAuditLogTempRetrievedTime(0L);
				miscDataProfile.setLastAuditLogRetrievedTime(lastAuditLogTempRetrieveTime);
			}
			db.saveProfile(miscDataProfile);

			// On success the result is whatever renaming the pending file returns.
			return auditLogManager.renamePendingFile(isParent);
		}
		return true;
	}

	/**
	 * Sets the verbose level to 5 and starts a window of the given number of seconds from now. The
	 * window is saved only after the level change succeeds, so a KnoxException leaves no stored
	 * window.
	 */
	public boolean enableVerboseLogging(long durationInSecond) 
	{
		MiscDataProfile miscDataProfile = (MiscDataProfile)db.getProfile(DbEnum.MISC_DATA);
		long eventTimeInSecond = System.currentTimeMillis()/1000;

		try 
		{
			new audit.AuditLogController(platformManager.getContext(), containerMode).setVerboseLevel(5);
		} 
		catch (KnoxException e) 
		{
			logError(ReportLogger.errorLevel, "Failed to enable the verbose audit logging level", e);
			return false;
		}

		miscDataProfile.setEnableVerboseLoggingReceivedTime(eventTimeInSecond);
		miscDataProfile.setEnableVerboseLoggingDuration(durationInSecond);
		db.saveProfile(miscDataProfile);
		
		log(ReportLogger.infoLevel, "Successfully enabled the verbose audit logging level and updated the data");
		
		return true;
	}
	
	public void disableVerboseLoggingIfExpired(int auditLogPolicyInt)
	{
		MiscDataProfile miscDataProfile = (MiscDataProfile)db.getProfile(DbEnum.MISC_DATA);
		Long eventTimeInSecond = miscDataProfile.getEnableVerboseLoggingReceivedTime();
		Long durationInSecond = miscDataProfile.getEnableVerboseLoggingDuration();

		// Nothing happens unless both values exist and the window check fails, either because it
		// expired or because the clock moved behind the start.
		if(eventTimeInSecond != null && durationInSecond != null && !isVerboseLoggingWithinWindow(eventTimeInSecond, durationInSecond))
		{
			// The data is cleared before the level is reset. If setVerboseLevel throws, that is
			// only logged, and the next call finds no window to act on.
			clearVerboseLoggingData();
			try
			{
				new audit.AuditLogController(platformManager.getContext(), containerMode).setVerboseLevel(auditLogPolicyInt);
				log(ReportLogger.infoLevel, "Successfully disabled the verbose audit logging level and reset to the value of the IT policy");
			} catch (KnoxException e)
			{
				logError(ReportLogger.errorLevel, "Failed to apply IT policies after verbose logging command is expired", e);
			}
		}
	}

	/**
	 * A timer call first opens the audit session and polls for a new dump, then sends. Each send
	 * loop runs until a call returns a nonzero value. The session is finished only for timer
	 * calls, matching where it was opened.
	 */
	public void runAuditSync(boolean isTimerCall, int auditLogPolicyIntFromDB)
	{
		if(isTimerCall)
		{
			startAuditPolling(isTimerCall, auditLogPolicyIntFromDB);
		}
		
		// Keep fetching personal logs until no more data to process
		while(sendAuditLogs() == 0){}
		
		// Keep fetching parent logs until no more data to process
		if(platformManager.isOrganizationOwnedProfile())
		{
			// The parent loop runs after the personal loop has ended for any reason, including a
			// busy server.
			while(sendParentAuditLogs() == 0){}
		}
		
		// Releases the wake lock that startAuditPolling took for this timer call.
		if(isTimerCall)
			platformManager.getWakeLockManager().releaseWakeLock();
	}
	
	/**
	 * Overwrites only this profile's start time. The temp time and the parent times are left as
	 * they are.
	 */
	public void setLastRetrievedTime(long currentTime)
	{
		MiscDataProfile miscDataProfile = (MiscDataProfile)db.getProfile(DbEnum.MISC_DATA);
		miscDataProfile.setLastAuditLogRetrievedTime(currentTime);
		
		db.saveProfile(miscDataProfile);	
	}
	
	/**
	 * With both keys removed, isVerboseLoggingActive and disableVerboseLoggingIfExpired see no
	 * window.
	 */
	public void clearVerboseLoggingData()
	{
		MiscDataProfile miscDataProfile = (MiscDataProfile)db.getProfile(DbEnum.MISC_DATA);
		miscDataProfile.removeEnableVerboseLoggingDuration();
		miscDataProfile.removeEnableVerboseLoggingReceivedTime();
		
		db.saveProfile(miscDataProfile);
		log(ReportLogger.debugLevel, "Cleared the database data for verbose audit logging");
	}
	
}
