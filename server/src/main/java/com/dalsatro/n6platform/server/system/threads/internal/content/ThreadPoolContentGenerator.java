/*
 * Exposes the registered executors as monitoring content. It registers itself with the content
 * registry when constructed, builds a fresh ThreadPoolContent for each live executor on every
 * snapshot, and resolves a single pool from an integer id equal to the executor's identity hash
 * code. The executor list comes from getExecutors, which already drops shut-down executors, so
 * neither snapshots nor lookups include them.
 */
package com.dalsatro.n6platform.server.system.threads.internal.content;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.SnapshotContentGenerator;
import com.dalsatro.n6platform.server.system.threads.ExecutorServiceProvider;
import com.dalsatro.n6platform.server.system.threads.internal.pool.ExecutorServiceProviderImpl;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;

@Singleton
public class ThreadPoolContentGenerator implements SnapshotContentGenerator<ThreadPoolContent, Integer>, ContentForIdProvider<ThreadPoolContent, Integer> {
	private final ExecutorServiceProviderImpl executorServiceProvider;

	private final ModuleInfoProvider moduleInfoProvider;

	@Inject
	public ThreadPoolContentGenerator(ExecutorServiceProvider executorServiceProvider, ContentRegistry contentRegistry, ModuleInfoProvider moduleInfoProvider) {
		this.moduleInfoProvider = moduleInfoProvider;

		// The cast ties this generator to ExecutorServiceProviderImpl; if any other provider is
		// bound, construction fails with a ClassCastException.
		this.executorServiceProvider = (ExecutorServiceProviderImpl) executorServiceProvider;
		// Both fields are assigned before registering, so a registry that calls back during
		// register already sees them set.
		contentRegistry.register(this);
	}

	@Override
	public Class<ThreadPoolContent> getContentClass() {
		return ThreadPoolContent.class;
	}

	@Override
	public Collection<ThreadPoolContent> nextSnapshot() {
		List<ThreadPoolContent> result = new ArrayList<>();
		Iterable<ExecutorService> executors = executorServiceProvider.getExecutors();
		for (ExecutorService executor : executors) {
			result.add(new ThreadPoolContent(executor, moduleInfoProvider));
		}
		// Sorts by module, then by name, with nulls after any non-null value; e.g. (null,"b"),
		// ("core","z"), ("core","a") becomes ("core","a"), ("core","z"), (null,"b").
		result.sort(Comparator.comparing(ThreadPoolContent::getModule, Comparator.nullsLast(Comparator.naturalOrder()))
				.thenComparing(ThreadPoolContent::getName, Comparator.nullsLast(Comparator.naturalOrder())));
		return result;
	}

	@Override
	public ThreadPoolContent contentForId(Integer threadPoolId) {
		Iterable<ExecutorService> executors = executorServiceProvider.getExecutors();
		for (ExecutorService executor : executors) {
			// The id is compared with System.identityHashCode, so it only matches while the same
			// executor instance is registered; a null id throws a NullPointerException on unboxing
			// once any executor is checked.
			if (System.identityHashCode(executor) == threadPoolId) {
				return new ThreadPoolContent(executor, moduleInfoProvider);
			}
		}
		// No live executor has that identity hash, which includes one that has been shut down and
		// pruned.
		return null;
	}
}
