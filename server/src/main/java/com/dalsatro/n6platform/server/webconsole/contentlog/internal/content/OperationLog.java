/*
 * Records each invocation reported by the content registry, and each application startup, into an
 * OperationLogEvent content log, flushing after every entry. It also reads the startup entries
 * back as a restart history. The constructor registers for the startup-ready event, creates the
 * log, applies and tracks the retention setting, and installs this object as the registry's
 * invocation listener. startupReady writes a "parameters" map whose "version", "buildNumber" and
 * "startupTime:Duration" keys getRestarts later parses out of each entry's JSON body, so those key
 * names must match in both methods.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal.content;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.exceptions.Icon;
import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;
import com.dalsatro.n6platform.server.core.lifecycle.internal.LifeCycleManagerImpl;
import com.dalsatro.n6platform.server.core.lifecycle.internal.StartupReadyListener;
import com.dalsatro.n6platform.server.webconsole.contentlog.internal.ContentLogImpl;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentRegistryEventListener;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentRegistryImpl;
import com.dalsatro.n6platform.server.webconsole.provider.internal.InvocationContext;
import com.dalsatro.n6platform.util.json.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handles logging of operations based on invocation events.
 * 
 * During startup a message is logged to the content log so that
 * it is possible to obtain from the content log the restart history of the application
 * using {@link RestartHistoryProvider} and the method get restarts.
 */
@Singleton
public class OperationLog implements ContentRegistryEventListener, StartupReadyListener, RestartHistoryProvider {
   
   private static final int MAX_RESTART_HISTORY = 100; // Retrieval of the restart history stops once more startups than this are collected
   private final ContentLog<OperationLogEvent> operationLogEvent;
   private final ModuleInfoProvider moduleInfoProvider;
   private final LifeCycleManagerImpl lifeCycleManager; 
   /**
    * @param contentLogFactory
    * @param contentRegistry
    * @param moduleInfoProvider
    * @param operationLogRetention
    * @param lifeCycleManager
    */
   @Inject
   public OperationLog(ContentLogFactory contentLogFactory, ContentRegistry contentRegistry, ModuleInfoProvider moduleInfoProvider, 
                    LifeCycleManagerImpl lifeCycleManager, @ModuleProperty("Server.webconsole.operationLog.retention") 
                    DurationConfig operationLogRetention) {

      this.moduleInfoProvider = moduleInfoProvider;
      this.lifeCycleManager = lifeCycleManager;
      this.lifeCycleManager.addStartupReadyListener(this);
      this.operationLogEvent = contentLogFactory.create(OperationLogEvent.class, true);
      // The retention is set once here from the config's current value, and the listener below
      // keeps it in step with later changes.
      this.operationLogEvent.setRetention(operationLogRetention.getMilliseconds());
      
      operationLogRetention.addValidator(milliSeconds -> {
            // Values under seven days (7 × 86,400,000 = 604,800,000 ms) are rejected with
            // InvalidUserInput. A value of exactly seven days passes.
            if (milliSeconds < TimeUnit.DAYS.toMillis(7)) {
               throw new InvalidUserInput("For security reasons, retention of the operations log must be minimum 7 days week", null, null);
            }
         });
      
      // The cast after this line requires the injected registry to be a ContentRegistryImpl, since
      // only that type offers setContentRegistryEventListener.
      operationLogRetention.addListener(() -> operationLogEvent.setRetention(operationLogRetention.getMilliseconds()));
      ((ContentRegistryImpl)contentRegistry).setContentRegistryEventListener(this);
   }
   
   /**
    * Handles logging of user invocations.
    * 
    * @see com.dalsatro.n6platform.server.webconsole.provider.internal.ContentRegistryEventListener#onInvocation(com.dalsatro.n6platform.server.webconsole.provider.internal.InvocationContext)
    */
   @Override
   public void onInvocation(InvocationContext invocationContext) {

     // Logging and flushing happen per invocation, so every operation costs one flush call.
     operationLogEvent.log(new OperationLogEvent(invocationContext));
     operationLogEvent.flush();
   }

   /**
    * Handles logging of startup messages.
    * 
    * @see com.dalsatro.n6platform.server.core.lifecycle.internal.StartupReadyListener#startupReady()
    */
   @Override
   public void startupReady() {
   
      ModuleInfo primaryModule = moduleInfoProvider.getPrimaryModule();
      HashMap<String, Object> map = new HashMap<>();
      map.put("version", primaryModule.getVersion());
      map.put("buildNumber", primaryModule.getBuildNumber());
      map.put("vcsNumber", primaryModule.getBuildVcsNumber());
      map.put("startupTime:Duration", lifeCycleManager.getStartupTime());
      // The JVM's user.name property is used as the account. When that property is unset, the
      // account is "system".
      String userName = System.getProperty("user.name");
      userName = userName == null ? "system" : userName;

      // Startup entries carry an empty name and no remote host. The icon's "Startup" text is the
      // same string that getRestarts passes to retrieve.
      operationLogEvent.log(new OperationLogEvent("", null, new Icon("Startup", "/server/images/startup.png", "Application Startup"), map, userName));
      operationLogEvent.flush();
   }

   /**
    *  Returns application restart history, containing application startups in the given interval
    * 
    * @param start retrieval interval start time
    * @param end retrieval interval end time
    * @return
    */
   @SuppressWarnings("unchecked")
   @Override
   public List<Restart> getRestarts(long start, long end) {

      List<Restart> restart = new ArrayList<>();
      
      ((ContentLogImpl<OperationLogEvent>) operationLogEvent).retrieve(start, end, (line, time, body, filter) -> {
         // Each entry body is JSON. Its "parameters" object is the map built in startupReady, and
         // the duration comes back under the "startupTime:Duration" key.
         @SuppressWarnings("rawtypes")
         Map parameters = (Map)((Map) JSON.parse(body)).get("parameters");
         restart.add(new Restart(time, (String) parameters.get("version"), (String)parameters.get("buildNumber"), (Long)parameters.get("startupTime:Duration")));
         // The callback returns true once the list passes MAX_RESTART_HISTORY, which happens when
         // the 101st restart is added.
         return restart.size() > MAX_RESTART_HISTORY;
      }, "Startup", true);
      
      return restart;
   }
}
