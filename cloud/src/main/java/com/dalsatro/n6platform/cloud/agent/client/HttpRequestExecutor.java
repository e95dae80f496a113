package com.dalsatro.n6platform.cloud.agent.client;

import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/***
 * Defines the contract for classes which can be used to execute http requests.
 */
@ImplementedBy(HttpRequestExecutorImpl.class)
public interface HttpRequestExecutor {

    /**
     * Executes get request and returns a string which represents the response or throws an error.
     * @param url the url to execute request against.
     * @return Response in case of success else it throws an error.
     */
    String executeHttpGetRequest (String url);

    /**
     * Executes get request and returns response or throws exception if this encounters an error.
     * @param url the url to execute request against.
     * @param checkStatus flag to indicate if status code should be checked.
     * @param stripNewLines flag to indicate if response string should be cleaned up.
     * @return Response if request successful else exception.
     */
    String executeHttpGetRequest (String url, boolean checkStatus, boolean stripNewLines);

    /**
     * Executes get request and returns response which as string or throws an exception in case of error.
     * @param url the url to execute request against.
     * @param params the params for the get request url.
     * @return Response as string or throws an exception in case of error.
     */
    String executeHttpGetRequest (String url, Map<String, String> params);

    /**
     * Executes get request and returns response or throws exception.
     * @param url the url to execute request against.
     * @param params the params for the get request url.
     * @param checkStatus flag to indicate if status code should be checked.
     * @param stripNewLines flag to indicate if response string should be cleaned up.
     * @return Response in success or exception in case of error.
     */
    String executeHttpGetRequest (String url, Map<String, String> params, boolean checkStatus, boolean stripNewLines);

    /**
     * Executes get request and returns response or throws exception.
     * @param url the url to execute request against.
     * @param params the params for the get request url.
     * @param tClass the class to which the response to be mapped
     * @return Response in success or exception in case of error.
     */
    <T> List<T> executeHttpGetRequest (String url, Map<String, String> params, Class<T> tClass);

    /**
     * Executes post request and may throw exception in case request is not processed successfully.
     * @param url the url to execute request against.
     */
    void executeHttpPostRequest (String url);

    /**
     * Executes post request and may throw exception in case request is not processed successfully.
     * @param url the url to execute request against.
     * @param params the params to execute request against.
     */
    void executeHttpPostRequest (String url, Map<String, String> params);

    /**
     * Executes post request and may throw exception in case request is not processed successfully.
     * @param url the url to execute request against.
     * @param objects the objects to execute request against.
     */
    <T> void executeHttpPostRequest (String url, List<T> objects);

    /**
     * Executes put request and parses response as string. Throws an exception if put request fails.
     * @param url the url to execute request against.
     * @param params the params to execute request against.
     * @return Response as string in success case else exception.
     */
    String executeHttpPutRequest (String url, Map<String, String> params);

    /**
     * Executes delete request and may throw exception in case request is not processed successfully.
     * @param url the url to execute request against.
     */
    void executeHttpDeleteRequest (String url);

    /**
     * Executes patchRequest and may throw exception in case request is not processed successfully.
     * @param url the url to execute request against.
     * @param object the patch object for the request.
     */
    <T> void executePatchRequest(String url, T object);

    /**
     * Creates http client to be passed while executing requests.
     * @return HttpClient to be used for executing http requests.
     */
    CloseableHttpClient createHttpClient();
}
