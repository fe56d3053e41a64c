// Stand-in for the host platform: a custom data source of a print template.
package kd.bos.print.core.data.datasource;

import java.util.List;

public class CustomDataSource {

    private final String dsName;
    private final String pageId;
    private final List<String> queryField;

    public CustomDataSource(String dsName, String pageId, List<String> queryField) {
        this.dsName = dsName;
        this.pageId = pageId;
        this.queryField = queryField;
    }

    public String getDsName() { return dsName; }
    public String getPageId() { return pageId; }
    public List<String> getQueryField() { return queryField; }
}
