/*
 * Builds nodetool command lines and sends them to a node over SSH with SSHClient. Each method adds
 * JMX credentials as $'...' quoted -u and -pw options when the node has them, escaping them with
 * escapeQuoted. It then appends the subcommand: flush of one keyspace.table, version, or status.
 * cassandraVersion parses the reply into a DatabaseVersion and throws NodeToolVersionException
 * when the reply is null or does not start with "ReleaseVersion:".
 */
package com.amazon.sct.nosqlextractor;

import com.amazon.sct.nosqlextractor.exceptions.NodeToolVersionException;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.services.configuration.ssh.SSHClient;
import com.amazon.sct.nosqlextractor.structures.DatabaseVersion;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

public final class SSHUtil {
    private SSHUtil() {
    }

    public static void executeFlushFor(NodeInfo node, ObjectInfo candidate) {
        Logger.SSH.writeTrace("Execute flush on %s ks:%s table:%s", node.getIp(), candidate.getKs(), candidate.getCf());

        //`nodetool -u $'${CASSANDRA_JMX_USER}' -pw $'${CASSANDRA_JMX_PASSWORD}' flush ${KEY_SPAICE}.${COLUMN_FAMILY}`
        StringBuilder stringBuilder = new StringBuilder("nodetool ");

        // Here only a non-empty user decides whether credentials are sent, whereas
        // cassandraVersion requires both user and password.
        if (node.getJmxUser() != null && !node.getJmxUser().isEmpty()) {
            stringBuilder
                .append("-u $'").append(escapeQuoted(node.getJmxUser())).append("' ")
                .append("-pw $'").append(escapeQuoted(node.getJmxPassword())).append("' ")
                .append("flush ");
        } else {
            // Without credentials the text is "nodetool  flush "; the shell ignores the doubled
            // space.
            stringBuilder.append(" flush ");
        }

        // The target is keyspace.table, e.g. keyspace ks1 and table users give "... flush
        // ks1.users".
        stringBuilder.append(candidate.getKs()).append(".").append(candidate.getCf());
        new SSHClient(node).sendCommand(stringBuilder.toString());
    }

    public static DatabaseVersion cassandraVersion(NodeInfo node) {
        StringBuilder stringBuilder = new StringBuilder("nodetool ");
        if (node.getJmxPassword() != null && !node.getJmxPassword().isEmpty() &&
            node.getJmxUser() != null && !node.getJmxUser().isEmpty()) {
            stringBuilder.append(" -u $'").append(escapeQuoted(node.getJmxUser())).append("' -pw $'")
                .append(escapeQuoted(node.getJmxPassword())).append("' ")
                .append("version ");
        } else {
            stringBuilder.append(" version ");
        }
        String res = new SSHClient(node).sendCommand(stringBuilder.toString());
        if (res != null && res.startsWith("ReleaseVersion:")) {
            // Example: "ReleaseVersion: 3.11.4\n" loses its newline and splits on ':' into
            // "ReleaseVersion" and " 3.11.4", and trimming gives "3.11.4".
            return new DatabaseVersion(res.replace("\n", "").split(":")[1].trim());
        } else {
            throw new NodeToolVersionException(node, res);
        }
    }

    public static String cassandraNodes(NodeInfo node) {
        Logger.SSH.writeTrace("Execute nodetool status on %s", node.getIp());
        //`nodetool -u $'${CASSANDRA_JMX_USER}' -pw $'${CASSANDRA_JMX_PASSWORD}' status`
        StringBuilder stringBuilder = new StringBuilder("nodetool ");

        if (node.getJmxUser() != null && !node.getJmxUser().isEmpty()) {
            stringBuilder
                .append("-u $'").append(escapeQuoted(node.getJmxUser())).append("' ")
                .append("-pw $'").append(escapeQuoted(node.getJmxPassword())).append("' ")
                .append("status ");
        } else {
            stringBuilder.append(" status ");
        }
        // The raw status text is returned unparsed, exactly as SSHClient delivers it.
        return new SSHClient(node).sendCommand(stringBuilder.toString());
    }

    // Escapes backslashes and single quotes so the value stays inside a $'...' shell string
    private static String escapeQuoted(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again, e.g. a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
