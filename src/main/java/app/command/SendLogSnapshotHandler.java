/*
 * Uploads one chunk of a log snapshot. It reads up to the requested chunk size from the given
 * offset of the log named by logId, then uploads those bytes through the MDM interface with their
 * actual length and the log's total size. When the outcome is anything other than success,
 * including null data or a caught exception, the log is deleted before returning.
 */
package app.command;

import app.ServiceContainer;
import app.device2.NetworkException;
import com.garrobex.emalib.util.UtilException;
import com.brarovia.mdm.v1.dto.CommandSendLogSnapshot;
import logging.ReportLogger;

/**
 * Command handler for Send Logs command
 */
public class SendLogSnapshotHandler extends CommandBase
{
    private final CommandSendLogSnapshot command;

    SendLogSnapshotHandler(final CommandSendLogSnapshot command) {
        super(command.getUri());
        this.command = command;
    }

    @Override
    public String getCommandName()
    {
        return "SendLogSnapshotCommand";
    }

    @Override
    public CommandResult performCommand()
    {
        final CommandResult result = new CommandResult(this.command.getUri(), getCommandName());
        try
        {
            byte[] data = ServiceContainer.getInstance().getLogSnapshotManager().readLogChunk(this.command.getLogId(), this.command.getOffset(), this.command.getChunkSize());
            // Null data counts as a failure and so leads to the log being deleted below.
            if (data == null)
            {
                result.markError("Cannot get log file data");
            }
            else
            {
                // The requested chunk size is reduced to the number of bytes actually read.
                // Example: a chunk size of 4096 with only 1000 bytes left gives a size of 1000.
                // More data than requested never raises the size.
                long size = this.command.getChunkSize();
                if (data.length < size)
                {
                    size = data.length;
                }
                // The total log size is read separately and sent with every chunk.
                final long totalSize = ServiceContainer.getInstance().getLogSnapshotManager().getLogFileSize(this.command.getLogId());
                ServiceContainer.getInstance().getMdmFactory().getInterface().uploadFileChunk(this.command.getLogId(), data, this.command.getOffset(), size, totalSize);
                result.markSuccess();
            }
        }
        catch (final UtilException | NetworkException | com.garrobex.emalib.util.MdmException e)
        {
        	logger.log(ReportLogger.errorLevel, SendLogSnapshotHandler.class, "An exception occurred processing CommandSendLogSnapshot: ", e);
            result.markError(e.getMessage());
        }
        // Covers both the null-data branch and the caught exceptions, since both set an error
        // state. Only SUCCESS keeps the log.
        if (result.getState() != CommandResult.Status.SUCCESS)
        {
            ServiceContainer.getInstance().getLogSnapshotManager().deleteLog(this.command.getLogId());
        }
        return result;
    }
}
