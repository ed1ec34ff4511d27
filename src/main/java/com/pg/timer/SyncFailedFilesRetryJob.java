/*
 * Keeps moving sync-failed files back onto the sync queue, one user's batch at a time, sleeping 30
 * minutes when none are found. Users with a "404_" key in MemoryStore are skipped.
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

/**
 * Both annotations stop Quartz from running this job concurrently; the check below also skips a
 * run when another job instance is executing under the same trigger.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SyncFailedFilesRetryJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(SyncFailedFilesRetryJob.class);

    private UtilService utilService;

    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {

	if(!PCHelperConstant.isJobEnabled("syncFailedFilesRetryJobTrigger")) {
		logger.debug("FailedFilesRetryJob ........ disabled");
		return;
	}

	try {
	    List<JobExecutionContext> jobs = jobExecutionContext.getScheduler().getCurrentlyExecutingJobs();
	    if (jobs != null && !jobs.isEmpty())
		for (JobExecutionContext job : jobs)
		    if (job.getTrigger().equals(jobExecutionContext.getTrigger())
			    && !job.getJobInstance().equals(this)) {
			logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
			return;
		    }
	
	} catch (SchedulerException se) {
	    // A scheduler error during the duplicate check is only logged, and the run goes ahead.
	    logger.debug("" + se);
	    logger.error(String.valueOf(se.getCause()));
	}

	logger.debug("@@@@FailedFilesRetryJob  started ........................................... ");

	int cloudId = 1;
	Cloud cloud = utilService.getCloud(cloudId);
	List<String> unMappedUsers = new ArrayList<>();
	List<Object> values = MemoryStore.keys();

	for (Object obj : values) {
	    String userName = obj.toString();
	    if (userName.startsWith("404_")) {
		unMappedUsers.add(userName);
	    }
	}

	try {
	    // This loop has no exit except an exception, so one run keeps its Quartz thread
	    // indefinitely. 1800000 ms is 30 minutes.
	    while (true) {
		List<FailedFileInfo> list = getSyncFailedFiles( cloudId, unMappedUsers);
		if (!CollectionUtils.isEmpty(list)) {								
		    for (FailedFileInfo failedFileInfo : list) {
			logger.debug(" moving files back to backup job....");
			FileInfo fileInfo = new FileInfo();
			// Properties are copied by matching name, then the id is set as a string because
			// FileInfo holds it that way.
			BeanUtils.copyProperties(failedFileInfo, fileInfo);
			
			fileInfo.setId(failedFileInfo.getId().toString());
			
			// The file is restored to the queue before its failed record is deleted, so an error
			// between the two calls leaves the record in place rather than losing the file.
			utilService.restoreSyncQueue(fileInfo, cloud);
			utilService.deleteSyncFailedFile( cloudId, fileInfo.getId());

		    }
		} else
		    Thread.sleep(1800000);
	    }

	} catch (Exception e) {
	    logger.debug("Exception ........" + e.getMessage());
	    logger.debug("Exception ........" + e);
	    logger.debug(
		    "@@@@FailedFilesRetryJob  completed .with executorFileThreadutil policy..................... ");
	}

    }

    /**
     * Returns the failed files of the first unmapped user that has any and is not marked in
     * MemoryStore; otherwise it returns the last, empty, list.
     */
    private List<FailedFileInfo> getSyncFailedFiles(int cloudId, List<String> unMappedUsers) {
	List<FailedFileInfo> list = new ArrayList<>();

		List<String> users = utilService.getUnMappedSyncUsersForOneDrive( cloudId);
		for (String user : users) {
		    logger.debug(" check if the user is mapped ..... " + user);
		    if (MemoryStore.get("404_" + user) == null) {
			list = utilService.getSyncFailedFiles( cloudId, user);
			if (!CollectionUtils.isEmpty(list)) {
			    return list;
			}
		    }
		}

	return list;
    }
}
