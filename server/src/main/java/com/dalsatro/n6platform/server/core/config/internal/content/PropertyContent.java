/*
 * Presents one module property as a row of the server.Properties content type and offers a per-row
 * action that discards an override. The getters expose the property's live config value next to
 * its default, configured and overridden strings. Those three strings pass through filterValue,
 * which turns null into an empty string and hands other values, together with the property name,
 * to ContentUtils.filterPassword. removeOverride writes back the configured value, or the default
 * when none is configured, and then asks the module configuration to persist overrides.
 */
package com.dalsatro.n6platform.server.core.config.internal.content;

import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.internal.ModuleInfoProviderImpl;
import com.dalsatro.n6platform.server.core.config.internal.ModulePropertyImpl;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.EncryptedStringConfig;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Operation;
import com.dalsatro.n6platform.server.core.exceptions.Icon;

@Content( category = "configuration", contentType = "server.Properties", members = { "module", "name", "removeOverride", "encrypted", "value",
                                                                            "default", "configured", "override" } )
public class PropertyContent
{
    private final ModulePropertyImpl   moduleProperty;
    private final ModuleInfoProviderImpl moduleInfoProvider;
    private final ModuleConfiguration  moduleConfiguration;
    // Shared icons for the encrypted column; which one a row shows depends on whether its
    // EncryptedStringConfig reports the value as encrypted.
    public static final Icon ENCRYPTED   = new Icon( "", "/server/images/encrypted.png",
                                                     "The property is configured using encryption" );
    public static final Icon UNENCRYPTED = new Icon( "", "/server/images/unencrypted.png",
                                                     "The property is configured in an unencrypted form" );

    public PropertyContent( final ModulePropertyImpl moduleProperty,
                            final ModuleInfoProviderImpl moduleInfoProvider,
                            final ModuleConfiguration moduleConfiguration )
    {
        this.moduleProperty = moduleProperty;
        this.moduleInfoProvider = moduleInfoProvider;
        this.moduleConfiguration = moduleConfiguration;
    }

    // The hidden condition compares with '' because getOverride turns a missing override into an
    // empty string, so the reset button appears only on properties that have an override.
    @Operation(
                caption = " ",
                operationName = " ",
                imagePath = "/server/images/reset.png",
                hiddenCondition = "override == ''",
                width = 30,
                hidden = false )
    public void removeOverride()
    {
        // The configured value wins over the default: with configured "10" and default "5" the
        // reset gives "10", and with configured null it gives "5".
        moduleProperty.getConfigValue()
                      .set( moduleProperty.getConfiguredValue() != null ? moduleProperty.getConfiguredValue()
                                                                        : moduleProperty.getDefaultValue() );

        // Called only after the value has been set, so persistence runs with the restored value
        // already in place.
        moduleConfiguration.persistOverrides();
    }

    @Field( caption = " " )
    public ModuleInfo getModule()
    {
        return moduleInfoProvider.getModuleInfo( moduleProperty.getModuleProperties().getModule() );
    }

    @Field( width = 25, caption = " " )
    public Icon getEncrypted()
    {
        // Only encrypted-string properties carry an icon; any other config type leaves the column
        // empty by returning null.
        if ( !(moduleProperty.getConfigValue() instanceof EncryptedStringConfig) )
        {
            return null;
        }

        return ((EncryptedStringConfig)moduleProperty.getConfigValue()).encrypted() ? ENCRYPTED : UNENCRYPTED;
    }

    @Field( contentId = true, width = 450 )
    public String getName()
    {
        return moduleProperty.getPropertyName();
    }

    @Field( width = 250 )
    public Config getValue()
    {
        return moduleProperty.getConfigValue();
    }

    @Field( width = 250 )
    public String getDefault()
    {
        return filterValue( moduleProperty.getDefaultValue() );
    }

    @Field( width = 250 )
    public String getConfigured()
    {
        return filterValue( moduleProperty.getConfiguredValue() );
    }

    @Field( width = 250 )
    public String getOverride()
    {
        return filterValue( moduleProperty.getOverriddenValue() );
    }

    private String filterValue( final String value )
    {
        // Null becomes "" so the display and the override hidden condition both see an empty
        // string; other values go to ContentUtils.filterPassword together with this row's property
        // name.
        return value == null ? "" : ContentUtils.filterPassword( getName(), value );
    }
}
