package kd.bos.service;

/**
 * The platform's dispatch interface as the dubbo circuit breaker filter sees it: the app id and the
 * action travel as arguments 1 and 2.
 */
public interface DispatchService {

    /**
     * Counting from 0, appId is argument 1 and methodName argument 2.
     */
    String invoke(String serviceName, String appId, String methodName);
}
