/*
 * Provides static lookup of microservice consumers and maps an application id to the id actually
 * deployed. The lookup methods delegate to one MServiceLookup installed through setImpl. Until
 * then they throw an Error whose text depends on whether beginStartRpcService has run without a
 * later endStartRpcService. getServiceAppId resolves ids against the comma-separated
 * registedAppIds system property, cloud tags for the request's account, ids added through
 * addSystemAppId and, when enabled, a customAppIds list. Parsed id lists are cached in
 * clusterAppIds, keyed by their raw text.
 */
package kd.bos.service.lookup;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.client.RuntimeGlobalProperties;
import kd.bos.context.RequestContext;
import kd.bos.instance.Cluster;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.SafeLogUtils;
import kd.bos.util.StringUtils;

public final class ServiceLookup {
    
    private static MServiceLookup impl;
    private static long startTimestamp = -1L;
    /**
     * Only chooses the wording of the Error thrown while impl is still null; it does not make
     * callers wait.
     */
    private static boolean isRpcServiceStarting = false;
    
    /**
     * Keyed by the full comma-separated text, so a changed property value is parsed into its own
     * entry and the old entry stays.
     */
    private static Map<String, Set<String>> clusterAppIds  = new ConcurrentHashMap<>(1);
    /**
     * Filled by addSystemAppId and consulted by _getServiceAppId after the registered and cloud
     * checks.
     */
    private static Set<String> systemAppIds = new HashSet<>();
    
    public static void setImpl(MServiceLookup lookup) {
        impl = lookup;
    }
    
    public static void endStartRpcService(){
        isRpcServiceStarting = false;
    }
    
    public static void beginStartRpcService(long timestamp){
        startTimestamp = timestamp;
        isRpcServiceStarting = true;
    }
    
    /**
     * Always throws; callers must pass a class, optionally with an appId.
     */
    public static <T> T lookup(String id){
        throw new UnsupportedOperationException("Not supported. use lookup(class,appId) instead.");
    }

    public static <T> T lookup(Class<T> clazz){
        // Defaults the appId to "bos".
        return lookup(clazz, "bos");
    }
    
    public static <T> T lookup(Class<T> clazz,String appId){
        if(impl == null) {
            if (isRpcServiceStarting) {
                // startTimestamp stays -1 until beginStartRpcService runs, and then formats as a
                // moment just before the epoch.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                throw new Error("RpcService service is starting , start at: " + sdf.format(new Date(startTimestamp)));
            } else {
                throw new Error("ServiceLookup not implemented .");
            }
        }
        // A null from the installed implementation becomes a RuntimeException, so callers never
        // receive null.
        T t = impl.lookup(clazz, appId);
        if(t == null) {
            throw new RuntimeException("Mservice consumer by class '" + clazz + "' and appId '" + appId + "' not found.");
        }
        return t;
    }
    
    public static <T> T lookupHttp(Class<T> clazz, String appId, String dataCodecType) {
        if (impl == null) {
            if (isRpcServiceStarting) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                throw new Error("RpcService service is starting , start at: " + sdf.format(new Date(startTimestamp)));
            } else {
                throw new Error("ServiceLookup not implemented .");
            }
        }
        // Same guard and null check as lookup, with the codec type passed through to the
        // implementation.
        T t = impl.lookupHttp(clazz, appId, dataCodecType);
        if(t == null) {
            throw new RuntimeException("Mservice consumer by class '" + clazz + "' and appId '" + appId + "' not found.");
        }
        return t;
    }

    public static <T> T lookupEndpoint(Class<T> clazz, String ip){
        if(impl == null) {
            if (isRpcServiceStarting) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                throw new Error("RpcService service is starting , start at: " + sdf.format(new Date(startTimestamp)));
            } else {
                throw new Error("lookupEndpoint not implemented .");
            }
        }
        // Checked after the impl guard, so an empty ip with no implementation installed reports
        // the Error instead.
        if (StringUtils.isEmpty(ip)) {
            throw new RuntimeException("lookupEndpoint host can not be empty");
        }
        T t = impl.lookupEndpoint(clazz, ip);
        if(t == null) {
            throw new RuntimeException("Mservice consumer by class '" + clazz + "' and host '" + ip + "' not found.");
        }
        return t;
    }
    
    
    public static void addSystemAppId(String ... appIds){
        for (String id : appIds) {
            systemAppIds.add(id);
        }
    }

    public static Set<String> getSystemAppIds(){
        // An unmodifiable view, so later addSystemAppId calls show through it, but callers cannot
        // add to it.
        return Collections.unmodifiableSet(systemAppIds);
    }

    /**
     * 根据提供appid,获取所在集群应用部署的真实appId
     * 
     * 1. appId进行 集群部署的包含关系查询 , 分割成数组 , 从后往前依次判定包含情况
     * 
     * 2. 如果都没进行部署 , 设置线程变量 , 再判定 custom 是否部署
     *    
     * 3. 如custom存在部署 , 返回 custom , 否则返回原始appId
     */
    public static String getServiceAppId(String appId) {
        // Segments are tried from last to first; e.g. "a.b.c" tries c, then b, then a, and returns
        // the first one _getServiceAppId resolves, which may be a cloud tag rather than the
        // segment itself.
        String[] leafAppIds = appId.split("\\.");
        for (int i = leafAppIds.length - 1; i >= 0; i--) {
            String leafAppId = _getServiceAppId(leafAppIds[i]);
            if (leafAppId != null) {
                return leafAppId;
            }
        }
        SafeLogUtils.info(ServiceLookup.class, appId + " not deploy and use custom");
        // The original id is recorded under customForLastestAppid before custom is checked and
        // stays there whatever the result.
        ThreadTruck.put("customForLastestAppid", appId);
        String customAppid = _getServiceAppId("custom");
        // Returns the literal "custom" only when custom resolves; a cloud tag resolved for custom
        // is not passed on.
        return customAppid == null ? appId : "custom";
    }

    /**
     * Checks only the registered list and the cloud tag; unlike _getServiceAppId it ignores system
     * ids and customAppIds, and returns false when registedAppIds is unset.
     */
    public static boolean hasDeployedAppId(String appId) {
        String strAppIds = System.getProperty("registedAppIds");
        if (strAppIds != null) {
            Set<String> appIds = clusterAppIds.get(strAppIds);
            if (appIds == null) {
                String[] arrayAppids = strAppIds.split(",");
                appIds = new HashSet<>(arrayAppids.length);
                for (String id : arrayAppids) {
                    appIds.add(id);
                }
                clusterAppIds.put(strAppIds, appIds);
            }
            if (appIds.contains(appId)) {
                return true;
            }
            // 云
            RequestContext rc = RequestContext.get();
            // The account id comes from the current request context when one exists; otherwise
            // null is passed.
            String deployCloud = Cluster.getCloudByApp(appId, rc == null ? null : rc.getAccountId());
            if (deployCloud != null) {
                String cloudtag = "cloud--" + deployCloud;
                if (appIds.contains(cloudtag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks, in order, registered ids, the cloud tag for the app, system ids and customAppIds;
     * null means none matched.
     */
    private static String _getServiceAppId(String appId) {
        String strAppIds = System.getProperty("registedAppIds");
        if (strAppIds != null) {
            Set<String> appIds = clusterAppIds.get(strAppIds);
            if (appIds == null) {
                String[] arrayAppids = strAppIds.split(",");
                appIds = new HashSet<>(arrayAppids.length);
                for (String id : arrayAppids) {
                    appIds.add(id);
                }
                clusterAppIds.put(strAppIds, appIds);
            }
            if (appIds.contains(appId)) {
                return appId;
            }
            // 云
            RequestContext rc = RequestContext.get();
            String deployCloud = Cluster.getCloudByApp(appId, rc == null ? null : rc.getAccountId());
            if (deployCloud != null) {
                String cloudtag = "cloud--" + deployCloud;
                if (appIds.contains(cloudtag)) {
                    return cloudtag;
                }
            }
        }
        if (systemAppIds.contains(appId)) {
            return appId;
        }
        // Boolean.getBoolean reads the system property customAppIds.lookup and is true only for
        // the text "true", ignoring case; the list comes from the system property first and from
        // runtime global properties otherwise.
        if (Boolean.getBoolean("customAppIds.lookup")) {
            strAppIds = System.getProperty("customAppIds");
            if (strAppIds == null) {
                strAppIds = RuntimeGlobalProperties.get("customAppIds");
            }
            if (strAppIds != null) {
                // Shares the cache with the registered ids, keyed by the raw list text.
                Set<String> appIds = clusterAppIds.get(strAppIds);
                if (appIds == null) {
                    String[] arrayAppids = strAppIds.split(",");
                    appIds = new HashSet<>(arrayAppids.length);
                    for (String id : arrayAppids) {
                        appIds.add(id);
                    }
                    clusterAppIds.put(strAppIds, appIds);
                }
                if (appIds.contains(appId)) {
                    return appId;
                }
            }
        }
        return null;
    }
    
}
