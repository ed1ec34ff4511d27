/*
 * Purges the stored records of devices that belong to blocked users, once those devices have been
 * silent longer than the cloud's retention period. executeInternal first asks the scheduler
 * whether another instance is running under the same trigger. It then honours the enable flag and
 * does the work only outside 08:00–19:59 server time. For each blocked device of each blocked
 * user, it compares the device's last-heard time with a cutoff and asks UtilService to delete that
 * device's records. It then marks the BlockedDeviceUser as done so later runs skip it.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BlockedDeviceUser;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.QuartzJobBean;

@DisallowConcurrentExecution
public class DeleteBlockedUserDeviceDBCleanerJob extends QuartzJobBean {

	private static Logger logger = LogManager.getLogger(DeleteBlockedUserDeviceDBCleanerJob.class);

	private UtilService utilService;

	public UtilService getUtilService() {
		return utilService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Removes the directory with all its contents whenever it exists and is a directory; an
	 * IOException is only logged, never thrown.
	 */
	public static void deleteFilesOlderThan(File directory, long cutoffDate) {
		if (directory.exists() && directory.isDirectory()) {
			try {
				FileUtils.deleteDirectory(directory);
			} catch (IOException e) {
				logger.error("....unable to delete path...." + directory);
			}
		}
	}

	protected void executeInternal(final JobExecutionContext context) throws JobExecutionException {
		String cronExpression = "";
		try {
			// Looks for a running execution of this same trigger. The cron expression is kept only
			// for the start log message. A different job instance under the trigger makes this run
			// return. A SchedulerException is logged and the run goes on without the check.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger())) {
						if (job.getTrigger() instanceof CronTrigger) {
							CronTrigger cronTrigger = (CronTrigger) job.getTrigger();
							cronExpression = cronTrigger.getCronExpression();
						}
						if (!job.getJobInstance().equals(this)) {
							logger.debug(
									"There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
							return;
						}
					}
				}
			}
		} catch (SchedulerException e) {
			logger.debug("" + e);
			logger.error(String.valueOf(e.getCause()));
		}

		if (!PCHelperConstant.isJobEnabled("deleteBlockedUserDeviceDBCleanerJobTrigger")) {
			logger.debug("DeleteBlockedUserDeviceDBCleanerJob ............... disabled");
			return;
		}
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// Hours 8 through 19 on the server clock skip the purge: at 19:59 nothing happens, while
		// at 20:00 or at 07:59 the purge runs.
		if (hour < 20 && hour >= 8) {
			logger.debug("DeleteBlockedUserDeviceDBCleanerJob  triggering  between 8 am to 10PM  so wait.....");

		} else {
			logger.debug("************* Delete Blocked UserDevice DBCleanerJob started ***********" + cronExpression);
			int cloudId = 1;
			Cloud cloud = utilService.getCloud(cloudId);
			List<User> blockedUsers = utilService.getAllBlockedUsers(cloudId);
			for (User blockUser : blockedUsers) {
				List<Device> blockedDevices = utilService.getAllBlockedDevices(cloudId, blockUser.getUserName());
				for (Device device : blockedDevices) {
					// skip devices flagged with a file deletion storage issue
					if(device.isFilesDelStorageIssue())
						continue;
					DeviceBackupOverView deviceBackupOverView = utilService
							.getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
					// The 24L forces the days-to-milliseconds conversion into long arithmetic. 30
					// days gives 2,592,000,000 ms, which would overflow an int.
					long cutoffDate = System.currentTimeMillis()
							- ((cloud.getNoDayOldFilesDelForBlockedUser()) * 24L * 60 * 60 * 1000);
					Calendar time = Calendar.getInstance();
					hour = time.get(Calendar.HOUR_OF_DAY);
					logger.debug(deviceBackupOverView.getLastHeardTime() + "...cutoffdate...." + cutoffDate + "...ime..."
							+ hour);
					// Only devices last heard strictly before the cutoff qualify; a device heard
					// exactly at the cutoff is kept.
					if (deviceBackupOverView.getLastHeardTime() < cutoffDate) {
						logger.debug("...delete-user-db datadelete....." + blockUser.getUserName() + "....."
								+ device.getDeviceName() + "...." + device.getDeviceUUID());
						BlockedDeviceUser blockedDeviceUser = utilService.getBlockedDeviceUser(cloudId,
								device.getDeviceUUID(), blockUser.getUserName());
						// A missing BlockedDeviceUser row, or one already marked dbRecDeleted,
						// skips the device, so a device whose records were already purged is not
						// processed again.
						if (null != blockedDeviceUser && !blockedDeviceUser.isDbRecDeleted()) {
							logger.debug("...delete-user-dbrecord....." + blockUser.getUserName() + "....."
									+ device.getDeviceUUID());

							boolean allRecDeleted = utilService.deleteAllBlukryptDbForDeviceUUID(cloud,
									device.getDeviceUUID(), device.getUserName(), device.getDestCollection());
							// Progress is recorded only when every record was deleted; a partial
							// deletion leaves the flag false so the next run tries again.
							if (allRecDeleted) {
								utilService.updateBlockedDeviceDBProgress(cloudId, device.getDeviceUUID(),
										blockUser.getUserName(), true);
							}
						}

					} else {
						logger.debug("...return getLastHeardTime  < cutoffDate..." + hour);
					}

				}

			}
		}
		logger.debug("************* Delete Blocked UserDevice DBCleanerJob ended ***********");

	}

}
