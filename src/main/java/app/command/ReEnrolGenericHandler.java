/*
 * Re-enrols from a generic command whose settings arrive as a list of id/value config items
 * instead of typed fields. performCommand walks those items, collects the user id, url, secret,
 * serial number, certificate claim and certificate chain, and hands them to the inherited
 * executeReEnrol with true as the last argument. url and gcSerialNumber are kept in fields because
 * onPostResponse uses them later. performCommand must therefore run before onPostResponse for
 * those fields to hold values.
 */
package app.command;

import app.ServiceContainer;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.emalib.util.SecureCharValue;
import com.brarovia.mdm.v1.dto.Certificate;
import com.brarovia.mdm.v1.dto.Certificates;
import com.brarovia.mdm.v1.dto.CommandGeneric;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.ItemListValue;
import com.brarovia.mdm.v1.dto.ItemLists;
import com.brarovia.mdm.v1.dto.ItemListsValue;
import com.brarovia.mdm.v1.dto.StringValue;
import z.EmaException;

/**
 * Command handler for Re-Enrol command
 */
public class ReEnrolGenericHandler extends ReEnrollCommand
{
	/**
	 * Set only when a "gcSerialNumber" item is present. Otherwise it stays null and is passed on
	 * as null to the pending migration.
	 */
	private String gcSerialNumber = null;
	private String url;

	ReEnrolGenericHandler(final CommandGeneric generic, final Db db)
	{
		super(generic, db);
	}

	@Override
	public void onPostResponse(final CommandResult result)
	{
		// The base handling runs first. Migration follows only for a SUCCESS state with Dynamics
		// enabled.
		super.onPostResponse(result);
		if (result.getState() == CommandResult.Status.SUCCESS && ServiceContainer.getInstance().getGoodDynamicsActivation().isDynamicsEnabled())
		{
			ServiceContainer.getInstance().getActivationApi().executePendingMigration(this.gcSerialNumber, this.url);
		}
	}

	@Override
	public String getCommandName()
	{
		return "ReEnrolCommandGeneric";
	}

	@Override
	public CommandResult performCommand() throws EmaException
	{
		String userId = null;
		String claim = null;
		Certificates certificates = null;
		SecureCharValue secret = null;
		// Item ids not listed here are ignored, and a repeated id overwrites the earlier value.
		// Each value is cast to the type its id expects, so a mismatched value type throws
		// ClassCastException.
		for (final ConfigItem item: ((CommandGeneric) this.command).getProperties().getItem())
		{
			if ("userId".equals(item.getItemId()))
			{
				final StringValue value = (StringValue) item.getItemValue();
				userId = value.getValue();
			}
			else if ("url".equals(item.getItemId()))
			{
				final StringValue value = (StringValue) item.getItemValue();
				this.url = value.getValue();
			}
			else if ("secret".equals(item.getItemId()))
			{
				final StringValue value = (StringValue) item.getItemValue();
				final String s = value.getValue();
				// The secret is wrapped in a SecureCharValue at once. It stays null if no "secret"
				// item is sent.
				secret = new SecureCharValue(s);
			}
			else if ("gcSerialNumber".equals(item.getItemId()))
			{
				final StringValue value = (StringValue) item.getItemValue();
				this.gcSerialNumber = value.getValue();
			}
			else if ("certificateClaim".equals(item.getItemId()))
			{
				final StringValue value = (StringValue) item.getItemValue();
				claim = value.getValue();
			}
			else if ("certificateChain".equals(item.getItemId()))
			{
				final ItemListValue list = (ItemListValue) item.getItemValue();
				for (final ConfigItem i: list.getValue().getItem())
				{
					if ("certificate".equals(i.getItemId()))
					{
						final ItemListsValue stringSetValue = (ItemListsValue) i.getItemValue();
						final ItemLists listValue = stringSetValue.getValue();
						// Each "certificate" item replaces the set built so far, so only the last
						// one survives. Example: two such items holding 2 and 3 entries leave 3
						// certificates.
						certificates = new Certificates();
						for (final ItemList l: listValue.getItems())
						{
							// Each inner ItemList becomes one Certificate, filled from its "data",
							// "certificateId" and "type" items. Fields with no matching item stay
							// unset.
							final Certificate cert = new Certificate();
							for (final ConfigItem val: l.getItem())
							{
								if ("data".equals(val.getItemId()))
								{
									final StringValue v = (StringValue) val.getItemValue();
									cert.setData(v.getValue());
								}
								else if ("certificateId".equals(val.getItemId()))
								{
									final StringValue v = (StringValue) val.getItemValue();
									cert.setCertificateId(v.getValue());
								}
								else if ("type".equals(val.getItemId()))
								{
									final StringValue v = (StringValue) val.getItemValue();
									cert.setType(v.getValue());
								}
							}
							certificates.getCertificate().add(cert);
						}
					}
				}
			}
		}
		// Any setting absent from the command reaches executeReEnrol as null.
		return executeReEnrol(secret, userId, this.url, claim, certificates, true);
	}
}
