package com.dalsatro.n6platform.server.system.jobs;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

/**
 * Singleton JobResult implementation to be used to show successful completion
 */
public class OkResult implements JobResult {

    /**
     * Single instance of JobResult.
     */
    public static final OkResult INSTANCE = new OkResult();

    /**
     * The private constructor keeps INSTANCE the only object of this class.
     */
    private OkResult() {
    }

    @Override
    public boolean getSuccess() {
        return true;
    }

    @Override
    public StructuredInfo getInfo() {
        // Success carries no details, so callers of getInfo must handle null.
        return null;
    }
}
