/*
 * Mutable per-file result of a recognition run. It holds file name and URL, request id, status,
 * failure reason text and a pre-validation value. The failure reason can be replaced through its
 * setter or built up through addFailureReason.
 */
package kd.tmc.bei.common.bean;

/**
 * 功能：单个文件的识别处理结果
 */
public class DealResultBean {

    private String fileName;
    private String fileURL;
    private String requestId;
    private String status;
    private String failureReason;
    private String preValidate;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileURL() {
        return fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    /**
     * 追加失败原因，多条以换行分隔
     */
    public void addFailureReason(String reason) {
        // The first reason is stored as is, and later ones follow a newline, so A then B gives A,
        // newline, B. A null reason passed later is appended as the text null.
        this.failureReason = failureReason == null ? reason : failureReason + "\n" + reason;
    }

    public String getPreValidate() {
        return preValidate;
    }

    public void setPreValidate(String preValidate) {
        this.preValidate = preValidate;
    }
}
