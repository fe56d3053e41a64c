// Stand-in for the host platform: how a list picker is opened, and the rows it lists.
package kd.bos.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private List<DynamicObject> listRows;

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public List<DynamicObject> getListRows() { return listRows; }
    public void setListRows(List<DynamicObject> listRows) { this.listRows = listRows; }
}
