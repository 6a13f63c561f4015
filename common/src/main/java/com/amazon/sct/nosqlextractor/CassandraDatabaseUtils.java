/*
 * Checks that the Cassandra nodes in a list run a supported database version. validateNodesVersion
 * asks each node for its version over SSH through SSHUtil.cassandraVersion and tests it with
 * isInAcceptableRange against the range from ServiceEnvironment. It collects every mismatch into
 * one VerifyError message. The whole check is skipped when IpUtil.isLocalHost accepts the first
 * node, and an empty list fails at get(0).
 */
package com.amazon.sct.nosqlextractor;

import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;
import com.amazon.sct.nosqlextractor.structures.DatabaseVersion;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.util.Arrays;
import java.util.List;

public final class CassandraDatabaseUtils {

    private CassandraDatabaseUtils() {
    }

    public static void validateNodesVersion(List<NodeInfo> nodeInfoList) {
        if (IpUtil.isLocalHost(nodeInfoList.get(0))) {
            return;
        }
        DatabaseVersion[] expectedVersionRange = ServiceEnvironment.getSupportedDatabaseVersionsRange();
        StringBuilder result = new StringBuilder();
        for (NodeInfo node : nodeInfoList) {
            DatabaseVersion nodeDatabaseVersion = SSHUtil.cassandraVersion(node);
            if (!isInAcceptableRange(expectedVersionRange, nodeDatabaseVersion)) {
                result.append("cassandra node[").append(node.getIp()).append("] version is [")
                    .append(nodeDatabaseVersion).append("],");
            }
        }
        // Each failing node adds "cassandra node[ip] version is [v],". Dropping the last character
        // removes the trailing comma, so two failures read "...[a] version is [x],cassandra
        // node[b] version is [y]", followed by a newline and the supported range.
        if (result.length() > 0) {
            throw new VerifyError(result.deleteCharAt(result.length() - 1).append("\n").append("Agent support database version ")
                .append(Arrays.toString(expectedVersionRange)).toString());
        }
    }

    /**
     * A version passes if any entry of the range isGeneralFor it, so an empty range rejects every
     * node.
     */
    private static boolean isInAcceptableRange(DatabaseVersion[] expectedVersionRange, DatabaseVersion nodeDatabaseVersion) {
        for (DatabaseVersion expected : expectedVersionRange) {
            if (expected.isGeneralFor(nodeDatabaseVersion)) {
                return true;
            }
        }
        return false;
    }
}
