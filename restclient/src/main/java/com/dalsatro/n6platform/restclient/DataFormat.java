/*
 * Lists two data formats, JSON and JSON_GZIP, with no behaviour.
 */
package com.dalsatro.n6platform.restclient;

public enum DataFormat {

    JSON,
    JSON_GZIP
}
