/*
 * Dubbo provider filter, activated in the provider group at order -8000, that runs each incoming
 * call through a circuit breaker named after the invocation. The breaker is obtained with content
 * RpcService and the URL's group parameter as app id. The real invoker call runs inside
 * breaker.call, and try-with-resources closes the breaker once the call returns or throws.
 */
package kd.bos.mservice.circuitbreaker.filter.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.mservice.circuitbreaker.CircuitbreakerFactory;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

/**
 * mservice-sdk <br>
 * Function:mservice降级filter <br>
 * Reason:dubbo降级filter
 */
@Activate(group = "provider", order = -8000)
public class CircuitbreakerFilter implements Filter {

    @Override
	public Result invoke(final Invoker<?> invoker, final Invocation invocation) throws RpcException {
        Object[] params = invocation.getArguments();
        String interfaceName = invoker.getInterface().getName();
        URL url = invoker.getUrl();
        String ident;
        // For DispatchService, arguments 1 and 2 form the name, e.g. params[1]=svc and
        // params[2]=save give svc:save. When argument 2 is batchInvokeAction, the second part is
        // read from the RPC attachment of that key instead.
        if ("kd.bos.service.DispatchService".equals(interfaceName)) {
            if("batchInvokeAction".equals(params[2])) {
            	Map<String, String> attachments = RpcContext.getContext().getAttachments();
            	ident = params[1] + ":" + attachments.get("batchInvokeAction");
            } else {
            	ident = params[1] + ":" + params[2];
            }
        } else {
            // Every other interface is named by its fully qualified name and method, e.g.
            // com.a.Foo with bar gives com.a.Foo#bar.
            ident = interfaceName + "#" + invocation.getMethodName();
        }
        // withName is applied before begin, so the breaker starts under ident.
        try (Circuitbreaker breaker = CircuitbreakerFactory.get("RpcService", url.getParameter("group")).withName(ident).begin()) {
			return (Result) breaker.call(new Callable<Result>() {  
                @Override
				public Result call() throws Exception {
                    return invoker.invoke(invocation);
                }
            });
        }
    }
}
