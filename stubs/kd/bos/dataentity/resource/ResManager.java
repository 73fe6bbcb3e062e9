/*
 * Host platform stand-in: localized texts. There is one language here, so a text is its own
 * translation; arguments fill its format placeholders.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
