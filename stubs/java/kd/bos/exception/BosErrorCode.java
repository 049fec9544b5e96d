package kd.bos.exception;

/**
 * Stand-in for the platform's error codes that this SDK raises.
 */
public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bOS", "%s");

    public static final ErrorCode configParseException = new ErrorCode("configParseException",
            "config parse error: %s");
}
