/*
 * Operation service that finds an electronic receipt by the receiptNo option variable and reports
 * its id as the result message. A miss marks the result failed with a not-found text. The file
 * also holds a method that opens a receipt form by primary key in a new main tab.
 */
package kd.tmc.bei.business.opservice.elec;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 功能：查看电子回单：按回单号找到回单，成功时结果信息为回单id
 */
public class ViewReceiptService implements IOperationServicePlugIn {

    @Override
    public void execute(OperateOption option, OperationResult result) {
        String receiptNo = option.getVariableValue("receiptNo");
        // Reads only the id field of the first matching receipt.
        DynamicObject receipt = QueryServiceHelper.queryOne("bei_elecreceipt", "id", new QFilter[]{new QFilter("receiptno", "=", receiptNo)});
        // A null number and a number with no matching receipt both end as not found.
        if (receiptNo == null || receipt == null) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("未找到对应的电子回单。", "ViewReceiptService_0", "tmc-bei-business"));
            return;
        }
        // Success is not set on this path, and the id travels as text in the message.
        result.setMessage(receipt.getString("id"));
    }

    /**
     * 打开电子回单
     */
    public void openReceiptById(IFormView view, Object[] pks) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("bei_elecreceipt");
        // Only the first key is used, so an empty array throws ArrayIndexOutOfBoundsException.
        showParameter.setPkId(pks[0]);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }
}
