/*
 * Supplies the functional area used for web console incidents, with WebConsoleProviderImpl as the
 * default binding.
 */
package com.dalsatro.n6platform.server.core.incidents.internal;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;

@ImplementedBy(WebConsoleProviderImpl.class)
public interface WebConsoleProvider {

	FunctionalArea getWebconsole();

}
