/*
 * Bill status codes. Only SAVE is defined, with the code A.
 */
package kd.tmc.fbp.common.enums;

/**
 * 功能：单据状态
 */
public enum BillStatusEnum {
    SAVE("A");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
