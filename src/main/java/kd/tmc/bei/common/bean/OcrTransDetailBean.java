/*
 * Getter and setter holder for one recognition response on a transaction-detail file. data keeps
 * the raw fastjson object, so callers read the recognized fields from it themselves.
 */
package kd.tmc.bei.common.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 功能：交易明细文件的识别结果，错误码 0 表示识别成功
 */
public class OcrTransDetailBean {

    private String requestId;
    /**
     * An int field defaults to 0 when never set, which reads the same as success.
     */
    private int errorCode;
    private String description;
    private JSONObject data;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
