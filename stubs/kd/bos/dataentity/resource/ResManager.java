// Stand-in for the host platform's resources: gives the default text of a resource string.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Key and project are ignored in this stub, so the default text always comes back, where the
     * host looks up the text for the current language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
