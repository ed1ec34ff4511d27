/*
 * Scheduled job that calls CleanAndMovePGInfoService.getInfoFromLocalPGAndSaveToMainDB once for
 * each cloud name known to a remote server, passing this component's name. getAllCloudNames
 * fetches the list with a GET request carrying a token generated for cloud 1. executeInternal then
 * walks the names in the order returned. A failed fetch, or an exception for one cloud, ends the
 * run, because a single try surrounds the whole job.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.CleanAndMovePGInfoService;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.web.client.RestTemplate;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class CleanAndMovePGInfoTimer extends QuartzJobBean implements Job {

    private static Logger logger = LogManager.getLogger(CleanAndMovePGInfoTimer.class);

    private static final String GATEWAY_NAME = PCHelperConstant.getComponentName();

    private CleanAndMovePGInfoService cleanAndMovePGInfoService;
    
    /**
     * Field-injected by Spring, unlike the service above, which uses a setter; needed only to load
     * cloud 1 and generate the request token.
     */
    @Autowired
    UtilService utilService;

    /**
     * @param cleanAndMovePGInfoService the cleanAndMovePGInfoService to set
     */
    public void setCleanAndMovePGInfoService(CleanAndMovePGInfoService cleanAndMovePGInfoService) {
	this.cleanAndMovePGInfoService = cleanAndMovePGInfoService;
    }

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        if(!PCHelperConstant.isJobEnabled("pgInfoCleanJobTrigger")) {
			logger.debug("CleanAndMovePGInfoTimer ............ disabled");
			return;
		}
        try {
            logger.debug("Entering to get PG INFO........@@@@");
            List<String> cloudNames = getAllCloudNames();
            // The try wraps the whole loop, so an exception for one cloud skips every later cloud
            // in this run, and a failure fetching the names skips all of them.
            for (String cloudName : cloudNames) {
                logger.debug(" Enter cloudName ..... " + cloudName);
                cleanAndMovePGInfoService.getInfoFromLocalPGAndSaveToMainDB(cloudName, GATEWAY_NAME);
            }

        } catch (Exception e) {
            logger.error("Error in clean and move pg info...", e);
        }
    }

    /**
     * Builds a RestTemplate on the factory from HttpClientUtil with only a Jackson converter, so
     * the JSON array response maps to String[]. The factory is destroyed in the finally block
     * whether or not the call succeeds, and a failed call throws out of this method.
     */
    private List<String> getAllCloudNames() {
        logger.debug("Entering get cloudNames................");

        HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
        RestTemplate restTemplate = new RestTemplate(reqFactory);
        List<String> cloudNames = new ArrayList<>();
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        messageConverters.add(new MappingJackson2HttpMessageConverter());
        restTemplate.setMessageConverters(messageConverters);
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        int cloudId=1;
		Cloud cloud = utilService.getCloud(cloudId);
		String token = utilService.generateToken(cloudId, cloud.getCloudName());
		// The token header is sent only when generateToken returns non-blank text; otherwise the
		// request goes out without it.
		if (token != null && !token.isBlank()) {
			headers.set("token", token);
		}
        // The base URL comes from the property file, and names are added in the order the server
        // returns them.
        String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/load/all/cloudNames/";
        try {
            ResponseEntity<String[]> result = restTemplate.exchange(url, HttpMethod.GET, entity, String[].class);
            for (String cloudName : result.getBody()) {
                cloudNames.add(cloudName);
            }
        } finally {
            try {
                reqFactory.destroy();
            } catch (Exception e) {
                logger.debug("" + e);
            }
        }

        return cloudNames;
    }

}
