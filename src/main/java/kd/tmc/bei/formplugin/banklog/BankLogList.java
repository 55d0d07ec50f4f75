/*
 * Customizes the bank log list in two ways. When the list opens, it reads custom show parameters
 * and pre-fills the common filters: companies and log type. When a hyperlink is clicked, it
 * cancels the default action and opens the bei_banklog form for the selected row. It passes any
 * trackBillNo on to that form so the form can narrow its payment details.
 */
package kd.tmc.bei.formplugin.banklog;

import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.message.service.pa.util.StringUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

/**
 * 功能：银行日志列表
 */
public class BankLogList extends AbstractTmcDataBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both parameters are optional; each filter is preset only when its value is non-empty, so
        // a plain list open keeps the normal defaults.
        List<Object> companyIdList = (List<Object>) formShowParameter.getCustomParam("companyIdList");
        String bankLogType = (String) formShowParameter.getCustomParam("bankLogType");
        for (FilterColumn filterColumn : commonFilterColumns) {
            if (EmptyUtil.isNoEmpty(companyIdList) && "company.name".equals(filterColumn.getFieldName())) {
                // The whole ID list becomes the default, so several companies can be preselected
                // at once.
                filterColumn.setDefaultValues(companyIdList);
            }
            if (EmptyUtil.isNoEmpty(bankLogType) && "banklogtype".equals(filterColumn.getFieldName())) {
                filterColumn.setDefaultValues(new Object[]{bankLogType});
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BaseShowParameter showParameter = new BaseShowParameter();
        BillList billlistap = this.getView().getControl("billlistap");
        // The key comes from the list's current selected row rather than from the click event, so
        // it relies on the clicked row being the selected one.
        Object entryPk = billlistap.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Cancelling happens for every hyperlink field, so clicks on any field other than
        // banklogtype do nothing.
        args.setCancel(true);
        if ("banklogtype".equals(fieldName)) {
            showParameter.setPkId(entryPk);
            showParameter.setFormId("bei_banklog");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // This must run before showForm so the forwarded parameter is part of what the new
            // page receives.
            this.trackLogProcess(showParameter);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 如果是日志联查功能进入的日志穿透
     *
     * @param showParameter 传参
     */
    private void trackLogProcess(BaseShowParameter showParameter) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String trackBillNo = (String) formShowParameter.getCustomParam("trackBillNo");
        if (StringUtil.isNotEmpty(trackBillNo)) {
            // Nothing is added when the list was not opened with trackBillNo, so ordinary opens
            // show all details.
            showParameter.getCustomParams().put("trackBillNo", trackBillNo);
        }
    }
}
