package kd.bos.exception;

/**
 * Stand-in for the platform's unchecked exception: an error code whose message format is filled
 * with the arguments, when there are any.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getCode()
                : errorCode.getCode() + ": " + String.format(errorCode.getMessage(), args), cause);
    }
}
