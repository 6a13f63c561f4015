/*
 * Matches task node descriptions to the agent's configured target nodes by IP. findNodeInfo
 * returns the configured NodeInfo objects whose IP matches, first writing the description's JMX
 * username and password onto those objects. identifyUnknown lists the description IPs that no
 * configured node matches.
 */
package com.amazon.sct.nosqlextractor.core;

import com.amazon.sct.nosqlextractor.core.task.TaskNodeDescription;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.util.ArrayList;
import java.util.List;

public final class ExtractionAgentUtil {

    private ExtractionAgentUtil() {
    }

    static List<NodeInfo> findNodeInfo(final List<TaskNodeDescription> taskNodeDescriptions) {
        List<NodeInfo> list = new ArrayList<>();
        for (TaskNodeDescription nodeDescription : taskNodeDescriptions) {
            // Every configured node with the same IP is added, so one description can yield
            // several entries; order follows the descriptions.
            for (NodeInfo nodeInfo : AgentSettings.getInstance().getTarget_nodes()) {
                if (nodeInfo.getIp().equals(nodeDescription.getIp())) {
                    nodeInfo.setJmxUsername(nodeDescription.getJmxUsername());
                    nodeInfo.setJmxPassword(nodeDescription.getJmxPassword());
                    list.add(nodeInfo);
                }
            }
        }
        return list;
    }

    static List<String> identifyUnknown(final List<TaskNodeDescription> nodesDescription) {
        List<String> unknowns = new ArrayList<>();

        for (TaskNodeDescription nodeDescription : nodesDescription) {
            boolean found = false;
            for (NodeInfo nodeInfo : AgentSettings.getInstance().getTarget_nodes()) {
                if (nodeInfo.getIp().equals(nodeDescription.getIp())) {
                    found = true;
                    break;
                }
            }
            // Unknown IPs keep the input order, and a repeated unknown IP is listed each time it
            // occurs.
            if (!found) unknowns.add(nodeDescription.getIp());
        }
        return unknowns;
    }

}
