package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's localized strings: the default language's text is the text given.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
