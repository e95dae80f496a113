/*
 * Carries the service name, environment and attribute map used to look up a service; the
 * two-argument constructor leaves environment null.
 */
package com.dalsatro.n6platform.cloud.agent.service;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ServiceRequest {

	private String serviceName;
	private String environment;
	private Map<String, String> attributes;

	public ServiceRequest(String serviceName, Map<String, String> attributes) {
		this.serviceName = serviceName;
		this.attributes = attributes;
	}
}
