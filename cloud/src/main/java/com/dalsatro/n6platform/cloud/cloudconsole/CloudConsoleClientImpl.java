/*
 * Talks to the service registered under the name "CloudConsole" about the deployment whose id is
 * read from metadata at construction. Each method builds a ServiceRequest and lets the registry
 * client find the service and pass its base URL to a lambda. The lambda builds a path under the
 * deployment and sends a GET or PATCH through the HTTP executor. Reads parse the response body as
 * an integer. Writes send a small bean as the PATCH body and return null from the lambda, because
 * nothing is read back.
 */
package com.dalsatro.n6platform.cloud.cloudconsole;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.agent.ServiceRegistryClient;
import com.dalsatro.n6platform.cloud.agent.client.HttpRequestExecutor;
import com.dalsatro.n6platform.cloud.agent.service.ServiceRequest;
import com.dalsatro.n6platform.cloud.meta.MetaData;
import com.dalsatro.n6platform.cloud.meta.MetaDataProvider;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@Singleton
public class CloudConsoleClientImpl implements CloudConsoleClient {

    public static final String CLOUD_CONSOLE_API_SERVICE_NAME = "CloudConsole";

    final String deploymentId;

    final ServiceRegistryClient serviceRegistryClient;

    final HttpRequestExecutor httpRequestExecutor;

    @Inject
    public CloudConsoleClientImpl(ServiceRegistryClient serviceRegistryClient,
                                  HttpRequestExecutor httpRequestExecutor,
                                  MetaDataProvider metaDataProvider) {
        // The id is read once and reused in every URL; if the metadata is absent it is null, and
        // string concatenation then puts the text "null" into the path.
        this.deploymentId = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_ID);
        this.serviceRegistryClient = serviceRegistryClient;
        this.httpRequestExecutor = httpRequestExecutor;
    }

    @Override
    public int getNumberOfMachinesForThisDeployment() {
        ServiceRequest serviceRequest = new ServiceRequest(CLOUD_CONSOLE_API_SERVICE_NAME, null);
        return serviceRegistryClient.findAndConsumeService(serviceRequest, serviceUrl -> {
            String callUrl = serviceUrl + "/api/deployment/" + this.deploymentId + "/number-of-machines";
            // Integer.valueOf needs the body to be a plain decimal integer: "3" gives 3, but "3\n"
            // or "3.0" throw NumberFormatException out of this method.
            return Integer.valueOf(httpRequestExecutor.executeHttpGetRequest(callUrl));
        });
    }

    @Override
    public void setNumberOfNodesForThisDeployment(int numberOfMachines) {
        ServiceRequest serviceRequest = new ServiceRequest(CLOUD_CONSOLE_API_SERVICE_NAME, null);
        serviceRegistryClient.findAndConsumeService(serviceRequest, serviceUrl -> {
            // Same path as the read; the new count travels in the PATCH body rather than in the
            // URL.
            String callUrl = serviceUrl + "/api/deployment/" + this.deploymentId + "/number-of-machines";
            httpRequestExecutor.executePatchRequest(callUrl, new DeploymentNumberOfMachines(numberOfMachines));
            return null;
        });
    }

    @Override
    public int getNumberOfTasks(String serviceName) {
        ServiceRequest serviceRequest = new ServiceRequest(CLOUD_CONSOLE_API_SERVICE_NAME, null);
        return serviceRegistryClient.findAndConsumeService(serviceRequest, serviceUrl -> {
            String callUrl = serviceUrl +
                    "/api/deployment/" + this.deploymentId +
                    "/number-of-tasks?service=" + URLEncoder.encode(serviceName, StandardCharsets.UTF_8);
            return Integer.valueOf(httpRequestExecutor.executeHttpGetRequest(callUrl));
        });
    }

    @Override
    public void setNumberOfTasksForThisDeployment(String service, int numberOfTasks) {
        ServiceRequest serviceRequest = new ServiceRequest(CLOUD_CONSOLE_API_SERVICE_NAME, null);
        serviceRegistryClient.findAndConsumeService(serviceRequest, serviceUrl -> {
            // Unlike the read, the service name goes in the body via DeploymentNumberOfTasks, not
            // in the query, so it needs no URL encoding.
            String callUrl = serviceUrl + "/api/deployment/" + this.deploymentId + "/number-of-tasks";
            httpRequestExecutor.executePatchRequest(callUrl, new DeploymentNumberOfTasks(service, numberOfTasks));
            return null;
        });
    }
}
