/*
 * Shares one Spring context across all test classes. The first call to context() starts an
 * in-memory Mongo server on a free port and points the main and PG-store URIs at it through system
 * properties. Only then does it build the context from SchedulerConfig. Every other helper goes
 * through context(), so whichever helper is called first starts everything. reset wipes both
 * databases and the cloud folder before a scenario. runJob blocks on a job listener until each job
 * has run once, while fireJob and await cover jobs that do not end on their own.
 */
package com.pg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.pg.config.SchedulerConfig;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Matcher;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Starts the program's own application context once for all tests, against an in-process
 * mongo-java-server, and fires its jobs through its scheduler. Cron triggers are set far in the
 * future so that only the tests fire jobs.
 */
public final class SchedulerTestSupport {

	public static final String CLOUD_NAME = "testcloud";
	/**
	 * An absolute folder that reset and the tests delete whole, so nothing else should live there.
	 */
	public static final File CLOUD_DIR = new File("/parablu/" + CLOUD_NAME);
	/**
	 * Ends with a slash, so callers append relative paths directly.
	 */
	public static final String UPLOAD_PATH = CLOUD_DIR + "/upload/";

	/**
	 * Created lazily. The synchronized accessor keeps concurrent first callers from starting two
	 * servers.
	 */
	private static AnnotationConfigApplicationContext context;

	private SchedulerTestSupport() {
	}

	public static synchronized AnnotationConfigApplicationContext context() {
		if (context == null) {
			MongoServer mongoServer = new MongoServer(new MemoryBackend());
			// Port 0 lets the OS pick a free port, which is read back on the next line.
			mongoServer.bind("127.0.0.1", 0);
			String uri = "mongodb://127.0.0.1:" + mongoServer.getLocalAddress().getPort();
			System.setProperty("mongodb.uri", uri + "/parablu");
			// The main URI names a database, but the PG URI does not, because each cloud's store
			// is opened by name.
			System.setProperty("pg.mongodb.uri", uri);
			// These properties must be set before the context is built, since the configuration
			// reads the cron values at that point.
			SchedulerConfig.TRIGGERS.keySet().forEach(trigger -> System.setProperty(trigger + ".cron", "0 0 0 1 1 ? 2099"));
			context = new AnnotationConfigApplicationContext(SchedulerConfig.class);
		}
		return context;
	}

	public static MongoTemplate mainDb() {
		return context().getBean(MongoTemplate.class);
	}

	/** The cloud's local PG store. */
	public static MongoTemplate pgStore(String cloudName) {
		// Builds a new template per call on the context's MongoClient bean. getBean by type throws
		// if the context holds more than one MongoClient.
		return new MongoTemplate(context().getBean(MongoClient.class), cloudName);
	}

	public static Scheduler scheduler() {
		return context().getBean(Scheduler.class);
	}

	/** Empties the stores and the cloud's folder, and saves cloud 1 with those customisable details. */
	public static Cloud reset(String... customisableDetails) throws Exception {
		// Dropping whole databases also clears collections that jobs created, such as the overview
		// totals.
		mainDb().getDb().drop();
		pgStore(CLOUD_NAME).getDb().drop();
		// deleteDirectory does nothing when the folder does not exist.
		FileUtils.deleteDirectory(CLOUD_DIR);
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		cloud.setCloudName(CLOUD_NAME);
		for (String name : customisableDetails) {
			CloudCustomisableDetails details = new CloudCustomisableDetails();
			details.setName(name);
			cloud.getCloudCustomisableDetails().add(details);
		}
		return mainDb().save(cloud);
	}

	/** Fires the jobs together through the scheduler and waits until they have all run. */
	public static void runJob(Class<?>... jobClasses) throws Exception {
		// Keys are the classes' simple names in the default group, so each job must be registered
		// under that name.
		List<JobKey> jobKeys = Arrays.stream(jobClasses).map(jobClass -> JobKey.jobKey(jobClass.getSimpleName()))
				.collect(Collectors.toList());
		// One count per job; a class passed twice is triggered twice and counted twice.
		CountDownLatch done = new CountDownLatch(jobKeys.size());
		JobListenerSupport listener = new JobListenerSupport() {
			@Override
			public String getName() {
				return "wait for " + jobKeys;
			}

			@Override
			public void jobWasExecuted(JobExecutionContext jobContext, JobExecutionException e) {
				// Counts down whether the job succeeded or threw, because e is not checked.
				done.countDown();
			}
		};
		// The listener is added before any trigger, so a job that finishes quickly is still
		// counted.
		scheduler().getListenerManager().addJobListener(listener,
				jobKeys.stream().<Matcher<JobKey>>map(KeyMatcher::keyEquals).collect(Collectors.toList()));
		try {
			for (JobKey jobKey : jobKeys) {
				scheduler().triggerJob(jobKey);
			}
			// Fails the test after five minutes, which leaves room for the capacity jobs'
			// two-minute pause.
			assertTrue(done.await(5, TimeUnit.MINUTES), jobKeys + " did not end");
		} finally {
			// Removed in finally, so a timed-out wait leaves no listener to count later runs.
			scheduler().getListenerManager().removeJobListener(listener.getName());
		}
	}

	/** Fires the job through the scheduler without waiting for it; for jobs that loop or sleep. */
	public static void fireJob(Class<?> jobClass) throws Exception {
		// Returns right after triggering; pair it with await to check the outcome.
		scheduler().triggerJob(JobKey.jobKey(jobClass.getSimpleName()));
	}

	public static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// Polls every 200 ms for up to 60 seconds and fails with the description when time runs
		// out. A condition that turns true on the third check returns after about 400 ms.
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(200);
		}
	}
}
