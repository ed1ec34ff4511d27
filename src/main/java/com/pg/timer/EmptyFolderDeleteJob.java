/*
 * Deletes empty upload folders older than a configured number of days. executeInternal resolves
 * cloud 1's upload root and hands it to a five-thread pool. scanFolder checks one folder and
 * submits each subfolder as a new task, so the tree is walked in parallel. The static pendingTasks
 * counter is raised before every submit and lowered in a finally block, and the job thread waits
 * for it to reach zero before shutting the pool down. The static executorService is shared by both
 * methods, so scanFolder relies on executeInternal having created a live pool.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class EmptyFolderDeleteJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(EmptyFolderDeleteJob.class);
	private UtilService utilService;
	private static ExecutorService executorService;
	/** The upload root of the run; scanFolder scans it but never deletes it. */
	private static File uploadRoot;
	/**
	 * These static counters are only ever incremented in this class, so their values keep adding
	 * up across runs in the same JVM.
	 */
	private static final AtomicInteger totalFoldersScanned = new AtomicInteger(0);
	private static final AtomicInteger emptyOldFoldersFound = new AtomicInteger(0);
	private static final AtomicInteger deletedFoldersCount = new AtomicInteger(0);
	private static final AtomicInteger pendingTasks = new AtomicInteger(0);

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		// The job is gated on the backupUploadLatestJobTrigger flag rather than on a name of its
		// own.
		if (!PCHelperConstant.isJobEnabled("backupUploadLatestJobTrigger")) {
			logger.debug("EmptyFolderDeleteJob ............. disabled");
			return;
		}
		logger.debug("@@@@EmptyFolderDeleteJob started ..... ");
		try {
			if (PCHelperConstant.isJobsStopEnabled()) {
				logger.debug("stopJobsEnabled in privacygateway.properties so return");
				return;
			}
			Cloud cloud = utilService.getCloud(1);

			String rootPath = "/parablu/" + cloud.getCloudName() + "/upload/";
			File rootDir = new File(rootPath);
			if (!rootDir.exists() || !rootDir.isDirectory()) {
				logger.debug("Invalid directory: " + rootPath);
				return;
			}

			uploadRoot = rootDir;
			executorService = Executors.newFixedThreadPool(5);
			// Counting the root task before submitting it keeps the wait loop below from seeing
			// zero before any work has started.
			pendingTasks.incrementAndGet(); // Start main task tracking
			executorService.submit(() -> {
				try {
					scanFolder(rootDir);
				} finally {
					pendingTasks.decrementAndGet(); // Mark completion
				}
			});

			// Polls every 500 ms. Each child's count is added inside its parent's task, before the
			// parent's finally lowers the counter, so zero is reached only after the last folder
			// has been scanned.
			while (pendingTasks.get() > 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			// Shutdown gracefully
			executorService.shutdown();
			try {
				// Every task has already finished by this point, so awaitTermination normally
				// returns at once; the one-hour limit and shutdownNow only cover anything still
				// running.
				if (!executorService.awaitTermination(1, TimeUnit.HOURS)) {
					executorService.shutdownNow();
				}
			} catch (InterruptedException e) {
				executorService.shutdownNow();
				Thread.currentThread().interrupt();
			}

			logger.debug("@@@@EmptyFolderDeleteJob ended ..... ");
		} catch (Exception e) {
			logger.error(" exception in EmptyFolderDeleteJob......." + e.getMessage());
			logger.trace("exception in EmptyFolderDeleteJob ......." + e);
		}

	}

	/**
	 * Parents are checked before their children. A folder whose subfolders are all deleted in this
	 * run was not empty when it was listed, so it survives until a later run. An unreadable
	 * folder, where listFiles returns null, counts as empty.
	 */
	private static void scanFolder(File folder) {
		if (folder == null || !folder.isDirectory()) {
			return;
		}

		totalFoldersScanned.incrementAndGet();

		File[] files = folder.listFiles();
		boolean isEmpty = (files == null || files.length == 0);
		long lastModifiedMillis = folder.lastModified();
		LocalDateTime lastModifiedDate = Instant.ofEpochMilli(lastModifiedMillis).atZone(ZoneId.systemDefault())
				.toLocalDateTime();

		// Counts whole days between the last-modified time and now, in the system zone. With
		// daysOld 7, a folder 8 days old is deleted, while one 7 days and 23 hours old is not.
		long daysSinceModified = ChronoUnit.DAYS.between(lastModifiedDate, LocalDateTime.now());

		int daysOld = PCHelperConstant.getNumOfDaysOldEmptyFolderToDelete();
		logger.debug("...no of days old folder to delete..." + daysOld);
		if (isEmpty && daysSinceModified > daysOld && !folder.equals(uploadRoot)) {
			emptyOldFoldersFound.incrementAndGet();
			String result = "Eligible for deletion: " + folder.getAbsolutePath() + " (Last Modified: "
					+ daysSinceModified + " days ago)";
			logger.debug(result);

			// delete() only succeeds on an empty directory, and a false result is neither logged
			// nor counted.
			if (folder.delete()) {
				deletedFoldersCount.incrementAndGet();
				logger.debug("Deleted: " + folder.getAbsolutePath());
			}
		}

		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					pendingTasks.incrementAndGet(); // Track new subfolder task
					executorService.submit(() -> {
						try {
							scanFolder(file);
						} finally {
							pendingTasks.decrementAndGet(); // Mark completion
						}
					});
				}
			}
		}

	}

}
