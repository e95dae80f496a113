/*
 * Tracks KMS as a server dependency. On construction it creates an error content log and registers
 * itself with the dependency registry. It keeps a thread-safe count of requests, which
 * AwsKmsRequestLogger increments on every call, and it reports the error check name and the error
 * log through the base-class getters.
 */
package com.dalsatro.n6platform.aws.kms.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.aws.kms.internal.content.AwsKmsErrorLog;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.dependencies.BaseServerDependency;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependencyRegistry;

import java.util.concurrent.atomic.AtomicLong;

@Singleton
public class AwsKmsModuleDependency extends BaseServerDependency
{
    public static final String CHECK_NAME = "check_awskms_errors";

    public final ContentLog<AwsKmsErrorLog> errorLog;
    /**
     * An AtomicLong, so concurrent callers of incrementMessageCount never lose an increment, and
     * getMessageCount can read the value without locking.
     */
    private final AtomicLong messageCount = new AtomicLong(0L);

    @Inject
    protected AwsKmsModuleDependency(final ServerDependencyRegistry serverDependencyRegistry,
                                     final ContentLogFactory contentLogFactory)
    {
        super("AWS-KMS",
                "/awskms/images/awskms.png",
                new DurationConfig("30 m"),
                new BooleanConfig(false),
                new IntegerConfig(0));

        errorLog = contentLogFactory.create(AwsKmsErrorLog.class, true);
        // errorLog is assigned before this call, so a registry that calls getErrorLog while
        // registering gets the created log, not an unset field.
        serverDependencyRegistry.register(this);
    }

    @Override
    public String getConnectString()
    {
        // No connect string is reported; callers of this getter and of getAccountName must accept
        // null.
        return null;
    }

    @Override
    public long getMessageCount()
    {
        return messageCount.get();
    }

    @Override
    public String getErrorCheckName()
    {
        return CHECK_NAME;
    }

    @Override
    public ContentLog<?> getErrorLog()
    {
        return errorLog;
    }

    @Override
    public String getAccountName()
    {
        return null;
    }

    public void incrementMessageCount()
    {
        messageCount.incrementAndGet();
    }
}
