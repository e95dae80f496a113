/*
 * Callbacks for START and STOP requests, each given an acknowledgement to answer through.
 */
package com.dalsatro.n6platform.cloud.agent.lifecycle;

public interface LifeCycleEventListener {

    void isServiceReady(LifeCycleCmdAcknowledge lifeCycleCmdAcknowledge);

    void canShutdownService(LifeCycleCmdAcknowledge lifeCycleCmdAcknowledge);
}
