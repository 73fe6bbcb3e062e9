/*
 * Host platform stand-in: the type of a bill or base data entity (a main entity, not an entry).
 * Its main org field is "org".
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return "org";
    }
}
