/*
 * Takes secret rotation commands from the command poller and fans each one out to every registered
 * handler. The constructor registers the handler lambda under one command key, so commands can
 * arrive before any handler registers. For each handler, success replies with the secret name and
 * failure replies with a stack trace; both replies go back to the command's origin and are logged.
 */
package com.dalsatro.n6platform.cloud.agent.secret;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.agent.CloudAgentClient;
import com.dalsatro.n6platform.cloud.agent.cmd.ApplicationCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.ApplicationCmdType;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMessage;
import com.dalsatro.n6platform.cloud.agent.cmd.handler.CmdHandler;
import com.dalsatro.n6platform.cloud.agent.cmd.handler.CmdPoller;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Singleton
public class SecretRotationManagerImpl implements SecretRotationManager {

    public static final String SECRET_ROTATION_CMD_KEY = "SECRET_ROTATION";
    public static final String SECRET_ROTATION_PARAM_NAME = "SECRET_NAME";
    public static final String SECRET_ROTATION_PARAM_ACK = "SECRET_ACK";
    public static final String SECRET_ROTATION_PARAM_ERROR = "SECRET_ERROR";
    public static final String SECRET_ROTATION_HANDLER = "SECRET_ROTATION_HANDLER";
    /**
     * Reply messages expire after 60000 ms, that is one minute.
     */
    private static final long SECRET_ROTATION_MESSAGE_TTL_MS = 60000L;

    /**
     * Concurrent set, so handlers may register while a command is handled; registering a handler
     * twice keeps one entry, and handlers run in no fixed order.
     */
    private final Set<SecretRotationHandler> secretRotationHandlers = ConcurrentHashMap.newKeySet();

    private final ContentLog<SecretRotationEvent> eventLog;
    private final CloudAgentClient cloudAgentClient;

    @Inject
    public SecretRotationManagerImpl(CmdPoller cmdPoller, ContentLogFactory contentLogFactory, CloudAgentClient cloudAgentClient) {
        this.cloudAgentClient = cloudAgentClient;
        this.eventLog = contentLogFactory.create(SecretRotationEvent.class, new ContentMetaDataOverride("Log", "SecretRotationManager", "Cloud.SecretRotationManager"), true);
        // Registered last, after the log and client fields are set, because the lambda uses both.
        cmdPoller.register(List.of(SECRET_ROTATION_CMD_KEY), buildCmdHandler());
    }

    private CmdHandler buildCmdHandler() {
        return (cmdMessage) -> {
            // The cast assumes every command under this key is an ApplicationCmd.
            ApplicationCmd applicationCmd = (ApplicationCmd) cmdMessage.getCmd();

            // Commands addressed to another handler name are ignored and get no reply.
            if (SECRET_ROTATION_HANDLER.equals(applicationCmd.getHandler())) {
                // With no handlers registered nothing runs and no reply is sent; with two
                // handlers, the origin receives two replies.
                for (SecretRotationHandler handler : secretRotationHandlers) {
                    try {
                        // The name is read inside the try, so a non-String parameter is reported
                        // as an error reply.
                        String secretName = (String) applicationCmd.getParameters().get(SECRET_ROTATION_PARAM_NAME);
                        handler.rotate(secretName);
                        sendAcknowledgement(cmdMessage, secretName);
                    } catch (Exception e) {
                        // Any exception, including one from sending the acknowledgement, becomes
                        // an error reply; a failure inside sendException itself escapes the
                        // lambda.
                        sendException(cmdMessage, e);
                    }
                }
            }
        };
    }

    private void sendAcknowledgement(CmdMessage cmdMessage, String secretName) {
        // Origin and target are swapped so the reply returns to the sender. Map.of rejects null,
        // so a missing secret name throws here, and the caller turns that into an error reply.
        CmdMessage replyCmdMsg = CmdMessage.withCmd(new ApplicationCmd(SECRET_ROTATION_CMD_KEY, null, ApplicationCmdType.APPLICATION,
                SECRET_ROTATION_HANDLER, Map.of(SECRET_ROTATION_PARAM_ACK, secretName))
        ).origin(cmdMessage.getTarget()).target(cmdMessage.getOrigin()).ttlMs(SECRET_ROTATION_MESSAGE_TTL_MS).build();

        cloudAgentClient.sendCmdMessage(replyCmdMsg);
        // Logged after sending, so a failed send leaves no log entry.
        eventLog.log(new SecretRotationEvent(replyCmdMsg.getCreated(), replyCmdMsg.getTtlMs(), replyCmdMsg.getOrigin(), replyCmdMsg.getCmd()));
    }

    private void sendException(CmdMessage cmdMessage, Exception exception) {
        // Same reply shape as the acknowledgement, but the parameter carries the full stack trace
        // text.
        CmdMessage replyCmdMsg = CmdMessage.withCmd(new ApplicationCmd(SECRET_ROTATION_CMD_KEY, null, ApplicationCmdType.APPLICATION,
                SECRET_ROTATION_HANDLER, Map.of(SECRET_ROTATION_PARAM_ERROR, ExceptionUtils.getStackTrace(exception)))
        ).origin(cmdMessage.getTarget()).target(cmdMessage.getOrigin()).ttlMs(SECRET_ROTATION_MESSAGE_TTL_MS).build();

        cloudAgentClient.sendCmdMessage(replyCmdMsg);
        eventLog.log(new SecretRotationEvent(replyCmdMsg.getCreated(), replyCmdMsg.getTtlMs(), replyCmdMsg.getOrigin(), replyCmdMsg.getCmd()));
    }

    @Override
    public void register(SecretRotationHandler handler) {
        this.secretRotationHandlers.add(handler);
    }
}
