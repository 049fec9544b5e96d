package kd.bos.response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's extra response headers, from the system property
 * "response.headers" in the form "Name:value,Name2:value2"; empty when unset.
 */
public class ResponseHeaderManage {

    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        String setting = System.getProperty("response.headers", "");
        for (String header : setting.split(",")) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
        }
        return headers;
    }
}
