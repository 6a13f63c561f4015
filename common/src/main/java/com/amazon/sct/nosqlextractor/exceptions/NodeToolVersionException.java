/*
 * Unchecked exception whose message names the node's IP and includes the raw nodetool reply, or
 * null, after a platform line separator.
 */
package com.amazon.sct.nosqlextractor.exceptions;

import com.amazon.sct.nosqlextractor.structures.NodeInfo;

public class NodeToolVersionException extends UnsupportedOperationException {
    public NodeToolVersionException(NodeInfo node, String nodeToolMSG) {
        super(String.format("The version of a database is not defined. Check access permission and  status of a node:[%s]%n-MSG:[%s]", node.getIp(), nodeToolMSG));
    }
}
