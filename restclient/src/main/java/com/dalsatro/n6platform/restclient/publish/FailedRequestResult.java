/*
 * Holds the details of a failed HTTP request. The constructor stores the status code and the
 * response, then at once parses the response body as JSON to fill in the error message, the
 * application error code (the JSON "errorCode" key) and the request id. If anything in that parse
 * step throws, the raw body text becomes the error message.
 */
package com.dalsatro.n6platform.restclient.publish;

import com.dalsatro.n6platform.restclient.HttpContentResponse;
import com.dalsatro.n6platform.restclient.JsonParser;

import java.util.Map;

public class FailedRequestResult
{
    private String requestId;
    private String applicationErrorCode;
    private String errorMessage;

    private final int httpErrorCode ;
    private final HttpContentResponse response;

    public FailedRequestResult(int httpErrorCode, HttpContentResponse response)
    {
        this.httpErrorCode = httpErrorCode;
        this.response = response;
        // Runs after both fields are assigned, because parsing reads the response field.
        errorDetails();
    }

    private void errorDetails()
    {
        //the message from server in synchronous case
        try
        {
            Map<String,Object> jsonNode = JsonParser.parse(response.getContentAsString());
            // A null parse result leaves all three fields null.
            if(jsonNode != null)
            {
                this.errorMessage = JsonParser.asString(jsonNode, "errorMessage");
                this.applicationErrorCode = JsonParser.asString(jsonNode, "errorCode");
                this.requestId = JsonParser.asString(jsonNode, "requestId");
            }
        }
        catch (Exception e)
        {
            this.errorMessage = response.getContentAsString();
        }

    }

    public int getHttpErrorCode()
    {
        return httpErrorCode;
    }

    public String getApplicationErrorCode()
    {
        return applicationErrorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public HttpContentResponse getResponse()
    {
        return response;
    }
}
