/*
 * Query request status codes. Only SUCCESS exists, and it is stored as the string 1.
 */
package kd.tmc.bei.common.enums;

/**
 * 功能：查询请求状态
 */
public enum QueryRequestStatusEnum {
    SUCCESS("1");

    private final String value;

    QueryRequestStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
