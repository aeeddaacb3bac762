/*
 * The data source of a supervision completion record, with one value: generated by the system.
 */
package kd.pmgt.pmbs.common.enums;

/** 监管完成记录数据来源. */
public enum SupervisionDatasourceEnum {
    /** 系统生成 */
    SYSTEM("system");

    private final String value;

    SupervisionDatasourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
