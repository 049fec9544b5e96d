/*
 * Servlet filter that wraps each request in a circuit breaker named after the request URI. It uses
 * content WebRequest and takes the target app id from the cqappid header, defaulting to bos. For
 * invokeAction and batchInvokeAction URIs, ParsingUrlUtil first rewrites the name and the second
 * parsed part is stored in InnerThreadTruck under batchInvokeAction. That value is removed in
 * finally so it does not outlive the request on the thread. An ArmorException from the breaker is
 * written to the response by ExceptionHandler.
 */
package kd.bos.mservice.circuitbreaker.filter.web;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.armor.core.ArmorException;
import kd.bos.mservice.circuitbreaker.CircuitbreakerFactory;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.mservice.util.ExceptionHandler;
import kd.bos.mservice.util.ParsingUrlUtil;

public class CircuitbreakerFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException {

        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        String requestURI = httpRequest.getRequestURI();
        String destAppId = httpRequest.getHeader("cqappid");
        destAppId = (destAppId != null ? destAppId : "bos");
        try {
            // The check is a substring match, so any URI containing invokeAction takes this path.
            if (requestURI.contains("batchInvokeAction") || requestURI.contains("invokeAction")) {
                Map<String, String[]> paramMap = httpRequest.getParameterMap();
                List<String> list = ParsingUrlUtil.parseBatchInvokeAction(requestURI, paramMap);
                InnerThreadTruck.put("batchInvokeAction", list.get(1));
                requestURI = list.get(0);
            }
        } catch (Exception e) {
        }
        try (Circuitbreaker breaker = CircuitbreakerFactory.get("WebRequest", destAppId).withName(requestURI).begin()) {
            // The result is ignored because the chain writes straight to the response.
            breaker.call(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					chain.doFilter(request, response);
					return null;
				}
			});
        } catch (ArmorException ae) {
        	ExceptionHandler.responseException(ae, response);
        } finally {
        	InnerThreadTruck.remove("batchInvokeAction");
        }
    }

    @Override
    public void destroy() {
    }
}
