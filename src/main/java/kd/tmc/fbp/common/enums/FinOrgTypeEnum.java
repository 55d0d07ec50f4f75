/*
 * Financial institution categories, bank and clearing house, each identified by a fixed number
 * string.
 */
package kd.tmc.fbp.common.enums;

/**
 * 功能：金融机构类别
 */
public enum FinOrgTypeEnum {
    BANK("FI-002"), CLEARINGHOUSE("FI-015");

    private final String number;

    FinOrgTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
