/*
 * Stand-in for the host platform's ResManager: answers the default (Chinese) text of a resource.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
