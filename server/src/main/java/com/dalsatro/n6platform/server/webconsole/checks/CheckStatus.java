package com.dalsatro.n6platform.server.webconsole.checks;

/**
 * Severity order is given by level, not by declaration order; merge depends on OK staying lowest.
 */
public enum CheckStatus {
    OK(0),
    WARNING(1),
    CRITICAL(2);

    private final int level;

    private CheckStatus(int level) {
        this.level = level;
    }

    /**
     * Merges two status: The resulting status is the "worse" one.
     */
    public CheckStatus merge(CheckStatus newValue){
        // On equal levels this status is kept. A null newValue throws.
        return newValue.level > this.level ? newValue : this;
    }
}
