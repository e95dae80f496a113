/*
 * Adapts one ModuleInfo into a row of the configuration content type server.Modules, which is
 * shown by default in its menu. Each annotated getter reads the wrapped ModuleInfo on every call,
 * so the row shows that object's current values. The members list in the Content annotation fixes
 * the column order, name serves as the content id, and path, VCS revision and short name are
 * hidden columns.
 */
package com.dalsatro.n6platform.server.core.config.internal.content;

import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

import java.util.HashMap;
import java.util.Map;

@Content( category = "configuration", contentType = "server.Modules", menuDefault = true, members = { "module", "name", "version", "buildNumber",
                                                                                             "vcsRevision", "ci", "path", "shortName" } )
public class ModuleContent
{
    private final ModuleInfo moduleInfo;

    public ModuleContent( final ModuleInfo moduleInfo )
    {
        this.moduleInfo = moduleInfo;
    }

    @Field( caption = " " )
    public ModuleInfo getModule()
    {
        return moduleInfo;
    }

    @Field( contentId = true )
    public String getName()
    {
        return moduleInfo.getName();
    }

    @Field( width = 150 )
    public String getVersion()
    {
        return moduleInfo.getVersion();
    }

    @Field( hidden = true, width = 500 )
    public String getPath()
    {
        return moduleInfo.getJarLocation();
    }

    @Field( caption = "build", width = 250 )
    public String getBuildNumber()
    {
        return moduleInfo.getBuildNumber();
    }

    @Field( caption = "ci/cd", width = 250, format = Format.CI_CD )
    public Map<String, Object> getCi()
    {
        // Modules without a project name have no CI/CD data, so this column gets null rather than
        // a map of empty entries.
        if ( moduleInfo.getProjectName() == null )
        {
            return null;
        }

        final Map<String, Object> map = new HashMap<>();

        map.put( "project", moduleInfo.getProjectName() );
        map.put( "buildConf", moduleInfo.getBuildConfName() );
        // The build number serves as the pipeline id in this map.
        map.put( "pipelineId", moduleInfo.getBuildNumber() );
        map.put( "projectUrl", moduleInfo.getProjectUrl() );
        map.put( "gitlab", moduleInfo.isGitLab() );

        return map;
    }

    @Field( hidden = true )
    public String getVcsRevision()
    {
        return moduleInfo.getBuildVcsNumber();
    }

    @Field( hidden = true )
    public String getShortName()
    {
        return moduleInfo.getShortName();
    }
}
