/*
 * Four online query kinds, each exposing a fixed string value through getValue.
 */
package kd.tmc.bei.common.enums;

/**
 * 功能：联机查询类型
 */
public enum QueryTypeEnum {
    BALANCE("balance"), TRANSDETAIL("transDetail"), ONLINE("online"), RECEIPT("receipt");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
