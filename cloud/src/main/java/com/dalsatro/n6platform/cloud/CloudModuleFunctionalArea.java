/*
 * Provides the single shared functional area for the cloud module, passing its name, image path
 * and description to the FunctionalArea base.
 */
package com.dalsatro.n6platform.cloud;

import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;

public class CloudModuleFunctionalArea extends FunctionalArea {

    private final static String IMAGE_PATH = "/cloud/images/cloud.png";

    private static final String CLOUD = "Cloud";

    private static final String DESCRIPTION = "N6 Cloud Module";

    public static final CloudModuleFunctionalArea INSTANCE = new CloudModuleFunctionalArea();

    /**
     * Private so that INSTANCE remains the only instance.
     */
    private CloudModuleFunctionalArea() {
        super(CLOUD, IMAGE_PATH, DESCRIPTION);
    }

}
