/*
 * Publishes module information as ModuleContent rows. The constructor registers this generator
 * with the content registry. Each subscription then receives one update per module in the
 * provider's current list, and nothing is kept between subscriptions.
 */
package com.dalsatro.n6platform.server.core.config.internal.content;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.StatelessContentGenerator;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;

@Singleton
public class ModuleContentGenerator implements StatelessContentGenerator<ModuleContent, String>
{
    private final ModuleInfoProvider moduleInfoProvider;

    @Inject
    public ModuleContentGenerator( final ModuleInfoProvider moduleInfoProvider, final ContentRegistry contentRegistry )
    {
        this.moduleInfoProvider = moduleInfoProvider;

        // Registration happens as a side effect of construction, so creating this singleton is
        // enough to make the content type available.
        contentRegistry.register( this );
    }

    @Override
    public Class<ModuleContent> getContentClass()
    {
        return ModuleContent.class;
    }

    @Override
    public void subscribe( final SubscriptionContext<ModuleContent, String> subscriptionContext )
    {
        // Every subscriber gets the whole list afresh, wrapped in new objects, because the
        // generator holds no content state of its own.
        for ( final ModuleInfo moduleInfo : moduleInfoProvider.getModuleInfoList() )
        {
            subscriptionContext.raiseUpdate( new ModuleContent( moduleInfo ) );
        }
    }
}
