/*
 * Reacts to a notification that Knox license keys changed. It compares the key ids carried in the
 * command with the ids stored in the ENROL_DATA profile, and the license type in DIRECT_BOOT_DATA
 * decides which comparisons to make. When the standard or premium id differs, it fetches fresh
 * keys through a KnoxKeyLicenseManager and reactivates one matching key on the platform. It then
 * stores that key's new id back into the enrol profile. ServiceException and MdmException become
 * error results carrying their error codes.
 */
package app.command;

import activation.ServerCapabilitiesChecker;
import app.device2.ServiceException;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.core.enrollment.KnoxKeyLicenseManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.CommandLicenceChangeNotification;
import x1.KnoxLicenseEntry;
import logging.ReportLogger;

import java.util.Map;

/**
 * Command handler for License change command
 */
public class LicenceChangeHandler extends CommandBase
{
	private final CommandLicenceChangeNotification command;
	private final Db db;
	/**
	 * Built from the same db as the handler. Its supportsLocalKey answer is passed through when
	 * keys are fetched.
	 */
	private final ServerCapabilitiesChecker capabilitiesChecker;
	private final MDMInterfaceFactory mdmFactory;
	private final PlatformManager platformManager;

	LicenceChangeHandler(final CommandLicenceChangeNotification command, final Db db, final MDMInterfaceFactory factory, final PlatformManager manager)
	{
		super(command.getUri());
		this.command = command;
		this.db = db;
		this.capabilitiesChecker = new ServerCapabilitiesChecker(db);
		this.mdmFactory = factory;
		this.platformManager = manager;
	}

	/**
	 * Overridable hook. performCommand obtains its license manager only through this method.
	 */
	protected KnoxKeyLicenseManager createLicenseManager(final KnoxLicenseKeyType knoxLicenseType, final MDMInterfaceFactory mdmInterfaceFactory)
	{
		return new KnoxKeyLicenseManager(knoxLicenseType, mdmInterfaceFactory);
	}

	@Override
	public String getCommandName()
	{
		return "LicenceChangeNotificationCommand";
	}

	@Override
	public CommandResult performCommand()
	{
		final CommandResult result = new CommandResult(this.command.getUri(), getCommandName());
		final EnrolProfile profile;
		final KnoxLicenseKeyType knoxLicenseType;
		final String currentStandardKeyId;
		final String currentPremiumKeyId;
		final String elmKeyId;
		final String klmKeyId;
		// The three flags start false and are set only by the id comparisons below. With license
		// type none, none of them is set.
		boolean standardLicenseChanged = false;
		boolean premiumLicenseChanged = false;
		boolean belviVexLicenseChanged = false;

		// The ELM id is compared with the stored standard id. The KLM id is compared with the
		// premium id or the dual DAR id, depending on the license type.
		elmKeyId = this.command.getElmKeyId();
		klmKeyId = this.command.getKlmKeyId();

		profile = (EnrolProfile) this.db.getProfile(DbEnum.ENROL_DATA);
		// get current Knox License type
		knoxLicenseType = ((DirectBootProfile) this.db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getKnoxLicenseType();

		if (knoxLicenseType != KnoxLicenseKeyType.none)
		{
			// Check whether Standard License key has changed
			currentStandardKeyId = profile.getKnoxLicenseKpeStandardId();
			// A null stored id never counts as a change. A non-null stored id does differ from a
			// null command id. Example: stored "A" with command "B" sets the flag; a stored null
			// with command "B" does not.
			if (currentStandardKeyId != null && !currentStandardKeyId.equals(elmKeyId))
			{
				standardLicenseChanged = true;
				LicenceChangeHandler.logger.log(ReportLogger.infoLevel, LicenceChangeHandler.class, "KPE Standard key was changed");
			}

			// Check whether Premium License key has changed
			if (KnoxLicenseKeyType.all == knoxLicenseType)
			{
				currentPremiumKeyId = profile.getKnoxLicenseKpePremiumId();
				if (currentPremiumKeyId != null && !currentPremiumKeyId.equals(klmKeyId))
				{
					premiumLicenseChanged = true;
					LicenceChangeHandler.logger.log(ReportLogger.infoLevel, LicenceChangeHandler.class, "KPE Premium key was changed");
				}
			}

			// Check whether Dual DAR License key has changed
			if (KnoxLicenseKeyType.kpedualdar == knoxLicenseType)
			{
				final String currentBelviVexKeyId = profile.getKnoxLicenseKpeId();
				if (currentBelviVexKeyId != null && !currentBelviVexKeyId.equals(klmKeyId))
				{
					belviVexLicenseChanged = true;
					LicenceChangeHandler.logger.log(ReportLogger.infoLevel, LicenceChangeHandler.class, "KPE Dual Dar key was changed");
				}
			}
		}

		try
		{
			// When neither the standard nor the premium flag is set, nothing is fetched. The
			// command still succeeds, after logging that the ids did not change.
			if (standardLicenseChanged || premiumLicenseChanged)
			{
				final KnoxLicenseEntry knoxLicenseEntry;
				final EnrolProfile kpeLicenseKeyChangeRequest;

				final KnoxKeyLicenseManager licManager = this.createLicenseManager(knoxLicenseType, this.mdmFactory);
				final Map<KnoxLicenseKeyType, KnoxLicenseEntry> knoxLicenseMap = licManager.getKnoxLicenseKey(this.capabilitiesChecker.supportsLocalKey(), profile.isDarksiteServer());
				// The branches are tried in order: dual DAR, then premium, then standard, and at
				// most one key is reactivated per command. Example: if standard and premium both
				// changed and both keys are in the map, only premium is reactivated and stored;
				// the stored standard id stays as it was.
				if (belviVexLicenseChanged && knoxLicenseMap.containsKey(KnoxLicenseKeyType.kpedualdar))
				{
					knoxLicenseEntry = knoxLicenseMap.get(KnoxLicenseKeyType.kpedualdar);
					// A dual DAR key is reactivated through the premium-key call.
					this.platformManager.reactivateKnoxPremiumKey(knoxLicenseEntry.getLicenseContent());
					// A fresh read of ENROL_DATA is updated and saved, not the copy read at the
					// start of the method.
					kpeLicenseKeyChangeRequest = (EnrolProfile) this.db.getProfile(DbEnum.ENROL_DATA);
					kpeLicenseKeyChangeRequest.setKnoxLicenseKpeBelviVexId(knoxLicenseEntry.getLicenseKeyId());
					this.db.saveProfile(kpeLicenseKeyChangeRequest);
				}
				else if (premiumLicenseChanged && knoxLicenseMap.containsKey(KnoxLicenseKeyType.premium))
				{
					knoxLicenseEntry = knoxLicenseMap.get(KnoxLicenseKeyType.premium);
					this.platformManager.reactivateKnoxPremiumKey(knoxLicenseEntry.getLicenseContent());
					kpeLicenseKeyChangeRequest = (EnrolProfile) this.db.getProfile(DbEnum.ENROL_DATA);
					kpeLicenseKeyChangeRequest.setKnoxLicenseKpePremiumId(knoxLicenseEntry.getLicenseKeyId());
					this.db.saveProfile(kpeLicenseKeyChangeRequest);
				}
				else if (standardLicenseChanged && knoxLicenseMap.containsKey(KnoxLicenseKeyType.standard))
				{
					knoxLicenseEntry = knoxLicenseMap.get(KnoxLicenseKeyType.standard);
					this.platformManager.reactivateKnoxStandardKey(knoxLicenseEntry.getLicenseContent());
					kpeLicenseKeyChangeRequest = (EnrolProfile) this.db.getProfile(DbEnum.ENROL_DATA);
					kpeLicenseKeyChangeRequest.setKnoxLicenseKpeStandardId(knoxLicenseEntry.getLicenseKeyId());
					this.db.saveProfile(kpeLicenseKeyChangeRequest);
				}
			}
			else
			{
				LicenceChangeHandler.logger.log(ReportLogger.infoLevel, LicenceChangeHandler.class, "KPE License Ids were not changed");
			}
			// Success is marked whenever no ServiceException or MdmException was thrown, whether
			// or not a key was reactivated.
			result.markSuccess();
		}
		catch (final ServiceException e)
		{
			LicenceChangeHandler.logger.log(ReportLogger.errorLevel, LicenceChangeHandler.class, "Cannot reactivate Knox with new license keys");
			// The exception's error code is forwarded with its message. The log text ties
			// ServiceException to reactivation and MdmException to fetching the keys.
			result.markErrorWithCode(e.errorCode.getValue(), e.getMessage());
		}
		catch (final MdmException e)
		{
			LicenceChangeHandler.logger.log(ReportLogger.errorLevel, LicenceChangeHandler.class, "Cannot get the new license keys from the server");
			result.markErrorWithCode(e.errorCode.getValue(), e.getMessage());
		}
		return result;
	}
}
