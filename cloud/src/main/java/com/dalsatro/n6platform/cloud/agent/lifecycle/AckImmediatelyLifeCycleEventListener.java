/*
 * Lifecycle listener that acknowledges every START and STOP request as soon as it arrives,
 * replying through the given acknowledgement without any readiness or shutdown check.
 */
package com.dalsatro.n6platform.cloud.agent.lifecycle;

public class AckImmediatelyLifeCycleEventListener implements LifeCycleEventListener {
    public static final AckImmediatelyLifeCycleEventListener INSTANCE = new AckImmediatelyLifeCycleEventListener();

    @Override
    public void isServiceReady(LifeCycleCmdAcknowledge lifeCycleCmdAcknowledge) {
        lifeCycleCmdAcknowledge.acknowledged();
    }

    @Override
    public void canShutdownService(LifeCycleCmdAcknowledge lifeCycleCmdAcknowledge) {
        lifeCycleCmdAcknowledge.acknowledged();
    }
}
