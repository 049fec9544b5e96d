package kd.bos.instance;

import java.lang.management.ManagementFactory;

/**
 * Stand-in for the platform's view of this instance: the cluster name from the system property
 * "clusterName", the instance id from "instanceId" (default: this JVM's pid@host).
 */
public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId", ManagementFactory.getRuntimeMXBean().getName());
    }
}
