/*
 * Bank-enterprise functions, query and receipt, each with a lowercase string value.
 */
package kd.tmc.fbp.common.enums;

/**
 * 功能：银企功能
 */
public enum BankFuncEnum {
    QUERY("query"), RECEIPT("receipt");

    private final String value;

    BankFuncEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
