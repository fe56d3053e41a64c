// Stand-in for the host platform: the data model of an open form, converting values by field type.
package kd.bos.mvc;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {

    private final DynamicObjectType type;
    private final Map<String, String> fieldTypes;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, IDataEntityProperty> properties = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    // fieldTypes: field key -> "date", "combo", "checkbox", "basedata,<entity>" or "mulbasedata,<entity>".
    public FormDataModel(String formId, Map<String, String> fieldTypes, List<AbstractFormPlugin> plugins) {
        this.type = new DynamicObjectType(formId);
        this.fieldTypes = fieldTypes;
        this.plugins = plugins;
        fieldTypes.forEach((key, fieldType) -> {
            properties.put(key, type.registerProperty(key, Object.class, null, true));
            if (fieldType.startsWith("mulbasedata,")) {
                values.put(key, new DynamicObjectCollection());
            } else if ("checkbox".equals(fieldType)) {
                values.put(key, false);
            }
        });
    }

    @Override
    public Object getValue(String key) { return values.get(key); }

    // Stores the converted value, then tells every plug-in about the change.
    @Override
    public void setValue(String key, Object value) {
        String fieldType = fieldTypes.getOrDefault(key, "");
        Object newValue = value;
        if (fieldType.startsWith("basedata,")) {
            newValue = loadBasedata(fieldType.substring(9), value);
        } else if (fieldType.startsWith("mulbasedata,")) {
            newValue = toEntries(fieldType.substring(12), value);
        }
        Object oldValue = values.put(key, newValue);
        IDataEntityProperty property = properties.computeIfAbsent(key, k -> new DynamicProperty(k, null));
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(oldValue, newValue)});
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() { return type; }

    // An id loads the stored object (null when absent); an object stays as given.
    private static DynamicObject loadBasedata(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        return BusinessDataServiceHelper.loadSingle(value, EntityMetadataCache.getDataEntityType(entity));
    }

    // Ids or objects become entries holding the base data under "fbasedataid"; ids not found are skipped.
    private DynamicObjectCollection toEntries(String entity, Object value) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        Collection<?> items = value instanceof Object[] arr ? Arrays.asList(arr)
                : value instanceof Collection<?> coll ? coll : value == null ? List.of() : List.of(value);
        DynamicObjectType entryType = EntityMetadataCache.getDataEntityType(entity + ".entry");
        for (Object item : items) {
            DynamicObject basedata = loadBasedata(entity, item);
            if (basedata != null) {
                DynamicObject entry = new DynamicObject(entryType);
                entry.set("fbasedataid", basedata);
                entries.add(entry);
            }
        }
        return entries;
    }
}
