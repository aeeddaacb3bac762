// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.dataentity.resource;

/** Resource texts: returns the given (Chinese) text, formatted with the arguments when there are any. */
public final class ResManager {
    public static String loadKDString(String text, String key, String module, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDStringExt(String text, String key, String module, Object... args) {
        return loadKDString(text, key, module, args);
    }
}
