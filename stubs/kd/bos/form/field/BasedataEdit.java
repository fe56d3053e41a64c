// Stand-in for the host platform: base data field control with its F7 picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataEdit extends Control {

    private final String entity;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String entity) {
        this.entity = entity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { listeners.add(listener); }

    // Host entry: opens the picker; the listed rows are the stored objects passing the listeners' filter.
    public ListShowParameter showF7() {
        ListShowParameter param = new ListShowParameter();
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(new BeforeF7SelectEvent(this, param));
        }
        QFilter filter = param.getListFilterParameter().getFilter();
        param.setListRows(Arrays.asList(
                BusinessDataServiceHelper.load(entity, filter == null ? new QFilter[0] : filter.toArray())));
        return param;
    }
}
