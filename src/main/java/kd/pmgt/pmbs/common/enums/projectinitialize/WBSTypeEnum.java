/*
 * WBS types, with one value: single project, stored as "singleproject".
 */
package kd.pmgt.pmbs.common.enums.projectinitialize;

/** WBS 类型. */
public enum WBSTypeEnum {
    /** 单项工程 */
    Single_Project("singleproject");

    private final String value;

    WBSTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
