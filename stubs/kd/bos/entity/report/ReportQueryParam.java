// Stand-in for the host platform: the parameter of a report query.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private FilterInfo filter;
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() { return filter; }
    public void setFilter(FilterInfo filter) { this.filter = filter; }
    public Map<String, Object> getCustomParam() { return customParam; }
}
