// Stand-in for the host platform's save service: keeps saved objects in memory, per entity name.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;

public class SaveServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    /** Saves each object under its type's name; an object with the pk of a stored one replaces it. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object.getPkValue() == null) {
                object.set("id", DBServiceHelper.genGlobalLongId());
            }
            List<DynamicObject> rows = STORE.computeIfAbsent(object.getDynamicObjectType().getName(), name -> new ArrayList<>());
            int at = 0;
            while (at < rows.size() && !Objects.equals(rows.get(at).getPkValue(), object.getPkValue())) {
                at++;
            }
            if (at < rows.size()) {
                rows.set(at, object);
            } else {
                rows.add(object);
            }
        }
    }

    /** The stored objects of an entity, in saved order. */
    public static List<DynamicObject> stored(String entityName) {
        return STORE.getOrDefault(entityName, Collections.emptyList());
    }
}
