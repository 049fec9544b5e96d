package kd.bos.bundle;

/**
 * Stand-in for the platform's resource bundle: the default language's text is the text given,
 * formatted with the arguments when there are any.
 */
public class BosRes {

    public static String get(String project, String key, String text, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
