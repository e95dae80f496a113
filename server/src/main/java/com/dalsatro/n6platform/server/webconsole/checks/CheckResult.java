/*
 * Holds a check's status with an optional message and structured info, all fixed at construction.
 * The changed method decides whether a new result differs enough from the previous one to be worth
 * logging.
 */
package com.dalsatro.n6platform.server.webconsole.checks;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

/**
 * CheckResult encapsulates a status as well as a structured message.
 */
public class CheckResult{

    /**
     * Shared OK result with no message or info; it can be reused because every field is final.
     */
    public static final CheckResult OK = new CheckResult(CheckStatus.OK);

    private final CheckStatus checkStatus;
    private final String message;
    private final StructuredInfo checkInfo;

    public CheckResult(CheckStatus checkStatus) {
        this(checkStatus, null, null);
    }

    public CheckResult(CheckStatus checkStatus, String message, StructuredInfo checkInfo) {
        this.checkStatus = checkStatus;
        this.message = message;
        this.checkInfo = checkInfo;
    }

    public CheckStatus getCheckStatus() {
        return checkStatus;
    }

    public String getMessage() {
        return message;
    }

    public StructuredInfo getCheckInfo() {
        return checkInfo;
    }

    /**
     * Compares only status and message; checkInfo is ignored, so results that differ only in info
     * count as unchanged. A null other always counts as changed, which covers the first result of
     * a check.
     */
    public boolean changed(CheckResult other){
        return other == null || checkStatus != other.checkStatus
                || message == null && other.getMessage() != null
                || message != null && !message.equals(other.getMessage());
    }
}
