// Stand-in for the host platform's form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    String getPageId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer milliseconds);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);

    void sendFormAction(IFormView view);

    void updateView(String key);

    void addClientCallBack(String name);
}
