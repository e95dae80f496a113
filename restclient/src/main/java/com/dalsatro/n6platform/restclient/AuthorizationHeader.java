/*
 * Adds the access token, unchanged and with no scheme prefix, as the Authorization header of a
 * Jetty request; a blank token leaves the request untouched.
 */
package com.dalsatro.n6platform.restclient;

import com.dalsatro.n6platform.util.basic.StringUtils;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;

public final class AuthorizationHeader {

    public static Request add(Request request, String accessToken) {
        if (StringUtils.isBlank(accessToken)) {
            return request;
        }

        return request.headers(h -> h.add(HttpHeader.AUTHORIZATION, accessToken));
    }
}
