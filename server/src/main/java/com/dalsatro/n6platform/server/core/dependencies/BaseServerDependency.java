/*
 * Gives a ServerDependency its state tracking. Subclasses report events through the raise methods,
 * which forward to a private ServerDependencyStateManager built from the issue period. The getters
 * read the state, the last error time and the error count back from it. The name, icon, enabled
 * flag and threshold are fixed at construction.
 */
package com.dalsatro.n6platform.server.core.dependencies;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.exceptions.Icon;

import java.util.Date;

/**
 * Implementation of a ServerDependency, use the generic raise methods to report activity from a server dependency.
 *
 * Make sure you do raise faulty states i.e. unavailable,unreachable or malfunction before the okay, during the
 * issue period ok state signals are ignored to prevent ok raised by dependencies which are successful while the others are trying to recover.
 *
 */
public abstract class BaseServerDependency implements ServerDependency {
    private final String name;
    private final BooleanConfig enabled;
    private final IntegerConfig criticalThreshold;
    private final Icon icon;
    private final ServerDependencyStateManager serverDependencyStateManager;

    protected BaseServerDependency(String name, String image, DurationConfig issuePeriod, BooleanConfig enabled, IntegerConfig criticalThreshold) {
        this.name = name;
        this.enabled = enabled;
        this.criticalThreshold = criticalThreshold;
        // The name is used as both the first and the third Icon argument.
        this.icon = new Icon(name, image, name);
        // Each dependency gets its own manager, so states and error counts are never shared
        // between instances.
        this.serverDependencyStateManager = new ServerDependencyStateManager(issuePeriod);
    }

    public void raiseMalFunction() {
        this.serverDependencyStateManager.malfunction();
    }

    public void raiseUnreachable() {
        this.serverDependencyStateManager.unreachable();
    }

    public void raiseUnavailable() {
        this.serverDependencyStateManager.unavailable();
    }

    public void raiseOkay() {
        this.serverDependencyStateManager.okay();
    }

    public void raiseUnauthorized() {
        this.serverDependencyStateManager.unauthorized();
    }

    /**
     * Clears every recorded time, so the state reads INITIAL until a new okay or fault is raised.
     */
    public void raiseReturnToInitial() {
        this.serverDependencyStateManager.reset();
    }

    @Override
    public ServerDependencyState getState() {
        // During the issue period after a fault, the fault state holds. After it, the state is OK
        // if an okay was ever raised, otherwise the last fault.
        return serverDependencyStateManager.getServerComponentState();
    }

    @Override
    public ServerDependencyState getStateBasedOnLastMessage() {
        // Ignores the issue period: OK when the latest okay is newer than the latest fault,
        // otherwise the last fault state, which is null before any fault or reset.
        return serverDependencyStateManager.getStateBasedOnLastMessage();
    }

    @Override
    public Date getLastErrorTime() {
        return this.serverDependencyStateManager.getLastErrorTime();
    }

    @Override
    public long getErrorsInIssuePeriod() {
        return this.serverDependencyStateManager.getErrorsInIssuePeriod();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return this.icon;
    }

    @Override
    public DurationConfig getIssuePeriod() {
        return this.serverDependencyStateManager.getIssuePeriod();
    }

    @Override
    public BooleanConfig getEnableErrorLogCheck() {
        // The enabled flag from the constructor serves as the error log check switch.
        return enabled;
    }

    @Override
    public IntegerConfig getCriticalThreshold() {
        return criticalThreshold;
    }
}
