/*
 * Keeps one IncidentClass per resolved incident name, creating it on the first occurrence that
 * must be recorded and counting each accepted instance. track is the entry point: it resolves the
 * name and details, and returns an uncounted instance unless the incident must be raised or
 * logging is forced. Otherwise it creates or reuses the class, asks the optional validator, counts
 * the instance and notifies the waiting listener. Jira links are read from a JSON data file into
 * issueMap at construction, copied onto classes as they are created, and written back by
 * configChanged, which then notifies the linking listeners.
 */
package com.dalsatro.n6platform.server.core.incidents.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.internal.ResourceProviderImpl;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.ConfigChangedListener;
import com.dalsatro.n6platform.server.core.config.types.ConfigState;
import com.dalsatro.n6platform.server.core.config.types.ConfigStateProvider;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentInstance;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.Responsible;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.CheckedRunnable;
import com.dalsatro.n6platform.util.json.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@Singleton
public class IncidentTrackerImpl implements IncidentTracker, ConfigChangedListener, ConfigStateProvider {

	/**
	 * Fallback area used whenever track is called with a null functional area; registered under
	 * its name in the constructor.
	 */
	private final FunctionalArea unclassified = new FunctionalArea(
			"Unclassified",
			"/server/images/question.png",
			"It is unclear what the impact is");
	/**
	 * Keyed by area name, so registering a second area with the same name replaces the first.
	 */
	private final ConcurrentMap<String, FunctionalArea> areaMap = new ConcurrentHashMap<>();
	// key = incident class name, value = JIRA key
	private final ConcurrentMap<String, String> issueMap = new ConcurrentHashMap<>();
	/**
	 * Next id to hand out; starts at 0 and is taken inside computeIfAbsent, so each created class
	 * gets its own id.
	 */
	private final AtomicLong incidentClassId = new AtomicLong();
	/**
	 * Incremented only when Teams push is enabled, because the && stops before it otherwise; it is
	 * never reset.
	 */
	private final AtomicInteger maxNumberOfIncidentClassesCounter = new AtomicInteger();
	/**
	 * Lookup by resolved incident class name; a class rejected before its first count is removed
	 * from here again.
	 */
	private final ConcurrentMap<String, IncidentClass> incidentClassMap = new ConcurrentHashMap<>();
	/**
	 * Lookup by id; entries are only ever added, and its values back getIncidentClasses.
	 */
	private final ConcurrentMap<Long, IncidentClass> idMap = new ConcurrentHashMap<>();
	/**
	 * Null means every incident is accepted.
	 */
	private final AtomicReference<IncidentValidator> incidentValidatorRef = new AtomicReference<>();
	/**
	 * Single slot used by awaitIncident; setting it replaces any listener already there.
	 */
	private final AtomicReference<IncidentListener> incidentListenerRef = new AtomicReference<>();
	/**
	 * Copy-on-write so configChanged can iterate while listeners are being added.
	 */
	private final List<IncidentLinkingListener> linkingListeners = new CopyOnWriteArrayList<>();
	private final ResourceProvider resourceProvider;
	private final BooleanConfig forceIncidentLogging;
	private final BooleanConfig pushToTeams;
	private final IntegerConfig maxNumberOfIncidentClasses;
	private final StringConfig teamsWebHook;
	private final ServerInfoProvider serverInfoProvider;

	/**
	 * Fixed defaults: forced logging and Teams push off, a limit of 100 classes, an empty webhook
	 * and no server info, which pushToTeamsWebHook handles by skipping the server fields.
	 */
	public IncidentTrackerImpl() {
		this(new ResourceProviderImpl(),
				new BooleanConfig(false),
				new BooleanConfig(false),
				new IntegerConfig(100),
				new StringConfig(""),
				null);
	}

	@Inject
	public IncidentTrackerImpl(
			ResourceProvider resourceProvider,
			@ModuleProperty("Server.core.forceIncidentLogging") BooleanConfig forceIncidentLogging,
			@ModuleProperty("Server.teams.incident.push.enabled") BooleanConfig pushToTeams,
			@ModuleProperty("Server.teams.incident.maxNumberOfIncidentClasses") IntegerConfig maxNumberOfIncidentClasses,
			@ModuleProperty("Server.teams.incident.teamsWebHook") StringConfig teamsWebHook,
			ServerInfoProvider serverInfoProvider) {
		this.resourceProvider = resourceProvider;
		this.forceIncidentLogging = forceIncidentLogging;
		this.maxNumberOfIncidentClasses = maxNumberOfIncidentClasses;
		this.pushToTeams = pushToTeams;
		this.teamsWebHook = teamsWebHook;
		this.serverInfoProvider = serverInfoProvider;
		// Done before loadJiras so that the unclassified area is available as soon as the tracker
		// exists.
		registerFunctionalArea(unclassified);
		loadJiras();
	}

	@Override
	public void registerFunctionalArea(FunctionalArea functionalArea) {
		// Replaces any area already registered under the same name.
		areaMap.put(functionalArea.getName(), functionalArea);
	}

	@Override
	public IncidentInstance track(Class<?> reporter, String incidentClass, StructuredInfo details, FunctionalArea functionalArea) {
		return track(reporter, incidentClass, details, functionalArea, null);
	}

	@Override
	public IncidentInstance track(Class<?> reporter, String incidentClassName, StructuredInfo details, FunctionalArea functionalArea, Throwable throwable) {
		return track(reporter, incidentClassName, details, functionalArea, throwable, false);
	}

	@Override
	public IncidentInstance track(Class<?> reporter, String incidentClassName, StructuredInfo details, FunctionalArea functionalArea, Throwable throwable, boolean forceLogging) {

		AssertionUtils.notNull(incidentClassName, "incidentClassName");

		if (functionalArea == null) {
			functionalArea = unclassified; //NOSONAR
		}

		// From here on, only the resolved name and details are used, and the resolver also decides
		// whether the incident must be raised.
		final IncidentClassResolver.ResolvedIncidentInfo resolvedIncidentInfo = IncidentClassResolver.INS.resolve(throwable, incidentClassName, details);
		final String resIncidentClassName = resolvedIncidentInfo.getIncidentClassName();
		final StructuredInfo resDetails = resolvedIncidentInfo.getDetails();
		final boolean raiseIncident = resolvedIncidentInfo.isRaiseIncident();

		// Any one of the call flag, the resolver's raise decision or the config switch is enough
		// to record; if none is set, no class is created, nothing is counted and no listener hears
		// about it.
		if (!forceLogging && !raiseIncident && !forceIncidentLogging.get()) {
			return new IncidentInstanceImpl(resIncidentClassName, reporter, functionalArea, resDetails, Responsible.peekLast(), throwable);
		}

		// ConcurrentHashMap runs this function at most once per name, so id assignment, the idMap
		// entry and the Teams push happen once per new class. The push runs inside the function,
		// so the call that creates a class waits for the HTTP round trip.
		final IncidentClass incidentClass = incidentClassMap.computeIfAbsent(resIncidentClassName, name -> {
			final long id = incidentClassId.getAndIncrement();
			IncidentClass newIncidentClass = new IncidentClass(name, id, this);
			final String issue = issueMap.get(name);
			if (issue != null) {
				newIncidentClass.getJiraIssue().set(issue);
			}
			idMap.put(id, newIncidentClass);

			newIncidentClass.addJiraIssueListener(this);

			// The counter is incremented before the comparison, so with a limit of 100 the 99th
			// new class is pushed (99 < 100) and the 100th and later are not.
			if (pushToTeams.get() && maxNumberOfIncidentClassesCounter.incrementAndGet() < maxNumberOfIncidentClasses.get()) {
				pushToTeamsWebHook(incidentClassName, serverInfoProvider, id, throwable);
			}

			return newIncidentClass;
		});

		// Called on every recorded occurrence, so one class can collect several areas.
		incidentClass.addFunctionalArea(functionalArea);

		IncidentInstanceImpl incidentInstance = new IncidentInstanceImpl(incidentClass.getName(), reporter, functionalArea, resDetails, Responsible.peekLast(), throwable);
		IncidentValidator incidentValidator = incidentValidatorRef.get();
		// A null validator accepts everything.
		boolean track = incidentValidator == null || incidentValidator.validate(incidentClass, incidentInstance);

		if (track) {
			// counting
			incidentClass.track(incidentInstance);

			// messaging
			IncidentListener incidentListener = incidentListenerRef.get();
			// Only the listener set by awaitIncident receives this; if none is waiting, the
			// instance is counted silently.
			if (incidentListener != null) {
				incidentListener.incidentOccurred(incidentClass, incidentInstance);
			}
		} else {
			// nothing has been tracked for this class yet, so drop it from the name lookup again
			if (incidentClass.getCount() == 0) {
				// Only the name lookup is cleared; idMap keeps the class under its id.
				incidentClassMap.remove(resIncidentClassName);
			}
		}

		return incidentInstance;
	}

	/**
	 * Creates, uses and stops a fresh TeamsService on each call, so no HTTP client outlives a
	 * push. Server fields stay unset when no ServerInfoProvider is given, as with the default
	 * constructor.
	 */
	private void pushToTeamsWebHook(String incidentClassName, ServerInfoProvider serverInfoProvider, long id, Throwable throwable) {
		final TeamsService teamService = TeamsService.createStarted();

		final TeamsIncident teamsIncident = new TeamsIncident();
		if (serverInfoProvider != null) {
			teamsIncident.setBuildNumber(serverInfoProvider.getBuildNumber());
			teamsIncident.setDeployment(serverInfoProvider.getLogicalName());
			teamsIncident.setHost(serverInfoProvider.getHost());
			// The link points at the web console port over https on the reported host.
			teamsIncident.setHostUrl("https://" + serverInfoProvider.getHost() + ":" + serverInfoProvider.getWebConsolePort().get());
			if (serverInfoProvider.getEnvironment() != null)teamsIncident.setEnvironment(serverInfoProvider.getEnvironment().get());
		}
		teamsIncident.setIncidentClassName(incidentClassName);
		teamsIncident.setStackTrace(ContentUtils.getStackTraceString(throwable));
		teamsIncident.setWebHook(teamsWebHook.get());

		teamService.pushSoftwareIssueToTeamsChannel(teamsIncident);

		teamService.stop();
	}

	/**
	 * The functional area is not consulted; a known class name alone counts as an occurrence.
	 */
	@Override
	public boolean incidentOccurred(String incidentClassName, FunctionalArea functionalArea) {
		return incidentOccurred(incidentClassName);
	}

	@Override
	public boolean incidentOccurred(String incidentClassName) {
		// True once a class exists under the resolved name, which needs at least one occurrence
		// that went through the recording path.
		return getIncidentClass(incidentClassName) != null;
	}

	@Override
	public FunctionalArea getFunctionalArea(String name) {
		return areaMap.get(name);
	}

	public Collection<FunctionalArea> getAreas() {
		// A read-only view over the live map, so areas registered later also appear in it.
		return Collections.unmodifiableCollection(areaMap.values());
	}

	/**
	 * Returns an incident class object
	 *
	 * @param incidentClassName the incident class name
	 * @return the incident class
	 */
	public IncidentClass getIncidentClass(final String incidentClassName) {
		return incidentClassMap.get(incidentClassName);
	}

	@Override
	public IncidentInstance awaitIncident(final String incidentClassName) throws InterruptedException {
		// Counted down by a tracked incident of this name.
		final CountDownLatch latch = new CountDownLatch(1);
		// Matches on the class name, because track passes the class object rather than the name
		// the caller used.
		final IncidentListener listener = (incidentClass, incidentInstance) -> {
			if (incidentClassName.equals(incidentClass.getName())) {
				latch.countDown();
			}
		};

		// The listener is installed before the map is checked, so an incident recorded between the
		// check and await still counts the latch down.
		incidentListenerRef.set(listener);

		final IncidentClass incidentClass = getIncidentClass(incidentClassName);
		if (incidentClass != null) {
			incidentListenerRef.set(null);
			return incidentClass.getLastInstance();
		}

		// Blocks without a timeout until a matching incident is recorded.
		latch.await();
		incidentListenerRef.set(null);

		return getIncidentClass(incidentClassName).getLastInstance();
	}

	@Override
	public IncidentInstance awaitIncident(final String incidentClassName, FunctionalArea functionalArea) throws InterruptedException {
		return awaitIncident(incidentClassName);
	}

	/**
	 * True as soon as any enabled class reports that follow-up is needed; false when no classes
	 * exist.
	 */
	public boolean followupRequired() {
		for (IncidentClass incidentClass : getIncidentClasses()) {
			if (incidentClass.enabled() && incidentClass.requiresFollowup()) {
				return true;
			}
		}
		return false;
	}

	public Long getTimeOfOldestWithFollowUpRequired() {

		// Long.MAX_VALUE marks that nothing was found. For example, first instances at 1000 and
		// 500 give 500, and with no qualifying class the method returns null.
		long oldest = Long.MAX_VALUE;

		for (IncidentClass incidentClass : getIncidentClasses()) {
			if (incidentClass.enabled() && incidentClass.requiresFollowup()) {
				final IncidentInstance firstInstance = incidentClass.getFirstInstance();
				// Skips classes that have no first instance recorded.
				if (firstInstance != null) {
					oldest = Math.min(oldest, firstInstance.getTime().getTime());
				}
			}
		}

		return oldest == Long.MAX_VALUE ? null : oldest;
	}

	public Iterable<IncidentClass> getIncidentClasses() {
		// Read-only view of every class created so far, in idMap iteration order.
		return Collections.unmodifiableCollection(idMap.values());
	}

	public IncidentClass getIncidentClassById(Long id) {
		return idMap.get(id);
	}

	public void setIncidentValidator(IncidentValidator incidentValidator) {
		this.incidentValidatorRef.set(incidentValidator);
	}

	public void addIncidentLinkingListener(IncidentLinkingListener incidentTrackerListener) {
		linkingListeners.add(incidentTrackerListener);
	}

	@Override
	public void configChanged() {
		if (resourceProvider != null) {
			final Map<String, Object> issues = new ConcurrentHashMap<String, Object>();
			for (IncidentClass incidentClass : getIncidentClasses()) {
				// Classes with an empty issue are left out of the file.
				if (!incidentClass.getJiraIssue().get().isEmpty()) {
					issues.put(incidentClass.getName(), incidentClass.getJiraIssue().get());
				}
			}
			final String serialized = JSON.serializeObject(issues);
			// The whole file is replaced with the current links; the parent directories are
			// created first so that the first write can succeed.
			Guards.unchecked((CheckedRunnable) () -> {
				getJiraFileLocation().getParentFile().mkdirs();
				Files.write(getJiraFileLocation().toPath(), serialized.getBytes(StandardCharsets.UTF_8));
			});
		}
		// Runs even when there is no resourceProvider, so listeners hear about every change
		// whether or not it was saved.
		linkingListeners.forEach(IncidentLinkingListener::linkingChanged);
	}

	/**
	 * Merges into issueMap, so entries already present under the same keys are overwritten by the
	 * file.
	 */
	public void loadJiras() {
		final File jiraFileLocation = getJiraFileLocation();
		if (jiraFileLocation != null && jiraFileLocation.exists()) {
			Guards.unchecked((CheckedRunnable) () -> {
				byte[] bytes = Files.readAllBytes(jiraFileLocation.toPath());
				final String jiraMap = new String(bytes, StandardCharsets.UTF_8);
				final Map<String, String> parse = JSON.parseMap(jiraMap);
				issueMap.putAll(parse);
			});
		}
	}

	/**
	 * The data file lives under the server/incidents area of the resource provider.
	 */
	private File getJiraFileLocation() {
		return resourceProvider.getDataFile("server", "incidents", "jira.json");
	}

	@Override
	public ConfigState getConfigState() {
		return ConfigState.PERSISTED;
	}

	@Override
	public String getStorage() {
		// A fixed string reported for configuration state, not built from resourceProvider.
		return "data/server/incidents/jira.json";
	}

	public Map<String, IncidentClass> getIncidentClassMap() {
		// Returns the live map, not a copy; changes made through it affect lookups and
		// awaitIncident.
		return incidentClassMap;
	}

	/**
	 * Internal callback for awaitIncident; only one instance is held at a time in
	 * incidentListenerRef.
	 */
	private interface IncidentListener {
		void incidentOccurred(IncidentClass incidentClass, IncidentInstance incidentInstance);
	}
}
