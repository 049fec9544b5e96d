package kd.bos.mservice.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Collapses action request URIs so that every call of one action endpoint shares one breaker.
 */
public class ParsingUrlUtil {

	/**
	 * The request parameter that names the action an action URI invokes.
	 */
	public static final String ACTION_PARAM = "action";

	/**
	 * Returns [0] the request URI cut after its batchInvokeAction / invokeAction path segment and
	 * [1] the action named by the "action" parameter. A request that names no action is refused
	 * with IllegalArgumentException.
	 */
	public static List<String> parseBatchInvokeAction(String requestURI, Map<String, String[]> paramMap) {
		String[] actions = paramMap.get(ACTION_PARAM);
		// A missing action, or an empty or null first value, is refused before the URI is looked
		// at.
		if (actions == null || actions.length == 0 || actions[0] == null || actions[0].isEmpty()) {
			throw new IllegalArgumentException("no " + ACTION_PARAM + " parameter for " + requestURI);
		}
		int index = requestURI.indexOf("batchInvokeAction");
		if (index < 0) {
			index = requestURI.indexOf("invokeAction");
		}
		int end = index < 0 ? -1 : requestURI.indexOf('/', index);
		// The cut keeps the action segment: "/form/batchInvokeAction.do/page1" gives
		// "/form/batchInvokeAction.do"; with no action segment, or no '/' after it, the URI is
		// kept whole.
		String uri = end < 0 ? requestURI : requestURI.substring(0, end);
		return Arrays.asList(uri, actions[0]);
	}
}
