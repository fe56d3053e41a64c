/*
 * Amount units whose code is the divisor. getName searches the constants for an exact code match,
 * so "1000" gives the localized THOUSAND name, while null, "1000.0" or any unknown code give "".
 */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 金额单位：编码为换算除数
 */
public enum AmountUnitEnum {
    ONE("1", "元", "AmountUnitEnum_0"),
    THOUSAND("1000", "千元", "AmountUnitEnum_1"),
    TEN_THOUSAND("10000", "万元", "AmountUnitEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    AmountUnitEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * 单位编码对应的名称，未知编码为空串
     */
    public static String getName(String unit) {
        for (AmountUnitEnum unitEnum : values()) {
            if (unitEnum.value.equals(unit)) {
                return ResManager.loadKDString(unitEnum.name, unitEnum.resKey, "tmc-fbp-common", new Object[0]);
            }
        }
        return "";
    }
}
