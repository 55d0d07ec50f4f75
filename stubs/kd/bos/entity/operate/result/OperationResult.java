// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success = true;
    private String message;
    private int messageType;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
