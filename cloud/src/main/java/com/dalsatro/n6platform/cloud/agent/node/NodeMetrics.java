/*
 * Plain data holder of thirty Integer fields, named as event kinds (node joins, updates, removes,
 * message and broadcast sends and receives, metadata writes, packets), each at 1, 5 and 15 minute
 * windows. It has no logic of its own.
 */
package com.dalsatro.n6platform.cloud.agent.node;

import lombok.Data;

/**
 * Lombok generates a getter and setter for every field, a no-argument constructor, and equals,
 * hashCode and toString over all thirty fields.
 */
@Data
public class NodeMetrics {

	/**
	 * Fields are boxed Integer, so any field never set reads as null rather than zero, and
	 * unboxing it to int throws a NullPointerException.
	 */
	private Integer nodeJoinsLast1Min;
	private Integer nodeJoinsLast5Min;
	private Integer nodeJoinsLast15Min;
	private Integer nodeUpdatesLast1Min;
	private Integer nodeUpdatesLast5Min;
	private Integer nodeUpdatesLast15Min;
	private Integer nodeRemovesLast1Min;
	private Integer nodeRemovesLast5Min;
	private Integer nodeRemovesLast15Min;
	private Integer messageSendsLast1Min;
	private Integer messageSendsLast5Min;
	private Integer messageSendsLast15Min;
	private Integer messageReceivesLast1Min;
	private Integer messageReceivesLast5Min;
	private Integer messageReceivesLast15Min;
	private Integer broadcastSendsLast1Min;
	private Integer broadcastSendsLast5Min;
	private Integer broadcastSendsLast15Min;
	private Integer broadcastReceivesLast1Min;
	private Integer broadcastReceivesLast5Min;
	private Integer broadcastReceivesLast15Min;
	private Integer metaDataWritesLast1Min;
	private Integer metaDataWritesLast5Min;
	private Integer metaDataWritesLast15Min;
	/**
	 * Because equals covers every field, two instances are equal only when all thirty values
	 * match, nulls included.
	 */
	private Integer incomingPacketsLast1Min;
	private Integer incomingPacketsLast5Min;
	private Integer incomingPacketsLast15Min;
	private Integer outgoingPacketsLast1Min;
	private Integer outgoingPacketsLast5Min;
	private Integer outgoingPacketsLast15Min;
	
}
