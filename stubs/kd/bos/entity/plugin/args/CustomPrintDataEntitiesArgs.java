// Stand-in for the host platform: asks a classic print plug-in for the rows of one data source.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CustomPrintDataEntitiesArgs {

    private final String dataSourceName;
    private final Object source;
    private final List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(String dataSourceName, Object source, List<DynamicObject> dataEntities) {
        this.dataSourceName = dataSourceName;
        this.source = source;
        this.dataEntities = dataEntities;
    }

    public String getDataSourceName() { return dataSourceName; }
    public Object getSource() { return source; }
    public List<DynamicObject> getDataEntities() { return dataEntities; }
}
