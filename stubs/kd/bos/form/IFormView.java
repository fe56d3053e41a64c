// Stand-in for the host platform: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    void showTipNotification(String msg, Integer millis);
    Control getControl(String key);
    IDataModel getModel();
    String getPageId();
    IPageCache getPageCache();
}
