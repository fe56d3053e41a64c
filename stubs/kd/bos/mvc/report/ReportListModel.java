// Stand-in for the host platform: the last query of a report list and its rows.
package kd.bos.mvc.report;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

public class ReportListModel {

    private ReportQueryParam reportQueryParam;
    private DataSet data;

    public ReportQueryParam getReportQueryParam() { return reportQueryParam; }

    // Host entry: a fresh copy of the kept rows on each call, null before a query.
    public DataSet getData() { return data == null ? null : data.copy(); }

    public void keep(ReportQueryParam param, DataSet rows) {
        this.reportQueryParam = param;
        this.data = rows;
    }
}
