/*
 * Works out the id of the container the process runs in, once, at construction, and caches it for
 * getContainerId. The mountinfo file is consulted first and the cpuset file only if that gives no
 * id. Each reader returns the first matching line's path segment, or null when no line matches. If
 * the id comes from neither file, a random NOT_IN_CONTAINER_ id is used instead. A read error
 * becomes an IllegalArgumentException thrown out of the constructor, so injection of this provider
 * fails.
 */
package com.dalsatro.n6platform.cloud.monitoring;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Provides container Id from Docker container. Reads it from /proc/self/mountinfo, then from
 * /proc/1/cpuset, and falls back to a random id when neither file holds one.
 */
@Singleton
public class ContainerIdProviderImpl implements ContainerIdProvider {

    /**
     * Static but not final and package-visible, so changing either path affects only instances
     * constructed afterwards.
     */
    static String FILE_WITH_CONTAINER_ID_CPUSET = "/proc/1/cpuset";
    static String FILE_WITH_CONTAINER_ID_MOUNTINFO = "/proc/self/mountinfo";

    private final String containerId;

    @Inject
    public ContainerIdProviderImpl() {
        File containerInfoFileMountInfo = new File(FILE_WITH_CONTAINER_ID_MOUNTINFO);
        File containerInfoFileCpuSet = new File(FILE_WITH_CONTAINER_ID_CPUSET);
        // A file that exists but yields no id falls through to the next source rather than
        // stopping the search.
        if (containerInfoFileMountInfo.exists()) {
            String id = getContainerIdFromMountInfoFile(containerInfoFileMountInfo);
            if (id != null) {
                containerId = id;
                return;
            }
        }
        if (containerInfoFileCpuSet.exists()) {
            String id = getContainerIdFromCpuSetFile(containerInfoFileCpuSet);
            if (id != null) {
                containerId = id;
                return;
            }
        }
        containerId = generateRandomContainerId();
    }

    /**
     * Matching lines whose segment is blank are skipped and the scan continues with the next line.
     */
    private String getContainerIdFromMountInfoFile(File mountInfoFile) {
        try {
            String mountInfo = FileUtils.readFileToString(mountInfoFile, Charset.defaultCharset());
            String[] lines = mountInfo.split("\n");
            for (String line : lines) {
                if (line.contains("/docker/containers")) {
                    // the id is expected as the sixth path segment
                    String[] elements = line.split("/");
                    // For "/var/lib/docker/containers/abc/hostname", splitting on "/" gives "",
                    // "var", "lib", "docker", "containers", "abc", … so index 5 is "abc".
                    String containerId = elements[5];
                    if (StringUtils.isNotBlank(containerId)) {
                        return containerId;
                    }
                }

            }
            return null;
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked one, which escapes the constructor.
            throw new IllegalArgumentException("Could not open: " + FILE_WITH_CONTAINER_ID_MOUNTINFO, e);
        }
    }

    private String getContainerIdFromCpuSetFile(File containerInfoFile) {
        try {
            String cpuSet = FileUtils.readFileToString(containerInfoFile, Charset.defaultCharset());
            String[] lines = cpuSet.split("\n");
            for (String line : lines) {
                if (line.contains("/docker/")) {
                    String[] elements = line.split("/");
                    // For the line "/docker/abc", the split gives "", "docker", "abc", so index 2
                    // is "abc".
                    String containerId = elements[2];
                    if (StringUtils.isNotBlank(containerId)) {
                        return containerId;
                    }
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not open: " + FILE_WITH_CONTAINER_ID_CPUSET, e);
        }
    }

    /**
     * Seeded with the current time. nextInt can be negative, giving for example
     * "NOT_IN_CONTAINER_-42". Each construction without a container produces a new value.
     */
    private String generateRandomContainerId() {
        Random random = new Random(System.currentTimeMillis());
        return "NOT_IN_CONTAINER_" + random.nextInt();
    }

    /**
     * Never null: every constructor path assigns either a non-null id read from a file or the
     * generated one.
     */
    @Override
    public String getContainerId() {
        return containerId;
    }
}
