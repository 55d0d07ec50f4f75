/*
 * Drives a form for querying electronic balances over a month range for bank accounts. On creation
 * both months default to one month before the current date, and that value is also set as the
 * latest month either picker accepts. Each month edit is checked against the other month before
 * the model accepts it. The bank-account F7 picker is limited to companies the user is authorized
 * for and to an account-status filter based on the start month. Once the query operation has run,
 * closing the form refreshes the parent view.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecBalanceQueryAcc extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Null until a queryelecbalance operation finishes, then "done"; beforeClosed reads it to
     * decide whether the parent must refresh.
     */
    private String opStatus;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit acctbankF7 = getControl("accountbank");
        // Registering here routes every open of the accountbank picker through beforeF7Select,
        // where the account list is filtered.
        acctbankF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 往前推取上月的年月作为默认值
        Date lastMonth = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 1);
        // Both months start equal, so checkMonth sees identical year-month strings and shows no
        // tip.
        this.getModel().setValue("startmonth", lastMonth);
        this.getModel().setValue("endmonth", lastMonth);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置年月组件的最大值
        Date lastMonth = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 1);
        DateEdit endControl = this.getControl("endmonth");
        endControl.setMaxDate(lastMonth);
        DateEdit startControl = this.getControl("startmonth");
        startControl.setMaxDate(lastMonth);
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        // Runs before the posted value reaches the model, so verifyInput can still cancel it.
        verifyInput(key, value, e);
    }

    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        if ("startmonth".equals(key)) {
            if (value != null) {
                // The posted value arrives as a yyyy-MM-dd string, while the other month is read
                // from the model and still holds its stored value.
                Date startMonth = DateUtils.stringToDate(String.valueOf(value), "yyyy-MM-dd");
                // 年月区间，判断时间变化
                Date endMonth = (Date) this.getModel().getValue("endmonth");
                checkMonth(e, startMonth, endMonth, key);
            }
        } else if ("endmonth".equals(key)) {
            if (value != null) {
                Date startMonth = (Date) this.getModel().getValue("startmonth");
                Date endMonth = DateUtils.stringToDate(String.valueOf(value), "yyyy-MM-dd");
                checkMonth(e, startMonth, endMonth, key);
            }
        }
    }

    private void checkMonth(BeforeFieldPostBackEvent e, Date startMonth, Date endMonth, String key) {
        // If either month is empty there is nothing to compare, but the field view is still
        // refreshed below.
        if (startMonth != null && endMonth != null) {
            String startMonthStr = DateUtils.formatString(startMonth, "yyyyMM");
            String endMonthStr = DateUtils.formatString(endMonth, "yyyyMM");
            // Each date is cut to day 01 of its month, so only year and month count: day 20 and
            // day 3 of the same month give equal strings and pass, while a start month later than
            // the end month is rejected.
            startMonth = DateUtils.stringToDate(startMonthStr + "01", "yyyyMMdd");
            endMonth = DateUtils.stringToDate(endMonthStr + "01", "yyyyMMdd");
            // 当年月输入同样时间，不提示
            if (!startMonthStr.equals(endMonthStr)) {
                if (startMonth.after(endMonth)) {
                    this.getView().showTipNotification(ResManager.loadKDString("开始月或结束月输入不规范。","ElecBalanceQueryAcc_0","tmc-bei-formplugin", new Object[0]));
                    // Cancelling keeps the edited value out of the model.
                    e.setCancel(true);
                }
            }
        }
        // Redraws the field from the model, so a cancelled edit falls back to the stored month on
        // screen.
        this.getView().updateView(key);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("queryelecbalance".equals(operateKey)) {
            opStatus = "done";
            String tips = args.getOperationResult().getMessage();
            int messageType = args.getOperationResult().getMessageType();
            // Only non-empty messages of the Business type are shown, and they are re-shown as a
            // Default message box.
            if (StringUtils.isNotEmpty(tips) && MessageTypes.Business.getValue() == messageType) {
                this.getView().showMessage("", tips, MessageTypes.Default);
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The parent is refreshed only if the query ran at least once while this form was open.
        if (StringUtils.isNotEmpty(opStatus)) {
            IFormView pView = this.getView().getParentView();
            pView.invokeOperation("refresh");
            // Sends the parent's queued refresh operation to the client.
            this.getView().sendFormAction(pView);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Company ids the current user is authorized for in this app, checked against the
        // bei_elecbalancestate_acc entity.
        List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),appId, "bei_elecbalancestate_acc", "47150e89000000ac");
        QFilter qFilter = new QFilter("company", "in", authOrgList);

        Date startmonth = this.getModel().getDataEntity().getDate("startmonth");
        QFilter statusFilter;
        // The status filter is keyed on the start month; with no start month it falls back to the
        // first day of the current month.
        if (EmptyUtil.isNoEmpty(startmonth)) {
            statusFilter = AccountBankHelper.getAccountStatusFilter(startmonth);
        } else {
            statusFilter = AccountBankHelper.getAccountStatusFilter(DateUtils.getFirstDayOfMonth(new Date()));
        }

        qFilter.and(statusFilter);
        // Appended to the picker's list filters, so only accounts that match both the company
        // condition and the status condition are listed.
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

}
