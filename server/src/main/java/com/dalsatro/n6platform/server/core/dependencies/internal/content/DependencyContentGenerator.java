/*
 * Supplies dependency rows to the content system. It registers itself with the ContentRegistry
 * while it is being constructed. Each snapshot builds a new DependencyContent for every dependency
 * currently registered, and single rows are looked up by dependency name. Rows wrap the live
 * dependency objects, so their values are read when they are rendered.
 */
package com.dalsatro.n6platform.server.core.dependencies.internal.content;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.SnapshotContentGenerator;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependency;
import com.dalsatro.n6platform.server.core.dependencies.internal.ServerDependencyRegistryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Singleton
public class DependencyContentGenerator
		implements SnapshotContentGenerator<DependencyContent,String>,ContentForIdProvider<DependencyContent,String> {
	private final ServerDependencyRegistryImpl serverDependencyRegistry;

	@Inject
	public DependencyContentGenerator(ServerDependencyRegistryImpl serverDependencyRegistry,
									  ContentRegistry contentRegistry)
	{
		this.serverDependencyRegistry = serverDependencyRegistry;
		// Registration is a side effect of construction and depends on Guice creating this
		// singleton. The registry field is assigned first, so any use during registration finds it
		// set.
		contentRegistry.register(this);
	}

	@Override
	public Class<DependencyContent> getContentClass() {
		return DependencyContent.class;
	}

	@Override
	public Collection<DependencyContent> nextSnapshot()
	{
		List<DependencyContent> list = new ArrayList<>();
		// Walks the copy-on-write list in registration order. An empty registry yields an empty
		// snapshot.
		for (ServerDependency serverDependency : serverDependencyRegistry.getDependencies()) {
			DependencyContent dependencyContent = new DependencyContent(serverDependency);
			list.add(dependencyContent);
		}
		return list;
	}

	@Override
	public DependencyContent contentForId(String contentId) {
		ServerDependency serverDependency = serverDependencyRegistry.getDependency(contentId);
		// An unknown content id yields null instead of a row.
		return serverDependency == null ? null : new DependencyContent(serverDependency);
	}
}
