/*
 * Runs an online bank query page. The filter container's account, currency and company choices are
 * read back as query filters. Those filters load the latest balance row into the header fields and
 * the day's transaction details into the entry grid. Background balance, detail or combined query
 * tasks start after the matching operations. Beside the filter sits a per-user card list of
 * favourite account/currency pairs: choosing one puts its id in the page cache under
 * "favorite.name", refreshes the filter container and reloads through fillPageData, the refresh
 * path shared by every trigger here.
 */
package kd.tmc.bei.formplugin.online;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.bei.common.helper.CreateTaskClientProxyHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

/**
 *
 * 联机查询
 * 		包含：查询余额 查询明细 回单查看
 */
public class OnlineQueryPlugin extends AbstractTmcDyncListPlugin implements RowClickEventListener {
	private static final Log logger = LogFactory.getLog(OnlineQueryPlugin.class);

	/**
	 * Wrapper around the most recent filter container init event.
	 */
	protected FilterContainerInitArgs initArgs;
	/**
	 * Page cache key for the row index, as a string, of the highlighted favourite card; it is
	 * absent when no card is highlighted.
	 */
	private static final String CACHE_SELECT_FAV = "SELECT_FAV";

	@Override
	public void filterContainerInit(FilterContainerInitEvent e) {
		this.initArgs = new FilterContainerInitArgs(e);

		// The "isFirstInit" flag makes the first data load and the callback registration run once
		// per page, so later init events on the same page skip both.
		if (getPageCache().get("isFirstInit") == null){
			getPageCache().put("isFirstInit", "true");

			this.fillPageData();
			// The client sends this callback back and clientCallBack answers it with a second
			// fillPageData; the name is spelled as clientCallBack expects, so both must change
			// together.
			getView().addClientCallBack("refreshcurrecny");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// All three buttons route to click on this plugin, and the favourite card entry routes to
		// entryRowClick.
		Button favoriteMore = this.getControl("favoritemore");
		favoriteMore.addClickListener(this);

		Button favoriteAdd = this.getControl("addfavorite");
		favoriteAdd.addClickListener(this);

		Button favoriteDel = this.getControl("delfavorite");
		favoriteDel.addClickListener(this);

		CardEntry cardEntry = getControl("favoriteentry");
		cardEntry.addRowClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Rebuilds the favourite cards before binding, so the first render already shows them.
		initFavoriteList();
	}

	/**
	 * <pre>
	 * 查询用户的常用列表
	 * </pre>
	 */
	private List<DynamicObject> getUserFavoriteList() {
		// Starts empty so callers always get a non-null list when the user has no matching
		// favourites.
		List<DynamicObject> collect = new ArrayList<>(16);
		// 仅查询启用开通网银的银行账号
		QFilter[] filters = {
				new QFilter("creator", "=", RequestContext.get().getCurrUserId()),
				new QFilter("accountbank.issetbankinterface", "=", "1"),
				new QFilter("accountbank.bank.finorgtype.number", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getNumber()),
				//查询时，必须排除虚拟账号
				VisibleVirtualAcctHelper.notVirtualAcctQfTOBankJournal()
		};

		Map<Object, DynamicObject> favMap = TmcDataServiceHelper.loadFromCache("bei_account_favorite", filters);
		if (!favMap.isEmpty()) {
			// Loads each distinct referenced bank account once, so the currency check below needs
			// no query per favourite.
			Map<Object, DynamicObject> bankMap = TmcDataServiceHelper.loadFromCache(
					favMap.values().stream().map(t -> t.getLong("accountbank.id")).distinct().toArray(), "bd_accountbanks");

			// Keeps a favourite only while its account still lists the favourite's currency. A
			// favourite whose account was not loaded maps to FALSE and is dropped, e.g. a USD
			// favourite on an account that now holds only CNY is hidden.
			collect = favMap.values().stream()
					.filter(t -> Optional.ofNullable(bankMap.get(t.getLong("accountbank.id")))
							.map(at -> at.getDynamicObjectCollection("currency").stream().map(w -> w.getLong("fbasedataid.id"))
									.anyMatch(x -> x.equals(t.getLong("currency.id")))
							).orElse(Boolean.FALSE))
					.collect(Collectors.toList());
			// Latest modifytime first, so the seven cards shown are the most recently changed
			// favourites.
			collect.sort(Collections.reverseOrder(Comparator.comparing(s -> s.getDate("modifytime"))));
		}

		return collect;
	}

	/**
	 * Rebuilds the favourite card entry from scratch: old rows are always deleted first, and at
	 * most seven cards are created.
	 */
	private void initFavoriteList() {
		List<DynamicObject> favoriteList = this.getUserFavoriteList();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.deleteEntryData("favoriteentry");
		if (EmptyUtil.isNoEmpty(favoriteList)) {
			model.beginInit();
			// Caps the cards at seven; e.g. with ten favourites the first seven get cards and the
			// other three are reached only through the favoritemore lookup.
			List<DynamicObject> list = favoriteList.size() > 7 ? favoriteList.subList(0, 7) : favoriteList;
			TableValueSetter setter = new TableValueSetter();

			// Bank ids of the shown favourites, used to load one financial org record per bank for
			// the card names.
			Object[] bankIds = list.stream().map(t -> t.getLong("accountbank.bank.id")).toArray();

			Map<Object, DynamicObject> finOrgMap = TmcDataServiceHelper.loadFromCache(
					bankIds, "bd_finorginfo");
			Object[] favNames = list.stream()
					.map(t -> makeFavoriteName(t, finOrgMap.get(t.getLong("accountbank.bank.id")))).toArray(Object[]::new);

			setter.addField("favoritename", favNames);
			// The favorite field keeps each card's favourite primary key, which entryRowClick and
			// selectFavoriteItem read back by row index.
			setter.addField("favorite", list.stream().map(DynamicObject::getPkValue).toArray());

			// All card rows are created in one batch inside the beginInit/endInit pair.
			model.batchCreateNewEntryRow("favoriteentry", setter);

			model.endInit();
		}
		this.getView().setVisible(EmptyUtil.isNoEmpty(favoriteList), "favoriteentry");
		this.getView().updateView("favoriteentry");

		// The "more" button shows only beyond the seven-card cap above.
		this.getView().setVisible(favoriteList.size() > 7, "favoritemore");
	}

	/**
	 * Builds "org | account | currency". A bank-type org uses its bank category name and any other
	 * org its own name. A name over four characters keeps only its last four after "...", and an
	 * account number over eight characters keeps its first and last four, e.g. 6222021234567890
	 * becomes 6222...7890.
	 */
	private String makeFavoriteName(DynamicObject favorite, DynamicObject finOrg) {
		String cateName = FinOrgTypeEnum.BANK.getNumber().equals(finOrg.getString("finorgtype.number"))
				? finOrg.getString("bank_cate.name") : finOrg.getString("name");
		String bankNumber = favorite.getString("accountbank.bankaccountnumber");

		cateName = cateName.length() > 4 ? "..." + cateName.substring(cateName.length() - 4) : cateName;
		bankNumber = bankNumber.length() > 8 ? bankNumber.substring(0, 4) + "..."
				+ bankNumber.substring(bankNumber.length() - 4) : bankNumber;
		return cateName + " | " + bankNumber + " | " + favorite.getString("currency.number");
	}

	@Override
	public void clientCallBack(ClientCallBackEvent clientCallBackEvent) {
		String name = clientCallBackEvent.getName();
		// Answers the callback registered in filterContainerInit.
		if("refreshcurrecny".equals(name)){
			this.fillPageData();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String opKey = formOperate.getOperateKey();
		switch (opKey){
			// Reloads the form from the current filters before the refresh operation runs.
			case "refresh":
				this.fillPageData();
				break;
			// Detail and combined queries need account and currency. They also need the
			// predicted-date check, which still runs after a checkValue cancel.
			case "transdetail":
			case "onlinequery":
				this.checkValue(args);
				checkPredictDate(args);
				break;
			// A balance query needs only the account and currency check.
			case "batchbalance":
				this.checkValue(args);
				break;
			case "receipt":
				// Passes the current detail row's receipt number to the operation as the
				// "receiptNo" option variable.
				String receiptNo = this.getModel().getEntryRowEntity("entryentity", this.getModel().getEntryCurrentRowIndex("entryentity")).getString("receiptno");
				formOperate.getOption().setVariableValue("receiptNo",receiptNo);
				break;
		}
	}

	/**
	 * <pre>
	 * 检查银行账号的-查询预计开通日期
	 * 不允许查询时提示：当前银行账户设置的查询预计开通日期为 xxxx-xx-xx，不允许联机查询交易明细，并取消操作。
	 * </pre>
	 */
	private void checkPredictDate(BeforeDoOperationEventArgs args) {
		Date currentDate = DateUtils.getCurrentDate();
		DynamicObject company = (DynamicObject)this.getModel().getValue("company");
		DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
		// Skips the check when company or account is empty; checkValue reports a missing account
		// on its own.
		if (EmptyUtil.isEmpty(company) || EmptyUtil.isEmpty(accountBank)) {
			return;
		}

		// Asks the helper about the query function for this company and account, with today as
		// both dates. When the result's isPermit is true, the operation is cancelled and the tip
		// shows the result's predicted date as yyyy-MM-dd.
		AccountPredictDateResult result = AccountBankHelper.computer(BankFuncEnum.QUERY.getValue(),
				company.getLong("id"), accountBank.getLong("id"), currentDate, currentDate);
		if (result.isPermit()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前银行账户设置的查询预计开通日期为%s，不允许联机查询交易明细。",
					"OnlineQueryPlugin_0", "tmc-bei-formplugin", DateUtils.formatString(result.getPredictDate(),"yyyy-MM-dd")));
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();
		// Each operation checked in beforeDoOperation starts its background task here.
		switch (operateKey) {
			case "onlinequery":
				startOnlineQueryTask();
				break;
			case "transdetail":
				startOnlineQueryTransDetailTask();
				break;
			case "batchbalance":
				startOnlineQueryBalanceTask();
				break;
			case "receipt":
				// The receipt operation carries the electronic receipt id in its result message,
				// and the receipt is opened only when the result is a success.
				if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
					String elecReceiptId = args.getOperationResult().getMessage();
					List<Object> pkList = new ArrayList<>();
					pkList.add(elecReceiptId);
					ViewReceiptService service = new ViewReceiptService();
					service.openReceiptById(getView(), pkList.toArray());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The three start methods differ only in task name and query type. All take their parameters
	 * from getQueryParam, and the task name embeds the moment of the request.
	 */
	private void startOnlineQueryBalanceTask() {
		Map<String, Object> param = this.getQueryParam();
		Date queryDate = new Date();
		//联机查询余额
		LocaleString taskName = new LocaleString(ResManager.loadKDString("联机查询余额%1$s。", "OnlineQueryPlugin_5",
				"tmc-bei-formplugin", DateUtils.formatString(queryDate, "yyyy-MM-dd HH:mm:ss")));
		CreateTaskClientProxyHelper.startQueryTaskByQueryType(param, this.getView(), taskName, QueryTypeEnum.BALANCE.getValue(), false);
	}

	private void startOnlineQueryTransDetailTask() {
		Map<String, Object> param = this.getQueryParam();
		Date queryDate = new Date();
		//联机查询明细
		LocaleString taskName = new LocaleString(ResManager.loadKDString("联机查询明细%1$s。", "OnlineQueryPlugin_4",
				"tmc-bei-formplugin", DateUtils.formatString(queryDate, "yyyy-MM-dd HH:mm:ss")));
		CreateTaskClientProxyHelper.startQueryTaskByQueryType(param, this.getView(), taskName, QueryTypeEnum.TRANSDETAIL.getValue(), false);
	}

	private void startOnlineQueryTask() {
		Map<String, Object> param = this.getQueryParam();
		Date queryDate = new Date();
		// 联机查询 + 当前时间
		LocaleString taskName = new LocaleString(ResManager.loadKDString("联机查询%1$s。", "OnlineQueryPlugin_6",
				"tmc-bei-formplugin", DateUtils.formatString(queryDate, "yyyy-MM-dd HH:mm:ss")));
		CreateTaskClientProxyHelper.startQueryTaskByQueryType(param, this.getView(), taskName, QueryTypeEnum.ONLINE.getValue(), false);
	}

	/**
	 * Precondition: account and currency are both set, as checkValue enforces before these
	 * operations. With either null, the getLong calls below would throw.
	 */
	private Map<String, Object> getQueryParam() {
		DynamicObject accountBank = (DynamicObject)this.getModel().getValue("accountbank");
		DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");

		Map<String, Object> param = new HashMap<>(8);
		Date currentDate = DateUtils.getCurrentDate();
		// Account ids go as a list of Long, while currency ids go as a list of String.
		param.put("accountid", Collections.singletonList(accountBank.getLong("id")));
		// Start and end are the same date, so every task covers only today.
		param.put("startdate", DateUtils.formatString(currentDate, "yyyy-MM-dd"));//查询当天
		param.put("enddate", DateUtils.formatString(currentDate, "yyyy-MM-dd"));
		param.put("currencyid", Collections.singletonList(String.valueOf(currency.getLong("id"))));
		return param;
	}

	private void checkValue(BeforeDoOperationEventArgs args) {
		DynamicObject accountBank = (DynamicObject)this.getModel().getValue("accountbank");
		DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
		if (EmptyUtil.isEmpty(accountBank) || EmptyUtil.isEmpty(currency)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择银行账号和币种。","OnlineQueryPlugin_7",
					"tmc-bei-formplugin"));
			// Cancelling here keeps afterDoOperation from starting a task with no account or
			// currency.
			args.setCancel(true);
		}
	}

	@Override
	public void filterSearchClickEvent(SearchClickEvent args) {
		CardEntry favoriteCard = this.getControl("favoriteentry");
		// Index -1 selects no card, and setSelectFavFontColor drops the cached highlight, so a
		// manual search never leaves a stale favourite marked.
		favoriteCard.selectCard(-1);
		this.setSelectFavFontColor(-1);
		this.fillPageData();
	}

	/**
	 * Reads the filter container's filters from the page cache and runs one set of filters against
	 * both bei_bankbalance and bei_transdetail. It returns without touching the form when there
	 * are no filters.
	 */
	@SdkDeprecated
	public void fillPageData(){
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// 银行余额
		List<QFilter> qFilters = this.getQFilterFromPagCache();
		if (null == qFilters || qFilters.size() == 0){
			return;
		}
		Object currency = null;
		Long accountBankId = 0L;
		Object bankId = null;
		Long orgid = 0L;

		// Each recognised filter value is parsed to Long, so these filters must hold a single id
		// each.
		for (QFilter qfilter : qFilters) {
			if ("bank.id".equals(qfilter.getProperty())) {
				List<QFilter> financialTypeIdFilter = qFilters.stream()
						.filter(f -> "financialtype.id".equals(f.getProperty()))
						.collect(Collectors.toList());
				// When a financialtype.id filter equals this fixed id, the bank filter is
				// repointed to bank.bank_cate.id, so it matches on bank category. Its value is
				// still kept in bankId.
				if (financialTypeIdFilter.size() > 0 && "615763944224700416".equals(financialTypeIdFilter.get(0).getValue().toString())){
					qfilter.__setProperty("bank.bank_cate.id");
				}
				bankId = Long.valueOf(qfilter.getValue().toString());
			}
			if ("currency.id".equals(qfilter.getProperty())) {
				currency = Long.valueOf(qfilter.getValue().toString());
			}
			if ("accountbank.id".equals(qfilter.getProperty())) {
				accountBankId = Long.valueOf(qfilter.getValue().toString());
			}
			if ("company.id".equals(qfilter.getProperty())) {
				orgid = Long.valueOf(qfilter.getValue().toString());
			}
		}

		// The financialtype.id filter is removed after the loop so it is not applied to either
		// query, and one more filter excludes that finorgtype number from both.
		qFilters.removeIf(t -> "financialtype.id".equals(t.getProperty()));
		qFilters.add(new QFilter("bank.finorgtype.number", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getNumber()));

		String balanceSelectField = "accountbank,accountbank.bank,accountbank.bank.name,accountbank.bank.logo,company,"
				+ "accountbank.bankaccountnumber,currency,modifytime,bizdate,amount,valibalance,lstbalance,"
				+ "bank.bank_cate,bank.logo,accountbank.currency,bank";
		String detailSelectField = "id,bizdate,biztime,description,creditamount,debitamount,"
				+"transbalance,oppunit,oppbanknumber,oppbank,modifytime,accountbank.bank.id,sortno,receiptno,sortid";
		// Both datasets are closed by the try block. Balance rows come in bizdate descending order
		// and only the first, the latest, is read; details are ordered by biztime, then sortid descending, then
		// sortno ascending.
		try(DataSet bankbalanceDataSet = QueryServiceHelper.queryDataSet("initEntity()",
				"bei_bankbalance",balanceSelectField, qFilters.toArray(new QFilter[]{}),"bizdate DESC");
			DataSet detailDataSet = QueryServiceHelper.queryDataSet("initEntity()",
					"bei_transdetail", detailSelectField,
					qFilters.toArray(new QFilter[] {}), "biztime,sortid DESC,sortno ASC")) {

			// The detail grid is cleared and rebuilt on every call, so no row state survives a
			// reload.
			model.deleteEntryData("entryentity");
			model.beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField("id");
			vs.addField("biztime");
			vs.addField("description");
			vs.addField("creditamount");
			vs.addField("debitamount");
			vs.addField("transbalance");
			vs.addField("oppunit");
			vs.addField("oppbanknumber");
			vs.addField("oppbank");
			// The query's modifytime fills the grid's updatetime column, and addRow values must
			// follow this addField order.
			vs.addField("updatetime");
			vs.addField("receiptno");
			for (Iterator<Row> it = detailDataSet.iterator(); it.hasNext(); ){
				Row row = it.next();
				vs.addRow(new Object[] { row.get("id"), row.get("biztime"), row.get("description"), row.get("creditamount"),
						row.get("debitamount"), row.get("transbalance"), row.get("oppunit"), row.get("oppbanknumber"),
						row.get("oppbank"), row.get("modifytime"), row.get("receiptno")
				});
			}

			model.batchCreateNewEntryRow("entryentity", vs);
			model.endInit();
			this.getView().updateView("entryentity");

			Iterator<Row> balanceRows = bankbalanceDataSet.iterator();
			Row row = null;
			// Looks up the account from the accountbank.id filter, held in accountBankId, so the
			// header can still show account, bank and logo when no balance row exists. An
			// accountBankId of 0 finds nothing.
			DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks",
					"id,bankaccountnumber,bank.id,bank.logo", new QFilter[]{new QFilter("id","=",accountBankId)});

			String bankLogo = "";
			Long accountbank = null;
			if (accounts.size() > 0) {
				accountbank = accounts.get(0).getLong("id");
				// bankId is overwritten with the account's bank id, or 0 when the account
				// has none.
				bankId = accounts.get(0).get("bank.id") == null ? Long.valueOf(0) : accounts.get(0).get("bank.id");
				bankLogo = accounts.get(0).getString("bank.logo");
			}

			if (balanceRows.hasNext()) {
				row = balanceRows.next();
			}
			// A balance row, when present, supplies every header field. With no row, the
			// filter-derived ids are used, bizdate falls back to today and the three amounts
			// become null.
			getModel().setValue("bank", row == null ? bankId : row.get("bank"));
			bankLogo = row == null ? bankLogo : row.getString("bank.logo");
			getModel().setValue("banklogo", TmcAttachmentHelper.getRealPath(bankLogo));
			getModel().setValue("company", row == null ? orgid : row.getString("company"));
			getModel().setValue("accountbank", row == null ? accountbank : row.getString("accountbank"));
			getModel().setValue("currency", row == null ? currency : row.getString("currency"));
			getModel().setValue("modifytime", row == null ? null : row.get("modifytime"));
			getModel().setValue("bizdate", row == null ? DateUtils.getCurrentDate() : row.get("bizdate"));
			getModel().setValue("amount", row == null || row.get("amount") == null ? null : row.getBigDecimal("amount"));
			getModel().setValue("valibalance", row == null || row.get("valibalance") == null ? null : row.getBigDecimal("valibalance"));
			getModel().setValue("lstbalance", row == null || row.get("lstbalance") == null ? null : row.getBigDecimal("lstbalance"));
			// The balances show only when a currency is set, and each shows only when its own
			// value is non-null.
			this.getView().setVisible(EmptyUtil.isNoEmpty(getModel().getValue("currency")), "valibalance", "amount", "lstbalance");
			this.getView().setVisible(getModel().getValue("amount") != null, "amount");
			this.getView().setVisible(getModel().getValue("valibalance") != null, "valibalance");
			this.getView().setVisible(getModel().getValue("lstbalance") != null, "lstbalance");
			DynamicObject accBanks = (DynamicObject)this.getModel().getValue("accountbank");
			// The dceplab label shows only for an account whose iselecpayment flag is true.
			boolean isShow = EmptyUtil.isNoEmpty(accBanks) && accBanks.getBoolean("iselecpayment");
			this.getView().setVisible(isShow, "dceplab");
			// Refreshes the add/delete favourite buttons for the account and currency just loaded.
			showFavoriteButton();
		}
	}

	/**
	 * Shows exactly one of add and delete when both account and currency are set; otherwise both
	 * stay hidden. Delete appears when the user already has a favourite for that pair, and its id
	 * is cached for the delete click.
	 */
	private void showFavoriteButton() {
		boolean showAddFav = false;
		boolean showDelFav = false;
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject accu = dataEntity.getDynamicObject("accountbank");
		DynamicObject curr = dataEntity.getDynamicObject("currency");
		if (EmptyUtil.isNoEmpty(accu) && EmptyUtil.isNoEmpty(curr)) {
			QFilter[] filters = {
					new QFilter("creator", "=", RequestContext.get().getCurrUserId()),
					new QFilter("accountbank.id", "=", accu.getPkValue()),
					new QFilter("currency.id", "=", curr.getPkValue())
			};

			DynamicObject favorite = TmcDataServiceHelper.loadSingleFromCache("bei_account_favorite", filters);
			if (EmptyUtil.isNoEmpty(favorite)) {
				showDelFav = true;
				this.getPageCache().put("delfavorite", favorite.getPkValue().toString());
			} else {
				showAddFav = true;
			}
		}
		getView().setVisible(showAddFav, "addfavorite");
		getView().setVisible(showDelFav, "delfavorite");
	}

	@Override
	protected String getEntityName() {
		return "bei_bankbalance_view";
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		IDataModel model = this.getModel();

		if (!(source instanceof Button)) {
			return;
		}

		String buttonKey = ((Button) source).getKey();
		if ("favoritemore".equals(buttonKey)) {
			// Opens a modal single-select list of bei_account_favorite, limited to the ids from
			// getUserFavoriteList so it hides the same favourites as the cards. The choice returns
			// through closedCallBack with action id "favoritemore".
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setLookUp(true);
			showParameter.setMultiSelect(false);
			showParameter.setFormId("bos_listf7");
			showParameter.setBillFormId("bei_account_favorite");
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("960px");
			styleCss.setHeight("580px");
			showParameter.getOpenStyle().setInlineStyleCss(styleCss);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "favoritemore"));

			Set<Object> favIds = this.getUserFavoriteList().stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
			List<QFilter> filterList = Collections.singletonList(new QFilter("id", "in", favIds));
			showParameter.setListFilterParameter(new ListFilterParameter(filterList, "modifytime desc"));
			this.getView().showForm(showParameter);
		} else if ("addfavorite".equals(buttonKey)) {
			// Builds a favourite from the current account and currency for the current user; its
			// name joins the account number and the currency number with "|".
			DynamicObject favorite = TmcDataServiceHelper.newDynamicObject("bei_account_favorite");
			favorite.set("accountbank", model.getValue("accountbank"));
			favorite.set("currency", model.getValue("currency"));
			favorite.set("creator", RequestContext.get().getCurrUserId());
			favorite.set("name", favorite.getString("accountbank.number") + '|' + favorite.getString("currency.number"));
			favorite.set("enable", "1");
			favorite.set("status", BillStatusEnum.SAVE.getValue());

			OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("save", "bei_account_favorite",
					new DynamicObject[] { favorite }, OperateOption.create());
			// On success the cards and buttons are rebuilt so delete replaces add. On failure the
			// operation message is logged.
			if (result.isSuccess()) {
				this.initFavoriteList();
				showFavoriteButton();
				this.getView().showSuccessNotification(ResManager.loadKDString("收藏成功。","OnlineQueryPlugin_1", "tmc-bei-formplugin"));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("收藏失败。","OnlineQueryPlugin_2", "tmc-bei-formplugin"));
				logger.error("save favorite fail {}", result.getMessage());
			}
		} else if ("delfavorite".equals(buttonKey)) {
			// Relies on showFavoriteButton having cached the favourite id, which happens whenever
			// the delete button is shown.
			long pkVal = Long.parseLong(this.getPageCache().get("delfavorite"));
			// delete by id
			DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bei_account_favorite"),
					new Object[] { pkVal });

			this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏成功。","OnlineQueryPlugin_3", "tmc-bei-formplugin"));
			// Rebuilds cards and buttons so add replaces delete for the current pair.
			initFavoriteList();
			showFavoriteButton();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		if ("favoritemore".equals(event.getActionId())) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
			if (EmptyUtil.isNoEmpty(returnData)) {
				// Only the first selected row is used, since the lookup was opened single-select.
				String favId = returnData.get(0).getPrimaryKeyValue().toString();
				this.getPageCache().put("favorite.name",favId);
				// Refreshes the filter container so it picks up the favourite id just cached under
				// "favorite.name" before fillPageData reads the filters back.
				this.getView().updateView("filtercontainerap");
				this.selectFavoriteItem(Long.parseLong(favId));
				this.fillPageData();
			}
		}
	}

	/**
	 * Highlights the card whose favourite id matches. A favourite beyond the seven cards has no
	 * card, so nothing is highlighted and the previous highlight stays.
	 */
	private void selectFavoriteItem(long favId) {
		CardEntry cardEntry = this.getControl("favoriteentry");
		IDataModel model = getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity("favoriteentry");

		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject fav = (DynamicObject) model.getValue("favorite", i);
			if (fav.getLong("id") != favId){
				continue;
			}
			cardEntry.selectCard(i);
			this.setSelectFavFontColor(i);
			break;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		Object source = evt.getSource();
		if (source instanceof CardEntry) {
			String entryKey = ((CardEntry) source).getEntryKey();
			if ("favoriteentry".equals(entryKey)) {
				// The clicked row index maps to its favourite through the favorite field set in
				// initFavoriteList.
				DynamicObject fav = (DynamicObject) getModel().getValue("favorite", evt.getRow());
				this.setSelectFavFontColor(evt.getRow());
				this.getPageCache().put("favorite.name",fav.getPkValue().toString());
				this.getView().updateView("filtercontainerap");
				this.fillPageData();
			}
		}
	}

	/**
	 * Resets the previously highlighted card's font to the default colour. A negative index then
	 * forgets the highlight; otherwise the new index is cached and coloured. Keeping the index in
	 * the page cache is what lets a later request reset the old card.
	 */
	private void setSelectFavFontColor(int curIndex) {
		IPageCache pageCache = this.getPageCache();
		CardEntry cardEntry = this.getControl("favoriteentry");
		String index = pageCache.get(CACHE_SELECT_FAV);
		if (EmptyUtil.isNotBlank(index)) {
			int favIdx = Integer.parseInt(index);
			cardEntry.setCustomProperties("favoriteentry", favIdx,
					Collections.singletonMap("favoitem", Collections.singletonMap("fc", "#666666")));
		}
		if (curIndex < 0) {
			pageCache.remove(CACHE_SELECT_FAV);
		} else {
			pageCache.put(CACHE_SELECT_FAV, String.valueOf(curIndex));
			cardEntry.setCustomProperties("favoriteentry", curIndex,
					Collections.singletonMap("favoitem", Collections.singletonMap("fc", "#5F81EB")));
		}
	}

}
