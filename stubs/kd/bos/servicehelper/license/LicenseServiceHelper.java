// Stand-in for the host platform's licence service (kd.bos); refuses every org, for running this plug-in outside its host.
package kd.bos.servicehelper.license;

/**
 * Licences. No org holds one here: every check is refused.
 */
public class LicenseServiceHelper {

    /**
     * Always false: the org has no licence for the app.
     */
    public static boolean checkOrgLicense(Long orgId, String appId) {
        return false;
    }
}
