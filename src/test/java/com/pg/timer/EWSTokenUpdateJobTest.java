/*
 * Tests the job that fetches an EWS access token with client credentials and stores the token and
 * its expiry on the cloud. One token endpoint stub, shared by both tests, accepts only the
 * scheduler-test client with right-secret. setUp points the job at the stub through system
 * properties and gives the cloud an old token, which the job must replace on success and keep when
 * the stub refuses.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.Cloud;
import com.pg.SchedulerTestSupport;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import stubs.TokenEndpointStub;

class EWSTokenUpdateJobTest {

	private final MongoTemplate mainDb = SchedulerTestSupport.mainDb();
	private Cloud cloud;

	/**
	 * Static, so one server serves both tests and is stopped once after them.
	 */
	private static HttpServer tokenEndpoint;

	@BeforeAll
	static void startTokenEndpoint() throws Exception {
		// Port 0 lets the server choose a free port, and setUp reads the bound port back.
		tokenEndpoint = TokenEndpointStub.start(0, "scheduler-test", "right-secret");
	}

	@AfterAll
	static void stopTokenEndpoint() {
		tokenEndpoint.stop(0);
	}

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("ews.tokenUrl", "http://127.0.0.1:" + tokenEndpoint.getAddress().getPort() + "/token");
		System.setProperty("ews.clientId", "scheduler-test");
		System.setProperty("ews.clientSecret", "right-secret");
		cloud = SchedulerTestSupport.reset("Exchange Backup Enabled");
		cloud.setEwsAccessToken("old-token");
		mainDb.save(cloud);
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("ews.tokenUrl");
		System.clearProperty("ews.clientId");
		System.clearProperty("ews.clientSecret");
	}

	@Test
	void keepsAFreshTokenAndItsExpiryOnTheCloud() throws Exception {
		SchedulerTestSupport.runJob(EWSTokenUpdateJob.class);

		Cloud updated = mainDb.findById(cloud.getId(), Cloud.class);
		assertNotEquals("old-token", updated.getEwsAccessToken());
		long expiresIn = updated.getEwsTokenExpiryTime() - System.currentTimeMillis();
		// The stub grants 3600 seconds, so the expiry must be at most one hour from now and,
		// allowing for the run's own time, more than 59 minutes. On failure the message shows the
		// actual gap in milliseconds.
		assertTrue(expiresIn > TimeUnit.MINUTES.toMillis(59) && expiresIn <= TimeUnit.HOURS.toMillis(1), "" + expiresIn);
	}

	@Test
	void aRefusedClientLeavesTheStoredToken() throws Exception {
		// Overrides the secret from setUp, while the stub still expects right-secret, so the stub
		// answers 401 invalid_client.
		System.setProperty("ews.clientSecret", "wrong-secret");

		SchedulerTestSupport.runJob(EWSTokenUpdateJob.class);

		// Reading the cloud back by id shows the old token was not overwritten.
		assertEquals("old-token", mainDb.findById(cloud.getId(), Cloud.class).getEwsAccessToken());
	}
}
