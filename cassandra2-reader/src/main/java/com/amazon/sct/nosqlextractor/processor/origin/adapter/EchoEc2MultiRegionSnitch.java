package com.amazon.sct.nosqlextractor.processor.origin.adapter;

import java.io.IOException;

import org.apache.cassandra.exceptions.ConfigurationException;

/**
 * Takes the place of the node's Ec2MultiRegionSnitch: like EchoEC2Snitch, it resolves DC and rack for the single
 * node given by the cassandra.config.provider system property.
 */
public class EchoEc2MultiRegionSnitch extends EchoEC2Snitch {

	/**
	 * Does no setup of its own. DC and rack resolution runs in the EchoEC2Snitch constructor,
	 * which may throw on unreadable configuration.
	 */
	public EchoEc2MultiRegionSnitch() throws IOException, ConfigurationException {
		super();
	}
}
