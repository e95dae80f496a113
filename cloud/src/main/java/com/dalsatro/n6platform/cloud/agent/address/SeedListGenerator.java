/*
 * Provides the seed host URLs, both as a list and as one comma-joined string;
 * SeedListGeneratorImpl is the default binding.
 */
package com.dalsatro.n6platform.cloud.agent.address;

import com.google.inject.ImplementedBy;

import java.util.List;

@ImplementedBy(SeedListGeneratorImpl.class)
public interface SeedListGenerator {

    List<String> seedList();

    String concatenatedSeedList();
}
