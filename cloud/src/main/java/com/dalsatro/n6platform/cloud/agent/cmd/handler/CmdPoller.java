package com.dalsatro.n6platform.cloud.agent.cmd.handler;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdType;

import java.util.List;

/**
 * Class is responsible for polling cmd events from Cloud Agent Service and notifying subscribed handlers.
 */
@ImplementedBy(CmdPollerImpl.class)
public interface CmdPoller {

    /**
     * Register handler for dispatching command messages.
     *
     * @param cmdTypes list of command types to trigger the handler
     * @param cmdHandler the handler.
     * @deprecated Use register version which accepts list of keys
     */
    @Deprecated
    void registerOld(List<CmdType> cmdTypes, CmdHandler cmdHandler);

    /**
     * Register handler for dispatching command messages by keys.
     *
     * @param keys list of command keys to trigger the handler
     * @param cmdHandler the handler.
     */
    void register(List<String> keys, CmdHandler cmdHandler);
}
