// Replacement of the tax base module's multi-language text (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.i18n;

import kd.bos.dataentity.resource.ResManager;

/**
 * A text of an enum with its resource key and project; the description is read through ResManager.
 */
public class MultiLangEnumBridge {
    private String description;
    private String resourceID;
    private String systemType;

    public MultiLangEnumBridge() {
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
