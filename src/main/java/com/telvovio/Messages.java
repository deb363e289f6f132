package com.telvovio;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats the library's messages from the <code>ErrorMessages</code> bundles and throws the
 * exceptions that carry them.
 */
public class Messages {

    private Messages() {
    }

    /**
     * Called once when a class of the library is loaded.
     *
     * @param flag the value given by the class
     * @return <code>flag</code>
     */
    public static int check(int flag) {
        return flag;
    }

    /**
     * Returns the message of a key.
     *
     * @param bundle a package name, such as "com.telvovio.math", or the full name of a bundle
     *               ending in "ErrorMessages"
     * @param key    the key of the message in the bundle
     */
    public static String formatMessage(String bundle, String key) {
        return formatMessage(bundle, key, null);
    }

    /**
     * Returns the message of a key with its arguments formatted into the {n} places.
     *
     * @param bundle a package name, such as "com.telvovio.math", or the full name of a bundle
     *               ending in "ErrorMessages"
     * @param key    the key of the message in the bundle
     * @param args   the arguments, or null
     */
    public static String formatMessage(String bundle, String key, Object[] args) {
        String name = bundle.endsWith("ErrorMessages") ? bundle : bundle + ".ErrorMessages";
        String pattern = ResourceBundle.getBundle(name).getString(key);
        return new MessageFormat(pattern).format(args == null ? new Object[0] : args);
    }

    /** Always throws an IllegalArgumentException with the message of the key. */
    public static void throwIllegalArgumentException(String pkg, String key, Object[] args) {
        throw new IllegalArgumentException(formatMessage(pkg, key, args));
    }

    /** Always throws an IllegalStateException with the message of the key. */
    public static void throwIllegalStateException(String pkg, String key, Object[] args) {
        throw new IllegalStateException(formatMessage(pkg, key, args));
    }
}
