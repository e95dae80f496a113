/*
 * Sends one incident as a MessageCard JSON POST to a Teams webhook URL through a Jetty HTTP
 * client. A service is obtained from createStarted, which starts the client;
 * pushSoftwareIssueToTeamsChannel is then called and stop releases the client. start and stop
 * check the running flag and throw if called out of order. The push builds the card as nested
 * maps, serializes it with JSON, and sends it blocking, returning the response body or "500" on
 * any failure.
 */
package com.dalsatro.n6platform.server.core.incidents.internal;

import com.google.common.base.Preconditions;
import com.dalsatro.n6platform.server.core.http.HttpClients;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.json.JSON;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamsService {

	/**
	 * Not synchronized or volatile; start and stop are meant to run on the thread that owns the
	 * service.
	 */
	private boolean isRunning;
	private final HttpClient httpClient;
	private static final Logger LOG = LoggerFactory.getLogger(TeamsService.class);

	public TeamsService() {
		httpClient = HttpClients.create(true);
	}

	public static TeamsService createStarted() {
		return new TeamsService().start();
	}

	private TeamsService start() {
		// Throws IllegalStateException on a second start; start is private, so only createStarted
		// reaches it.
		Preconditions.checkState(!isRunning, "TeamService is already running.");
		isRunning = true;
		// 10000 ms limit for establishing the connection, set before the client starts.
		httpClient.setConnectTimeout(10000L);
		Guards.uncheckedR(httpClient::start);
		return this;
	}

	public void stop() {
		// Throws IllegalStateException if stop is called twice or before start.
		Preconditions.checkState(isRunning, "TeamService is already stopped.");
		isRunning = false;

		Guards.uncheckedR(httpClient::stop);
	}

	public String pushSoftwareIssueToTeamsChannel(TeamsIncident teamsIncident) {
		String status;

		try {
			URI webHookURL = new URI(teamsIncident.getWebHook());

			// The card
			Map<String, Object> cardMap = new HashMap<>();
			cardMap.put("@context", "https://schema.org/extensions");
			cardMap.put("@type", "MessageCard");
			cardMap.put("title", teamsIncident.getDeployment() + " WebConsole Incident");
			cardMap.put("summary", teamsIncident.getDeployment() + " reports a unexpected software incident");

			// The section
			Map<String, Object> sectionMap = new HashMap<>();

			// Null and unknown environments get the same default color; only QA and PROD differ.
			String envColor = getEnvColor(teamsIncident.getEnvironment());

			// The fact lists
			List<Map<String, Object>> facts = List.of(
					fact("IncidentClass", teamsIncident.getIncidentClassName()),
					fact("Details", "<img src='" + teamsIncident.getHostUrl() + "/primary/images/favicon.png'> <a href='" + teamsIncident.getHostUrl() + "/server/incidents'>" + teamsIncident.getHost() + "/server/incidents</a>"),
					fact("Environment", "<strong style='color:" + envColor + "'>" + teamsIncident.getEnvironment() + "</strong>"),
					fact("Build", teamsIncident.getBuildNumber()),
					fact("Stack trace", "<pre style='color:#8d2a1a'>" + teamsIncident.getStackTrace() + "</pre>")
			);

			// Set the facts
			cardMap.put("sections", List.of(sectionMap));
			sectionMap.put("facts", facts);

			String requestBody = JSON.serializeObject(cardMap);

			// Prep http request
			Request request = httpClient.POST(webHookURL);
			request.headers(httpFields -> httpFields.add(HttpHeader.CONTENT_TYPE, "application/json"));

			// Send
			status = sendRequest(requestBody, request);

			LOG.info(status);
		} catch (Exception e) {
			LOG.error("Failed to push Incident to Teams WebHook", e);
			status = "500";
		}

		return status;
	}

	private String getEnvColor(String environment) {
		if (environment == null) {
			return "#afce8e";
		}
		return switch (environment) {
			case "QA" -> "#d39ebf";
			case "PROD" -> "rgb(220, 151, 144)";
			default -> "#afce8e";
		};
	}

	/**
	 * Each fact is a separate name/value map, the shape the facts list of a MessageCard section
	 * takes.
	 */
	private Map<String, Object> fact(String name, String value) {
		Map<String, Object> factMap = new HashMap<>();
		factMap.put("name", name);
		factMap.put("value", value);
		return factMap;
	}

	/**
	 * Sets the body and sends synchronously; the returned string is the response body, not the
	 * HTTP status code.
	 */
	public String sendRequest(String requestBody, Request request) throws InterruptedException, TimeoutException, ExecutionException {
		request.body(new StringRequestContent(requestBody));
		return request.send().getContentAsString();
	}
}
