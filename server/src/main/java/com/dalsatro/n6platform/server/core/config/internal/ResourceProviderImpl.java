/*
 * Resolves the server's working directories once, at construction, and serves classpath resources
 * and files under them. The constructor picks a root from the MIO_HOME system property, or .mio in
 * the user's home directory when it is unset. Data, logs, config and tmp sit under that root
 * unless each has its own system property. The file getters combine a fixed directory with the
 * caller's path segments, and the two resource getters join their segments with '/' before handing
 * them to a class loader or a class.
 */
package com.dalsatro.n6platform.server.core.config.internal;

import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.util.basic.FileUtils;

import java.io.File;
import java.io.InputStream;

public class ResourceProviderImpl implements ResourceProvider
{
    /**
     * Names of JVM system properties read with System.getProperty, not environment variables.
     */
    public static final String MIO_HOME = "MIO_HOME";
    public static final String MIO_DATA = "MIO_DATA";
    public static final String MIO_LOGS = "MIO_LOGS";
    public static final String MIO_CONFIG = "MIO_CONFIG";
    public static final String MIO_TEMP = "MIO_TEMP";

    private final File data;
    private final File logs;
    private final File tmp;
    private final File config;

    public ResourceProviderImpl()
    {
        // MIO_HOME only changes the defaults: with MIO_HOME=/srv/mio and MIO_DATA unset, data
        // becomes /srv/mio/data, but a set MIO_DATA is used exactly as given.
        File root = getSystemDirectory( MIO_HOME, new File( System.getProperty( "user.home" ), ".mio" ) );
        data = getSystemDirectory( MIO_DATA, new File( root, "data" ) );
        logs = getSystemDirectory( MIO_LOGS, new File( root, "logs" ) );
        config = getSystemDirectory( MIO_CONFIG, new File( root, "config" ) );
        tmp = getSystemDirectory( MIO_TEMP, new File( root, "tmp" ) );
    }

    private File getSystemDirectory( final String property, final File defaultDirectory )
    {
        final String directory = System.getProperty( property );
        return directory == null ? defaultDirectory : new File( directory );
    }

    @Override
    public InputStream getResource( final String... path )
    {
        // Class-loader lookups are relative to the classpath root, so the segments "config" and
        // "a.xml" look up config/a.xml.
        return ResourceProviderImpl.class.getClassLoader().getResourceAsStream( join( path, '/' ) );
    }

    @Override
    public InputStream getResource( final Class<?> base, final String... path )
    {
        // Class.getResourceAsStream resolves a name without a leading '/' relative to the package
        // of base.
        return base.getResourceAsStream( join( path, '/' ) );
    }

    @Override
    public File getConfigFile( final String... path )
    {
        return FileUtils.chainDirs( config, path );
    }

    @Override
    public File getDataFile( final String... path )
    {
        return FileUtils.chainDirs( data, path );
    }

    @Override
    public File getLogFile( final String... path )
    {
        return FileUtils.chainDirs( logs, path );
    }

    @Override
    public File getTemporaryFile( final String... path )
    {
        return FileUtils.chainDirs( tmp, path );
    }

    public static String join( final String[] strings, final char separator )
    {
        // The separator goes only between elements: "a","b" gives "a/b", one element comes back
        // unchanged, and an empty array gives an empty string.
        final StringBuilder stringBuilder = new StringBuilder();

        for ( int i = 0; i < strings.length; i++ )
        {
            if ( i > 0 )
            {
                stringBuilder.append( separator );
            }
            stringBuilder.append( strings[ i ] );
        }

        return stringBuilder.toString();
    }
}
