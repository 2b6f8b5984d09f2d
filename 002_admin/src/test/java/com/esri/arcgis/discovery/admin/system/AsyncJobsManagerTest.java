/*
 * Submits four operations as asynchronous jobs on a freshly started site and checks how each one
 * ends. One copies its input while reporting steps, a message and a result; one throws; one is
 * given an argument of the wrong type; and one blocks until the test has asked for its
 * cancellation. waitForEnd polls until a job is COMPLETED or CANCELLED, and a failed job also ends
 * as COMPLETED, with its errors recorded.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.PathFinder;

class AsyncJobsManagerTest {

    /**
     * Shared between the test thread and the job's thread. The test counts it down only after
     * cancelJob, so waitForCancel reaches its cancellation check only once cancellation has been
     * requested.
     */
    static final CountDownLatch cancelAsked = new CountDownLatch(1);

    /** The operations run as jobs. */
    public static class Operations {
        /**
         * Two steps are announced and two are taken, so the current and total steps both end at 2.
         * There is one message, and the result is the text twice: "ab" gives "abab".
         */
        public void copy(String text) throws Exception {
            AsyncJobsManager.writeAsyncJobTotalStepCount(2);
            AsyncJobsManager.incrementAsyncJobStepCount();
            AsyncJobsManager.writeAsyncJobMessage("copying " + text);
            AsyncJobsManager.incrementAsyncJobStepCount();
            AsyncJobsManager.writeAsyncJobResult(text + text);
        }

        public void fail() {
            throw new IllegalStateException();
        }

        public void waitForCancel() throws Exception {
            cancelAsked.await();
            AsyncJobsManager.isJobCancelled(true);
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), and returns as soon as the job is
     * COMPLETED or CANCELLED. After that it returns whatever status the job has, so a timeout
     * shows up as an assertion failure.
     */
    private static AsyncJobStatus waitForEnd(AsyncJobsManager jobs, String jobId) throws Exception {
        for (int i = 0; i < 100; i++) {
            AsyncJobStatus status = jobs.getJobStatus(jobId);
            if (status == AsyncJobStatus.COMPLETED || status == AsyncJobStatus.CANCELLED)
                return status;
            Thread.sleep(100);
        }
        return jobs.getJobStatus(jobId);
    }

    @Test
    void jobsRunOnTheStartedSiteAndOneIsCancelled() throws Exception {
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            AsyncJobsManager jobs = SiteManager.getInstance().getAsyncJobsManager();
            Operations operations = new Operations();

            String copyJob = jobs.submitOperation("Copy", operations, Operations.class.getMethod("copy", String.class), "ab");
            assertEquals(AsyncJobStatus.COMPLETED, waitForEnd(jobs, copyJob));
            assertEquals("abab", AsyncJobsManager.getAsyncJobResult(copyJob));
            assertEquals("Copy", AsyncJobsManager.getAsyncJobName(copyJob));
            assertArrayEquals(new String[] { "copying ab" }, jobs.getJobMessages(copyJob));
            assertEquals(2, jobs.getJobAttribute(copyJob, AsyncJobsManager.CURRENT_STEP));
            assertEquals(2, jobs.getJobAttribute(copyJob, AsyncJobsManager.TOTAL_STEPS));
            assertTrue(jobs.getJobAttributes(copyJob).containsKey(AsyncJobsManager.END_TIME));

            // an exception without a message ends the job as one with a message does
            String failJob = jobs.submitOperation("Fail", operations, Operations.class.getMethod("fail"));
            assertEquals(AsyncJobStatus.COMPLETED, waitForEnd(jobs, failJob));
            // With no message, the error text is the exception's class name.
            assertArrayEquals(new String[] { "java.lang.IllegalStateException" }, jobs.getJobErrors(failJob));

            // a call that fails before the method runs (wrong argument type) has no cause and ends the job too
            String badJob = jobs.submitOperation("Bad", operations, Operations.class.getMethod("copy", String.class), 42);
            assertEquals(AsyncJobStatus.COMPLETED, waitForEnd(jobs, badJob));
            assertEquals(1, jobs.getJobErrors(badJob).length);

            String waitJob = jobs.submitOperation("Wait", operations, Operations.class.getMethod("waitForCancel"));
            // Waits, with no limit, until the job is executing, so the cancellation reaches a job
            // that is running rather than one that is still queued.
            while (jobs.getJobStatus(waitJob) != AsyncJobStatus.EXECUTING)
                Thread.sleep(50);
            jobs.cancelJob(waitJob);
            cancelAsked.countDown();
            assertEquals(AsyncJobStatus.CANCELLED, waitForEnd(jobs, waitJob));
            // The cancelled job's only error is the message of AsyncJobCancelledException, and it
            // has no result.
            assertArrayEquals(new String[] { new AsyncJobCancelledException().getMessage() }, jobs.getJobErrors(waitJob));
            assertNull(AsyncJobsManager.getAsyncJobResult(waitJob));
            // Counts all four jobs submitted on this site, whose home directory was emptied first.
            assertEquals(4, jobs.getAllAsyncJobs().length);
        } finally {
            agent.stop();
        }
    }
}
