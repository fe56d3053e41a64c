// Stand-in for the host platform's business data service: reads objects back from the store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] objects = load(type.getName(), new QFilter("id", "=", pk).toArray());
        return objects.length == 0 ? null : objects[0];
    }

    /**
     * This stub has no cache, unlike the platform's version, which caches loaded objects.
     */
    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    /** Stored objects of the entity that pass every non-null filter, in saved order. */
    public static DynamicObject[] load(String entityName, QFilter[] filters) {
        return SaveServiceHelper.stored(entityName).stream()
            .filter(object -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(object)))
            .toArray(DynamicObject[]::new);
    }
}
