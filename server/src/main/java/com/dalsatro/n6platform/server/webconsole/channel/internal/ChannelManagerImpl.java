/*
 * Keeps every open web console channel in one concurrent map keyed by channel id and routes
 * subscribe, refresh, unsubscribe and poll calls to the matching ContentChannel. Each create path
 * authenticates first, then builds a ContentChannelImpl, deletes any channel it displaces under
 * the same id, and notifies listeners. A job scheduled in the constructor deletes channels that
 * have been idle too long. delete uses a conditional remove, so the job and explicit callers
 * delete each channel at most once.
 */
package com.dalsatro.n6platform.server.webconsole.channel.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.auth.AuthPermission;
import com.dalsatro.n6platform.server.core.auth.AuthRequest;
import com.dalsatro.n6platform.server.core.auth.AuthResult;
import com.dalsatro.n6platform.server.core.auth.Authenticator;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.internal.WebConsoleProvider;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobResults;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentApiException;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentMetaData;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentRequestHandler;
import com.dalsatro.n6platform.server.webconsole.provider.internal.InvalidChannelIdException;

import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * There will be only one instance of a {@link ChannelManagerImpl}.
 */
@Singleton
public class ChannelManagerImpl implements ChannelManager {
    private static final String LOGIN = "Login";
    /**
     * Shared by request threads, the cleanup job and the content generator. In this class entries
     * are removed only by delete's conditional remove, and createChannel can replace an entry
     * through put.
     */
    private final ConcurrentMap<String,ContentChannel> channelMap = new ConcurrentHashMap<>();
    private final ContentRequestHandler contentRequestHandler;
    private final IntegerConfig maxEventsInPollInRequest;
    private final IntegerConfig maxEventsInChannel;
    /**
     * Copy-on-write so that listeners can be added while another thread is notifying them; each
     * loop sees the list as it was when the loop began.
     */
    private final CopyOnWriteArrayList<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final Provider<Authenticator> authenticatorProvider;

    @Inject
    public ChannelManagerImpl(final ContentRequestHandler contentRequestHandler, final JobScheduler jobScheduler,
            final WebConsoleProvider webConsoleProvider, final Provider<Authenticator> authenticatorProvider,
            @ModuleProperty("Server.webconsole.channel.maxChannelIdleTime") final DurationConfig maxChannelIdleTime,
            @ModuleProperty("Server.webconsole.channel.maxEventsInPollInRequest") final IntegerConfig maxEventsInPollInRequest,
            @ModuleProperty("Server.webconsole.channel.maxEventsInChannel") final IntegerConfig maxEventsInChannel) {
        this.contentRequestHandler = contentRequestHandler;
        this.maxEventsInPollInRequest = maxEventsInPollInRequest;
        this.maxEventsInChannel = maxEventsInChannel;
        this.authenticatorProvider = authenticatorProvider;

        jobScheduler.scheduleAtFixedRate(
            new ChannelIdleCleanupJob(maxChannelIdleTime, webConsoleProvider),
            0L,
            maxChannelIdleTime,
            null,
            new BooleanConfig(true)
        );
    }

    @Override
    public Channel createChannel(final String remoteHost, final String username, final String password) {
        final AuthRequest authRequest = AuthRequest.fromUsernamePassword(username, password, "WC_VIEW", "WC_OPERATOR")
            .setActionName(LOGIN)
            .setRemoteHost(remoteHost);

        // A random UUID makes it practically impossible to collide with an existing id, so unlike
        // the token-based paths this one does not replace an existing channel.
        final String channelId = UUID.randomUUID().toString();
        final AuthResult authResult = authenticate(authRequest);

        return createChannel(authRequest, authResult, channelId);
    }

    @Override
    public Channel createChannel(final String remoteHost, final String accessToken) {
        final AuthRequest authRequest = AuthRequest.fromAccessToken(accessToken, "WC_VIEW", "WC_OPERATOR")
            .setActionName(LOGIN)
            .setRemoteHost(remoteHost);
        final AuthResult authResult = authenticate(authRequest);

        // The access token itself becomes the channel id, so logging in again with the same token
        // replaces the earlier channel, which is deleted and reported to listeners.
        return createChannel(authRequest, authResult, accessToken);
    }

    @Override
    public Channel createChannelWithAuthorizationCode(final String remoteHost, final String authCode, final String redirectUri) {
        final AuthRequest authRequest = AuthRequest.fromAuthorizationCode(authCode, redirectUri, "WC_VIEW", "WC_OPERATOR")
            .setActionName(LOGIN)
            .setRemoteHost(remoteHost);
        final AuthResult authResult = authenticate(authRequest);

        // Here the id is the access token that the authenticator returned for the authorization
        // code. It is read only after authenticate has confirmed success, so a failed exchange
        // throws before it is used.
        return createChannel(authRequest, authResult, authResult.getAccessToken());
    }

    /**
     * Registers the new channel before telling listeners, so a listener can already look it up.
     * Any channel previously under the same id is deleted first, so listeners receive
     * channelDelete and then channelCreated for that id.
     */
    private Channel createChannel(final AuthRequest authRequest, final AuthResult authResult, final String channelId) {
        final Set<AuthPermission> authPermissions = authResult.getAssignedAutPermissions();
        final String username = authResult.getUsername();

        final String remoteHost = authRequest.getRemoteHost();
        final ContentChannel contentChannel = new ContentChannelImpl(contentRequestHandler, maxEventsInChannel, remoteHost);
        // put returns the displaced channel atomically, so when two logins use the same id the
        // later call deletes the earlier call's channel and neither is left orphaned.
        final ContentChannel previousChannel = channelMap.put(channelId, contentChannel);
        if (previousChannel != null) {
            deleteAndInform(channelId, previousChannel);
        }

        for (final ChannelListener channelListener: listeners) {
            channelListener.channelCreated(channelId, contentChannel);
        }

        return new Channel(channelId, authPermissions, username);
    }

    /**
     * The authenticator is fetched from the provider on every call. A null result counts as
     * AuthResult.failed(), and any unauthorized result throws ContentApiException carrying the
     * reason, so no channel is created.
     */
    private AuthResult authenticate(final AuthRequest authRequest) {
        AuthResult authResult = authenticatorProvider.get().authenticate(authRequest);
        authResult = authResult == null ? AuthResult.failed() : authResult;

        if (!authResult.isAuthorized()) {
            throw new ContentApiException(authResult.getReason(), null, null);
        }
        return authResult;
    }

    @Override
    public void addListener(final ChannelListener listener) {
        listeners.add(listener);
    }

    /**
     * Throws InvalidChannelIdException for a null id or an id not in the map, so every per-channel
     * operation below fails the same way on an unknown or already deleted channel.
     */
    public ContentChannel getChannel(final String channelId) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException for a
        // null key.
        final ContentChannel contentChannel = channelId == null ? null : channelMap.get(channelId);
        if (contentChannel == null) {
            throw new InvalidChannelIdException(channelId);
        }
        return contentChannel;
    }

    @Override
    public List<Event> subscribe(final String channelId, final ContentChannelSubscription contentChannelSubscription) {
        final ContentChannel channel = getChannel(channelId);
        return channel.subscribe(contentChannelSubscription);
    }

    /**
     * Serves a subscription without a channel: events offered during
     * contentRequestHandler.subscribe go into a synchronized list. The finally block sets the
     * shutdown flag even if subscribe throws, so the handler reports shut down once this call
     * ends, and the collected list is returned.
     */
    @Override
    public List<Event> subscribe(final ContentChannelSubscription contentChannelSubscription) {
        final ContentMetaData<?, ?> contentMetaData = contentRequestHandler.getContentMetaData(contentChannelSubscription.getContentType());
        final List<Event> results = Collections.synchronizedList(new ArrayList<>());
        final AtomicBoolean shutDown = new AtomicBoolean(false);

        try {
            contentRequestHandler.subscribe(new ContentChannelSubscriptionContext<>(contentMetaData, contentChannelSubscription, new ArrayBasedEventHandler(results, shutDown)));
        }
        finally {
            shutDown.set(true);
        }
        return results;
    }

    @Override
    public void refresh(final String channelId, final String subscriptionId) {
        final ContentChannel channel = getChannel(channelId);

        channel.refresh(subscriptionId);
    }

    @Override
    public void unsubscribe(final String channelId, final String subscriptionId) {
        final ContentChannel channel = getChannel(channelId);
        channel.unsubscribe(subscriptionId);
    }

    @Override
    public List<Event> poll(final String channelId, final DurationConfig wait) throws InterruptedException {
        final ContentChannel channel = getChannel(channelId);
        return channel.poll(wait, maxEventsInPollInRequest);
    }

    /**
     * A null or unknown id is ignored here, whereas the other per-channel operations throw
     * InvalidChannelIdException for it.
     */
    @Override
    public void delete(final String channelId) {
        if (channelId != null) {
            final ContentChannel channel = channelMap.get(channelId);

            if (channel != null) {
                // Immediately remove from map, so that any calls in process that access the same channel
                // will not see it later. Only the caller that removes it goes on to delete it.
                if (!channelMap.remove(channelId, channel)) {
                    // Another caller or the cleanup job has already removed this channel, or
                    // createChannel has replaced it, and that caller deletes it.
                    return;
                }

                deleteAndInform(channelId, channel);
            }
        }
    }

    /**
     * The channel's delete has returned before any listener is told, so channelDelete always
     * follows the deletion.
     */
    private void deleteAndInform(final String channelId, final ContentChannel channel) {
        // Delete channel now.
        channel.delete();

        // Inform listeners.
        for (final ChannelListener channelListener: listeners) {
            channelListener.channelDelete(channelId);
        }
    }

    /**
     * Offers the event to each channel currently in the map; because ConcurrentHashMap iteration
     * is weakly consistent, a channel added during the loop may be missed.
     */
    @Override
    public void broadcastEvent(final Event event) {
        for (final ContentChannel contentChannel: channelMap.values()) {
            contentChannel.offer(event);
        }
    }

    public long getChannelCount() {
        return channelMap.size();
    }

    /**
     * Returns the live map rather than a copy, so readers see later changes, and any writes made
     * through it skip the listener and deletion steps in this class.
     */
    public Map<String, ContentChannel> getChannelMap() {
        return channelMap;
    }

    private class ChannelIdleCleanupJob implements Job {
        private final DurationConfig maxChannelIdleTime;
        private final WebConsoleProvider webConsoleProvider;

        public ChannelIdleCleanupJob(final DurationConfig maxChannelIdleTime, final WebConsoleProvider webConsoleProvider) {
            this.maxChannelIdleTime = maxChannelIdleTime;
            this.webConsoleProvider = webConsoleProvider;
        }

        @Override
        public String getName() {
            return "Idle channel cleanup";
        }

        /**
         * Deletes each channel whose time since its last call is strictly greater than the limit.
         * For example, with a 300000 ms limit, a channel idle for 300001 ms is deleted and one
         * idle for exactly 300000 ms is kept. Going through delete means a channel a client is
         * deleting at the same time is handled only once.
         */
        @Override
        public JobResult run() {
            for (final Map.Entry<String, ContentChannel> entry: channelMap.entrySet()) {
                final long idleTime = System.currentTimeMillis() - entry.getValue().getTimeOfLastCall();
                if (idleTime > maxChannelIdleTime.getMilliseconds()) {
                    delete(entry.getKey());
                }
            }
            return JobResults.success();
        }

        @Override
        public FunctionalArea getFunctionalArea() {
            return webConsoleProvider.getWebconsole();
        }
    }
}
