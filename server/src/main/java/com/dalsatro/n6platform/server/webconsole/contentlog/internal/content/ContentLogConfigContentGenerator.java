/*
 * Supplies "server.Logs" content rows for the content logs the factory knows. It returns either
 * the one log named by a "log" parameter, or a list that is filtered, capped and sorted. It also
 * builds the filter form shown for list subscriptions. update and contentForId both turn a
 * ContentLogImpl into a ContentLogConfigContent through getContentLogConfigContent, which looks up
 * the module info from the log's content class. getForm offers the same three parameters that
 * update reads (module, name and max), with the name choices linked to the chosen module.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal.content;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.TimerBasedContentGenerator;
import com.dalsatro.n6platform.server.core.content.form.Form;
import com.dalsatro.n6platform.server.core.content.form.FormField;
import com.dalsatro.n6platform.server.core.content.form.FormFieldOptions;
import com.dalsatro.n6platform.server.core.content.form.FormProvider;
import com.dalsatro.n6platform.server.core.content.form.LinkedSelectFormFieldOptions;
import com.dalsatro.n6platform.server.core.content.form.SelectFormFieldOptions;
import com.dalsatro.n6platform.server.webconsole.contentlog.internal.ContentLogFactoryImpl;
import com.dalsatro.n6platform.server.webconsole.contentlog.internal.ContentLogImpl;
import com.dalsatro.n6platform.util.basic.UnboxUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Singleton
public class ContentLogConfigContentGenerator implements TimerBasedContentGenerator<ContentLogConfigContent, String>,
                                 ContentForIdProvider<ContentLogConfigContent, String>, FormProvider<ContentLogConfigContent, Integer> {

   public static final String MAX_PARAMETER = "max";
   private static final String MODULE = "module";

   private final ContentLogFactoryImpl contentLogFactory;
   private final ModuleInfoProvider moduleInfoProvider;

   /**
    * @param contentLogFactory
    * @param contentRegistry
    * @param moduleInfoProvider
    */
   @Inject
   public ContentLogConfigContentGenerator(ContentLogFactoryImpl contentLogFactory, ContentRegistry contentRegistry,
                    ModuleInfoProvider moduleInfoProvider) {

      this.contentLogFactory = contentLogFactory;
      this.moduleInfoProvider = moduleInfoProvider;
      // Registers itself while still constructing. As a Guice singleton it is created once per
      // injector, so the registry receives this generator once.
      contentRegistry.register(this);
   }
   
   @Override
   public Class<ContentLogConfigContent> getContentClass() {

      return ContentLogConfigContent.class;
   }

   /**
    * @see com.dalsatro.n6platform.server.core.content.TimerBasedContentGenerator#update(com.dalsatro.n6platform.server.core.content.SubscriptionContext)
    */
   @Override
   public void update(SubscriptionContext<ContentLogConfigContent, String> subscriptionContext) {

      String log = subscriptionContext.getParameter("log", String.class);
      // A "log" parameter selects one log by name and skips every filter. If the factory has no
      // such log, contentForId yields null and that value is what gets raised.
      if (log != null) {
         subscriptionContext.raiseUpdate(contentForId(log));
      } else {
         String module = subscriptionContext.getParameter(MODULE, String.class);
         String name = subscriptionContext.getParameter("name", String.class);
         // When the max parameter is absent, the fallback of Integer.MAX_VALUE is passed in, so
         // the list is effectively uncapped, while the form suggests 50.
         int maxResults = UnboxUtils.unbox(subscriptionContext.getParameter(MAX_PARAMETER, Integer.class), Integer.MAX_VALUE);

         Iterator<ContentLogImpl<?>> iterator = contentLogFactory.getContentLogs().iterator();
         int count = 0;

         List<ContentLogConfigContent> logs = new ArrayList<>();

         // The cap counts matches, not logs scanned, and the scan stops once maxResults rows are
         // collected. Because the cut happens before sorting, which logs survive depends on the
         // factory's iteration order. For example, with max 2 and three matching logs, the first
         // two met are kept, and only those two are sorted.
         while (iterator.hasNext() && count < maxResults) {
            ContentLogImpl<?> log2 = iterator.next();

            // The name filter is a case-sensitive substring test on the log name, while the module
            // filter below needs an exact match on the module name.
            if (name == null || log2.getName().contains(name)) {
               if (module == null || moduleInfoProvider.getModuleInfo(log2.getContentClass()).getName().equals(module)) {
                  logs.add(getContentLogConfigContent(log2));
                  count++;
               }
            }
         }

         // Rows are ordered by module, using ModuleInfo's natural order, then by log name via
         // getId, and each row is then raised one by one.
         logs.stream().sorted(Comparator.comparing((ContentLogConfigContent c) -> c.getModule()).thenComparing(ContentLogConfigContent::getId))
                          .forEach(subscriptionContext::raiseUpdate);

      }
   }

   /**
    * @see com.dalsatro.n6platform.server.core.content.ContentForIdProvider#contentForId(java.lang.Object)
    */
   @Override
   public ContentLogConfigContent contentForId(String contentId) {

      ContentLogImpl<?> contentLog = contentLogFactory.getContentLog(contentId);
      return getContentLogConfigContent(contentLog);
   }

   /**
    * @param contentLog
    * @return
    */
   private ContentLogConfigContent getContentLogConfigContent(ContentLogImpl<?> contentLog) {

      return contentLog == null ? null : new ContentLogConfigContent(contentLog, moduleInfoProvider.getModuleInfo(contentLog.getContentClass()));
   }

   /**
    * @see com.dalsatro.n6platform.server.core.content.form.FormProvider#getForm(com.dalsatro.n6platform.server.core.content.SubscriptionContext)
    */
   @Override
   public Form getForm(SubscriptionContext<ContentLogConfigContent, Integer> subscriptionContext) {

      // Subscriptions for a single log get no form, matching update, where the "log" parameter
      // skips all filtering.
      if (subscriptionContext.getParameter("log", String.class) != null) {
         return null;
      }

      List<String> modules = moduleInfoProvider.getModuleInfoList().stream().map(ModuleInfo::getName).collect(Collectors.toList());
      List<String> logs = contentLogFactory.getContentLogs().stream().map(ContentLogImpl::getName).collect(Collectors.toList());

      Map<String, List<String>> map = new HashMap<>();
      for (ContentLogImpl<?> contentLog : contentLogFactory.getContentLogs()) {
         String module = moduleInfoProvider.getModuleInfo(contentLog.getContentClass()).getName();
         // Groups log names under their module name. keyField(MODULE) ties the linked name field
         // to the module field, so it offers only the logs of the chosen module.
         List<String> logList = map.computeIfAbsent(module, k -> new ArrayList<>());
         logList.add(contentLog.getName());
      }

      Collections.sort(logs);
      List<FormField> formFields = Arrays.asList(new FormField[] {
                      new SelectFormFieldOptions.Builder().name(MODULE).caption("module").list().items(modules)
                                      .placeHolder("All modules").formField(),
                      new LinkedSelectFormFieldOptions.Builder().name("name").caption("name").combo()
                                      .items(map).keyField(MODULE).formField(),
                      new FormFieldOptions.Builder<>().name(MAX_PARAMETER).caption("Max results").number().defaultValue(Integer.valueOf(50))
                                      .formField()});
      return new Form(formFields, 0, false);
   }

}
