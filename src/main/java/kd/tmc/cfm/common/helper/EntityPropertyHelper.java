/*
 * Property names of an entity or of one of its entries, read from the entity metadata.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Both public methods end in getNames, which drops every collection property, so the header list
 * never includes entries and an entry's list never includes its subentries; names come back in the
 * order the metadata lists its properties.
 */
public class EntityPropertyHelper {

    /** 实体表头的字段名（不含分录） */
    public static List<String> getPropertys(String entityName) {
        return getNames(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** 实体某分录的字段名（不含子分录）；没有该分录时为空 */
    public static List<String> getEntryPropertys(String entityName, String entryName) {
        // When the property found is not a collection property (a null result included), the
        // instanceof test fails and a new empty mutable list is returned instead of an error.
        IDataEntityProperty entry = EntityMetadataCache.getDataEntityType(entityName).getProperty(entryName);
        if (!(entry instanceof DynamicCollectionProperty)) {
            return new ArrayList<>();
        }
        return getNames(((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType());
    }

    private static List<String> getNames(DynamicObjectType type) {
        // Excluding DynamicCollectionProperty is what keeps entry and subentry collections out;
        // only plain properties remain.
        return type.getProperties().stream().filter(p -> !(p instanceof DynamicCollectionProperty))
                .map(IDataEntityProperty::getName).collect(Collectors.toList());
    }
}
