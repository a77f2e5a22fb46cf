// Stand-in for the host platform's resource manager (kd.bos); returns the given text, for running this plug-in outside its host.
package kd.bos.dataentity.resource;

/**
 * Multi-language texts: here every text is the one given in the code.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return text;
    }
}
