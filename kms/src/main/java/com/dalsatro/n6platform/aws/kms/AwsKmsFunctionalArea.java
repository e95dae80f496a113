/*
 * Exposes one shared FunctionalArea instance for the AwsKms library, created once when the class
 * loads.
 */
package com.dalsatro.n6platform.aws.kms;

import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;

public class AwsKmsFunctionalArea extends FunctionalArea {

    public static final AwsKmsFunctionalArea INSTANCE = new AwsKmsFunctionalArea();

    /**
     * The private constructor keeps INSTANCE as the only object of this class.
     */
    private AwsKmsFunctionalArea() {
        super("AwsKms", "/awskms/images/awskms.png", "AwsKms");
    }
}
