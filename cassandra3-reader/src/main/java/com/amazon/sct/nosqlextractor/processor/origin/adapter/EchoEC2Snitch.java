/*
 * Provides a network-topology snitch whose zone and region come from fixed strings rather than the
 * instance metadata service, plus any dc_suffix from the snitch properties. getDatacenter and
 * getRack look up the address in nodeIp, not their argument. They check gossip state first, then
 * DC and rack info saved in the system keyspace, and fall back to the UNKNOWN defaults.
 */
package com.amazon.sct.nosqlextractor.processor.origin.adapter;

import com.amazon.sct.nosqlextractor.IpUtil;
import com.amazon.sct.nosqlextractor.logger.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.cassandra.db.SystemKeyspace;
import org.apache.cassandra.exceptions.ConfigurationException;
import org.apache.cassandra.gms.ApplicationState;
import org.apache.cassandra.gms.EndpointState;
import org.apache.cassandra.gms.Gossiper;
import org.apache.cassandra.locator.AbstractNetworkTopologySnitch;
import org.apache.cassandra.locator.SnitchProperties;

public class EchoEC2Snitch extends AbstractNetworkTopologySnitch {
    protected static final String ZONE_NAME_QUERY_URL = "http://169.254.169.254/latest/meta-data/placement/availability-zone";
    private static final String DEFAULT_DC = "UNKNOWN-DC";
    private static final String DEFAULT_RACK = "UNKNOWN-RACK";

    /**
     * Loaded on the first lookup that finds no gossip value and reused afterwards; it is never
     * reloaded.
     */
    private Map<InetAddress, Map<String, String>> savedEndpoints;
    /**
     * Address of the node being read, taken from the cassandra.config.provider property and
     * resolved again on every lookup.
     */
    private String nodeIp = System.getProperty("cassandra.config.provider");
    private String ec2zone;
    private String ec2region;


    public EchoEC2Snitch() throws IOException, ConfigurationException {
        super();

        String az;
        // A local node gets a full zone string, and other nodes get the region-only value from
        // awsApiCall.
        if (IpUtil.isLocalHost(nodeIp)) {
            az = "us-east-1a";
        } else {
            az = awsApiCall();
        }

        // For us-east-1a the split gives [us, east, 1a], so the zone is 1a. Dropping one character
        // gives us-east-1, which ends with 1, so three characters are cut instead, leaving
        // us-east.
        String[] splits = az.split("-");
        setEc2zone(splits[splits.length - 1]);

        setEc2region(az.substring(0, az.length() - 1));
        if (getEc2region().endsWith("1")) {
            setEc2region(az.substring(0, az.length() - 3));
        }

        // append the "dc_suffix" from the snitch properties, if any
        String datacenterSuffix = (new SnitchProperties()).get("dc_suffix", "");
        setEc2region(getEc2region().concat(datacenterSuffix));
    }

    @Override
    public String getRack(InetAddress endpoint) {
        // The argument is replaced, so each call reports the rack of the configured node.
        endpoint = getEndpoint();
        EndpointState state = Gossiper.instance.getEndpointStateForEndpoint(endpoint);
        if (state != null && state.getApplicationState(ApplicationState.RACK) != null) {
            return state.getApplicationState(ApplicationState.RACK).value;
        }
        if (savedEndpoints == null) {
            savedEndpoints = SystemKeyspace.loadDcRackInfo();
        }
        if (savedEndpoints.containsKey(endpoint)) {
            return savedEndpoints.get(endpoint).get("rack");
        }

        return DEFAULT_RACK;
    }

    @Override
    public String getDatacenter(InetAddress endpoint) {
        // Same lookup order as getRack, but it reads the DC state and the saved data_center entry.
        endpoint = getEndpoint();
        org.apache.cassandra.gms.EndpointState state = Gossiper.instance.getEndpointStateForEndpoint(endpoint);
        if (state != null && state.getApplicationState(ApplicationState.DC) != null) {
            return state.getApplicationState(ApplicationState.DC).value;
        }
        if (savedEndpoints == null) {
            savedEndpoints = SystemKeyspace.loadDcRackInfo();
        }
        if (savedEndpoints.containsKey(endpoint)) {
            return savedEndpoints.get(endpoint).get("data_center");
        }
        return DEFAULT_DC;
    }

    private InetAddress getEndpoint() {
        // An unresolvable nodeIp is logged and raised as UnsupportedOperationException, so lookups
        // for it give no default.
        try {
            return InetAddress.getByName(nodeIp);
        } catch (UnknownHostException e) {
            Logger.AGENT.writeCriticalError(e);
            throw new UnsupportedOperationException("Can`t get iAdress");
        }
    }

    // returns a fixed region instead of querying the instance metadata
    private String awsApiCall() throws ConfigurationException {
        return "us-east-1";
    }

    protected String getEc2zone() {
        return ec2zone;
    }

    protected void setEc2zone(String ec2zone) {
        this.ec2zone = ec2zone;
    }

    protected String getEc2region() {
        return ec2region;
    }

    protected void setEc2region(String ec2region) {
        this.ec2region = ec2region;
    }
}
