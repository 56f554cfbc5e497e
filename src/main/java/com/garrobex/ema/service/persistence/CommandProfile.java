/*
 * Records one command's state as strings in a parameter map tagged DbEnum.COMMANDS: code, name,
 * message, URI, execution time and a CommandResult.Status. Numeric and enum values are converted
 * on every read, with defaults for an absent time or state. Extra Bundle data is merged into the
 * same map under its own keys.
 */
package com.garrobex.ema.service.persistence;

import app.command.CommandResult;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;

public class CommandProfile extends Profile
{
    private static final String COMMAND_CODE_KEY = "CommandCodeKey";
    private static final String COMMAND_EXECUTION_TIME_KEY = "CommandExecuteTimeKey";
    private static final String COMMAND_MESSAGE_KEY = "CommandMessageKey";
    private static final String COMMAND_NAME_KEY = "CommandNameKey";
    private static final String COMMAND_STATE_KEY = "CommandStateKey";
    private static final String COMMAND_URI_KEY = "CommandUriKey";

    /**
     * Package-private, so only code in this package can create command profiles. The passed map
     * becomes the backing store.
     */
    CommandProfile(int id, String signature, String type, Map<String, String> parameters)
    {
        this(signature);
        this.id = id;
        this.signature = type;
        this.parameters = parameters;
    }

    CommandProfile(String signature)
    {
        super(signature, DbEnum.COMMANDS);
    }

    /**
     * There is no default: an absent or non-numeric code makes Integer.parseInt throw
     * NumberFormatException, so setCode must run first.
     */
    public int getCode()
    {
        return Integer.parseInt(parameters.get(COMMAND_CODE_KEY));
    }

    public String getCommandName()
    {
        return parameters.get(COMMAND_NAME_KEY);
    }

    public long getExecutionTime()
    {
        String time = parameters.get(COMMAND_EXECUTION_TIME_KEY);
        // An absent or empty time yields -1, so a profile whose time was never set returns -1L.
        return !TextUtils.isEmpty(time) ? Long.parseLong(time) : -1L;
    }

    public String getExtraData(String key)
    {
        String value = parameters.get(key);
        return (value != null) ? value : "";
    }

    public String getMessage()
    {
        return parameters.get(COMMAND_MESSAGE_KEY);
    }

    /**
     * An absent state defaults to RETRY. A present value must exactly match a Status constant
     * name, or valueOf throws IllegalArgumentException.
     */
    public CommandResult.Status getState()
    {
        CommandResult.Status state = CommandResult.Status.RETRY;

        if(parameters.get(COMMAND_STATE_KEY) != null)
        {
            return CommandResult.Status.valueOf(parameters.get(COMMAND_STATE_KEY));
        }
        return state;
    }

    public String getUri()
    {
        return parameters.get(COMMAND_URI_KEY);
    }

    public void setCode(int code)
    {
        parameters.put(COMMAND_CODE_KEY, String.valueOf(code));
    }

    public void setCommandName(String commandName)
    {
        parameters.put(COMMAND_NAME_KEY, commandName);
    }

    public void setExecutionTime(long executionTime)
    {
        parameters.put(COMMAND_EXECUTION_TIME_KEY, String.valueOf(executionTime));
    }

    /**
     * Copies only non-empty String values; Bundle.getString yields null for entries that are not
     * strings, so those are skipped. Keys go into the same map as the fixed command keys, so a
     * bundle key equal to one of them overwrites it.
     */
    public void setExtraData(Bundle extraData)
    {
        for(String key : extraData.keySet())
        {
            String value = extraData.getString(key);
            if(TextUtils.isEmpty(value))
            {
                continue;
            }
            parameters.put(key, value);
        }
    }

    public void setMessage(String message)
    {
        parameters.put(COMMAND_MESSAGE_KEY, message);
    }

    public void setState(CommandResult.Status commandState)
    {
        parameters.put(COMMAND_STATE_KEY, commandState.name());
    }

    public void setUri(String uri)
    {
        parameters.put(COMMAND_URI_KEY, uri);
    }
}
