// Stand-in for the host platform: a form plug-in that feeds the analysis frame.
package kd.bos.entity.qing;

public interface IQingDataProvider {

    QingMeta getMeta(String pageId);
    QingData getData(String pageId, int startRow, int limit);
}
