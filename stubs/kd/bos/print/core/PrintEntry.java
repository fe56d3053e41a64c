// Stand-in for the host platform: runs a print template on an open report and gives the printed text.
package kd.bos.print.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;

public final class PrintEntry {

    private PrintEntry() { }

    // Host entry: prints each data source of /print/<template>.properties, one line per row.
    public static String print(String template, ReportView view) {
        Properties tpl = load("/print/" + template + ".properties");
        boolean classic = "classic".equals(tpl.getProperty("engine"));
        StringBuilder out = new StringBuilder();
        for (String ds : split(tpl.getProperty("datasources"))) {
            List<String> fields = split(tpl.getProperty("fields." + ds));
            if (classic) {
                ReportQueryParam param = view.getReportList().getReportModel().getReportQueryParam();
                if (param == null) {
                    throw new IllegalStateException("the report has not been queried yet");
                }
                List<DynamicObject> rows = new ArrayList<>();
                AbstractPrintServicePlugin plugin = (AbstractPrintServicePlugin) ReportView.newInstance(tpl.getProperty("plugin"));
                plugin.customPrintDataEntities(new CustomPrintDataEntitiesArgs(ds, new ReportDataProvider(param), rows));
                rows.forEach(row -> line(out, ds, fields, row::get));
            } else {
                CustomDataLoadEvent event = new CustomDataLoadEvent(new CustomDataSource(ds, view.getPageId(), fields));
                ((AbstractPrintPlugin) ReportView.newInstance(tpl.getProperty("plugin"))).loadCustomData(event);
                event.getCustomDataRows().forEach(row -> line(out, ds, fields, row::get));
            }
        }
        return out.toString();
    }

    // "<ds>: field=value | field=value", null printed as empty.
    private static void line(StringBuilder out, String ds, List<String> fields, Function<String, Object> row) {
        out.append(ds).append(": ");
        for (int i = 0; i < fields.size(); i++) {
            Object value = row.apply(fields.get(i));
            out.append(i == 0 ? "" : " | ").append(fields.get(i)).append('=').append(value == null ? "" : value);
        }
        out.append('\n');
    }

    private static List<String> split(String list) { return list == null || list.isBlank() ? List.of() : Arrays.stream(list.split(",")).map(String::trim).toList(); }

    private static Properties load(String path) {
        InputStream in = PrintEntry.class.getResourceAsStream(path);
        if (in == null) {
            throw new IllegalArgumentException("print template not found: " + path);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Properties props = new Properties();
            props.load(reader);
            return props;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }
}
