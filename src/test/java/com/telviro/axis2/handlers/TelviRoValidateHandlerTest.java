/*
 * Starts one Axis2 HTTP server for the whole class from the test repository, then posts SOAP 1.1
 * envelopes to differently configured services. A body that reaches the service comes back echoed
 * with status 200, while an aborted message gets 202 with an empty body.
 */
package com.telviro.axis2.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.transport.http.SimpleHTTPServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the example services of the test repository in Axis2's HTTP server, which deploys
 * ValidationModule from its module.xml, and posts SOAP requests to them.
 */
public class TelviRoValidateHandlerTest {
	
	private static final String VALID = "<echo><qty>3</qty></echo>";
	private static final String INVALID = "<echo><qty>0</qty></echo>";
	private static SimpleHTTPServer server;
	
	@BeforeClass
	public static void startServer() throws Exception {
		// The path is relative to the working directory, and the port must match the URL built in
		// post.
		server = new SimpleHTTPServer(ConfigurationContextFactory.createConfigurationContextFromFileSystem(
				"target/test-classes/repository", null), 6161);
		server.start();
	}
	
	@AfterClass
	public static void stopServer() {
		server.stop();
	}
	
	private static HttpResponse<String> post(String service, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:6161/axis2/services/" + service))
				.header("Content-Type", "text/xml").header("SOAPAction", "urn:echo")
				.POST(HttpRequest.BodyPublishers.ofString("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
						+ body + "</s:Body></s:Envelope>")).build();
		// Pinning HTTP/1.1 keeps the JDK client from sending an HTTP/2 upgrade request to the
		// server.
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
				.send(request, HttpResponse.BodyHandlers.ofString());
	}
	
	private static void assertReachesService(String service, String body) throws Exception {
		HttpResponse<String> response = post(service, body);
		assertEquals(200, response.statusCode());
		// Passing the body as the message shows the whole response when the check fails, and
		// contains suffices because Echo returns the element unchanged.
		assertTrue(response.body(), response.body().contains(body));
	}
	
	private static void assertAborted(String service) throws Exception {
		HttpResponse<String> response = post(service, INVALID);
		// 202 with nothing in the body means no response message was produced.
		assertEquals(202, response.statusCode());
		assertEquals("", response.body());
	}
	
	@Test
	public void validBodyReachesService() throws Exception {
		assertReachesService("Echo", VALID);
	}
	
	@Test
	public void bodyBreakingARuleOfTheIncludedSchemaIsAborted() throws Exception {
		assertAborted("Echo");
	}
	
	@Test
	public void policyIsReadWithoutRegardToCaseAndAnUnknownOneLeavesAbort() throws Exception {
		// The same INVALID body that Echo aborts passes here, so the policy set on that service
		// takes effect.
		assertReachesService("EchoContinue", INVALID);
		assertAborted("EchoUnknownPolicy");
	}
	
	@Test
	public void messageGoesOnUncheckedWithoutSchemaOrBodyElement() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Stderr is captured with autoflush and restored in finally, so later output goes to the
		// console again even if the assertion fails.
		System.setErr(new PrintStream(log, true));
		try {
			assertReachesService("EchoNoSchema", INVALID);
		}
		finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("EchoNoSchema without required 'validationSchema' parameter"));
		assertReachesService("EchoMissingSchema", INVALID);
		// An empty Body has no element to validate, so it goes through.
		assertReachesService("Echo", "");
	}
}
