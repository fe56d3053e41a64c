/*
 * Holds the one report org query way; the example sets filter_queryway to its value "orgview" to
 * query by org view.
 */
package kd.tmc.fbp.common.enums;

/**
 * 报表组织查询方式
 */
public enum ReportOrgQueryWayEnum {
    // 按组织视图查询
    ORGVIEW("orgview");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
