/*
 * Scheduled job that writes a fresh report of folder-count checks for cloud 1. Each run deletes
 * and recreates a fixed report file and asks UploadService.checkOdbFolders to fill an empty
 * builder. It then writes a creation-time header followed by that text, or a fixed message when
 * nothing was reported. Both services come in through setters and must be set before the job
 * fires.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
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
public class CheckODBFoldersCountJob extends QuartzJobBean implements Job {

  private static Logger logger = LogManager
      .getLogger(CheckODBFoldersCountJob.class);

  private UtilService utilService;
  
  private UploadService uploadService;
  /**
   * @param utilService the utilService to set
   */
  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  @Override
  protected void executeInternal(JobExecutionContext context)
      throws JobExecutionException {
	  if(!PCHelperConstant.isJobEnabled("checkODBFoldersCountJobTrigger")) {
			logger.debug("checkODBFoldersCountJobTrigger ........... disabled");
			return;
		}
	  try {
		  // Deleting and recreating the file means the append in appendStrToFile starts from an
		  // empty file, so each report holds only the current run.
		  File tempFilePath = new File("/parablu/reports/odbCheck.log");
		  if (tempFilePath.exists()) {
			  tempFilePath.delete();
		  }
		  tempFilePath.createNewFile();
		  
		  Cloud cloud = utilService.getCloud(1);
		  StringBuilder result=new StringBuilder();
		  result.append("File created on "+ new Date()+"\n");
		  // A new empty builder is passed in, and the builder that comes back is what gets
		  // written.
		  StringBuilder checkOdbFolders = uploadService.checkOdbFolders(cloud,new StringBuilder());
		  logger.debug("Final..."+checkOdbFolders);
          // An empty result means the check reported nothing, and that case is written as the
          // placeholder line.
          if(StringUtils.isEmpty(checkOdbFolders.toString())) {
        	  checkOdbFolders=new StringBuilder("No folders found with files over the limit\n");
          }
          result.append(checkOdbFolders.toString());
          appendStrToFile(tempFilePath.getAbsolutePath(), result.toString());
		  
	  }catch(Exception e) {
		  logger.trace(""+e);
	        logger.error("Exception :{}",e.getMessage());
	  }
  }
  /**
   * Opens the file in append mode and writes the text as given, with no newline added; I/O
   * failures are logged, not thrown.
   */
  public static void appendStrToFile(String fileName,String str)
	 {
	   try {
	       // Open given file in append mode. 
	       BufferedWriter out = new BufferedWriter(
	       new FileWriter(fileName, true)); 
	       out.write(str); 
	       out.close(); 
	   }
	   catch (IOException e) {
		   logger.trace(""+e);
	       logger.error("Exception :{}",e.getMessage());
	   } 
	}

public UploadService getUploadService() {
	return uploadService;
}

public void setUploadService(UploadService uploadService) {
	this.uploadService = uploadService;
}

public UtilService getUtilService() {
	return utilService;
}
  
}
