/*
 * Registry that adapts each kind of content generator to GenericContentGenerator, builds its
 * metadata and indexes generator and metadata by content type, with operation invokers indexed by
 * name. Registration also adds a page element and, unless hidden, a menu page, and checks each
 * toolbar button against a registered operation. Subscribe, refresh and unsubscribe are routed by
 * content type to the stored generator. invoke looks up an invoker by name, authenticates first
 * when it requires a password, and maps its failures to platform exceptions.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.auth.AuthRequest;
import com.dalsatro.n6platform.server.core.auth.AuthResult;
import com.dalsatro.n6platform.server.core.auth.Authenticator;
import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.ParameterizedSnapshotContentGenerator;
import com.dalsatro.n6platform.server.core.content.SnapshotContentGenerator;
import com.dalsatro.n6platform.server.core.content.StatelessContentGenerator;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.TimerBasedContentGenerator;
import com.dalsatro.n6platform.server.core.content.form.Form;
import com.dalsatro.n6platform.server.core.exceptions.BaseN6Exception;
import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;
import com.dalsatro.n6platform.server.core.incidents.internal.WebConsoleProvider;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.server.webconsole.elements.internal.DisplayType;
import com.dalsatro.n6platform.server.webconsole.elements.internal.PageElement;
import com.dalsatro.n6platform.server.webconsole.elements.internal.WebPageRegistry;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

@Singleton
public class ContentRegistryImpl implements ContentRegistry, ContentRequestHandler
{
    /**
     * Keyed by the content type taken from metadata; registering a second generator with the same
     * type replaces the first.
     */
    private final ConcurrentMap<String, GenericContentGenerator<?, ?>> generatorMap = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, ContentMetaData<?, ?>> contentTypeToMetaData = new ConcurrentHashMap<>();
    /**
     * Keyed by invoker name; the toolbar check looks names up as contentType.operationName.
     */
    private final ConcurrentMap<String, Invoker> invokerMap = new ConcurrentHashMap<>();
    private final JobScheduler jobScheduler;
    private final ModuleConfiguration moduleConfiguration;
    private final WebConsoleProvider webConsoleProvider;
    private final WebPageRegistry webPageRegistry;
    private final Provider<Authenticator> authenticatorProvider;
    /**
     * One four-second period shared by every timer-based and snapshot wrapper this registry
     * creates.
     */
    private final DurationConfig timerUpdatePeriod = new DurationConfig(4, TimeUnit.SECONDS);
    /**
     * Set after construction and called by invoke after each successful password-protected
     * operation.
     */
    private ContentRegistryEventListener contentRegistryEventListener;

    @Inject
    public ContentRegistryImpl(JobScheduler jobScheduler, ModuleConfiguration moduleConfiguration,
                               WebConsoleProvider webConsoleProvider, WebPageRegistry webPageRegistry,
                               Provider<Authenticator> authenticatorProvider)
    {
        this.jobScheduler = jobScheduler;
        this.moduleConfiguration = moduleConfiguration;
        this.webConsoleProvider = webConsoleProvider;
        this.webPageRegistry = webPageRegistry;
        this.authenticatorProvider = authenticatorProvider;
    }

    public void setContentRegistryEventListener(ContentRegistryEventListener contentRegistryEventListener)
    {
        this.contentRegistryEventListener = contentRegistryEventListener;
    }

    /**
     * Each single-argument overload delegates to its two-argument form with a null override.
     */
    public <T, U> void register(StatelessContentGenerator<T, U> statelessContentGenerator)
    {
        register(statelessContentGenerator, (ContentMetaDataOverride) null);
    }

    public <T, U> void register(StatelessContentGenerator<T, U> statelessContentGenerator, ContentMetaDataOverride contentMetaDataOverride)
    {
        register(new StatelessContentGeneratorWrapper<>(statelessContentGenerator), contentMetaDataOverride, DisplayType.Grid);
    }

    public <T, U> void register(TimerBasedContentGenerator<T, U> timerBasedContentGenerator)
    {
        register(timerBasedContentGenerator, (ContentMetaDataOverride) null);
    }

    public <T, U> void register(TimerBasedContentGenerator<T, U> timerBasedContentGenerator, ContentMetaDataOverride contentMetaDataOverride)
    {
        // The timer wrapper, unlike the stateless one, gets the job scheduler, the shared period
        // and the WebConsoleProvider.
        register(new TimerBasedContentGeneratorWrapper<>(timerBasedContentGenerator, jobScheduler, timerUpdatePeriod, webConsoleProvider), contentMetaDataOverride, DisplayType.Grid);
    }

    public <T, U> void register(final SnapshotContentGenerator<T, U> snapshotContentGenerator)
    {
        register(snapshotContentGenerator, (ContentMetaDataOverride) null);
    }

    public <T, U> void register(final SnapshotContentGenerator<T, U> snapshotContentGenerator, ContentMetaDataOverride contentMetaDataOverride)
    {
        // Adapts a plain snapshot generator to the parameterized interface by ignoring the
        // subscription context, so both snapshot kinds share one wrapper class.
        ParameterizedSnapshotContentGenerator<T, U> parameterizedSnapshotContentGenerator = new ParameterizedSnapshotContentGenerator<T, U>()
        {
            @Override
            public Class<T> getContentClass()
            {
                return snapshotContentGenerator.getContentClass();
            }

            @Override
            public Collection<T> nextSnapshot(SubscriptionContext<T, U> subscriptionContext)
            {
                return snapshotContentGenerator.nextSnapshot();
            }
        };
        ParameterizedSnapshotContentGeneratorWrapper<T, U> snapshotContentGeneratorWrapper;
        snapshotContentGeneratorWrapper = new ParameterizedSnapshotContentGeneratorWrapper<>(
                parameterizedSnapshotContentGenerator, snapshotContentGenerator,
                jobScheduler, timerUpdatePeriod, webConsoleProvider);
        // The snapshot wrapper receives its metadata only after registerInternal has built it and
        // stored it in the maps.
        snapshotContentGeneratorWrapper.setContentMetaData(registerInternal(snapshotContentGeneratorWrapper, contentMetaDataOverride, DisplayType.Grid));
    }

    public <T, U> void register(ParameterizedSnapshotContentGenerator<T, U> snapshotContentGenerator)
    {
        register(snapshotContentGenerator, (ContentMetaDataOverride) null);
    }

    public <T, U> void register(ParameterizedSnapshotContentGenerator<T, U> snapshotContentGenerator, ContentMetaDataOverride contentMetaDataOverride)
    {
        ParameterizedSnapshotContentGeneratorWrapper<T, U> snapshotContentGeneratorWrapper;
        snapshotContentGeneratorWrapper = new ParameterizedSnapshotContentGeneratorWrapper<>(snapshotContentGenerator, snapshotContentGenerator, jobScheduler, timerUpdatePeriod, webConsoleProvider);
        snapshotContentGeneratorWrapper.setContentMetaData(registerInternal(snapshotContentGeneratorWrapper, contentMetaDataOverride, DisplayType.Grid));
    }

    public <T, U> void register(GenericContentGenerator<T, U> genericContentGenerator, ContentMetaDataOverride contentMetaDataOverride, DisplayType displayType)
    {
        registerInternal(genericContentGenerator, contentMetaDataOverride, displayType);
    }

    /**
     * Builds metadata for the wrapped generator, validates it, and stores the generator, metadata
     * and invokers. It then registers the web page entries and resolves toolbar buttons, and
     * returns the metadata so the snapshot overloads can hand it to their wrappers.
     */
    public <T, U> ContentMetaData<T, U> registerInternal(GenericContentGenerator<T, U> genericContentGenerator,
                                                         ContentMetaDataOverride contentMetaDataOverride,
                                                         DisplayType displayType)
    {
        // The provider is created first because createContentMetaData needs it to build invokers,
        // but its id type can only be set once the metadata exists.
        ContentInvokerInstanceProvider<T, U> invokerInstanceProvider = new ContentInvokerInstanceProvider<>(genericContentGenerator);
        ContentMetaData<T, U> contentMetaData = genericContentGenerator.createContentMetaData(contentMetaDataOverride, invokerInstanceProvider, moduleConfiguration);
        // Operations fetch their target through contentForId. A generator whose metadata defines
        // invokers but lacks that support fails startup here, before anything is stored.
        if (!contentMetaData.getInvokers().isEmpty() && !genericContentGenerator.supportsContentForIdProvider())
        {
            throw new IncorrectContentDefinition("Content generator '" + genericContentGenerator.getUnderlyingContentGenerator().getClass().getSimpleName() + "' must implement contentForIdProvider to allow operation definition or fields of type config.");
        }
        invokerInstanceProvider.setContentIdType(contentMetaData.getContentIdType());
        generatorMap.put(contentMetaData.getContentType(), genericContentGenerator);
        contentTypeToMetaData.put(contentMetaData.getContentType(), contentMetaData);
        for (Invoker invoker : contentMetaData.getInvokers())
        {
            invokerMap.put(invoker.getName(), invoker);
        }
        // The page element is registered even when the content is hidden from the menu.
        PageElement pageElement = new PageElement(contentMetaData.getContentType(), displayType);
        webPageRegistry.registerElement(pageElement);
        if (!contentMetaData.hideFromMenu())
        {
            // The menu page lists this content's element first, followed by the supplement content
            // types in declared order.
            List<String> elements = new ArrayList<>();
            elements.add(pageElement.getId());
            elements.addAll(Arrays.asList(contentMetaData.getSupplementContentTypes()));
            webPageRegistry.registerPage(contentMetaData.getContentClass(), contentMetaData.getContentType(),
                    contentMetaData.getCategory(), contentMetaData.getMenuText(), elements,
                    contentMetaData.getMenuPath(), contentMetaData.menuDefault());
        }
        if (contentMetaData.getToolbarButtons().length > 0)
        {
            // Scanning the underlying generator under its content type adds operations that are
            // not yet in invokerMap, so the lookups below can find them.
            registerOperationContainer(genericContentGenerator.getUnderlyingContentGenerator(), contentMetaData.getContentType());
            for (String toolbarButton : contentMetaData.getToolbarButtons())
            {
                String invokerName = toolbarButton;
                // Only the text before the first colon names the operation. With content type
                // "Orders", the button "restart:Restart now" looks up "Orders.restart", while the
                // full string is passed on to the metadata.
                int index = toolbarButton.indexOf(':');
                if (index != -1)
                {
                    invokerName = toolbarButton.substring(0, index);
                }
                Invoker invoker = invokerMap.get(contentMetaData.getContentType() + "." + invokerName);
                if (invoker == null)
                {
                    throw new IncorrectContentDefinition("Content generator '" + genericContentGenerator.getUnderlyingContentGenerator().getClass().getSimpleName() + "' must implement @Operation annotated method \"" + toolbarButton + "\" to implement toolbar button.");
                }
                // The button takes on the operation's password requirement and access roles.
                contentMetaData.addToolbarButtonDetails(toolbarButton, invoker.requiresPassword(), invoker.getAccessRoles());
            }
        }
        return contentMetaData;
    }

    /**
     * putIfAbsent keeps the first invoker registered under a name, so a scan never replaces an
     * operation that is already known.
     */
    public void registerOperationContainer(Object container, String operationPackage)
    {
        OperationScanner operationScanner = new OperationScanner();
        operationScanner.scanObject(container, operationPackage, invokerMap::putIfAbsent);
    }

    public <T, U> void subscribe(ProviderSubscriptionContext<T, U> subscriptionContext)
    {
        // Unknown content types fail the subscription with ContentApiException, while refresh and
        // unsubscribe ignore them.
        GenericContentGenerator genericContentGenerator = generatorMap.get(subscriptionContext.getContentType());
        if (genericContentGenerator == null)
        {
            throw new ContentApiException("Content type not found", "contentType", subscriptionContext.getContentType());
        }
        // The form is fetched before branching because both the form-only path and the metadata
        // path use it.
        Form form = genericContentGenerator.getForm(subscriptionContext);
        // A form-only request raises the form metadata, even when the form is null, and never
        // subscribes to content.
        if (subscriptionContext.isRequestFormDataOnly())
        {
            subscriptionContext.raiseFormMetaData(form);
        }
        else
        {
            if (subscriptionContext.isRequestMetadata())
            {
                if (form != null)
                {
                    subscriptionContext.raiseFormMetaData(form);
                }
                ContentMetaData<T, U> contentMetaData = (ContentMetaData<T, U>) contentTypeToMetaData.get(subscriptionContext.getContentType());
                subscriptionContext.raiseMetaData(contentMetaData);
                // Content with a form stops after sending metadata, so data is streamed only when
                // no form exists or metadata was not requested.
                if (form != null)
                {
                    return;
                }
            }
            genericContentGenerator.subscribe(subscriptionContext);
        }
    }

    public <T, U> void refresh(ProviderSubscriptionContext<T, U> subscriptionContext)
    {
        GenericContentGenerator genericContentGenerator = generatorMap.get(subscriptionContext.getContentType());
        if (genericContentGenerator != null)
        {
            genericContentGenerator.refresh(subscriptionContext);
        }
    }

    public <T, U> void unsubscribe(ProviderSubscriptionContext<T, U> subscriptionContext)
    {
        GenericContentGenerator genericContentGenerator = generatorMap.get(subscriptionContext.getContentType());
        if (genericContentGenerator != null)
        {
            genericContentGenerator.unsubscribe(subscriptionContext);
        }
    }

    public <T, U> ContentMetaData<T, U> getContentMetaData(String contentType)
    {
        // Returns null for an unregistered type; the cast is unchecked, so the caller's T and U
        // must match the registered generator.
        return (ContentMetaData<T, U>) contentTypeToMetaData.get(contentType);
    }

    public Object invoke(InvocationContext invocationContext)
    {
        String name = invocationContext.getOperationName();
        // Names are full invoker names, as stored by registration and operation scans.
        Invoker invoker = invokerMap.get(name);
        if (invoker != null)
        {
            if(invoker.requiresPassword()) {
                // The invoker's access roles are passed along with the credentials and remote
                // host, and the action is named "Operation:" plus the operation name.
                AuthRequest authRequest = new AuthRequest(invocationContext.getUserName(), invocationContext.getPassword(), invocationContext.getAccessToken(), null, null, invoker.getAccessRoles())
                        .setRemoteHost(invocationContext.getRemoteHost())
                        .setActionName("Operation:" + name);
                AuthResult authenticate = authenticatorProvider.get().authenticate(authRequest);
                // A null result from the authenticator is treated as a failed authentication.
                authenticate = authenticate == null ? AuthResult.failed() : authenticate;
                if(!authenticate.isAuthorized()) {
                    throw new ContentApiException(authenticate.getReason(), null, null);
                }
                // The operation and the listener then see the name the authenticator returned
                // rather than the one the request supplied.
                invocationContext.setUsername(authenticate.getUsername());
            }
            Object result;
            try
            {
                result = invoker.invoke(invocationContext);
            }
            catch (Throwable e)
            {
                // A ContentApiException is rethrown unchanged. Any other failure gets a message of
                // the form "Error invoking operation 'name': " followed by the incident class of a
                // BaseN6Exception, or else the error's message.
                BaseN6Exception exception = ExceptionUtils.getException(e, ContentApiException.class);
                if(exception == null) {
                    exception = ExceptionUtils.getException(e, BaseN6Exception.class);
                    String message = "Error invoking operation '" + name + "': ";
                    if (exception == null) {
                        // With no cause, the thrown error's own message is used; a null message
                        // ends up as the text "null".
                        Throwable cause = e.getCause() == null ? e : e.getCause();
                        message += cause.getMessage();
                    } else {
                        message += exception.getIncidentClass();
                    }

                    // An InvalidUserInput is rethrown as a new InvalidUserInput carrying the built
                    // message and no target member or config. Everything else is wrapped in a
                    // RuntimeException with the original as cause.
                    InvalidUserInput invalidUserInput = ExceptionUtils.getException(e, InvalidUserInput.class);
                    if(invalidUserInput != null) {
                        //TODO how to pass targetMember and targetConfig
                        throw new InvalidUserInput(message, (String)null, (String)null);
                    }

                    throw new RuntimeException(message, e);
                }
                throw exception;
            }
            // The listener hears only about password-protected invocations that returned normally;
            // failed or unprotected ones never reach it.
            if(invoker.requiresPassword())
            {
                contentRegistryEventListener.onInvocation(invocationContext);
            }
            return result;
        }
        else
        {
            // An unregistered name fails with ContentApiException naming the operation.
            throw new ContentApiException("Unknown operation", "Operation", name);
        }
    }

    public Collection<String> getContentTypes()
    {
        // A read-only view over the live key set, so types registered later also appear.
        return Collections.unmodifiableCollection(contentTypeToMetaData.keySet());
    }

    /**
     * Resolves the object an operation runs on by converting the context's content id to the
     * registered id type and asking the generator for that content. contentIdType stays null until
     * registerInternal sets it, so instances can only be resolved after registration completes.
     */
    public static class ContentInvokerInstanceProvider<T, U> implements InvokerInstanceProvider<T>
    {
        private final GenericContentGenerator<T, U> genericContentGenerator;
        private Class<?> contentIdType;

        public ContentInvokerInstanceProvider(GenericContentGenerator<T, U> genericContentGenerator)
        {
            this.genericContentGenerator = genericContentGenerator;
        }

        public void setContentIdType(Class<?> contentIdType)
        {
            this.contentIdType = contentIdType;
        }

        public T getInstance(InvocationContext invocationContext)
        {
            U contentId = (U) invocationContext.getContentId(contentIdType);
            return genericContentGenerator.contentForId(contentId);
        }
    }

}
