package kd.tmc.bei.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 余额数据来源
 */
public enum DataSourceEnum {
    FROMBANK("frombank", "银企接口", "DataSourceEnum_0"),
    IMPORT("import", "模板导入", "DataSourceEnum_1"),
    RECEIPTGEN("receiptgen", "回单生成", "DataSourceEnum_2"),
    FROMIFM("fromifm", "内部账户同步", "DataSourceEnum_3"),
    FROMSCHEDULE("fromschedule", "调度任务", "DataSourceEnum_4"),
    FROMAUTO("fromauto", "自动计算", "DataSourceEnum_5");

    private final String value;
    private final String name;
    private final String resKey;

    DataSourceEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-bei-common", new Object[0]);
    }
}
