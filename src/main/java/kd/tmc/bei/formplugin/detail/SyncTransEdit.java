/*
 * Drives a form that starts an online query of bank transaction details. When listeners are
 * registered, the account picker is limited to accounts that pass the bank-interface flag, belong
 * to companies the user is authorized for, and are valid on the chosen start date. When a new
 * record is created, account ids passed by the caller preselect the accounts. On the sync
 * operation the date range and the accounts' expected query-opening dates are checked. A
 * background query task is then started with the account ids and formatted dates, and the form
 * closes.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.bei.common.helper.CreateTaskClientProxyHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

import org.apache.commons.lang3.StringUtils;

public class SyncTransEdit extends AbstractTmcBillEdit {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //初始化F7字段
        initF7();
    }

    /**
     * 初始化F7字段
     */
    private void initF7() {
        //银行账号
        fillAcctBank();
    }

    /**
     * 银行账号
     */
    private void fillAcctBank() {
        BasedataEdit acctbankF7 = this.getControl("accountbank");
        // The filter is rebuilt each time the picker opens, so it uses the start date and
        // authorization as they stand at that moment rather than at form load.
        acctbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("issetbankinterface", "=", "1");

            //权限过滤
            String appId = this.getView().getFormShowParameter().getAppId();
            //银行账号过滤
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "bei_transdetail", "47150e89000000ac");
            // Only accounts whose company is in the authorized org list for this app and the
            // bei_transdetail entity remain selectable.
            qFilter.and("company", "in", authOrgList);

            //筛选有效期内银行账号
            Date startdate = this.getModel().getDataEntity().getDate("startdate");
            qFilter.and(AccountBankHelper.getAccountStatusFilter(startdate));

            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();

        // Only the sync operation is validated here; other operation keys pass through after the
        // base class handling.
        if ("sync".equals(key)) {
            Date startdate = (Date) this.getModel().getValue("startdate");
            Date enddate = (Date) this.getModel().getValue("enddate");
            long diffInMillis = enddate.getTime() - startdate.getTime();
            // Only an end date earlier than the start date cancels; equal dates pass and query a
            // single day.
            if (diffInMillis < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期需要大于开始日期。", "SyncElecEdit_0", "tmc-bei-formplugin"/**开始日期必须小于等于结束日期*/));
                args.setCancel(true);
                return;
            }
            // 时间段 不能超过三个月
            long diff = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
            if (diff > 90) {
                this.getView().showTipNotification(ResManager.loadKDString("联机查询历史交易明细，时间间隔不能超过三个月。", "SyncTransEdit_0", "tmc-bei-formplugin"));
                args.setCancel(true);
                return;
            }

            // The accountbank field is multi-select: each collection row wraps the chosen account
            // in its fbasedataid property, so the accounts are unwrapped before checking.
            DynamicObjectCollection accountbanks = (DynamicObjectCollection) this.getModel().getValue("accountbank");
            List<DynamicObject> accountList = accountbanks.stream().map(t -> t.getDynamicObject("fbasedataid"))
                    .collect(Collectors.toList());

            // A true result means every selected account was rejected, so the operation is
            // cancelled; when only some are rejected the task still runs for the whole list.
            if (this.checkAllAccountPermit(startdate, enddate, accountList)) {
                args.setCancel(true);
                return;
            }

            Map<String, Object> param = new HashMap<String, Object>(8);
            // The task receives account primary keys and dates as yyyy-MM-dd strings, so the time
            // part of the chosen dates is dropped.
            param.put("accountid", accountList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            param.put("startdate", DateUtils.formatString(startdate, "yyyy-MM-dd"));
            param.put("enddate", DateUtils.formatString(enddate, "yyyy-MM-dd"));
            Date queryDate = new Date();
            // The task name embeds the time the query was issued, to the second, so runs started
            // at different seconds can be told apart.
            LocaleString taskName = new LocaleString(ResManager.loadKDString("明细查询%1$s。", "SyncTransEdit_1", "tmc-bei-formplugin",
                    DateUtils.formatString(queryDate, "yyyy-MM-dd HH:mm:ss")));
            CreateTaskClientProxyHelper.startQueryTaskByQueryType(param, this.getView(), taskName, QueryTypeEnum.TRANSDETAIL.getValue(), true);

            // The form closes right after the task starts, which is why partial-rejection notices
            // in checkAllAccountPermit go to the parent view.
            this.getView().close();
        }
    }


    /**
     * Asks AccountBankHelper for a result per account and collects the account numbers of those
     * whose isPermit is true; the message reports these as accounts whose expected query-opening
     * date is after the end date. If every selected account is flagged, it shows the list on this
     * view for 3000 ms and returns true to cancel. If only some are flagged, it shows the same
     * list on the parent view, which stays open after this form closes, and returns false. With
     * none flagged it shows nothing and returns false.
     */
    private boolean checkAllAccountPermit(Date startDate, Date endDate, List<DynamicObject> accountBanks) {
        List<AccountPredictDateResult> resultList = AccountBankHelper.computerByAcctBanks(BankFuncEnum.QUERY.getValue(), accountBanks, startDate, endDate);
        List<String> permitList = resultList.stream().filter(AccountPredictDateResult::isPermit).map(t -> t.getAccountBank().getString("bankaccountnumber")).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(permitList)) {
            if (accountBanks.size() == permitList.size()) {
                //全都查询预计开通日期大于结束日期
                this.getView().showTipNotification(ResManager.loadKDString("银行账号：%s设置的查询预计开通日期大于结束日期，不能联机查询交易明细。", "SyncBalance_2", "tmc-bei-formplugin", StringUtils.join(permitList, "、")), 3000);
                return true;
            }
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("银行账号：%s设置的查询预计开通日期大于结束日期，不能联机查询交易明细。", "SyncBalance_2", "tmc-bei-formplugin", StringUtils.join(permitList, "、")), 3000);
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller may pass accountBankIds as a custom parameter; when it is present and
        // non-empty, the accounts are loaded as bd_accountbanks and written into the multi-select
        // field.
        List<Long> accountBankIds = (List<Long>) customParams.get("accountBankIds");
        if (!EmptyUtil.isEmpty(accountBankIds)) {
            DynamicObject[] accountBankObjs = TmcDataServiceHelper.load(accountBankIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
            DynamicObjectCollection accountbankColls = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "accountbank", accountBankObjs);
            // The value is written without firing data-changed events, so the preselection does
            // not trigger change handlers the way a user edit would.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "accountbank", accountbankColls);
        }
    }


}
