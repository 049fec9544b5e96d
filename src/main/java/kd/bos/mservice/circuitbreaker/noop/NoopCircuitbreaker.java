/*
 * Pass-through breaker that the factory returns when breaking is off or unavailable. Naming,
 * content and lifecycle methods do nothing and return itself so chained calls still work, and call
 * just runs the task.
 */
package kd.bos.mservice.circuitbreaker.noop;

import java.util.concurrent.Callable;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

public class NoopCircuitbreaker implements Circuitbreaker {
    private final static Log log = LogFactory.getLog(NoopCircuitbreaker.class);

	@Override
	public Circuitbreaker withName(String name) {
		return this;
	}

	public Circuitbreaker withParams(Object... args) {
		return this;
	}

	@Override
	public void setContent(String content) {
	}

	@Override
	public void setContent(String content, String appId) {
	}

	@Override
	public Circuitbreaker begin() {
		return this;
	}

	public void end() {
	}

	@Override
	public Object call(Callable task) {
        // Runtime exceptions are logged and rethrown unchanged; checked ones are logged and
        // wrapped in a KDException with BosErrorCode.bOS.
        try {
            return task.call();
        } catch (Exception e) {
            log.error(e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new KDException(e, BosErrorCode.bOS);
        }
	}
}
