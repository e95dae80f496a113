/*
 * Base for the platform's Guice modules. Guice calls configure, which loads this module's
 * properties through the loader and only then runs the subclass's configureBindings, so bindings
 * can use moduleProperties. getModuleInfo builds a ModuleInfo from the class's jar manifest and
 * the overridable name, image and short-name hooks.
 */
package com.dalsatro.n6platform.server.core.config;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.dalsatro.n6platform.server.core.config.internal.ModuleProperties;
import com.dalsatro.n6platform.server.core.config.internal.ModulePropertiesLoader;
import com.dalsatro.n6platform.util.basic.Conditions;
import com.dalsatro.n6platform.util.basic.FileUtils;
import com.dalsatro.n6platform.util.basic.Guards;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public abstract class N6Module extends AbstractModule {

    protected ModulePropertiesLoader modulePropertiesLoader;
    protected ModuleProperties moduleProperties;

    public void setModulePropertiesLoader(ModulePropertiesLoader modulePropertiesLoader) {
        this.modulePropertiesLoader = modulePropertiesLoader;
    }

    /**
     * Final so every subclass loads its properties before binding. setModulePropertiesLoader must
     * be called before Guice runs this, or the null loader throws a NullPointerException.
     */
    @Override
    protected final void configure() {
        this.moduleProperties = modulePropertiesLoader.loadProperties(binder(), this);

        configureBindings();
    }

    public abstract void configureBindings();

    public ModuleProperties getModuleProperties() {
        return moduleProperties;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public String getResourcePath() {
        return null;
    }

    public String getImage() {
        return null;
    }

    public boolean expose() {
        return true;
    }

    public ModuleInfo getModuleInfo() {
        String jarLocation = getJarLocation();
        String version = null;
        String mf_projectName = null;
        String mf_buildConfName = null;
        String mf_buildVcsNumber = null;
        String mf_buildNumber = null;
        String mf_build_id = null;
        boolean isGitLab = false;
        String mf_projectUrl = null;
        // The manifest is read only for locations ending in ".jar". Otherwise the version and
        // every CI field stay null and isGitLab stays false.
        if (jarLocation.endsWith(".jar")) {
            Manifest manifest = Guards.unchecked(() -> {
                try (InputStream manifestStream = new URL("jar:" + jarLocation + "!/META-INF/MANIFEST.MF").openStream()) {
                    return new Manifest(manifestStream);
                }
            });
            Attributes att = manifest.getMainAttributes();
            version = att.getValue("Implementation-Version");
            // Each CI field passes the GitHubCI attribute to nvl first and the matching GitLabCI
            // attribute second.
            mf_projectName = Conditions.nvl(att.getValue("GitHubCI-ProjectName"), att.getValue("GitLabCI-ProjectName"));
            mf_buildVcsNumber = Conditions.nvl(att.getValue("GitHubCI-BuildVcsNumber"), att.getValue("GitLabCI-BuildVcsNumber"));
            mf_buildNumber = Conditions.nvl(att.getValue("GitHubCI-RunId"), att.getValue("GitLabCI-PipelineId"));
            mf_buildConfName = Conditions.nvl(att.getValue("GitHubCI-BuildConfName"), att.getValue("GitLabCI-GroupName"));
            // Set only by the presence of GitLabCI-PipelineId, even when GitHubCI attributes are
            // also present.
            isGitLab = Objects.nonNull(att.getValue("GitLabCI-PipelineId"));
            mf_projectUrl = Conditions.nvl(att.getValue("GitHubCI-ProjectUrl"), att.getValue("GitLabCI-ProjectUrl"));
        }

        String imageFromModule = getImage();
        // The lowercased simple name is joined to the module's image with no separator in between.
        // For example, "Billing" with "/img/icon.png" gives "/billing/img/icon.png", so an
        // override should start with "/".
        String image = imageFromModule == null ? "/server/images/module.png" : "/" + getName().toLowerCase() + imageFromModule;

        return new ModuleInfo(
          jarLocation,
          getName(),
          version,
          mf_buildNumber,
          mf_projectName,
          mf_buildConfName,
          mf_buildVcsNumber,
          image,
          getShortName(),
          isGitLab,
          mf_projectUrl
        );
    }

    protected String getJarLocation() {
        return FileUtils.getJarLocation(this.getClass());
    }

    /**
     * Defaults to the simple class name given by getName.
     */
    public String getShortName() {
        return getName();
    }

    public List<N6Module> dependsOn() {
        return Collections.emptyList();
    }

    public List<Module> getAdditionalGuiceModules() {
        return Collections.emptyList();
    }
    
    public String getPropertiesModuleName() {
        return null;
    }
}
