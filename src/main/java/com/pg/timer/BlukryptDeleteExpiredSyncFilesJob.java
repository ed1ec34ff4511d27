/*
 * Scheduled job that purges sync backups past their retention in cloud 1. It goes through each
 * user whose sync policy has a positive purge-day count and asks UtilService for that user's
 * backup images relative to a cutoff. For each image it removes, in order: the chunk files in the
 * gateway's local upload area, the shared-file entry, the database record (with chunk ref-count
 * and usage bookkeeping), the temp-db entry, the daily overview size and the blob copy. After a
 * user's list is done, files in the common chunk folder older than the longest retention among all
 * users are swept by age.
 */
package com.pg.timer;

import com.parablu.bluvault.sas.helper.BlobStorageHelper;
import com.parablu.bluvault.sas.helper.ContainerNames;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Quartz runs at most one execution of this job detail at a time, so two purges never walk the
 * same images concurrently; job data changes are kept after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BlukryptDeleteExpiredSyncFilesJob extends QuartzJobBean {

    /**
     * The component name, passed to deleteUploadedFiles when an image's uploaded files are
     * removed.
     */
    private static final String GATEWAY_NAME = PCHelperConstant.getComponentName();

    private static final String ERROR_TRYING_TO_DELETE = " error trying to delete ..... ";

    /**
     * 86,400,000 ms fits in an int but the constant is a long, so noOfDays * DAY_IN_MS is computed
     * in long; a 30-day policy gives 2,592,000,000 without overflow.
     */
    private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

    private static final String ERROR_TRYING_TO_DELETE_FILES_FROM_PG = " error trying to delete files from pg .......";

    private static Logger logger = LogManager.getLogger(BlukryptDeleteExpiredSyncFilesJob.class);

    /**
     * Both services are supplied through the setters below; executeInternal uses them without a
     * null check, so they must be set before the job fires.
     */
    private UtilService utilService;

    private SyncCloudUploadService syncCloudUploadService;

    /**
     * Set by Spring autowiring and also through setBlobStorageHelper; used only for the final blob
     * removal of each image.
     */
    @Autowired
    private BlobStorageHelper blobStorageHelper;

    public void setBlobStorageHelper(BlobStorageHelper blobStorageHelper) {
        this.blobStorageHelper = blobStorageHelper;
    }

    /**
     * @param utilService the utilService to set
     */
    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    /**
     * @param syncCloudUploadService the syncCloudUploadService to set
     */
    public void setSyncCloudUploadService(SyncCloudUploadService syncCloudUploadService) {
        this.syncCloudUploadService = syncCloudUploadService;
    }

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        // The trigger-name key decides whether the job does anything; when it is disabled, the
        // method returns before touching any service.
        if (!PCHelperConstant.isJobEnabled("blukryptDeleteExpiredSyncFilesTrigger")) {
            logger.debug("BlukryptDeleteExpiredSyncFilesJob ............. disabled");
            return;
        }
        logger.debug("Start of BlukryptDeleteExpiredSyncFilesJob ...................");
        // Only cloud 1 is processed; noOfDays is reassigned for each user from that user's own
        // policy.
        int cloudId = 1;
        int noOfDays = 0;
        Cloud cloud = utilService.getCloud(cloudId);
        String cloudName = cloud.getCloudName();
        boolean isExpiredFileDeleteEnabled = true;
        if (isExpiredFileDeleteEnabled) {
            List<User> users = utilService.getAllUser(cloudId);
            // Computed once, before the per-user loop, because it depends on every user's policy
            // and not just the current one; it sets the age limit for the shared chunk sweep
            // further down.
            int longestNoOfDays = getLongestNoOfDaysToPurge(cloudId, users);
            for (User user : users) {
                if (!StringUtils.isEmpty(user.getSyncPolicyName())) {
                    SyncPolicy syncPolicy = utilService.getSyncpolicyByName(cloudId, user.getSyncPolicyName());
                    if (syncPolicy != null) {
                        noOfDays = syncPolicy.getNoOfDaysToPurgeFile();
                        if (noOfDays > 0) {
                            // For a 30-day policy this is now minus 2,592,000,000 ms. It is passed
                            // to the service as the expiry point for this user's images and,
                            // truncated to midnight, as the day key for the overview update.
                            long filesExpiredDate = System.currentTimeMillis() - (noOfDays * DAY_IN_MS);
                            // The common chunk folder under the cloud's default upload path, swept
                            // by age only after this user's images are processed.
                            String path = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
                                    + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
                            List<BackUpImage> files = utilService.getAllSyncFilesToBeDeletedByUserName(cloudId,
                                    filesExpiredDate, user.getUserName(), user);
                            if (!CollectionUtils.isEmpty(files)) {
                                try {
                                    // deleteFilesFromPGOrCloud, deleteFilesFromDb and
                                    // updateDailySyncOverView catch their own errors. An exception
                                    // from any other call ends the loop for this user, skips the
                                    // age sweep below and is caught at the bottom.
                                    for (BackUpImage backUpImage : files) {
                                        if(backUpImage==null) {
                                            continue;
                                        }
                                        // This first step looks the image up again through the
                                        // upload service by its id; the later steps work from the
                                        // loaded BackUpImage directly.
                                        deleteFilesFromPGOrCloud(cloud, backUpImage.getId());
                                        deleteFileEntryIfFileShared(backUpImage);
                                        deleteFilesFromDb(cloud, backUpImage, user);
                                        utilService.removeBackupFromTempDb(cloud, backUpImage.getId(), true);
                                        // The image size is recorded against the cutoff's day,
                                        // truncated to midnight, not against the image's own date.
                                        updateDailySyncOverView(cloudId, filesExpiredDate, backUpImage.getSize());
                                        blobStorageHelper.removeFromBlob(cloud, backUpImage.getfSPath(),cloudName,ContainerNames.TYPE.SYNCUPLOAD.getProductType());
                                    }
                                    // The sweep runs again for each user that had expired images,
                                    // with the same path and age limit each time. It is skipped
                                    // when any user's policy never purges, because longestNoOfDays
                                    // is then 0.
                                    if (longestNoOfDays > 0) {
                                        deleteFiles(path, longestNoOfDays);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    logger.error("error ...", e);
                                }
                            }
                            logger.error("@@@@End of BlukryptDeleteExpiredSyncFilesJob ..... ");
                        }
                    }
                }
            }
        }
    }

    /**
     * Errors are logged and swallowed, so an overview failure does not stop the image loop.
     */
    private void updateDailySyncOverView(int cloudId, long filesExpiredDate, double size) {
        try {
            filesExpiredDate = convertDateWithTimeStampToDate(filesExpiredDate);
            utilService.updateDailySyncOverView(cloudId, filesExpiredDate, size);
        } catch (Exception e) {
            logger.error("Exception:" + e);
            logger.trace("Exception" + e.getMessage());
        }
    }

    /**
     * Digits in the pattern are literals, so formatting writes the date with a fixed 00.00.00
     * suffix and parsing reads it back as midnight of that day in the JVM default time zone; a
     * cutoff at 14:30 becomes 00:00 of the same day.
     */
    private long convertDateWithTimeStampToDate(long filesExpiredDate) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.00.00.00");
        Date resultdate = new Date(filesExpiredDate);
        String formattedDate = sdf.format(resultdate);
        Date date = sdf.parse(formattedDate);
        return date.getTime();
    }

    /**
     * Only images whose status is neither DELETED nor RESTORED lower chunk ref counts and the
     * per-user and global sync usage by the image size; the backup record itself is deleted in
     * both cases. Failures are logged, not thrown.
     */
    private void deleteFilesFromDb(Cloud cloud, BackUpImage backUpImage, User user) {
        try {
            logger.debug(backUpImage.getLastServerModifiedTime() + " deleteFilesFromDb............. "
                    + backUpImage.getFileName() + " ... user name ...." + backUpImage.getUserName());
            try {
                if (!backUpImage.getStatus().equalsIgnoreCase("DELETED")
                        && !backUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
                    int cloudId = cloud.getCloudId();
                    List<ChunkFile> chunkFiles = backUpImage.getChunkFiles();
                    if (chunkFiles != null && !CollectionUtils.isEmpty(chunkFiles)) {
                        reduceRefCountinChunkDetail(cloudId, chunkFiles, backUpImage.getUserName());
                    }
                    utilService.updateUserSyncOverview(backUpImage.getUserName(), backUpImage.getSize());
                    utilService.updateSyncOverview(backUpImage.getSize());
                }
                utilService.deleteSyncBackUpImage(cloud.getCloudId(), backUpImage, user, null);
            } catch (Exception e) {
                logger.debug(ERROR_TRYING_TO_DELETE + e);
                logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());
            }

        } catch (Exception e) {
            logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
            logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());
        }
    }

    /**
     * Each chunk's detail is looked up by md5 together with the owner's dedup setting, and its
     * refCount is lowered by one but never below zero. A count of 1 becomes 0; a count already at
     * 0 is left unchanged and not written back. Chunks with no detail are skipped.
     */
    private void reduceRefCountinChunkDetail(int cloudId, List<ChunkFile> chunkFiles, String userName) {
        ChunkDetail chunkDetail;
        int refCount;
        String dedupVal = getDedupValue(userName);
        for (ChunkFile chunkFile : chunkFiles) {
            chunkDetail = utilService.getChunkDetailForMd5ForRestore(cloudId, chunkFile.getMd5(), dedupVal, userName, true,
                    false);
            if (chunkDetail != null) {
                logger.debug("Chunk detail md5 is " + chunkDetail.getMd5());
                if (chunkDetail.getRefCount() > 0) {
                    refCount = chunkDetail.getRefCount() - 1;
                    chunkDetail.setRefCount(refCount);
                    utilService.updateChunkDetail(cloudId, chunkDetail);
                }
            }
        }
    }

    /**
     * Reads the dedup setting from the sync policy of the named user in cloud 1; the result is
     * null when no such user exists.
     */
    private String getDedupValue(String userName) {
        String dedupVal = null;
        User user = utilService.getUserInfoByName(1, userName);
        if (user != null) {
            SyncPolicy syncPolicy = utilService.getSyncPolicyByPolicyName(1, user.getSyncPolicyName());
            dedupVal = syncPolicy.getDedup();
        }
        return dedupVal;
    }

    /**
     * For each chunk file name the upload service reports, the file in the device's chunk folder
     * is deleted if present and its numbered copies are shifted down. An error on one chunk is
     * logged and the next chunk is still tried.
     */
    private void deleteFilesFromPGOrCloud(Cloud cloud, ObjectId backUpImageId) {
        try {
            String cloudName = cloud.getCloudName();
            FileInfo fileInfo = syncCloudUploadService.getFileFromPG(cloudName, backUpImageId.toString(), false);
            logger.debug("file received from pg ......" + fileInfo);
            if (fileInfo != null) {
                // The device UUID is appended to the upload path with no separator, and the chunk
                // folder sits under that.
                String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
                        + fileInfo.getDeviceUUID();
                String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
                for (String fileName : fileInfo.getChunkFiles()) {
                    try {
                        logger.debug("Cloud upload  FILE started ..... " + fileName);
                        File file = new File(chunkFilePath + "/" + fileName);
                        if (file.exists()) {
                            logger.debug(" file exists............." + file.getPath() + "......." + file.getName());
                            logger.debug(fileInfo.getUploadedTimestamp() + " files to be deleted ............. "
                                    + fileInfo.getFileName() + " ... user name ...." + fileInfo.getUserName());
                            try {
                                // Called once for every chunk file that exists locally, with the
                                // same FileInfo each time.
                                syncCloudUploadService.deleteUploadedFiles(fileInfo, cloudName, GATEWAY_NAME);
                            } catch (Exception e) {
                                logger.debug(ERROR_TRYING_TO_DELETE + e);
                                logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());
                            }
                            // Deleting the base file frees its name, so the first numbered copy
                            // can be copied into it.
                            file.delete();
                            int dedupCount = 1;
                            String destPath = file.getPath() + "_" + dedupCount;
                            String path = file.getPath();
                            // shift deduplicated copies (_1, _2, ...) down one position
                            while (new File(destPath).exists()) {
                                File dedupFile = new File(destPath);
                                if (dedupFile.exists()) {
                                    // With name, name_1 and name_2 present: at count 1 name_1 is
                                    // copied onto name; at count 2 the target becomes name_1 and
                                    // name_2 is copied onto it; name_3 is missing, so the loop
                                    // stops with name and name_1 left. A gap in the numbering
                                    // stops the shift there.
                                    if (dedupCount >= 2) {
                                        file = new File(path + "_" + (dedupCount - 1));
                                    }
                                    FileUtils.copyFile(dedupFile, file);
                                    dedupFile.delete();
                                    dedupCount++;
                                    destPath = path + "_" + dedupCount;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.debug(" error trying to delete local file ......." + e);
                        logger.error(" error trying to delete local file ......." + e.getMessage());
                    }
                }
            }
            logger.debug(" after deleting  files from pg ... ");

        } catch (Exception e) {
            logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
            logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());
        }

    }

    private boolean isExpiredFileDeleteEnabledForCloud(Cloud cl) {
        boolean isExpiredFileDeleteEnabled = false;
        List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
        list.removeAll(Collections.singleton(null));
        if (!CollectionUtils.isEmpty(list)) {
            for (CloudCustomisableDetails cloudPluginDetails : list) {
                if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
                        && "Expired Files Delete Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
                    isExpiredFileDeleteEnabled = true;
                    break;
                }
            }
        }
        return isExpiredFileDeleteEnabled;
    }

    /**
     * Removes the shared-file entry matched by device path, file name and owner; exceptions are
     * not caught here and reach the image loop.
     */
    private void deleteFileEntryIfFileShared(BackUpImage backUpImage) {
        utilService.deleteSharedFileImage(backUpImage.getDevicePath(), backUpImage.getFileName(),
                backUpImage.getUserName());
    }

    /**
     * The chunk folder is shared by all users, so a chunk in it may go only once the longest
     * retention among the users has passed; 0 when a user's sync policy never purges.
     */
    private int getLongestNoOfDaysToPurge(int cloudId, List<User> users) {
        int longestNoOfDays = 0;
        for (User user : users) {
            if (!StringUtils.isEmpty(user.getSyncPolicyName())) {
                SyncPolicy syncPolicy = utilService.getSyncpolicyByName(cloudId, user.getSyncPolicyName());
                if (syncPolicy != null) {
                    // One policy that never purges forces 0 even if others have limits: 30 and 90
                    // give 90, while 30 and 0 give 0. Users with no policy name or an unknown
                    // policy don't affect the result.
                    if (syncPolicy.getNoOfDaysToPurgeFile() <= 0) {
                        return 0;
                    }
                    longestNoOfDays = Math.max(longestNoOfDays, syncPolicy.getNoOfDaysToPurgeFile());
                }
            }
        }
        return longestNoOfDays;
    }

    /**
     * Deletes each regular file, in the folder and all its subfolders, whose last-modified time is
     * at or before now minus noOfDays. Folders themselves are kept, a missing or non-folder path
     * does nothing, and deleteQuietly ignores failures.
     */
    private void deleteFiles(String path, int noOfDays) {
        Date oldestAllowedFileDate = DateUtils.addDays(new Date(), -noOfDays);
        File targetDir = new File(path);
        logger.debug(" Target Directory path to delete old files ........." + path);
        if (targetDir.isDirectory()) {
            Iterator<File> filesToDelete = FileUtils.iterateFiles(targetDir, new AgeFileFilter(oldestAllowedFileDate),
                    TrueFileFilter.INSTANCE);
            File fileToDelete;
            while (filesToDelete.hasNext()) {
                fileToDelete = filesToDelete.next();
                FileUtils.deleteQuietly(fileToDelete);
            }
        }
    }
}
