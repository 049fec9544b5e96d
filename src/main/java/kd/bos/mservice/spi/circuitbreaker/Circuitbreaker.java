package kd.bos.mservice.spi.circuitbreaker;

import java.util.concurrent.Callable;

/**
 * A breaker guards one named call: configure it with setContent and withName, enter it with begin,
 * run the task with call, and leave it with close (try-with-resources). None of these throws a
 * checked exception; a rejected call surfaces as an unchecked exception of the implementation.
 */
public interface Circuitbreaker extends AutoCloseable {

	Circuitbreaker withName(String name);

	void setContent(String content);

	void setContent(String content, String appId);

	/**
	 * withName and begin return a breaker, so a call can chain as withName(..).begin().call(..)
	 * and close the result.
	 */
	Circuitbreaker begin();

	Object call(Callable task);

	/**
	 * Leaves the breaker entered by begin; a breaker that holds nothing leaves nothing.
	 */
	@Override
	default void close() {
	}
}
