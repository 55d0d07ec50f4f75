// Stand-in for the host platform's close callback: which plug-in and action get the child's return data.
package kd.bos.form;

public class CloseCallBack {
    private final String className;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
