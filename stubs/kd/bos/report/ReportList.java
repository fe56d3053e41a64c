// Stand-in for the host platform: the list control of a report form.
package kd.bos.report;

import kd.bos.mvc.report.ReportListModel;

public class ReportList {

    private final ReportListModel reportModel = new ReportListModel();

    public ReportListModel getReportModel() { return reportModel; }
}
