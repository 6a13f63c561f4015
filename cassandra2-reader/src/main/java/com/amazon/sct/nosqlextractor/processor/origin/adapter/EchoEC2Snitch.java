/*
 * A network topology snitch that works out its EC2 zone and region once, at construction, and
 * answers rack and datacenter lookups from the cassandra-rackdc.properties file beside the node's
 * local cassandra.yaml. The node is named by the "cassandra.config.provider" system property. A
 * local host gets a fixed zone; otherwise the zone is fetched by running curl against the instance
 * metadata URL over SSH. getRack and getDatacenter ignore their endpoint argument, so every
 * endpoint gets the same answer, with UNKNOWN defaults when a key is missing.
 */
package com.amazon.sct.nosqlextractor.processor.origin.adapter;

import com.amazon.sct.nosqlextractor.IpUtil;
import com.amazon.sct.nosqlextractor.LocalUtil;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.services.configuration.ssh.SSHClient;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.cassandra.exceptions.ConfigurationException;
import org.apache.cassandra.locator.AbstractNetworkTopologySnitch;
import org.apache.cassandra.locator.SnitchProperties;

/**
 *
 * EC2 snitch variant that queries the availability zone over ssh and reads
 * rack and dc names from the local cassandra-rackdc.properties file.
 *
 */
public class EchoEC2Snitch extends AbstractNetworkTopologySnitch {
	protected static final String ZONE_NAME_QUERY_URL = "http://169.254.169.254/latest/meta-data/placement/availability-zone";

	private static final String RACK_DC_SSH_COMMAND = "cat %s%s |egrep -v '#' | grep %s | awk  -F\"=\" '{print $2;}'";
	private static final String RACK_DC_SSH_COMMAND_WIN = "findstr \"^%s\" %s%s";

	private static final String DEFAULT_DC = "UNKNOWN-DC";
	private static final String DEFAULT_RACK = "UNKNOWN-RACK";
	private Map<InetAddress, Map<String, String>> savedEndpoints;
	/**
	 * Field initializers run before the constructor body, so this value is already set when the
	 * constructor checks it.
	 */
	private String nodeIp = System.getProperty("cassandra.config.provider");
	private String ec2zone;
	private String ec2region;

	public EchoEC2Snitch() throws ConfigurationException {
		String az;
		if (IpUtil.isLocalHost(nodeIp)) {
			az = "us-east-1a";
		} else {
			az = awsApiCall();
		}
		// Worked example: "us-east-1a" splits into us, east and 1a, so the zone is "1a". Dropping
		// the last character gives "us-east-1". That ends in "1", so the region becomes the first
		// seven characters, "us-east".
		String[] splits = az.split("-");

		setEc2zone(splits[splits.length - 1]);
		setEc2region(az.substring(0, az.length() - 1));
		if (getEc2region().endsWith("1")) {
			setEc2region(az.substring(0, az.length() - 3));
		}

		// An optional dc_suffix property is appended to the region; it defaults to the empty
		// string.
		String datacenterSuffix = new SnitchProperties().get("dc_suffix", "");
		setEc2region(getEc2region().concat(datacenterSuffix));
	}

	public String getRack(InetAddress endpoint) {
		return awsApiCallRack();
	}

	public String getDatacenter(InetAddress endpoint) {
		return awsApiCallDC();
	}

	private InetAddress getEndpoint() {
		try {
			return InetAddress.getByName(nodeIp);
		} catch (UnknownHostException e) {
			Logger.AGENT.writeCriticalError(e);
			throw new UnsupportedOperationException("Can`t get iAdress");
		}
	}

	private String awsApiCall() throws ConfigurationException {
		return new SSHClient(NodeInfo.getNode(nodeIp)).sendCommand("curl " + ZONE_NAME_QUERY_URL);
	}

	private String awsApiCallDC() {
		// An empty result means the key was not found or the file could not be read, and either
		// case maps to the default.
		String dc = findInFile("dc=");
		return (dc.equals("")) ? DEFAULT_DC : dc;
	}

	private String awsApiCallRack() {
		String rack = findInFile("rack=");
		return (rack.equals("")) ? DEFAULT_RACK : rack;
	}

	private String findInFile(String key) {
		try {
			NodeInfo nodeInfo = NodeInfo.getNode(nodeIp);
			// The properties path is built by replacing the yaml file name in the node's local
			// config path.
			String res = LocalUtil.findInFile(
					nodeInfo
							.getLocalConfigPath()
							.replace("cassandra.yaml", "cassandra-rackdc.properties"),
					key
			).trim();
			if (res.equals("")) {
				return "";
			}
			// The text after the first "=" is kept, so a line "dc=DC1" yields "DC1".
			return res.split("=")[1].trim();
		} catch (IOException e) {
			Logger.AGENT.writeCriticalError(e);
			return "";
		}

	}

	protected String getEc2zone() {
		return ec2zone;
	}

	protected void setEc2zone(String ec2zone) {
		this.ec2zone = ec2zone;
	}

	String getEc2region() {
		return ec2region;
	}

	void setEc2region(String ec2region) {
		this.ec2region = ec2region;
	}
}
