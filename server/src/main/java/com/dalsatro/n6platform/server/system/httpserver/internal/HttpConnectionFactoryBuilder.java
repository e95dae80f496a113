/*
 * Builds a Jetty HttpConnectionFactory around a single HttpConfiguration with the server version
 * turned off. Setters only record config objects; build() applies each non-null one once and
 * registers a listener that reapplies it on every change, so later edits reach the running
 * factory. configureHttpsPort must be called before build(), because the two STS settings are
 * applied only to a SecureRequestCustomizer that already exists at that point. Size settings are
 * written only when positive and different from the current value.
 */
package com.dalsatro.n6platform.server.system.httpserver.internal;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.util.basic.Conditions;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jetty.http.MultiPartCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;

public class HttpConnectionFactoryBuilder {

    /**
     * The factory keeps this same configuration object, so writes through httpConf and through
     * httpConnectionFactory.getHttpConfiguration() land in one place.
     */
    private final HttpConfiguration httpConf;
    private final HttpConnectionFactory httpConnectionFactory;
    private SizeConfig requestBufferSize;
    private SizeConfig responseBufferSize;
    private SizeConfig requestHeaderSize;
    private SizeConfig responseHeaderSize;
    private StringConfig multiPartDataCompliance;
    private DurationConfig stsMaxAgeDuration;
    private BooleanConfig stsIncludeSubdomains;
    private BooleanConfig useInputDirectByteBuffers;
    private BooleanConfig useOutputDirectByteBuffers;
    private BooleanConfig relativeRedirectAllowed;

    /**
     * Stays null until configureHttpsPort gets a non-null port; the STS setters do nothing while
     * it is null.
     */
    private SecureRequestCustomizer secureRequestCustomizer;

    private HttpConnectionFactoryBuilder() {
        this.httpConf = new HttpConfiguration();
        httpConf.setSendServerVersion(false);
        // The factory is created now, not in build(), so every configure method writes into a
        // factory that already exists and that build() simply returns.
        this.httpConnectionFactory = new HttpConnectionFactory(httpConf);
    }

    public static HttpConnectionFactoryBuilder newBuilder() {
        return new HttpConnectionFactoryBuilder();
    }

    /**
     * Null configs are skipped with no listener, so their Jetty defaults stay in place; the STS
     * steps rely on configureHttpsPort having run earlier.
     */
    public HttpConnectionFactory build() {
        configureWithListener(this::configureRequestHeaderSize, requestHeaderSize);
        configureWithListener(this::configureResponseHeaderSize, responseHeaderSize);
        configureWithListener(this::configureRequestBufferSize, requestBufferSize);
        configureWithListener(this::configureResponseBufferSize, responseBufferSize);
        configureWithListener(this::configureMultiPartDataCompliance, multiPartDataCompliance);
        configureWithListener(this::configureStsIncludeSubdomains, stsIncludeSubdomains);
        configureWithListener(this::configureStsMaxAgeDuration, stsMaxAgeDuration);
        configureWithListener(this::configureRelativeRedirectAllowed, relativeRedirectAllowed);
        configureWithListener(this::configureUseInputDirectByteBuffers, useInputDirectByteBuffers);
        configureWithListener(this::configureUseOutputDirectByteBuffers, useOutputDirectByteBuffers);
        return httpConnectionFactory;
    }

    /**
     * Applies the value at once and then on each change of the same config; the listener captures
     * t, so it always reapplies that config object.
     */
    private <T extends Config> void configureWithListener(Consumer<T> runner, T t) {
        if (t != null) {
            runner.accept(t);
            t.addListener(() -> runner.accept(t));
        }
    }

    public HttpConnectionFactoryBuilder requestBufferSize(SizeConfig requestBufferSize) {
        this.requestBufferSize = requestBufferSize;
        return this;
    }

    public HttpConnectionFactoryBuilder responseBufferSize(SizeConfig responseBufferSize) {
        this.responseBufferSize = responseBufferSize;
        return this;
    }

    public HttpConnectionFactoryBuilder requestHeaderSize(SizeConfig requestHeaderSize) {
        this.requestHeaderSize = requestHeaderSize;
        return this;
    }

    public HttpConnectionFactoryBuilder responseHeaderSize(SizeConfig responseHeaderSize) {
        this.responseHeaderSize = responseHeaderSize;
        return this;
    }

    public HttpConnectionFactoryBuilder multiPartDataCompliance(StringConfig multiPartDataCompliance) {
        this.multiPartDataCompliance = multiPartDataCompliance;
        return this;
    }

    public HttpConnectionFactoryBuilder stsMaxAgeDuration(DurationConfig stsMaxAgeDuration) {
        this.stsMaxAgeDuration = stsMaxAgeDuration;
        return this;
    }

    public HttpConnectionFactoryBuilder useInputDirectByteBuffers(BooleanConfig useInputDirectByteBuffers) {
        this.useInputDirectByteBuffers = useInputDirectByteBuffers;
        return this;
    }

    public HttpConnectionFactoryBuilder relativeRedirectAllowed(BooleanConfig relativeRedirectAllowed) {
        this.relativeRedirectAllowed = relativeRedirectAllowed;
        return this;
    }

    public HttpConnectionFactoryBuilder useOutputDirectByteBuffers(BooleanConfig useOutputDirectByteBuffers) {
        this.useOutputDirectByteBuffers = useOutputDirectByteBuffers;
        return this;
    }

    public HttpConnectionFactoryBuilder stsIncludeSubdomains(BooleanConfig stsIncludeSubdomains) {
        this.stsIncludeSubdomains = stsIncludeSubdomains;
        return this;
    }

    /**
     * A null or blank value leaves compliance unchanged. Any other value goes to
     * MultiPartCompliance.valueOf as is, so it must name a known mode.
     */
    private void configureMultiPartDataCompliance(StringConfig multiPartDataCompliance) {
        Optional.ofNullable(multiPartDataCompliance)
                .map(StringConfig::get)
                .filter(f -> !StringUtils.isBlank(f))
                .ifPresent(s -> httpConf.setMultiPartCompliance(MultiPartCompliance.valueOf(s)));
    }

    /**
     * A null port leaves the configuration without an https scheme, secure port or customizer. The
     * SNI host check flag is read once here and is not reapplied when it changes later.
     */
    public HttpConnectionFactoryBuilder configureHttpsPort(Integer securePort, BooleanConfig sniHostCheck) {
        if (securePort != null) {
            httpConf.setSecureScheme("https");
            httpConf.setSecurePort(securePort);
            secureRequestCustomizer = new SecureRequestCustomizer(Conditions.map(sniHostCheck, true, BooleanConfig::get));
            httpConf.addCustomizer(secureRequestCustomizer);
        }
        return this;
    }

    private void configureUseInputDirectByteBuffers(BooleanConfig useInputDirectByteBuffers) {
        if (useInputDirectByteBuffers != null) {
            httpConf.setUseInputDirectByteBuffers(useInputDirectByteBuffers.get());
        }
    }

    private void configureUseOutputDirectByteBuffers(BooleanConfig useOutputDirectByteBuffers) {
        if (useOutputDirectByteBuffers != null) {
            httpConf.setUseOutputDirectByteBuffers(useOutputDirectByteBuffers.get());
        }
    }

    private void configureResponseHeaderSize(SizeConfig responseHeaderSize) {
        // Bytes are narrowed to int, so a zero or negative result leaves the current size; for
        // example 16 KiB gives 16384, written only if the configuration holds a different size.
        int bytes = (int) responseHeaderSize.getBytes();
        if (bytes > 0 && bytes != httpConf.getResponseHeaderSize()) {
            httpConf.setResponseHeaderSize(bytes);
        }
    }

    /**
     * Does nothing unless configureHttpsPort created the customizer before build() ran.
     */
    private void configureStsIncludeSubdomains(BooleanConfig stsIncludeSubdomains) {
        if (secureRequestCustomizer != null && stsIncludeSubdomains != null) {
            secureRequestCustomizer.setStsIncludeSubDomains(stsIncludeSubdomains.get());
        }
    }


    private void configureStsMaxAgeDuration(DurationConfig configureStsMaxAgeSeconds) {
        if (secureRequestCustomizer != null && configureStsMaxAgeSeconds != null) {
            // Jetty takes the STS max age in seconds, so the duration is converted first.
            secureRequestCustomizer.setStsMaxAge(configureStsMaxAgeSeconds.toSeconds());
        }
    }

    private void configureRelativeRedirectAllowed(BooleanConfig relativeRedirectAllowed) {
        if (relativeRedirectAllowed != null) {
            httpConf.setRelativeRedirectAllowed(relativeRedirectAllowed.get());
        }
    }


    private void configureRequestHeaderSize(SizeConfig requestHeaderSize) {
        int bytes = (int) requestHeaderSize.getBytes();
        if (bytes > 0 && bytes != httpConnectionFactory.getHttpConfiguration().getRequestHeaderSize()) {
            httpConnectionFactory.getHttpConfiguration()
                    .setRequestHeaderSize(bytes);
        }
    }


    /**
     * The input buffer size belongs to the connection factory, not to the HttpConfiguration,
     * unlike the output buffer size below.
     */
    private void configureRequestBufferSize(SizeConfig inputStreamBufferSize) {
        int bytes = (int)inputStreamBufferSize.getBytes();
        if (bytes > 0 && bytes != httpConnectionFactory.getInputBufferSize()) {
            httpConnectionFactory.setInputBufferSize(bytes);
        }
    }

    /**
     * Same rule as the other sizes: only positive values that differ from the current output
     * buffer size are written.
     */
    private void configureResponseBufferSize(SizeConfig outputStreamBufferSize) {
        HttpConfiguration httpConfiguration = httpConnectionFactory.getHttpConfiguration();
        int bytes = (int)outputStreamBufferSize.getBytes();
        if (bytes > 0 && bytes != httpConfiguration.getOutputBufferSize()) {
            httpConfiguration.setOutputBufferSize(bytes);
        }
    }
}
