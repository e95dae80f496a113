package com.dalsatro.n6platform.cloud.cloudconsole;

import com.google.inject.ImplementedBy;

/**
 * Interface to the Cloud Console API.
 *
 * The cloud console provides api which is used for auto scaling controllers, it provides rest
 * api to query or adjust number of nodes or tasks for the given deployment.
 */
@ImplementedBy(CloudConsoleClientImpl.class)
public interface CloudConsoleClient {

    /**
     * Returns number of machines for the current deployment.
     *
     * @return number of machines for the current deployment.
     */
    int getNumberOfMachinesForThisDeployment();

    /**
     * Sets number of nodes for deployment. Request will be accepted and persisted in the Cloud
     * Console module; a separate service will asynchronously adjust running nodes to match the
     * specified number.
     *
     * @param numberOfMachines number of machines.
     */
    void setNumberOfNodesForThisDeployment(int numberOfMachines);

    /**
     * Returns number of requested tasks for given component (service).
     *
     * @param service service name
     * @return requested number of tasks for the service
     */
    int getNumberOfTasks(String service);


    /**
     * Set number of tasks for target service, this number of tasks will be requested from cloud
     * console, but will not be applied immediately - scaling service should configure new
     * number of tasks for the target service.
     *
     * @param service name of the service
     * @param numberOfTasks number of tasks
     */
    void setNumberOfTasksForThisDeployment(String service, int numberOfTasks);
}
