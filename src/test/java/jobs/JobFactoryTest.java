package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.emalib.util.StateKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ServiceFailureException;
import app.jobs.Job;
import app.jobs.JobAction;
import app.jobs.JobRequest;
import app.jobs.JobType;
import app.jobs.PollJob;
import app.jobs.result.JobResult;
import com.garrobex.ema.service.JobIntentFactory;

/**
 * The JobFactory turns the intent EMAService receives (as JobIntentFactory builds it from a
 * JobRequest) into the job of its type.
 */
@RunWith(RobolectricTestRunner.class)
public class JobFactoryTest {

    private final Job.CompletionHandler handler = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
        }
    };

    private Application app;
    private JobFactory factory;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA));
        factory = new JobFactory(app, ServiceContainer.getInstance());
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    /** The extras that the program's own senders always put on these job types. */
    private static JobRequest request(JobType type) {
        JobRequest request = new JobRequest(type);
        if (type == JobType.STATE_SAVE_JOB || type == JobType.STATE_LOAD_JOB) {
            request.putExtra("type", StateKey.MALWARE_DETECTION_STATE.name());
        } else if (type == JobType.STORE_APP_FEEDBACK_JOB) {
            Bundle feedback = new Bundle();
            feedback.putParcelableArrayList("applicationFeedback", new ArrayList<Bundle>());
            request.putExtra("applicationFeedback", feedback);
        }
        return request;
    }

    @Test
    public void everyJobTypeBecomesItsJob() {
        List<String> failures = new ArrayList<>();
        for (JobType type : JobType.values()) {
            if (type == JobType.UNKNOWN) {
                continue;
            }
            Intent intent = JobIntentFactory.buildIntent(request(type), app);
            try {
                Job job = JobAction.fromString(intent.getAction()) == JobAction.POLLCYCLE
                        ? factory.createPollJob(intent.getStringExtra("IntentType"), handler)
                        : factory.createIntentJob(intent, handler);
                if (JobAction.fromString(intent.getAction()) == JobAction.POLLCYCLE && !(job instanceof PollJob)) {
                    failures.add(type + ": not a poll job");
                }
            } catch (Exception e) {
                failures.add(type + ": " + e);
            }
        }
        assertEquals(String.join("\n", failures), 0, failures.size());
    }

    @Test
    public void actionOrPollTypeWithoutAJobIsRefused() throws Exception {
        try {
            factory.createIntentJob(new Intent("android.intent.action.NOT_A_JOB"), handler);
            fail();
        } catch (ServiceFailureException expected) {
        }
        try {
            factory.createPollJob(JobType.WIPE_DEVICE.toString(), handler);
            fail();
        } catch (ServiceFailureException expected) {
        }
    }
}
