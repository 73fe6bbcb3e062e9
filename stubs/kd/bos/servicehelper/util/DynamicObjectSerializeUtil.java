/*
 * Host platform stand-in: bills or entry rows as JSON text and back, in the store's JSON form.
 */
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObjectSerializeUtil {

    /**
     * In this stub the type argument is ignored, unlike the platform, which serializes by it; each
     * object goes out in the store's own JSON form.
     */
    public static String serialize(Object[] objects, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object object : objects) {
            array.add(Store.toJson((DynamicObject) object));
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] objects = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            objects[i] = Store.fromJson(array.getJSONObject(i), type);
        }
        return objects;
    }
}
