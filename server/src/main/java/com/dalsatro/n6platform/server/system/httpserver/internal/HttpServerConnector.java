/*
 * Jetty ServerConnector that also sets the send and receive buffer sizes of accepted sockets from
 * size configs, reading each value once during construction.
 */
package com.dalsatro.n6platform.server.system.httpserver.internal;

import com.dalsatro.n6platform.server.core.config.types.SizeConfig;

import java.util.function.IntConsumer;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class HttpServerConnector extends ServerConnector {

    public HttpServerConnector(Server server, SizeConfig soSentBufferSize, SizeConfig soReceiveBufferSize, int acceptors,
            int selectors, ConnectionFactory... connectionFactories) {
        super(server, acceptors, selectors, connectionFactories);

        configureSocketBuffer(soSentBufferSize, this::setAcceptedSendBufferSize);
        configureSocketBuffer(soReceiveBufferSize, this::setAcceptedReceiveBufferSize);
    }

    /**
     * bufferSize must not be null; a size that comes out zero or negative after the int cast
     * leaves the connector's default untouched.
     */
    private void configureSocketBuffer(SizeConfig bufferSize, IntConsumer intConsumer) {
        int bytes = (int) bufferSize.getBytes();
        if(bytes > 0)
            intConsumer.accept(bytes);
    }

}
