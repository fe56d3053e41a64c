// Stand-in for the host platform: print data source of a report, holding its query.
package kd.bos.servicehelper.print.dataprovider;

import kd.bos.entity.report.ReportQueryParam;

public class ReportDataProvider {

    private final ReportQueryParam queryParam;

    public ReportDataProvider(ReportQueryParam queryParam) { this.queryParam = queryParam; }
    public ReportQueryParam getQueryParam() { return queryParam; }
}
