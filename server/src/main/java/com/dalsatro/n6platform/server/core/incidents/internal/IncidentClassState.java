package com.dalsatro.n6platform.server.core.incidents.internal;

public enum IncidentClassState {
    ENABLED, SUPRESSED_CURRENT, SUPRESSED_ALL;

    /**
     * Cycles ENABLED to SUPRESSED_ALL to SUPRESSED_CURRENT and back to ENABLED.
     */
    public IncidentClassState nextState() {
        switch (this) {
            case ENABLED:
                return SUPRESSED_ALL;
            case SUPRESSED_ALL:
                return SUPRESSED_CURRENT;
            // SUPRESSED_CURRENT and any other value go back to ENABLED
            default:
                return ENABLED;
        }
    }
}
