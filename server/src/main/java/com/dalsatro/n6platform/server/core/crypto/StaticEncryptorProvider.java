/*
 * Gives static access to the EncryptorProvider bound by Guice. The injected constructor stores the
 * lifecycle manager and the provider in static references. get() returns the provider only after
 * the lifecycle manager reports started, and otherwise throws. Code that runs during construction
 * therefore must not call get().
 */
package com.dalsatro.n6platform.server.core.crypto;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class StaticEncryptorProvider  {

	private static final Logger LOG = LoggerFactory.getLogger(StaticEncryptorProvider.class);

	/**
	 * Static so get() works without an instance; each later injected construction overwrites both
	 * values.
	 */
	private static final AtomicReference<LifeCycleManager> lifeCycleManager = new AtomicReference<>();
	private static final AtomicReference<EncryptorProvider> encryptorProvider = new AtomicReference<>();

	@Inject
	public StaticEncryptorProvider(LifeCycleManager lifeCycleManager,
                                   EncryptorProvider encryptorProvider) {
		StaticEncryptorProvider.lifeCycleManager.set(lifeCycleManager);
		StaticEncryptorProvider.encryptorProvider.set(encryptorProvider);
	}

	/**
	 * Returns the injected EncryptorProvider, available only after the lifecycle has started.
	 * @return the injected EncryptorProvider
	 */
	public static EncryptorProvider get(){
		EncryptorProvider encryptorProvider = StaticEncryptorProvider.encryptorProvider.get();
		if( lifeCycleManager.get() == null ||
				!lifeCycleManager.get().started() ||
				encryptorProvider == null) {
			throw new IllegalStateException("EncryptorProvider will not be available before lifecycle start and must not be called from constructor initialization.");
		}

		// A NOPEncryptor is still returned, only with a warning logged on every call.
		if (encryptorProvider instanceof NOPEncryptor) {
			LOG.warn("No instance of EncryptorProvider found, using default NOPEncryptor.INSTANCE!!");
		}
		return encryptorProvider;
	}
}
