/*
 * Drives a dialog that starts an online electronic-receipt query for the chosen bank accounts over
 * a date range. At registration it hooks the account picker so that the picker's list is filtered
 * each time it opens. On new data it fills the dates and accounts from the caller's custom
 * parameters. On the sync operation it checks the dates, runs each account through
 * checkAllAccountPermit, then starts a receipt query task and closes itself.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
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
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * 联机获取电子回单
 */
public class SyncElecEdit extends AbstractTmcBillEdit {

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initF7();
    }
	
    /**
     * 初始化账户帮助
     */
    private void initF7(){
    	fillAcctBank();
    }
    
    private void fillAcctBank(){
    	BasedataEdit acctbankF7 = this.getControl("accountbank");
    	// The filter is rebuilt every time the picker opens, so it uses the start date currently
    	// in the model, not the one present at registration. The list shows only accounts flagged
    	// with a bank interface, owned by an organization the current user is authorized for, and
    	// matching the account status filter for that date.
    	acctbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("issetbankinterface", "=", "1");
			String appId = getView().getFormShowParameter().getAppId();
			List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
					"bei_elecreceipt", "47150e89000000ac");
	        qFilter.and(new QFilter("company", "in", authOrgList));
	        Date startdate = getModel().getDataEntity().getDate("startdate");
			qFilter.and(AccountBankHelper.getAccountStatusFilter(startdate));
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
    }
    
    
    
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		//默认开始日期为昨日
		String startStr = (String)(parameter.getCustomParam("startdate"));
		// Custom dates arrive as yyyy-MM-dd strings. When either is absent or empty it falls back
		// to one day before now, so a fresh form with no parameters covers a single day.
		Date startdate = EmptyUtil.isNoEmpty(startStr) ? DateUtils.stringToDate(startStr, "yyyy-MM-dd"): DateUtils.getLastDay(new Date(), 1);
		String endStr =(String)(parameter.getCustomParam("enddate"));
		//默认结束日期为昨天
		Date enddate = EmptyUtil.isNoEmpty(endStr) ? DateUtils.stringToDate(endStr, "yyyy-MM-dd"): DateUtils.getLastDay(new Date(), 1);
		String accountBanks =(String)(parameter.getCustomParam("accountbank"));
		this.getModel().setValue("startdate",startdate);
		this.getModel().setValue("enddate",enddate);
		// The parameter holds one value, wrapped in a one-element array because accountbank is a
		// multi-value field. Without the parameter the field stays empty.
		if(EmptyUtil.isNoEmpty(accountBanks))
			getModel().setValue("accountbank",new String[]{accountBanks});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();

		if("sync".equals(key)){
			//拼接请求参数
			DynamicObjectCollection accountbanks=(DynamicObjectCollection)this.getModel().getValue("accountbank");
			// fbasedataid_id is the id of each selected account; these ids are sent as accountid
			// in the request map below.
			List<Object> accId = accountbanks.stream().map(accountBank->{
				return accountBank.get("fbasedataid_id");
			}).collect(Collectors.toList());
			Date startdate=(Date)this.getModel().getValue("startdate");
			Date enddate=(Date)this.getModel().getValue("enddate");
			//结束日期小于开始日期，直接返回
			if(startdate.after(enddate)){
				this.getView().showTipNotification(ResManager.loadKDString("结束日期需要大于开始日期。", "SyncElecEdit_0", "tmc-bei-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			//结束日期大于当前日期，直接返回
			if(enddate.after(new Date())) {
				this.getView().showTipNotification(ResManager.loadKDString("结束日期不能大于系统当前日期。", "SyncElecEdit_1", "tmc-bei-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			//判断账户是否允许进行联机查询
			List<DynamicObject> accountList = accountbanks.stream().map(t -> t.getDynamicObject("fbasedataid")).collect(Collectors.toList());
			// Runs after the date checks because the per-account results are computed against
			// these dates. A true return cancels the operation, and by then its notification has
			// already been shown.
			if (checkAllAccountPermit(startdate, enddate, accountList)){
				args.setCancel(true);
				return;
			}
			//执行联机查询
			Map<String,Object> map = new HashMap<>();
			map.put("startdate", DateUtils.formatString(startdate, "yyyy-MM-dd"));
			map.put("enddate",DateUtils.formatString(enddate,  "yyyy-MM-dd"));
			map.put("accountid",accId);
			Date queryDate = new Date();
			// The task name embeds the current time to the second, so queries started one after
			// another get different names.
			LocaleString taskName = new LocaleString(ResManager.loadKDString("回单查询%1$s。", "SyncElecEdit_3", "tmc-bei-formplugin", new Object[]{DateUtils.formatString(queryDate, "yyyy-MM-dd HH:mm:ss")}));
			CreateTaskClientProxyHelper.startQueryTaskByQueryType(map, this.getView(), taskName, QueryTypeEnum.RECEIPT.getValue(),true);
			// The dialog closes as soon as the task is started, which is why checkAllAccountPermit
			// posts its partial-case notice on the parent view instead of this one.
			this.getView().close();
		}

	}

    /**
     * Returns true only when every selected account appears in the isPermit list. For example, 3
     * accounts with 3 flagged cancels the sync, 3 with 1 flagged proceeds with a notice, and 0
     * flagged proceeds silently. Flagged accounts are named by bank account number, joined with 、,
     * in a notice shown for 3000 ms.
     */
    private boolean checkAllAccountPermit(Date startDate, Date endDate, List<DynamicObject> accountBanks) {
        List<AccountPredictDateResult> resultList = AccountBankHelper.computerByAcctBanks(BankFuncEnum.RECEIPT.getValue(), accountBanks, startDate, endDate);
        List<String> permitList = resultList.stream().filter(AccountPredictDateResult::isPermit)
        		.map(t -> t.getAccountBank().getString("bankaccountnumber"))
        		.collect(Collectors.toList());
        if(EmptyUtil.isEmpty(permitList)) {
        	return false;
        }
        //全部账户不允许查询，提示并直接返回
		if (accountBanks.size() == permitList.size()) {
			this.getView().showTipNotification(ResManager.loadKDString("银行账号：%s设置的查询预计开通日期大于结束日期，不能联机查询电子回单。", "SyncElecEdit_2", "tmc-bei-formplugin", new Object[]{StringUtils.join(permitList, "、")}), 3000);
			return true;
		} else {
			//部分不允许查询，则给出提示
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("银行账号：%s设置的查询预计开通日期大于结束日期，不能联机查询电子回单。", "SyncElecEdit_2", "tmc-bei-formplugin", new Object[]{StringUtils.join(permitList, "、")}), 3000);
		}
    	return false;
    }
}
