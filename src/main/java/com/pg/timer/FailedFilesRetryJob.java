/*
 * Moves files from the failed-files store back into the backup queue for cloud 1. executeInternal
 * first checks the enable flag and that no other instance runs under the same trigger, then loops
 * forever. Each pass, getFailedFiles returns one user's failed files, and each file is copied into
 * a FileInfo and requeued through UtilService. Its failed record is deleted only when requeueing
 * succeeds. When no failed files are found the job sleeps 30 minutes, and the loop ends only when
 * an exception, such as an interrupt during the sleep, is caught.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.FailedFileInfo;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.UtilService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.beans.BeanUtils;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class FailedFilesRetryJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(FailedFilesRetryJob.class);

	private UtilService utilService;

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		if (!PCHelperConstant.isJobEnabled("failedFilesRetryJobTrigger")) {
			logger.debug("FailedFilesRetryJob ........ disabled");
			return;
		}

		try {
			// Any other job instance executing under this trigger makes this run return at once; a
			// SchedulerException is logged and the run continues without the check.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger())) {
						if (!job.getJobInstance().equals(this)) {
							logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
							return;
						}
					}
				}
			}
		} catch (SchedulerException e) {
			logger.debug("" + e);
			logger.error(String.valueOf(e.getCause()));
		}

		logger.debug("@@@@FailedFilesRetryJob  started ........................................... ");
		int cloudId = 1;
		Cloud cloud = utilService.getCloud(cloudId);

		// prepare 404 list of users
		List<String> unMappedUsers = new ArrayList<>();
		List<Object> values = MemoryStore.keys();
		for (Object obj : values) {
			String userName = obj.toString();
			if (userName.startsWith("404_")) {
				unMappedUsers.add(userName);
			}
		}
		try {
			while (true) {
				List<FailedFileInfo> list = getFailedFiles(cloudId, unMappedUsers);
				if (!CollectionUtils.isEmpty(list)) {
					boolean requeued = false;
					for (FailedFileInfo failedFileInfo : list) {
						logger.debug(" moving files back to backup job....");
						FileInfo fileInfo = new FileInfo();
						// Properties are copied by matching names; the id is then set separately,
						// as a string form of the failed record's id.
						BeanUtils.copyProperties(failedFileInfo, fileInfo);
						fileInfo.setId(failedFileInfo.getId().toString());
						if (utilService.restoreQueue(fileInfo, cloud)) {
							utilService.deleteFailedFile(cloudId, fileInfo.getId());
							requeued = true;
						}
					}
					// A batch that requeued a file loops straight back for the next one without
					// sleeping, so the store is drained before any pause; one that requeued none
					// sleeps like an empty one.
					if (requeued) {
						continue;
					}
				}
				// sleep 30mins
				Thread.sleep(1000 * 60 * 30);
			}
		} catch (Exception e) {
			logger.debug("Exception ........" + e.getMessage());
			logger.debug("Exception ........" + e);
			logger.debug(
					"@@@@FailedFilesRetryJob  completed .with executorFileThreadutil policy..................... ");
			return;
		}
	}

	/**
	 * Returns the failed files of the first qualifying user, taken in the order UtilService lists
	 * unmapped OneDrive users. A user qualifies when MemoryStore has no 404_ entry for them and
	 * they have at least one failed file; users with such an entry are skipped. When none qualify,
	 * it returns the last list fetched, or an empty list if nothing was fetched.
	 */
	private List<FailedFileInfo> getFailedFiles(int cloudId, List<String> unMappedUsers) {
		List<FailedFileInfo> list = new ArrayList<>();
		List<String> users = utilService.getUnMappedUsersForOneDrive(cloudId);
		for (String user : users) {
			logger.debug(" check if the user is mapped ..... " + user);
			if (MemoryStore.get("404_" + user) == null) {
				list = utilService.getFailedFiles(cloudId, user);
				if (!CollectionUtils.isEmpty(list)) {
					return list;
				}
			}
		}
		return list;
	}
}
