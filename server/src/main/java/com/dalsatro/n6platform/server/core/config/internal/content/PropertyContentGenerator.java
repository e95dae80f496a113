/*
 * Serves the module configuration properties as PropertyContent rows through the content registry
 * it joins at construction. update turns every configured property into a row, sorts it, filters
 * it by the optional module and name parameters and hands the stream to ContentUtils.limitToMax.
 * contentForId builds one row for a single property name, and getForm builds the filter form whose
 * fields feed those same parameters back into update. Each path wraps properties in a new
 * PropertyContent from the same two injected collaborators, so no row state is kept between calls.
 */
package com.dalsatro.n6platform.server.core.config.internal.content;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.internal.ModuleInfoProviderImpl;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.TimerBasedContentGenerator;
import com.dalsatro.n6platform.server.core.content.form.Form;
import com.dalsatro.n6platform.server.core.content.form.FormField;
import com.dalsatro.n6platform.server.core.content.form.FormFieldOptions;
import com.dalsatro.n6platform.server.core.content.form.FormProvider;
import com.dalsatro.n6platform.server.core.content.form.LinkedSelectFormFieldOptions;
import com.dalsatro.n6platform.server.core.content.form.SelectFormFieldOptions;
import com.dalsatro.n6platform.util.basic.UnboxUtils;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Singleton
public class PropertyContentGenerator
                implements TimerBasedContentGenerator<PropertyContent, String>, ContentForIdProvider<PropertyContent, String>,
                FormProvider<PropertyContent, String>
{
    /**
     * These three keys are read as subscription parameters in update and are also the field names
     * of the form from getForm, so changing one changes both sides at once.
     */
    public static final String                 MAX = "max";
    public static final String                 MODULE               = "module";
    public static final String                 NAME                 = "name";
    private final ModuleConfiguration          moduleConfiguration;
    /**
     * Both collaborators are passed into every PropertyContent this class builds, as well as being
     * used directly for the property and module lists.
     */
    private final ModuleInfoProviderImpl moduleInfoProvider;

    @Inject
    public PropertyContentGenerator( final ModuleConfiguration moduleConfiguration,
                                     final ModuleInfoProviderImpl moduleInfoProvider,
                                     final ContentRegistry contentRegistry )
    {
        this.moduleConfiguration = moduleConfiguration;
        this.moduleInfoProvider = moduleInfoProvider;

        // Registration hands out this before the constructor returns, so the two fields are
        // assigned first and any use by the registry during register already sees them set.
        contentRegistry.register( this );
    }

    @Override
    public Class<PropertyContent> getContentClass()
    {
        return PropertyContent.class;
    }

    /**
     * update pulls all three parameters itself, so any that the subscriber leaves out count as no
     * filter for module and name and as no limit for max.
     */
    @Override
    public void update( final SubscriptionContext<PropertyContent, String> subscriptionContext )
    {
        // With no "max" parameter there is no limit in effect, because Integer.MAX_VALUE is used.
        final int max = UnboxUtils.unbox( subscriptionContext.getParameter( MAX, Integer.class ), Integer.MAX_VALUE );
        // The module filter is an exact, case-sensitive match against the module's name, and a
        // property with no module never passes once a module is given.
        final String module = subscriptionContext.getParameter( MODULE, String.class );
        // The name filter is a case-insensitive substring match, e.g. "PORT" keeps
        // "Server.webconsole.frontend.port"; null keeps every name.
        final String name = subscriptionContext.getParameter( NAME, String.class );

        // Rows are sorted by module, with properties that have no module last, and then by
        // property name.
        final Stream<PropertyContent> stream = moduleConfiguration
                        .getAllProperties()
                        .entrySet()
                        .stream()
                        .map( entry -> new PropertyContent( entry.getValue(), moduleInfoProvider, moduleConfiguration ) )
                        .sorted( Comparator.comparing( PropertyContent::getModule, Comparator.nullsLast( Comparator.naturalOrder() ) )
                                                        .thenComparing( PropertyContent::getName ) )
                        .filter( propertyContent -> (module == null
                                        || propertyContent.getModule() != null && module
                                                        .equals( propertyContent
                                                                        .getModule()
                                                                        .getName() ))
                                        && (name == null
                                                        || propertyContent.getName().toLowerCase().contains( name.toLowerCase() )) );

        // The stream is lazy, so the rows are built, sorted and filtered only when the limit is
        // applied here.
        ContentUtils.limitToMax( subscriptionContext, max, stream );
    }

    @Override
    public PropertyContent contentForId( final String propertyName )
    {
        // A new content object is built for each id lookup; nothing is cached between calls.
        return new PropertyContent( moduleConfiguration.getPropertyForName( propertyName ), moduleInfoProvider, moduleConfiguration );
    }

    /**
     * The form's choices are rebuilt from the current configuration on each call, so modules or
     * properties added later show up the next time the form is requested.
     */
    @Override
    public Form getForm( final SubscriptionContext<PropertyContent, String> subscriptionContext )
    {
        // Only the map values become rows here; no sorting is done, so each module's name list
        // keeps the iteration order of getAllProperties, unlike the sorted rows of update.
        final List<PropertyContent> properties = moduleConfiguration.getAllProperties().entrySet().stream()
                        .map( entry -> new PropertyContent( entry.getValue(), moduleInfoProvider, moduleConfiguration ) )
                        .collect( Collectors.toList() );
        // The order of this list is the order of the items in the module select field.
        final List<String> modules = moduleInfoProvider.getModuleInfoList().stream().map( ModuleInfo::getName )
                        .collect( Collectors.toList() );
        final Map<String, List<String>> map = new HashMap<>();

        // Every known module gets a list up front, even if it has no properties, so it still has
        // an entry in the linked name choices.
        for ( final String module : modules )
        {
            map.put( module, new ArrayList<>() );
        }

        // Each property lands in the list of its own module, e.g. a property whose module is named
        // "core" is added to map.get("core").
        for ( final PropertyContent property : properties )
        {
            // Properties without a module are left out of the name choices.
            if ( property.getModule() != null )
            {
                // This lookup expects every property's module name to be among the names from
                // getModuleInfoList, since only those keys were put into the map above.
                final List<String> names = map.get( property.getModule().getName() );

                names.add( property.getName() );
            }
        }

        // The name combo is keyed by the module field, so its choices follow the selected module.
        // The form suggests a max of 50, unlike the unlimited default used when the parameter is
        // absent.
        return new Form( Arrays.asList( new FormField[] {
                                new SelectFormFieldOptions.Builder()
                                                .name( MODULE )
                                                .caption( MODULE )
                                                .list()
                                                .items( modules )
                                                .placeHolder( "All modules" )
                                                .formField(),
                                new LinkedSelectFormFieldOptions.Builder()
                                                .name( NAME )
                                                .caption( NAME )
                                                .combo()
                                                .items( map )
                                                .keyField( MODULE )
                                                .formField(),
                                new FormFieldOptions.Builder<>()
                                                .name( MAX )
                                                .caption( "Max results" )
                                                .number()
                                                .defaultValue( 50 )
                                                .formField() } ), 0, false );
    }
}
