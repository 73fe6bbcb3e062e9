/*
 * Replacement of the shared treasury base library: a bill or entry row as a plain map of its
 * property values (references as their ids, entries as lists of such maps), e.g. to pass it on as
 * JSON.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectCompareHelper {

    public static Map<String, Object> dynamicObj2Map(DynamicObject object) {
        Map<String, Object> map = new HashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(dynamicObj2Map(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(property.getName(), value);
        }
        return map;
    }
}
