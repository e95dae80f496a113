package com.dalsatro.n6platform.cloud.agent.cmd.handler;

import com.dalsatro.n6platform.cloud.agent.cmd.CmdMessage;

/**
 * Functional interface for handling cmd messages by key.
 */
public interface CmdHandler {

    /**
     * Handles incoming {@link CmdMessage}.
     *
     * @param cmdMessage command message.
     */
    void handle(CmdMessage cmdMessage);
}
