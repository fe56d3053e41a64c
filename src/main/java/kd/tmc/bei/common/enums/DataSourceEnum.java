/*
 * Lists where a balance record's data can come from; each constant keeps a Chinese default name
 * and a resource key, and getName passes both to ResManager.loadKDString with the tmc-bei-common
 * group.
 */
package kd.tmc.bei.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 余额数据来源
 */
public enum DataSourceEnum {
    FROMBANK("银企接口", "DataSourceEnum_0"),
    IMPORT("模板导入", "DataSourceEnum_1"),
    RECEIPTGEN("回单生成", "DataSourceEnum_2"),
    FROMIFM("内部账户同步", "DataSourceEnum_3"),
    FROMSCHEDULE("调度任务", "DataSourceEnum_4"),
    FROMAUTO("自动计算", "DataSourceEnum_5");

    private final String name;
    private final String resKey;

    DataSourceEnum(String name, String resKey) {
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-bei-common", new Object[0]);
    }
}
