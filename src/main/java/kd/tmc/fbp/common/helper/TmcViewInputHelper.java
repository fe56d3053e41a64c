/*
 * Checks that form fields hold values, using EmptyUtil so blank strings and empty collections
 * count as missing. On a miss it shows a 3-second tip naming the field keys and returns false.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 界面必录校验
 */
public class TmcViewInputHelper {

    /**
     * @param isShowAll true：提示全部未录字段；false：提示第一个
     * @return 必录字段都有值时为true，否则提示并返回false
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean isShowAll, String... fields) {
        List<String> emptyFields = new ArrayList<>();
        for (String field : fields) {
            if (EmptyUtil.isEmpty(model.getValue(field))) {
                emptyFields.add(field);
                // For example, with start and end both empty, isShowAll true lists "start、end",
                // while false stops at start.
                if (!isShowAll) {
                    break;
                }
            }
        }
        if (emptyFields.isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请录入必录项：%s。", "TmcViewInputHelper_0", "tmc-fbp-common",
            String.join("、", emptyFields)), 3000);
        return false;
    }
}
