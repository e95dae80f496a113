/*
 * Holds session and session-cookie settings as config values, assembled through the nested
 * Builder. It can push the cookie-related settings onto a servlet SessionCookieConfig. Any setting
 * the builder never set stays null, and the getters return it as is. The fields are final and set
 * only in the private constructor, so an instance never changes which config objects it holds. The
 * values inside those objects are read only at the moment they are used.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;

import jakarta.servlet.SessionCookieConfig;

public class HttpSessionConfig {
    private final StringConfig name;
    private final StringConfig domain;
    private final StringConfig path;
    private final StringConfig comment;
    private final BooleanConfig httpOnly;
    private final BooleanConfig secure;
    private final DurationConfig maxAge;
    private final DurationConfig sessionTimeout;
    private final StringConfig workerName;
    private final StringConfig sameSite;


    /**
     * Takes the builder's fields as they are when build is called; later builder calls don't
     * affect this instance.
     */
    private HttpSessionConfig(Builder builder) {
        this.name = builder.name;
        this.domain = builder.domain;
        this.path = builder.path;
        this.comment = builder.comment;
        this.httpOnly = builder.httpOnly;
        this.secure = builder.secure;
        this.maxAge = builder.maxAge;
        this.sessionTimeout = builder.sessionTimeout;
        this.workerName = builder.workerName;
        this.sameSite = builder.sameSite;
    }

    public StringConfig getName() {
        return name;
    }

    public StringConfig getDomain() {
        return domain;
    }

    public StringConfig getPath() {
        return path;
    }

    public StringConfig getComment() {
        return comment;
    }

    public BooleanConfig getHttpOnly() {
        return httpOnly;
    }

    public BooleanConfig getSecure() {
        return secure;
    }

    public DurationConfig getMaxAge() {
        return maxAge;
    }

    public DurationConfig getSessionTimeout() {
        return sessionTimeout;
    }

    public StringConfig getWorkerName() {
        return workerName;
    }

    public StringConfig getSameSite() {
        return sameSite;
    }

    /**
     * Copies name, domain, path, comment, httpOnly, secure and maxAge onto the servlet cookie
     * config, skipping any setting that is unset. String settings are also skipped when their
     * value is null, which leaves the container's existing value in place. sessionTimeout,
     * workerName and sameSite are not copied here.
     */
    public void copySessionCookieConfig(SessionCookieConfig sessionCookieConfig) {
        if (name != null && name.get() != null) sessionCookieConfig.setName(name.get());
        if (domain != null && domain.get() != null) sessionCookieConfig.setDomain(domain.get());
        if (path != null && path.get() != null) sessionCookieConfig.setPath(path.get());
        if (comment != null && comment.get() != null) sessionCookieConfig.setComment(comment.get());
        if (httpOnly != null) sessionCookieConfig.setHttpOnly(httpOnly.get());
        if (secure != null) sessionCookieConfig.setSecure(secure.get());
        // The duration's toSeconds value is cast to int because setMaxAge takes seconds; for
        // example, a 30-minute duration gives 1800.
        if (maxAge != null) sessionCookieConfig.setMaxAge((int) maxAge.toSeconds());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter stores its argument and returns the builder for chaining. A setting that is
     * never set stays null, and calling a setter twice keeps the last value.
     */
    public static class Builder {
        private StringConfig name;
        private StringConfig domain;
        private StringConfig path;
        private StringConfig comment;
        private BooleanConfig httpOnly;
        private BooleanConfig secure;
        private DurationConfig maxAge;
        private DurationConfig sessionTimeout;
        private StringConfig workerName;
        private StringConfig sameSite;

        private Builder() {
        }

        public Builder name(StringConfig name) {
            this.name = name;
            return this;
        }

        public Builder domain(StringConfig domain) {
            this.domain = domain;
            return this;
        }

        public Builder path(StringConfig path) {
            this.path = path;
            return this;
        }

        public Builder comment(StringConfig comment) {
            this.comment = comment;
            return this;
        }

        public Builder httpOnly(BooleanConfig httpOnly) {
            this.httpOnly = httpOnly;
            return this;
        }

        public Builder secure(BooleanConfig secure) {
            this.secure = secure;
            return this;
        }

        public Builder maxAge(DurationConfig maxAge) {
            this.maxAge = maxAge;
            return this;
        }

        public Builder sessionTimeout(DurationConfig sessionTimeout) {
            this.sessionTimeout = sessionTimeout;
            return this;
        }

        public Builder workerName(StringConfig workerName) {
            this.workerName = workerName;
            return this;
        }

        public Builder sameSite(StringConfig sameSite) {
            this.sameSite = sameSite;
            return this;
        }

        /**
         * Can be called more than once; each call yields a new instance holding the builder's
         * current settings.
         */
        public HttpSessionConfig build() {
            return new HttpSessionConfig(this);
        }
    }
}
