package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A scheduled JobRequest travels as an intent: its action comes from JobType.getActionName() and
 * the type's name rides along as "IntentType". The receiving side turns the action back into a
 * JobAction (and, for polls, the name back into a JobType), so both lookups must find the type.
 */
@RunWith(RobolectricTestRunner.class)
public class JobRoutingTest {

    @Test
    public void everyJobTypeRoutesBackThroughItsActionAndName() {
        for (JobType type : JobType.values()) {
            if (type == JobType.UNKNOWN) {
                continue;
            }
            assertNotEquals(type.name(), JobAction.UNKNOWN, JobAction.fromString(type.getActionName()));
            assertEquals(type, JobType.fromString(type.toString()));
        }
    }

    @Test
    public void pollTypesShareThePollCycleAction() {
        for (JobType type : JobScheduler.CORE_POLLS) {
            assertEquals(JobAction.POLLCYCLE, JobAction.fromString(type.getActionName()));
        }
    }

    @Test
    public void unknownInputIsNotAJob() {
        assertEquals(JobAction.UNKNOWN, JobAction.fromString(null));
        assertEquals(JobAction.UNKNOWN, JobAction.fromString("USER_PRESENT"));
        assertNull(JobType.fromString("no.such.job"));
    }

    @Test
    public void packageJobsCarryThePackageNameInTheirUri() {
        JobRequest request = JobFactory.createPackageAddedJob("com.example.app");
        assertEquals(JobType.PACKAGE_ADDED_JOB, request.getJobType());
        Uri uri = request.getUri();
        assertEquals("package", uri.getScheme());
        assertEquals("com.example.app", uri.getSchemeSpecificPart());
    }
}
