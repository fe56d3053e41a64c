// Stand-in for the host platform: base class of report form plug-ins.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.TreeReportListEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    public boolean verifyQuery(ReportQueryParam queryParam) { return true; }
    public void afterQuery(ReportQueryParam queryParam) { }
    public void setTreeReportList(TreeReportListEvent event) { }
}
