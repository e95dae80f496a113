/*
 * Log entry for one check result, holding the check name and requesting host, stored as content
 * type server.ChecksLog. The members listed in @Content map to the getters, and getStatus turns
 * the result's status into an icon. The static getStatusIcon and iconCache are public, so callers
 * can obtain status icons without a log entry.
 */
package com.dalsatro.n6platform.server.webconsole.checks.internal;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.exceptions.Icon;
import com.dalsatro.n6platform.server.webconsole.checks.CheckResult;
import com.dalsatro.n6platform.server.webconsole.checks.CheckStatus;
import com.dalsatro.n6platform.util.cache.Memoizer;

@Content(contentType = "server.ChecksLog",
        members = {"check", "status", "message", "remoteHost"},
                category = "status")
public class CheckRequest {
    private final String checkName;
    private final String remoteHost;
    private final CheckResult checkResult;

    public CheckRequest(String checkName, String remoteHost, CheckResult checkResult) {
        this.checkName = checkName;
        this.remoteHost = remoteHost;
        this.checkResult = checkResult;
    }

    @Field(width = 300)
    public String getCheck() {
        return checkName;
    }

    // Passes acknowledged as false, so the icon follows the status stored in the logged result.
    public Icon getStatus() {
        return getStatusIcon(checkResult, false);
    }

    @Field(width = 400)
    public String getMessage() {
        return checkResult.getMessage();
    }

    @Field(format = Format.REMOTE_HOST)
    public String getRemoteHost() {
        return remoteHost;
    }

    // Builds each status icon once and memoizes it; the image path comes from the lower-cased
    // name, so WARNING maps to /server/images/warning.png.
    public static final Memoizer<CheckStatus, Icon> iconCache = new Memoizer<>(checkStatus ->
    {
        String image = "/server/images/" + checkStatus.toString().toLowerCase() + ".png";
        return new Icon(checkStatus.toString(), image, checkStatus.toString());
    });

    // A null result gives a null icon, and acknowledged forces the OK icon whatever the real
    // status is.
    public static Icon getStatusIcon(CheckResult checkResult, boolean acknowledged) {
        if (checkResult == null) {
            return null;
        }
        CheckStatus checkStatus = acknowledged ? CheckStatus.OK : checkResult.getCheckStatus();
        return iconCache.compute(checkStatus);
    }
}
