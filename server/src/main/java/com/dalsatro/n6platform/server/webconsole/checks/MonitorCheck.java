package com.dalsatro.n6platform.server.webconsole.checks;

import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;

/**
 * Implement this interface to provide a health check for the n6platform.
 */
public interface MonitorCheck {
    /**
     * This method is called repeatedly by the health check and should return a CheckResult.
     * When an exception is thrown, a generic CheckResult with CheckStatus.CRITICAL is returned,
     * the description of the exception and the functional area of this check is logged as
     * an incident.
     *
     * Note that your code can circumvent this by catching the exception and returning a customized result.
     *
     * @return the result o this test
     */
    CheckResult run();

    /**
     * @return the name of this check.
     */
    String getName();

    /**
     * @return the functional area responsible to be notified on failure.
     */
    FunctionalArea getFunctionalArea();
}
