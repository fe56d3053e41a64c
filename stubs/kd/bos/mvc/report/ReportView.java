// Stand-in for the host platform: an open report form, built from its metadata file.
package kd.bos.mvc.report;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportList;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView implements IFormView {

    private final String formId;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> meta = new HashMap<>();
    private final Map<String, String> fieldTypes = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }
    };
    private final ReportList reportList = new ReportList();
    private final FormDataModel model;
    private boolean treeReportList;

    // Host entry: opens the form /forms/<formId>.properties and runs the plug-ins' opening events.
    public ReportView(String formId) {
        this.formId = formId;
        readMeta("/forms/" + formId + ".properties");
        model = new FormDataModel(formId, fieldTypes, plugins);
        fieldTypes.forEach((key, type) -> {
            if (type.startsWith("basedata,") || type.startsWith("mulbasedata,")) {
                controls.put(key, new BasedataEdit(type.substring(type.indexOf(',') + 1)));
            }
        });
        meta.forEach((key, kind) -> {
            if (key.startsWith("control.")) {
                String name = key.substring(8);
                controls.put(name, "iframe".equals(kind) ? new IFrame(this, plugins) : new DateRangeEdit());
            }
        });
        for (String name : meta.getOrDefault("plugins", "").split(",")) {
            if (!name.isBlank()) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(name.trim());
                plugin.setView(this);
                plugins.add(plugin);
            }
        }
        SessionManager.getCurrent().register(this);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        TreeReportListEvent treeEvent = new TreeReportListEvent(this);
        reportPlugins().forEach(p -> p.setTreeReportList(treeEvent));
        treeReportList = treeEvent.isTreeReportList();
    }

    // Reads key=value lines in file order; filter_* lines are the filter fields.
    private void readMeta(String path) {
        InputStream in = ReportView.class.getResourceAsStream(path);
        if (in == null) {
            throw new IllegalArgumentException("form metadata not found: " + path);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("!") || eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                meta.put(key, value);
                if (key.startsWith("filter_")) {
                    fieldTypes.put(key, value);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    // Host-side: creates a plug-in by its class name.
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin reportPlugin) {
                list.add(reportPlugin);
            }
        }
        return list;
    }

    // Host entry: runs the report query with the current filter values; false when it was refused or failed.
    public boolean query() {
        FilterInfo filter = new FilterInfo();
        fieldTypes.forEach((key, type) -> {
            Object value = model.getValue(key);
            if (type.startsWith("mulbasedata,")) {
                DynamicObjectCollection chosen = new DynamicObjectCollection();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    chosen.add(entry.getDynamicObject("fbasedataid"));
                }
                value = chosen.isEmpty() ? null : chosen;
            }
            filter.getFilterItems().add(new FilterItemInfo(key, value));
        });
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        param.getCustomParam().put("formid", formId);
        param.getCustomParam().put("appid", meta.get("app"));
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            if (!plugin.verifyQuery(param)) {
                return false;
            }
        }
        DataSet rows = null;
        String listPlugin = meta.get("listdataplugin");
        if (listPlugin != null && !listPlugin.isEmpty()) {
            try {
                rows = ((AbstractReportListDataPlugin) newInstance(listPlugin)).query(param);
            } catch (KDBizException e) {
                messages.add("error: " + e.getMessage());
                return false;
            }
        }
        reportList.getReportModel().keep(param, rows);
        reportPlugins().forEach(p -> p.afterQuery(param));
        return true;
    }

    public ReportList getReportList() { return reportList; }

    @Override
    public void showTipNotification(String msg, Integer millis) { messages.add(msg); }

    // Host getter: the messages shown so far.
    public List<String> getMessages() { return messages; }

    // Host getter: whether the report plug-ins asked for a tree list.
    public boolean isTreeReportList() { return treeReportList; }

    @Override
    public Control getControl(String key) { return controls.get(key); }

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public String getPageId() { return pageId; }

    @Override
    public IPageCache getPageCache() { return pageCache; }
}
