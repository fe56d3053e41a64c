// Stand-in for the host platform: base class of form plug-ins.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

public abstract class AbstractFormPlugin {

    private IFormView view;

    // Host setter: the view this plug-in serves.
    public void setView(IFormView view) { this.view = view; }
    public IFormView getView() { return view; }
    public IDataModel getModel() { return view.getModel(); }
    public Control getControl(String key) { return view.getControl(key); }
    public IPageCache getPageCache() { return view.getPageCache(); }
    public void registerListener(EventObject e) { }
    public void afterCreateNewData(EventObject e) { }
    public void propertyChanged(PropertyChangedArgs e) { }
}
