package app.command;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The codes a command result carries are what CommandStatusMapper stores and reports to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandResultTest {

    @Test
    public void successIsCodeZeroAndPlainErrorIsCodeOne() {
        CommandResult result = new CommandResult("cmd/1", "DeviceLockCommand");
        result.markSuccess();
        assertEquals(CommandResult.Status.SUCCESS, result.getState());
        assertEquals(0, result.getResultCode());

        result.markError("Workspace disabled");
        assertEquals(CommandResult.Status.ERROR, result.getState());
        assertEquals(1, result.getCode());
        assertEquals("Workspace disabled", result.getMessage());

        result.markErrorWithCode(4027, "failed to retrieve the attestation data");
        assertEquals(4027, result.getResultCode());
    }
}
