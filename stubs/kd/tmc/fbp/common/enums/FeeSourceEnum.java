/*
 * Stand-in for the treasury base module: where a fee bill comes from.
 */
package kd.tmc.fbp.common.enums;

public enum FeeSourceEnum {

    /**
     * 关联生成
     */
    LINKGEN("linkgen");

    private final String value;

    FeeSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
