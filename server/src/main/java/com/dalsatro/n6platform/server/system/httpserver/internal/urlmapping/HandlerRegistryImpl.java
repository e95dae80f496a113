/*
 * Keeps request handlers per HTTP method. Each list is sorted by UriMappedHandler ordering, so a
 * resolver scanning it front to back meets more specific templates first. Registration copies the
 * current list under one lock, adds to the copy and sorts it, then publishes it by replacing the
 * map entry, so readers iterating a list taken earlier never see it change. A second map records
 * lower-cased templates per method to reject duplicates that differ only in case. The not-found
 * and method-not-allowed fallbacks sit in atomic references that start with the UriRequestHandler
 * defaults and can be replaced at any time.
 */
package com.dalsatro.n6platform.server.system.httpserver.internal.urlmapping;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.system.httpserver.HandlerRegistry;
import com.dalsatro.n6platform.server.system.httpserver.HttpMethod;
import com.dalsatro.n6platform.server.system.httpserver.UriMappedHandler;
import com.dalsatro.n6platform.server.system.httpserver.UriRequestHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HandlerRegistryImpl implements HandlerRegistry {

  private static final Logger LOG = LoggerFactory.getLogger(HandlerRegistryImpl.class);

  /**
   * Within this class a list is changed only before it is put here; after that it is replaced,
   * never edited.
   */
  private final ConcurrentMap<HttpMethod, List<UriMappedHandler>> handlerMap = new ConcurrentHashMap<>();

  /**
   * Templates are stored lower-cased, so "/Users" and "/users" under the same method count as one
   * registration.
   */
  private final ConcurrentMap<HttpMethod, Collection<String>> registeredUri = new ConcurrentHashMap<>();

  private final AtomicReference<UriRequestHandler> notFoundHandler =
      new AtomicReference<>(UriRequestHandler.NO_URI_HANDLER);

  private final AtomicReference<UriRequestHandler> methodNotAllowedHandler =
      new AtomicReference<>(UriRequestHandler.METHOD_NOT_ALLOWED_HANDLER);

  private final Lock lock = new ReentrantLock();

  @Override
  public void register(String uriTemplate, HttpMethod httpMethod, UriRequestHandler serviceHandler) {

    // httpMethod is not checked; a null method makes the ConcurrentHashMap calls below throw
    // NullPointerException.
    if (uriTemplate == null || uriTemplate.isEmpty()) {
      throw new IllegalArgumentException("Uri is null or empty.");
    }

    if (serviceHandler == null) {
      throw new IllegalArgumentException("Service handler is null.");
    }

    LOG.info("Registering '{}' - '{}' with handler '{}'.", httpMethod, uriTemplate, serviceHandler);

    // Creating the entry here means the handlerMap.get inside the lock always finds a list to
    // copy.
    List<UriMappedHandler> httpMethodHandlers = handlerMap.computeIfAbsent(httpMethod, (key) -> new ArrayList<>());

    if (registeredUri.computeIfAbsent(httpMethod, (key) -> Collections.newSetFromMap(new ConcurrentHashMap<>())).contains(uriTemplate.toLowerCase())) {
      throw new IllegalArgumentException("Already registered with uri" + uriTemplate + " for " + httpMethod);
    }

    // Only one thread at a time is allowed to modify the httpMethodHandlers collection.
    lock.lock();
    // Sorting puts, for example, "/users/me" ahead of "/users/{id}", because a static part ranks
    // before a placeholder part.
    try {
      // work on a copy, so that readers iterating the published list never see it change
      httpMethodHandlers = new ArrayList<>(handlerMap.get(httpMethod));
      // add the new handler
      httpMethodHandlers.add(new UriMappedHandlerImpl(uriTemplate, serviceHandler));
      // sort depending on Comparable#compareTo method
      Collections.sort(httpMethodHandlers);
      // put the list in the map, so that it is available whenever the map is obtained for reading
      handlerMap.put(httpMethod, httpMethodHandlers);
      // The template is recorded as taken only after its handler list has been published.
      registeredUri.get(httpMethod).add(uriTemplate.toLowerCase());
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void registerNotFoundHandler(UriRequestHandler serviceHandler) {
    this.notFoundHandler.set(serviceHandler);
  }

  @Override
  public void registerMethodNotAllowedHandler(UriRequestHandler serviceHandler) {
    this.methodNotAllowedHandler.set(serviceHandler);
  }

  @Override
  public Map<HttpMethod, List<UriMappedHandler>> getHandlers() {
    // The view wraps the live map, so later registrations show through it, but callers cannot
    // modify the map itself.
    return Collections.unmodifiableMap(this.handlerMap);
  }

  @Override
  public UriRequestHandler getNotFoundHandler() {
    return notFoundHandler.get();
  }

  @Override
  public UriRequestHandler getMethodNotAllowedHandler() {
    return methodNotAllowedHandler.get();
  }

}
