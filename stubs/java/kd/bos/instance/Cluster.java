package kd.bos.instance;

/**
 * Stand-in for the platform's cluster layout: the cloud an app belongs to is the system property
 * "appCloud.<appId>"; null for an app in none. Every account shares the one layout.
 */
public class Cluster {

    public static String getCloudByApp(String appId, String accountId) {
        return System.getProperty("appCloud." + appId);
    }
}
