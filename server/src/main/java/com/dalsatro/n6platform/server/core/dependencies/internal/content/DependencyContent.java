/*
 * Turns one ServerDependency into a row of the status table. Each annotated getter is a column,
 * and the @Content members list sets their order. Every getter reads the wrapped dependency when
 * it is called, so the row shows the dependency's state at render time, not at construction. The
 * hidden name column is the row id, which DependencyContentGenerator.contentForId resolves back to
 * a dependency.
 */
package com.dalsatro.n6platform.server.core.dependencies.internal.content;

import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.content.log.ContentLogLink;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependency;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependencyState;
import com.dalsatro.n6platform.server.core.exceptions.Icon;

import java.util.HashMap;
import java.util.Map;

@Content(contentType = "server.Dependencies", category = "status",
		members = { "dependency", "name", "messageCount", "state", "lastErrorTime",
				"issuePeriod", "errorsInIssuePeriod", "criticalThreshold", "connectString" })
public class DependencyContent
{
	private final ServerDependency serverDependency;

	public DependencyContent(ServerDependency serverDependency) {
		this.serverDependency = serverDependency;
	}

	@Field(width = 300)
	public Icon getDependency() {
		return serverDependency.getIcon();
	}

	@Field(contentId = true, hidden = true)
	public String getName() {
		return serverDependency.getName();
	}

	@Field(width = 500)
	public String getConnectString() {
		return serverDependency.getConnectString();
	}

	@Field(suppressBlink = true)
	public ContentLogLink getErrorsInIssuePeriod() {
		// Gives an empty cell (null) when there is no error log or no issue period. Otherwise it
		// links to the error log, labelled with the count, for example "3 errors", and passes the
		// issue period in milliseconds.
		return serverDependency.getErrorLog() == null || getIssuePeriod() == null ? null :
				new ContentLogLink(
						serverDependency.getErrorLog().getPath(),
						null, null, null, null,
						serverDependency.getErrorsInIssuePeriod() + " errors",
						null,
						getIssuePeriod().getMilliseconds());
	}

	@Field
	public IntegerConfig getCriticalThreshold() {
		return serverDependency.getCriticalThreshold();
	}

	@Field
	public DurationConfig getIssuePeriod() {
		return serverDependency.getIssuePeriod();
	}

	@Field
	public Long getMessageCount() {
		return serverDependency.getMessageCount();
	}

	@Field(format = Format.DUAL_STATE, imagePath = "/server/images")
	public Map<String, Object> getState() {
		Map<String, Object> map = new HashMap<>();
		// The state constant's name is lowercased and ".png" is appended to form an image file
		// name, which is resolved under imagePath.
		map.put("state", serverDependency.getState().toString().toLowerCase() + ".png");
		ServerDependencyState lastMessageState = serverDependency.getStateBasedOnLastMessage();
		// The second image is added only when a state from the last message is known; otherwise
		// the map holds just "state".
		if (lastMessageState != null) {
			map.put("lastState", lastMessageState.toString().toLowerCase() + ".png");
		}

		return map;
	}

	@Field
	public ContentLogLink getLastErrorTime() {
		// Null when there is no last error time or no error log. The link covers a one-second
		// window from the error time, so an error at 5000 ms gives the range 5000 to 6000, and
		// 5000 is also passed as the value with the "Date" label.
		return	serverDependency.getLastErrorTime() == null ||
				serverDependency.getErrorLog() == null ? null :
				new ContentLogLink(serverDependency.getErrorLog().getPath(),
						serverDependency.getLastErrorTime().getTime(),
						serverDependency.getLastErrorTime().getTime() + 1000L,
						null, null,
						serverDependency.getLastErrorTime().getTime(), "Date", null);
	}
}
