/*
 * Describes one module: its jar location, name, version, build and CI details, image and short
 * name. An index sets display order. Every field but the index is fixed at construction, so
 * setIndex is the only way to change how instances sort. For JSON output only the name and image
 * are exposed, through jsonObjectAsMap.
 */
package com.dalsatro.n6platform.server.core.config;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.Map;

public class ModuleInfo implements StructuredInfo, Comparable<ModuleInfo> {

    private final String jarLocation;
    private final String name;
    private final String version;
    private final String buildNumber;
    private final String projectName;
    private final String buildConfName;
    private final String buildVcsNumber;
    private final String shortName;
    private final String projectUrl;
    private final String image;
    /**
     * Stays 0 until setIndex is called, so modules that were never indexed sort together and are
     * ordered by name.
     */
    private int index;
    private final boolean isGitLab;

    public ModuleInfo(String jarLocation,
                      String name,
                      String version,
                      String buildNumber,
                      String projectName,
                      String buildConfName,
                      String buildVcsNumber,
                      String image,
                      String shortName,
                      boolean isGitLab,
                      String projectUrl) {
        this.jarLocation = jarLocation;
        this.name = name;
        this.version = version;
        this.buildNumber = buildNumber;
        this.projectName = projectName;
        this.buildConfName = buildConfName;
        this.buildVcsNumber = buildVcsNumber;
        this.image = image;
        this.shortName = shortName;
        this.isGitLab = isGitLab;
        this.projectUrl = projectUrl;
    }

    public String getJarLocation() {
        return jarLocation;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    /**
     * Returns the same value as getBuildNumber and is marked for removal.
     */
    @Deprecated(forRemoval = true)
    public String getTeamCityBuildNumber() {
        return getBuildNumber();
    }

    public String getProjectName() {
        return projectName;
    }

    public String getBuildConfName() {
        return buildConfName;
    }

    public String getBuildVcsNumber() {
        return buildVcsNumber;
    }

    public String getImage() {
        return image;
    }

    public String getShortName() {
        return shortName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Gives only the name and image keys. The build, version and CI fields are left out of this
     * map, and each call returns a new HashMap.
     */
    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", this.name);
        map.put("image", this.image);
        return map;
    }

    public String getProjectUrl() {
        return projectUrl;
    }

    /**
     * Sorts by index first and by name only when the indexes tie. For example, index 1 sorts
     * before index 2 whatever the names are, and two modules that both have index 0 fall back to
     * comparing names such as "Alpha" and "Beta".
     */
    @Override
    public int compareTo(ModuleInfo other) {
        int i = Integer.compare(this.index, other.index);

        return i == 0 ? this.name.compareTo(other.name)
                : i
                ;
    }

    public boolean isGitLab() {
        return isGitLab;
    }
}
