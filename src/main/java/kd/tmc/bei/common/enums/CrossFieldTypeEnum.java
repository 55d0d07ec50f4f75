/*
 * Cross field types. Only DATE is defined, and its value is the string date.
 */
package kd.tmc.bei.common.enums;

/**
 * 功能：交叉字段类型
 */
public enum CrossFieldTypeEnum {
    DATE("date");

    private final String value;

    CrossFieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
