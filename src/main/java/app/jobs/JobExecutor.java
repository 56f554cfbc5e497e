/*
 * Process-wide singleton holding four fixed-size thread pools: a one-thread serial pool whose
 * waiting jobs are ordered by a priority queue, a parallel pool sized to the processor count, a
 * one-thread logging pool on a maximum-priority thread, and a one-thread app-feedback pool on a
 * minimum-priority thread. Each add method takes the instance lock, logs the waiting queue at
 * debug level and then submits the job. All of them except the app-feedback one skip a job equal
 * to one still waiting, where equality comes from the job itself; PollJob, for example, compares
 * job names. clearQueues uses the same lock, so it cannot interleave with an add.
 */
package app.jobs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import logging.ReportLogger;

public final class JobExecutor {

    /**
     * Created eagerly at class initialisation; pool threads are still only started by the first
     * execute on each pool.
     */
    private static final JobExecutor INSTANCE = new JobExecutor();

    // get number of available processors
    private final int processors = Runtime.getRuntime().availableProcessors();
    private final ReportLogger logger = ReportLogger.getInstance();

    private final ThreadPoolExecutor serialExecutor;
    private final ThreadPoolExecutor parallelExecutor;
    private final ThreadPoolExecutor loggingExecutor;
    private final ThreadPoolExecutor appFeedbackExecutor;

    private JobExecutor() {
        // A PriorityBlockingQueue without a comparator orders waiting jobs by their natural
        // ordering, so a later job can overtake earlier waiting ones, and any job that reaches the
        // queue must be Comparable. Core size equals maximum size, so the zero keep-alive never
        // retires the single thread.
        serialExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new PriorityBlockingQueue<>());
        // With 8 processors this gives 8 permanent threads; the LinkedBlockingQueue is unbounded
        // and FIFO, so execute never rejects a job for lack of space.
        parallelExecutor = new ThreadPoolExecutor(processors, processors, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        loggingExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new JobExecutor.HighPriorityThreadFactory());
        // 1000 is only the initial capacity; a PriorityBlockingQueue grows without bound, and
        // waiting feedback jobs leave it in natural order.
        appFeedbackExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new PriorityBlockingQueue<>(1000), new JobExecutor.LowPriorityThreadFactory());
    }

    public static JobExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * The lock makes the contains check and execute one step with respect to other adds, so two
     * equal jobs submitted at once cannot both pass. Only waiting jobs are compared: a job already
     * running, or handed straight to an idle thread, is not in the queue, so an equal job can
     * still be queued behind it.
     */
    public void addSerialJob(Job job) {
        synchronized (this) {
            //Log out Queue of jobs
            logger.log(ReportLogger.debugLevel, JobExecutor.class, "SerialExecutor Queue");
            // The iterator of a PriorityBlockingQueue walks a snapshot in no particular order, so
            // this log does not show the execution order.
            for(Runnable item : serialExecutor.getQueue()){
                logger.log(ReportLogger.debugLevel, JobExecutor.class, "Queue item: " + item.toString());
            }

            // Ensure that no two identical jobs can be created if the first is still awaiting execution.
            if (!serialExecutor.getQueue().contains(job)) {
                logger.log(ReportLogger.infoLevel, JobExecutor.class, "Job added to queue: " + job.getJobName());
                serialExecutor.execute(job);
            } else {
                logger.log(ReportLogger.infoLevel, JobExecutor.class, "Skipped adding duplicate job to queue: " + job.getJobName());
            }
        }
    }

    /**
     * Workers take jobs from this queue without holding the lock, so a job seen here may already
     * have started by the time execute runs.
     */
    public void addParallelJob(Job job) {
        synchronized (this) {

            BlockingQueue<Runnable> queue = parallelExecutor.getQueue();

            //Log Out the Queue
            logger.log(ReportLogger.debugLevel, JobExecutor.class, "ThreadPoolExecutor Queue");
            for (Runnable item : queue) {
                logger.log(ReportLogger.debugLevel, JobExecutor.class, "Queue item: " + item.toString());
            }

            // Ensure that no two identical jobs can be created if the same job is still awaiting execution.
            // This means that if you wish to add a Job multiple times it needs to implement Job.JobMarker
            if (queue.contains(job) && !(job instanceof Job.JobMarker)) {
                logger.log(ReportLogger.infoLevel, JobExecutor.class, "Skipped adding duplicate job to parallel queue: " + job.getJobName());
            } else {
                logger.log(ReportLogger.infoLevel, JobExecutor.class, "Job added to parallel queue: " + job.getJobName());
                // Job.JobMarker instances skip the duplicate check, so equal copies may wait side
                // by side.
                parallelExecutor.execute(job);
            }

        }
    }

    /**
     * FIFO queue with the same duplicate rule as the serial pool, checked with the job's equals.
     */
    public void addLoggingJob(Job job) {
        synchronized (this) {
            //Log Out the Queue
            logger.log(ReportLogger.debugLevel, JobExecutor.class, "HighPriorityExecutor Queue");
            for (Runnable item : loggingExecutor.getQueue()) {
                logger.log(ReportLogger.debugLevel, JobExecutor.class, "Queue item: " + item.toString());
            }

            // Ensure that no two identical jobs can be created if the first is still awaiting execution.
            if (!loggingExecutor.getQueue().contains(job)) {
                logger.log(ReportLogger.infoLevel, JobExecutor.class, "Job added to logging queue: " + job.getJobName());
                loggingExecutor.execute(job);
            } else {
                logger.log(ReportLogger.infoLevel, JobExecutor.class, "Skipped adding duplicate job to logging queue: " + job.getJobName());
            }
        }
    }

    /**
     * No duplicate check is made here, so every submitted StoreAppFeedbackJob is queued, including
     * equal ones.
     */
    public void addAppFeedbackJob(StoreAppFeedbackJob job) {
        synchronized (this) {
            //Log Out the Queue
            logger.log(ReportLogger.debugLevel, JobExecutor.class, "AppFeedbackExecutor Queue");
            for (Runnable item : appFeedbackExecutor.getQueue()) {
                logger.log(ReportLogger.debugLevel, JobExecutor.class, "Queue item: " + item.toString());

            }

            logger.log(ReportLogger.infoLevel, JobExecutor.class, "Job added to queue: " + job.getJobName());
            appFeedbackExecutor.execute(job);
        }
    }

    /**
     * Drops only waiting jobs from the serial, parallel and logging pools; running jobs continue,
     * and the app-feedback queue is left as it is.
     */
    public synchronized void clearQueues() {
        serialExecutor.getQueue().clear();
        parallelExecutor.getQueue().clear();
        loggingExecutor.getQueue().clear();
    }

    /**
     * poolNumber is an instance field starting at 1, so every factory uses the prefix
     * "high_pool-1-thread-" and its first thread is named "high_pool-1-thread-1".
     */
    private static class HighPriorityThreadFactory implements ThreadFactory {
        private final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        HighPriorityThreadFactory() {
            final SecurityManager secMgr = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed; otherwise it uses
            // the group of the thread constructing the factory.
            group = ((secMgr != null) ? secMgr.getThreadGroup() : Thread.currentThread().getThreadGroup());
            namePrefix = "high_pool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread result = new Thread(group, runnable, namePrefix + threadNumber.getAndIncrement());
            // Thread.setPriority caps the value at the thread group's maximum, so the result may
            // be lower than MAX_PRIORITY (10).
            if (result.getPriority() != Thread.MAX_PRIORITY) {
                result.setPriority(Thread.MAX_PRIORITY);
            }
            return result;
        }
    }

    /**
     * Mirrors the high-priority factory: the names start with "low_pool-1-thread-" and priority is
     * set to MIN_PRIORITY (1).
     */
    private static class LowPriorityThreadFactory implements ThreadFactory {
        private final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        LowPriorityThreadFactory() {
            final SecurityManager secMgr = System.getSecurityManager();
            group = ((secMgr != null) ? secMgr.getThreadGroup() : Thread.currentThread().getThreadGroup());
            namePrefix = "low_pool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread result = new Thread(group, runnable, namePrefix + threadNumber.getAndIncrement());
            if (result.getPriority() != Thread.MIN_PRIORITY) {
                result.setPriority(Thread.MIN_PRIORITY);
            }
            return result;
        }
    }
}
