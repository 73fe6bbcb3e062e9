/*
 * Replacement of the shared treasury base library: the bridge that message enums wrap. It keeps a
 * text, its resource ID and the system type, and hands them to ResManager when the text is read.
 */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Returns the text unformatted, so its placeholders stay for the caller to fill.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
