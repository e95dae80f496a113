/*
 * Builds the seed host URLs once, in the constructor, from the deployment environment and domain,
 * then serves the stored results.
 */
package com.dalsatro.n6platform.cloud.agent.address;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.meta.MetaData;
import com.dalsatro.n6platform.cloud.meta.MetaDataProvider;
import com.dalsatro.n6platform.cloud.util.SystemEnvWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class SeedListGeneratorImpl implements SeedListGenerator {

    private static final int DEFAULT_SEED_LIST_SIZE = 3;
    private static final String DEFAULT_PROTOCOL = "https";
    private static final int DEFAULT_PORT = 8802;

    private final String environment;
    private final String domain;

    private List<String> seedList = Collections.emptyList();

    private String concatenatedSeedList = "";

    @Inject
    public SeedListGeneratorImpl(final SystemEnvWrapper systemEnvWrapper, final MetaDataProvider metaDataProvider) {
        environment = systemEnvWrapper.getEnv(MetaData.DEPLOYMENT_ENV.toString());
        // The environment comes from the process environment but the domain comes from
        // MetaDataProvider; if either is blank, the results stay an empty list and an empty
        // string.
        domain = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_DOMAIN);

        if (StringUtils.isNotBlank(environment) && StringUtils.isNotBlank(domain)) {
            // seedList must be assigned first, because the concatenation reads the field rather
            // than taking a parameter.
            this.seedList = generateSeedList();
            this.concatenatedSeedList = generateConcatenatedSeedList();
        }
    }

    private List<String> generateSeedList() {
        List<String> seedList = new ArrayList<>();
        for (int i = 1; i <= DEFAULT_SEED_LIST_SIZE; i++) {
            seedList.add(DEFAULT_PROTOCOL + "://seed" + i + "." + environment.toLowerCase() + "." + domain  + ":" + DEFAULT_PORT);
        }

        return seedList;
    }

    private String generateConcatenatedSeedList() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < seedList.size(); i++) {
            sb.append(seedList.get(i));
            // A comma follows every entry but the last, so three URLs join as a,b,c with no
            // trailing separator.
            if (i < seedList.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public List<String> seedList() {
        return seedList;
    }

    public String concatenatedSeedList() {
        return concatenatedSeedList;
    }
}
