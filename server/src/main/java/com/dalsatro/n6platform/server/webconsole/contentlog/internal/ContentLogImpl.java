/*
 * Records values of type T: each log call serializes the value to strings when persistence is on
 * or an exclude pattern is set, drops the value if any string matches the pattern, hands the
 * strings to a ContentLogPersistence backend when persistent, then notifies registered listeners
 * with the value and timestamp. Configuration listeners keep the compiled exclude pattern current
 * and flush buffered data when persistence is switched off. Many backend failures are reported to
 * the incident tracker instead of being thrown. Once shutdown has begun or a close has succeeded,
 * log calls return false.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogLink;
import com.dalsatro.n6platform.server.core.content.log.ContentLogSerDes;
import com.dalsatro.n6platform.server.core.content.log.ContentLogWriteInterruptedException;
import com.dalsatro.n6platform.server.core.content.log.LogLevel;
import com.dalsatro.n6platform.server.core.exceptions.DetailsString;
import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.internal.WebConsoleProvider;
import com.dalsatro.n6platform.server.core.incidents.internal.content.IncidentLogEvent;
import com.dalsatro.n6platform.server.core.lifecycle.ShutdownListener;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentMetaData;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.json.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implementation of a content log that can log a type {@code T}.
 */
public class ContentLogImpl<T> implements ContentLog<T>, ShutdownListener {

	private final String name;

	private final IncidentTracker incidentTracker;

	private final WebConsoleProvider webConsoleProvider;

	private final ContentLogPersistence contentLogPersistence;

	/**
	 * Copy-on-write so log can iterate listeners without locking while others add or remove them.
	 */
	private final CopyOnWriteArrayList<ContentLogListener<T>> listeners = new CopyOnWriteArrayList<>();

	private final BooleanConfig persistent;

	private final StringConfig excludeFilter;

	/**
	 * Compiled form of excludeFilter; null means nothing is excluded. It is read once per log
	 * call, so a concurrent filter change applies to whole calls.
	 */
	private final AtomicReference<Pattern> excludePatternRef = new AtomicReference<>();

	/**
	 * Counts values dropped because one of their serialized strings matched the exclude pattern.
	 */
	private final AtomicLong excludedRef = new AtomicLong(0);

	private final Class<T> contentClass;

	private final ContentLogLink contentLogLink;

	private final ContentLogSerDes<T> contentLogSerDes;

	/**
	 * Retention window in milliseconds; null until setRetention is called, and retentionCheck does
	 * nothing while it is null.
	 */
	private final AtomicReference<Long> retentionRef = new AtomicReference<>();

	/**
	 * Set by aboutToShutDown; like closed, it stops logging and suppresses tracking of backend
	 * failures.
	 */
	private final AtomicBoolean shutdownInProgress = new AtomicBoolean();
	private final AtomicBoolean closed = new AtomicBoolean();

	/**
	 * Builds a ContentLogPersistenceImpl from the size, merge and JSON settings and delegates to
	 * the other constructor.
	 */
	public ContentLogImpl(String name, Class<T> contentClass, IncidentTracker incidentTracker, WebConsoleProvider webConsoleProvider, File directory, SizeConfig maxFileSize, SizeConfig maxTotalSize, BooleanConfig persistent, BooleanConfig mergedLog, StringConfig excludeFilter, ContentLogSerDes<T> contentLogSerDes, final BooleanConfig useStdJsonLogging) {
		this(name, contentClass, incidentTracker, webConsoleProvider, new ContentLogPersistenceImpl(name, directory, maxFileSize, maxTotalSize, mergedLog, useStdJsonLogging), persistent, excludeFilter, contentLogSerDes);
	}

	public ContentLogImpl(String name, Class<T> contentClass, IncidentTracker incidentTracker, WebConsoleProvider webConsoleProvider, ContentLogPersistence contentLogPersistence, final BooleanConfig persistent, final StringConfig excludeFilter, ContentLogSerDes<T> contentLogSerDes) {
		this.excludeFilter = excludeFilter;
		AssertionUtils.notNull(name, "name");
		this.name = name;
		this.contentClass = contentClass;
		this.incidentTracker = incidentTracker;
		this.webConsoleProvider = webConsoleProvider;
		this.contentLogPersistence = contentLogPersistence;
		this.persistent = persistent;
		this.contentLogSerDes = contentLogSerDes;
		// Turning persistence off flushes what the backend still buffers, because flush() checks
		// the flag and would skip it afterwards.
		persistent.addListener(() -> {
			if (!persistent.get()) {
				flushInternal();
			}
		});
		final Runnable applyExcludeFilter = () -> {
			String filter = excludeFilter.get();
			// A null or empty filter disables exclusion.
			excludePatternRef.set(filter != null && !filter.isEmpty() ? UserPattern.compile(filter) : null);
		};
		excludeFilter.addListener(applyExcludeFilter::run);
		// addListener does not fire for the current value, so a loaded filter is applied here.
		applyExcludeFilter.run();
		// The link path comes from getPath, so a name like "A.B" gives "/a/b".
		this.contentLogLink = new ContentLogLink(getPath(), null, null, null, null, name, null, null);
	}

	@Override
	public boolean log(T t) {
		return log(t, null, LogLevel.INFO);
	}

	@Override
	public boolean log(T t, Throwable throwable, LogLevel logLevel) {
		// Returning false here also means no listener sees the value.
		if (closed.get() || shutdownInProgress.get()) {
			return false;
		}
		long currentTime = System.currentTimeMillis();

		boolean persist = persistent.get();
		Pattern pattern = excludePatternRef.get();

		// With neither persistence nor a filter, serialization is skipped and listeners receive
		// the value directly.
		if (persist || pattern != null) {
			List<String> data;
			try {
				 data = contentLogSerDes.serialize(t);
			} catch (Throwable e) {
				// A value that cannot be serialized is dropped without persisting it or notifying
				// listeners.
				track("Failed to serialize content log data", e);
				return false;
			}
			if (pattern != null) {
				for (String json : data) {
					// A match in any one string drops the whole value, skipping persistence and
					// listeners.
					if (pattern.matcher(json).find()) {
						excludedRef.incrementAndGet();
						return false;
					}
				}
			}

			if(persist) {
				try {
					contentLogPersistence.persist(data, currentTime, throwable, logLevel);
				} catch (Throwable e) {
					// Once closed or shutting down, persistence failures, including write
					// interruptions, are swallowed and logging continues to the listeners.
					if (isActiveToLog()) {
						ContentLogWriteInterruptedException writeInterruptExc = ExceptionUtils.getException(e, ContentLogWriteInterruptedException.class);
						if (!(t instanceof IncidentLogEvent)
								&& null == writeInterruptExc
								&& ExceptionUtils.getException(e, ClosedByInterruptException.class) == null) {
							//Failures while logging incident events or caused by interrupts are not tracked.
							track("Failed to persist content log update", e);
						}
						/*
						Interrupted writes are passed on to the caller
						 */
						if (writeInterruptExc != null) {
							throw writeInterruptExc;
						}
					}
				}
			}
		}
		// Listeners still run after a persistence failure other than a write interruption, and
		// they get the same timestamp that was passed to persistence.
		for (ContentLogListener<T> listener : listeners) {
			listener.onLogEvent(t, currentTime);
		}

		return true;
	}

	@Override
	public void flush() {
		// A no-op while not persistent; flushInternal is called directly by the config listener
		// after persistence turns off.
		if (persistent.get()) {
			flushInternal();
		}
	}

	private void flushInternal() {
		try {
			if (isActiveToLog()) {
				contentLogPersistence.flush();
			}
		} catch (Throwable e) {
			track("Failed to flush content log", e);

		}
	}

	/*
	Whether the log is neither closed nor shutting down
	 */
	private boolean isActiveToLog(){
		return !closed.get() && !isShutdownInProgress();
	}

	/**
	 * Acts only while persistent, so a non-persistent log is never marked closed and keeps
	 * notifying listeners; if the backend close fails, closed stays false.
	 */
	public void close() {
		if (persistent.get()) {
			try {
				contentLogPersistence.close();
				//Once set, log calls no longer write to the file
				closed.set(true);
			} catch (Throwable e) {
				track("Failed to close content log", e);
			}
		}
	}

	private void track(final String incidentClass, Throwable e) {
		// The log name is attached as a detail so the incident identifies which content log
		// failed.
		incidentTracker.track(ContentLogImpl.class, incidentClass, new DetailsString("log", name), webConsoleProvider.getWebconsole(), e);
	}

	public void addListener(ContentLogListener<T> listener) {
		listeners.add(listener);
	}

	public void removeListener(ContentLogListener<T> listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean isActive() {
		// Active when something consumes logged values: persistence or at least one listener.
		return persistent.get() || !listeners.isEmpty();
	}

	public void retrieve(final long startRange, final long endRange, final ContentLogEventHandler contentLogEventHandler, String includeFilter, boolean descending) {
		try {
			contentLogPersistence.retrieve(startRange, endRange, contentLogEventHandler, includeFilter, descending);
		} catch (PatternSyntaxException e) {
			throw new InvalidUserInput("Invalid regular expression filter: " + JSON.escape(e.getMessage()), null, null);
		} catch (Throwable e) {
			track("Failed to retrieve from file", e);
		}
	}

	public String getName() {
		return name;
	}

	public File getDirectory() {
		return contentLogPersistence.getDirectory();
	}

	public void setPersistent(boolean persistent) {
		// Flushes under the current setting first; switching to false also triggers the config
		// listener's flush.
		flush();
		this.persistent.set(persistent);
	}

	public boolean isPersistent() {
		return persistent.get();
	}

	public void setContentMetaData(ContentMetaData<T, String> contentMetaData) {
		contentLogSerDes.setContentMetaData(contentMetaData);
		// The meta data decides whether the log's link is hidden from the menu.
		contentLogLink.setHidden(contentMetaData.hideFromMenu());
	}

	public SizeConfig getMaxTotalSize() {
		return contentLogPersistence.getMaxTotalSize();
	}

	public SizeConfig getMaxFileSize() {
		return contentLogPersistence.getMaxFileSize();
	}

	public BooleanConfig getPersistent() {
		return persistent;
	}

	public StringConfig getExcludeFilter() {
		return excludeFilter;
	}

	public long getExcludedCount() {
		return excludedRef.get();
	}

	public long getCurrentTotalSize() {
		try {
			return contentLogPersistence.getCurrentTotalSize();
		} catch (Throwable e) {
			track("Failed to retrieve log info", e);
			// Zero on failure cannot be told apart from an empty log.
			return 0;
		}
	}

	public void wipe() {
		Guards.unchecked(contentLogPersistence::wipe);
	}

	public Date getOldestMessage() {
		try {
			return contentLogPersistence.getOldestMessage();
		} catch (Throwable e) {
			track("Failed to retrieve log info", e);
			// Null on failure, the same as when the backend has no oldest message.
			return null;
		}
	}

	public List<StructuredInfo> getFileInfos() {
		return contentLogPersistence.getFileInfos();
	}

	public Class<T> getContentClass() {
		return contentClass;
	}

	@Override
	public String getPath() {
		// Dots become path separators and letters become lowercase, so "Core.Requests" becomes
		// "/core/requests".
		return "/" + getName().toLowerCase().replace(".", "/");
	}

	@Override
	public void setRetention(final long retentionMilliseconds) {
		retentionRef.set(retentionMilliseconds);
	}

	public Long getRetention() {
		return retentionRef.get();
	}

	public ContentLogLink getContentLogLink() {
		return contentLogLink;
	}

	public void retentionCheck() {
		Long retention = retentionRef.get();
		if (retention != null) {
			// For example, a retention of 86400000 asks the backend to clean up entries older than
			// one day before now; the int the backend returns is ignored.
			long timestamp = System.currentTimeMillis() - retention;
			try {
				contentLogPersistence.cleanupBefore(timestamp);
			} catch (IOException e) {
				track("Failed to apply retention to log file", e);
			}
		}
	}

	public void compress() {
		try {
			contentLogPersistence.compress();
		} catch (IOException e) {
			track("Failed to compress log file", e);
		}
	}

	@Override
	public void aboutToShutDown() {
		// From here on log returns false and flushInternal skips the backend; close does not check
		// this flag.
		shutdownInProgress.set(true);
	}

	public boolean isShutdownInProgress() {
		return shutdownInProgress.get();
	}
}
