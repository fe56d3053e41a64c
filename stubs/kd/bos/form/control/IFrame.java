// Stand-in for the host platform: embedded analysis frame that extracts data from the form's provider.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.IFrameMessage;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.IFormView;

public class IFrame extends Control {

    private final IFormView view;
    private final List<?> plugins;
    private QingMeta qingMeta;
    private QingData qingData;

    public IFrame(IFormView view, List<?> plugins) {
        this.view = view;
        this.plugins = plugins;
    }

    // "reExtractData" pulls meta and all rows from the form's data provider; other types are ignored.
    public void postMessage(IFrameMessage message) {
        if (!"reExtractData".equals(message.getType())) {
            return;
        }
        for (Object plugin : plugins) {
            if (plugin instanceof IQingDataProvider provider) {
                qingMeta = provider.getMeta(view.getPageId());
                qingData = provider.getData(view.getPageId(), 0, Integer.MAX_VALUE);
                return;
            }
        }
    }

    public QingMeta getQingMeta() { return qingMeta; }
    public QingData getQingData() { return qingData; }
}
