/*
 * Turns a flow-control or circuit-breaking ArmorException into a JSON reply for the client.
 * responseException copies the shared response headers and, when enabled, adds no-cache headers.
 * It then writes the text built by toJsonString as UTF-8. toJsonString wraps a localized busy
 * message and a rule-specific detail line in a one-element showMessage action list, and names the
 * API through getApiDescFromDBByResource. The no-cache switch is a static flag read from a system
 * property when the class loads and read again whenever the configuration observer reports a
 * change.
 */
package kd.bos.mservice.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.response.ResponseHeaderManage;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class ExceptionHandler {

    private static final Log log = LogFactory.getLog(ExceptionHandler.class);
    private static final String CACHE_CONTROL_KEY = "cosmic.http.proection.enable";
    /**
     * Defaults to true when the property is absent; any value other than "true" (ignoring case)
     * turns the extra headers off.
     */
    private static boolean enableCacheControl = Boolean.parseBoolean(System.getProperty(CACHE_CONTROL_KEY, "true"));
    private static final String PROJECT_NAME = "bos-mservice";
    static {
        // The listener ignores the value it is handed and reads the system property again, so the
        // flag follows whatever System.getProperty returns at that moment.
        ConfigurationUtil.observeChange(CACHE_CONTROL_KEY, (key, newValue) ->
            enableCacheControl = Boolean.parseBoolean(System.getProperty(CACHE_CONTROL_KEY, "true"))
        );
    }
    public static void responseException(ArmorException e, ServletResponse response) throws IOException {
        // Headers can only be set on HTTP responses; for any other ServletResponse the body is
        // still written, just without extra headers.
        if (response instanceof HttpServletResponse) {
            HttpServletResponse res = (HttpServletResponse)response;
            Map<String, String> headers = ResponseHeaderManage.getHeaders();
            // addHeader keeps any value already present under the same name, while the three
            // headers below use setHeader and replace earlier values.
            headers.forEach((k, v) -> res.addHeader(k, v));
            if (enableCacheControl) {
                res.setHeader("Cache-Control", "max-age=0");
                res.setHeader("Expires", "0");
                res.setHeader("X-XSS-Protection", "1");
            }
        }
        // toJsonString catches its own failures, so this call yields a string, either the full
        // message or the fallback text, before the stream is opened.
        String result = toJsonString(e);
        response.setContentType("text/json;charset=utf-8");
        // try-with-resources closes the writer and then the buffered stream, which also closes the
        // servlet output stream; flushBuffer afterwards commits anything the container still
        // holds.
        try (
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(response.getOutputStream());
                OutputStreamWriter writer = new OutputStreamWriter(bufferedOutputStream, "utf-8");
        ) {
            writer.write(result);
            writer.flush();
        }
        response.flushBuffer();
    }

    /**
     * Builds [{"a":"showMessage","p":[{"msg":...,"detail":...}]}]; msg is always the generic busy
     * text, and detail is the rule-specific explanation, or the fixed "too many request" when the
     * exception carries no rule.
     */
    private static String toJsonString(ArmorException armorException) {
        try {
            List<Object> acts = new ArrayList<>(1);
            Map<String, Object> act = new HashMap<>();
            List<Object> params = new ArrayList<>(1);
            Map<String, Object> param = new HashMap<>();
            RequestContext.set(null);
            param.put("msg" , BosRes.get(PROJECT_NAME,  "CircuitBreakerFilter_0", "系统繁忙，请稍后再试"));
            AbstractRule rule = armorException.getRule();
            if (rule != null) {
                StringBuilder strBuild = new StringBuilder();
                // Any rule that is not a FlowRule is cast to DegradeRule; if that cast throws, the
                // catch below returns the fallback text instead.
                if (rule instanceof FlowRule) {
                    FlowRule flowRule = (FlowRule)rule;
                    strBuild.append(getApiDescFromDBByResource(flowRule.getResource()))
                        .append(ResManager.loadKDString("请求过于频繁", "CircuitBreakerFilter_1", PROJECT_NAME)).append("，");
                    // Grade 1 gets the per-second wording with the count truncated to an int, e.g.
                    // a count of 20.7 prints 20; every other grade gets the concurrency wording.
                    if (flowRule.getGrade() == 1){
                        String msg = String.format(ResManager.loadKDString("每秒达到%s次请求被限制流量,请联系系统管理员进行管理和配置",
                            "CircuitBreakerFilter_2", PROJECT_NAME)
                            , ((int)flowRule.getCount()));
                        strBuild.append(msg);
                    }
                    else{
                        strBuild.append(BosRes.get(PROJECT_NAME, "CircuitBreakerFilter_3", "瞬间并发过高被限制流量,请联系系统管理员进行管理和配置"));

                    }
                }
                else {
                    DegradeRule degradeRule = (DegradeRule)rule;
                    int grade = degradeRule.getGrade();
                    // Grade 0 uses the slow-response text with only the time window; grade 1 uses
                    // the exception-ratio text and any other grade the error-count text, both
                    // filling the count and then the window, e.g. count 0.5 and window 10 print
                    // 0.5 and 10.
                    if (grade == 0) {
                        String msg = String.format(ResManager.loadKDString("服务在系统中响应过慢，防止系统崩溃，服务被限制%s秒,请联系系统管理员进行管理和配置",
                                "CircuitBreakerFilter_4", PROJECT_NAME)
                            ,degradeRule.getTimeWindow());
                        strBuild.append(getApiDescFromDBByResource(degradeRule.getResource())).append(msg);
                    }
                    else if (grade == 1) {
                        String msg = String.format(ResManager.loadKDString("服务异常比例高于%1s，防止系统崩溃，服务被限制%2s秒,请联系系统管理员进行管理和配置",
                                "CircuitBreakerFilter_5", PROJECT_NAME),
                            degradeRule.getCount(), degradeRule.getTimeWindow());
                        strBuild.append(getApiDescFromDBByResource(degradeRule.getResource())).append(msg);
                    }
                    else {
                        String msg = String.format(ResManager.loadKDString("服务出错次数大于%1s，防止系统崩溃，服务被限制%2s秒,请联系系统管理员进行管理和配置",
                                "CircuitBreakerFilter_6", PROJECT_NAME),
                            degradeRule.getCount(), degradeRule.getTimeWindow());
                        strBuild.append(getApiDescFromDBByResource(degradeRule.getResource())).append(msg);
                    }
                }
                String endMsg = strBuild.toString();
                param.put("detail", endMsg);
                // Each rule-based block is logged at error level with the same text that goes to
                // the client.
                log.error(endMsg);
            }
            else {
                param.put("detail", "too many request");
            }
            params.add(param);
            act.put("a", "showMessage");
            act.put("p", params);
            acts.add(act);
            return new ObjectMapper().writeValueAsString(acts);
        } catch (Exception ex) {
            String exceptionMessage = armorException.getMessage();
            if (StringUtils.isNotEmpty(exceptionMessage)) {
                // Backslashes are doubled first so the ones added before quotes are not doubled
                // again; e.g. a"b becomes a\"b, and line breaks become spaces so the value stays a
                // single JSON string.
                exceptionMessage = exceptionMessage.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("\n", " ").replaceAll("\r", " ");
            }
            return "[{\"p\":[{\"msg\":\"" + exceptionMessage + "\"}],\"a\":\"showMessage\"}]";
        }
    }

    /**
     * Queries the API metadata table for this instance's cluster and the given resource; returns
     * the first row with a non-empty fdesc, or the resource name itself when no row matches or
     * every fdesc is empty.
     */
    private static String getApiDescFromDBByResource(String resource) {
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fdesc from t_monitor_api_metadata  where fclustername = ? and fapiname = ?";
        List queryList = new ArrayList(2);
        Collections.addAll(queryList, new Object[] {Instance.getClusterName(), resource});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);
        for (Result row : rows) {
            String fdesc = row.getString("fdesc");
            if (StringUtils.isNotEmpty(fdesc)) {
                return fdesc;
            }
        }
        return resource;
    }
}
