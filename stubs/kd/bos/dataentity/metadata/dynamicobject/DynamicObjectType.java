// Stand-in for the host platform's ORM: the type of a data entity, named as its entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
        this(null);
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean isDbIgnore) {
        DynamicProperty property = new DynamicProperty(name, defaultValue);
        properties.add(property);
        return property;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
