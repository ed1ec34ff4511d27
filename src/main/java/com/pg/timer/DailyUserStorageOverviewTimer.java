/*
 * Records, once per run, how much chunk storage each user's device occupies on this machine.
 * executeInternal walks every device of cloud 1 and uses findDirectoriesWithGivenName to sum the
 * sizes of files inside every directory named "chunk" under the device's upload path. It then
 * saves one DailyUserBackupOverView per device through UtilService. Each record is stamped with
 * the UTC start of day from getStartofDay and carries a map from this host's name, built by
 * getBlukryptNameFromMachine, to the same kilobyte total.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DailyUserBackupOverView;
import com.parablu.pcbd.domain.Device;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DailyUserStorageOverviewTimer extends QuartzJobBean {
	private static Logger logger = LogManager.getLogger(DailyUserStorageOverviewTimer.class);

	private UtilService utilService;

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Depth-first search that returns every directory below basePath whose name equals name
	 * exactly. A match is added before its own subtree is searched, so nested matches such as
	 * a/chunk/b/chunk both appear, parent first. basePath itself is never tested, only its
	 * descendants.
	 */
	public static List<File> findDirectoriesWithGivenName(String name, File basePath) {

		List<File> result = new ArrayList<>();
		for (File file : basePath.listFiles()) {

			if (file.isDirectory()) {

				if (file.getName().equals(name)) {
					result.add(file);
				}

				// search the subdirectories recursively
				result.addAll(findDirectoriesWithGivenName(name, file));
			}
		}
		return result;
	}

	/**
	 * Truncates a timestamp to midnight UTC of the same UTC day: 14:30:15.250 UTC becomes
	 * 00:00:00.000 UTC. Every record saved on one UTC day therefore gets the same storageDate,
	 * whatever the server's own zone is.
	 */
	private static long getStartofDay(long millis) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		// The whole run is skipped when PCHelperConstant reports the
		// dailyUserBackupOverviewTrigger job as disabled.
		if (!PCHelperConstant.isJobEnabled("dailyUserBackupOverviewTrigger")) {
			logger.debug("DailyUserStorageOverviewTimer ................. diisabled");
			return;
		}
		Cloud cloud = utilService.getCloud(1);
		Map<String, List<Device>> userAndDevices = utilService.getAllDeviceForUser(cloud.getCloudId());
		for (Map.Entry<String, List<Device>> entry : userAndDevices.entrySet()) {
			List<Device> devices = entry.getValue();
			String userName = entry.getKey();
			if (!CollectionUtils.isEmpty(devices)) {
				for (Device device : devices) {
					String deviceUUID = device.getDeviceUUID();
					String deviceName = device.getDeviceName();   
					// The device UUID is appended directly to the cloud's default upload root with
					// no separator added, so the root must end with one for the path to land
					// inside it.
					String deviceBaseUploadPath = PCHelperConstant
							.getPropertyFileValueDefaultUploadPath(cloud.getCloudName()) + deviceUUID;

					File deviceUUIDPath = new File(deviceBaseUploadPath);
					logger.debug(userName + " device path&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& "
							+ deviceBaseUploadPath);
					long totalFilesSize = 0;

					// A device with no directory on disk still gets a record, with zero usage.
					if (deviceUUIDPath.exists()) {

						List<File> list = findDirectoriesWithGivenName("chunk", deviceUUIDPath);
						for (File f : list) {
							// Only the direct children of each chunk directory are measured; the
							// contents of nested subdirectories are not added.
							for (File file : f.listFiles()) {
								totalFilesSize += file.length();
							}
						} 
					} 
					// Bytes become whole kilobytes by integer division, which truncates: 3000
					// bytes are stored as 2, and anything under 1024 bytes is stored as 0.
					if (totalFilesSize > 0) {
						totalFilesSize = (totalFilesSize / 1024);
					}
					DailyUserBackupOverView dailyUserBackupOverView = new DailyUserBackupOverView();
					dailyUserBackupOverView.setUserName(userName);
					dailyUserBackupOverView.setDeviceUUID(deviceUUID);
					dailyUserBackupOverView.setDeviceName(deviceName);
					dailyUserBackupOverView.setStorageUtilizedInPg(totalFilesSize);
					Map<String, Long> blukryptStorageMap = new HashMap<String, Long>();
					// The host name is looked up again for every device, so all records of one run
					// normally share the same map key.
					String blukryptNameFromMachine = getBlukryptNameFromMachine();
					logger.debug("Blukrypt machine name......" + blukryptNameFromMachine);
					blukryptStorageMap.put(blukryptNameFromMachine, totalFilesSize);
					dailyUserBackupOverView.setBlukryptStorageUtilized(blukryptStorageMap);
					dailyUserBackupOverView.setStorageDate(getStartofDay(System.currentTimeMillis()));
					utilService.saveDailyUserBackupOverView(cloud.getCloudId(), dailyUserBackupOverView);
				}
			}
		}

	}

	/**
	 * Prefers the canonical host name and falls back to the plain host name when that is empty. If
	 * the local host cannot be resolved, the result is an empty string. Dots are then turned into
	 * hyphens, so a.b.c becomes a-b-c.
	 */
	private String getBlukryptNameFromMachine() {
		String blukryptName = "";
		InetAddress myHost = null;
		try {
			myHost = InetAddress.getLocalHost();
			if (myHost != null) {
				if (!StringUtils.isEmpty(myHost.getCanonicalHostName())) {
					blukryptName = myHost.getCanonicalHostName();
				} else {
					blukryptName = myHost.getHostName();
				}
			}
		} catch (UnknownHostException e) {
			logger.error("unable to get host name......... " + e.getMessage());
			logger.trace("exception ... " + e);
		}
		// replace dots in the host name with hyphens
		blukryptName = blukryptName.replace(".", "-");
		return blukryptName;
	}
	
}
