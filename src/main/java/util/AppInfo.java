package util;

/**
 * The application id, read by the Scratch game's share to form its FileProvider authority
 * (packageName + ".provider", as the manifest declares it).
 */
public class AppInfo {
    /**
     * Must equal the application id behind the manifest's provider authority, or the share finds
     * no FileProvider.
     */
    public static String packageName = "bradezo.halloween.parade";
}
