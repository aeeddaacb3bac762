// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

/**
 * Objects of a type as JSON: an array of objects with field values by name (the data file format:
 * references as ids, mulbasedata as id arrays, entries as arrays, dates "yyyy-MM-dd HH:mm:ss").
 */
public final class DynamicObjectSerializeUtil {
    /** Objects of the type; references are loaded from the store by id. */
    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray arr = (JSONArray) JSON.parse(json, Feature.OrderedField);
        Object[] out = new Object[arr.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = DataStore.fromJson(type, arr.getJSONObject(i), true);
        }
        return out;
    }
}
