/*
 * Holds one target node's IP and JMX username and password in final fields; TaskDescriptor.Builder
 * creates these from node info.
 */
package com.amazon.sct.nosqlextractor.core.task;

public class TaskNodeDescription
{
    private final String ip;
    private final String jmxUsername;
    private final String jmxPassword;

    public TaskNodeDescription(String ip, String jmxUsername, String jmxPassword)
    {
        this.ip = ip;
        this.jmxUsername = jmxUsername;
        this.jmxPassword = jmxPassword;
    }

    public String getIp()
    {
        return ip;
    }

    public String getJmxUsername()
    {
        return jmxUsername;
    }

    public String getJmxPassword()
    {
        return jmxPassword;
    }
}
