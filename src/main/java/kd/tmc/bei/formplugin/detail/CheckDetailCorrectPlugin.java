/*
 * Builds and acts on a grid of daily bank balance check results. fillPageData rebuilds the
 * "entryentity" rows. It combines the filters kept in the page cache, an authorized-org filter and
 * a day range, then loads the records through BalanceCheckErrorHelper. beforeDoOperation routes
 * operations by key: the online balance query checks the selection and passes the selected row
 * indexes to the operation, "modifybalance" opens an edit form with the selected rows serialized,
 * and "importdetail" opens an import list. afterDoOperation reloads the grid after a successful
 * query and opens transaction details for the current row. Every selection helper reads the grid's
 * selected row indexes and takes model values by those indexes.
 */
package kd.tmc.bei.formplugin.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.BalanceCheckErrorHelper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.bei.common.property.BankOnLineUpdateInfo;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.bei.formplugin.balance.BalanceCheckViewList;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Grid plugin that also listens for toolbar item clicks; selection, refresh and detail navigation
 * all work on the "entryentity" grid.
 */
public class CheckDetailCorrectPlugin extends BalanceCheckViewList implements ItemClickListener {

    private static final Log logger = LogFactory.getLog(CheckDetailCorrectPlugin.class);

    /**
     * Makes one BankOnLineUpdateInfo per selected row and returns null when no row is selected.
     * Every info shares the same start and end dates: the earliest and latest bizdate among the
     * selected rows. For example, selecting rows dated the 3rd and the 5th gives every info the
     * range 3rd to 5th.
     */
    private Set<BankOnLineUpdateInfo> getSelectedInfos() {
        IDataModel model = getModel();
        EntryGrid entry = getControl("entryentity");
        int[] rows = entry.getSelectRows();
        if (rows == null || rows.length == 0) {
            return null;
        }
        // The dates are collected first so the range is known before the infos are built in the
        // second loop.
        Set<Date> dateSet = new HashSet<>(10);
        for (int index: rows) {
            Date bizDate = (Date)model.getValue("bizdate", index);
            dateSet.add(bizDate);
        }
        Date startdate = dateSet.stream().min(Comparator.comparing(s -> s)).orElse(null);
        Date enddate = dateSet.stream().max(Comparator.comparing(s -> s)).orElse(null);
        Set<BankOnLineUpdateInfo> infos = new HashSet<>(rows.length);
        for (int index: rows) {
            Long orgId = (Long)model.getValue("org_id", index);
            Long accountbankId = (Long)model.getValue("accountbank_id", index);
            Long bankId = (Long)model.getValue("bank_id", index);
            Long currencyId = (Long)model.getValue("currency_id", index);
            BigDecimal lstbalance = (BigDecimal)model.getValue("lstbalance", index);
            BigDecimal amount = (BigDecimal)model.getValue("amount", index);
            BigDecimal balance = (BigDecimal)model.getValue("balance", index);
            BankOnLineUpdateInfo bankOnLineUpdateInfo = new BankOnLineUpdateInfo(orgId, bankId, accountbankId, currencyId,
                lstbalance, amount, balance, startdate, enddate);
            bankOnLineUpdateInfo.setAccountbankId(accountbankId);
            infos.add(bankOnLineUpdateInfo);
        }
        return infos;
    }

    /**
     * Opens the "bei_betransdetail_imp" list in a new main tab, with no filters or parameters
     * passed.
     */
    private void showTransDetailQueryFrm() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bei_betransdetail_imp");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getPageId();
        getView().showForm(showParameter);
    }

    /**
     * 修改差错数据金额，弹框
     */
    private void modifyDataClick() {
        // getSelectedIdList has already shown a tip when nothing is selected, so this returns
        // without opening the form.
        List<Long> idList = getSelectedIdList();
        if (null == idList || idList.size() == 0) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bei_modifydata");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Set<BankOnLineUpdateInfo> selectedInfos = getSelectedInfos();
        // An empty selection still sends an empty JSON list, so the "selectedInfos" parameter is
        // always present.
        if (selectedInfos == null) {
            selectedInfos = new HashSet<>();
        }
        List<BankOnLineUpdateInfo> selectedInfoList = new ArrayList<>(selectedInfos);
        // The set becomes a list and is sent as a JSON string, because custom params carry plain
        // values.
        showParameter.setCustomParam("selectedInfos", SerializationUtils.toJsonString(selectedInfoList));
        getView().showForm(showParameter);
    }

    /**
     * Cancels the operation when no row is selected, when more than 5 rows are selected, or when
     * any selected account has "issetbankinterface" false. Only when none of these apply does it
     * hand the row indexes to the operation.
     */
    private void balanceOnlineQuery(FormOperate operate, BeforeDoOperationEventArgs args) {
        List<Long> idList = getSelectedIdList();
        if (null == idList || idList.size() == 0) {
            args.setCancel(true);
            return;
        }
        if (idList.size() > 5) {
            this.getView().showTipNotification(new BeiBizResource().getMaxSelectColInfoMsg());
            args.setCancel(true);
            return;
        }
        EntryGrid entry = getControl("entryentity");
        int[] rows = entry.getSelectRows();
        // Collects the account numbers without a bank interface, each followed by a comma.
        StringBuilder noSetBankInterfaceBankNo = new StringBuilder();
        for (int i: rows) {
            DynamicObject accountbank = (DynamicObject) getModel().getValue("accountbank", i);
            boolean isSetBankInterface = accountbank.getBoolean("issetbankinterface");
            if (!isSetBankInterface) {
                String bankaccountnumber = accountbank.getString("bankaccountnumber");
                noSetBankInterfaceBankNo.append(bankaccountnumber).append(',');
            }
        }
        if (noSetBankInterfaceBankNo.length() > 0) {
            // Drops the trailing comma, so "A,B," becomes "A,B" before it fills the message
            // template.
            String no = noSetBankInterfaceBankNo.substring(0, noSetBankInterfaceBankNo.length() - 1);
            getView().showTipNotification(String.format(new BeiBizResource().getNotSetBankintErface(), no));
            args.setCancel(true);
            return;
        }
        List<Integer> selected = new ArrayList<>(rows.length);
        for (int index: rows) {
            selected.add(index);
            // The variable is rewritten on each pass with the indexes gathered so far. After the
            // last pass it holds every selected index, for example rows 0 and 2 give "[0,2]".
            operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(selected.toArray(new Integer[0])));
            operate.getOption().setVariableValue("query", "amount");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "balanceonlinequery":
                //银企余额查询
                balanceOnlineQuery(operate, args);
                break;
            case "refresh":
                fillPageData();
                break;
            case "modifybalance":
                //差错修改
                modifyDataClick();
                break;
            case "importdetail":
                showTransDetailQueryFrm();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, "balanceonlinequery") && args.getOperationResult().isSuccess()) {
            fillPageData();
            getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "CheckDetailCorrectPlugin_1", "tmc-bei-formplugin", new Object[0]));
        } else if (StringUtils.equals(operateKey, "transdetail")) {
            List<QFilter> qFilters = new ArrayList<>(2);
            ListShowParameter showParameter = new ListShowParameter();
            IDataModel model = getModel();
            int rowIndex = model.getEntryCurrentRowIndex("entryentity");
            DynamicObject row = model.getEntryRowEntity("entryentity", rowIndex);
            // Company and account travel as string custom params, while currency becomes a QFilter
            // on the list.
            Long company = row.getLong("org.id");
            Long accountbank = row.getLong("accountbank.id");
            Long currency = row.getLong("currency.id");
            Date bizdate = row.getDate("bizdate");
            int count = row.getInt("count");
            if (EmptyUtil.isNoEmpty(company)) {
                showParameter.setCustomParam("company.id", company.toString());
            }
            if (EmptyUtil.isNoEmpty(currency)) {
                qFilters.add(new QFilter("currency.id", "=", currency));
            }
            if (EmptyUtil.isNoEmpty(accountbank)) {
                showParameter.setCustomParam("accountbank.id", accountbank.toString());
            }
            // A row whose detail count is 0 only shows a tip, and no form opens.
            if (count == 0) {
                getView().showTipNotification(new BeiBizResource().getNoDetails());
            } else {
                if (Objects.nonNull(bizdate)) {
                    // The date is sent as "yyyy-MM-dd" text so it can travel as a custom param.
                    showParameter.setCustomParam("bizdate", DateUtils.formatString(bizdate, "yyyy-MM-dd"));
                }
                showTemplateEditForm(showParameter, qFilters);
            }
        }
    }

    /**
     * 显示数据查询表单
     */
    private void showTemplateEditForm(ListShowParameter showParameter, List<QFilter> qFilters) {
        // Opens "bei_transdetail" in a new main tab. The given filters are appended to the list's
        // own filter collection, and "source" is set to this form's key.
        showParameter.setBillFormId("bei_transdetail");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
        qFiltersCol.addAll(qFilters);
        showParameter.getPageId();
        showParameter.setCustomParam("source", "bei_checkdetailcorrect");
        getView().showForm(showParameter);
    }

    /**
     * Returns the "id" value of each selected row, in selection order, so the list size always
     * equals the selected row count. With no selection it shows a tip and returns null, and
     * callers must handle that null.
     */
    protected List<Long> getSelectedIdList() {
        EntryGrid entry = getControl("entryentity");
        int[] rows = entry.getSelectRows();
        if (rows == null || rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckDetailCorrectPlugin_0", "tmc-bei-formplugin", new Object[0]));
            return null;
        }
        List<Long> idList = new ArrayList<>(rows.length);
        for (int index: rows) {
            idList.add((Long)getModel().getValue("id", index));
        }
        return idList;
    }

    /**
     * Rebuilds the grid from scratch: it gathers filters, works out the day range, finds the
     * matching accounts, loads their balance records and replaces every row.
     */
    public void fillPageData() {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Null means nothing was cached, and it is replaced by an empty list so the org filter can
        // still be added.
        List<QFilter> qFilters = getQFilterFromPagCache();
        if (qFilters == null) {
            qFilters = new ArrayList<>();
        }
        checkAddOrg(qFilters);
        //单独处理日期字段，因为结果显示是按天，因此需要单独处理区间
        Date startDate = DateUtils.getDataFormat(new Date(), true);
        // With no bizdate filter the range is today only.
        Date endDate = startDate;
        for (QFilter qFilter : qFilters) {
            logger.info("comm filter: " + qFilter.toString());
            String property = qFilter.getProperty();
            // The bizdate filters set the range: ">=" sets the start, "<=" sets the end, and a "<"
            // bound is passed through DateUtils.getLastDay(tmp, 1) before it becomes the end.
            // Filters on other properties leave the range alone.
            if ("bizdate".equals(property)) {
                Date tmp = (Date) qFilter.getValue();
                if (">=".equals(qFilter.getCP())) {
                    startDate = tmp;
                } else if ("<".equals(qFilter.getCP())) {
                    endDate = DateUtils.getLastDay(tmp, 1);
                } else if ("<=".equals(qFilter.getCP())) {
                    endDate = tmp;
                }
            }
        }
        Date today = DateUtils.getDataFormat(new Date(), true);
        // The end is capped at today, so a filter ending next month still stops at today.
        endDate = endDate.after(today) ? today : endDate;

        //首先筛选出符合条件的所有账户
        List<Long> allMatchAccount = getAllMatchAccount(qFilters);
        // Both filter lists are merged into single QFilters by andFilter, and each list is
        // non-empty here.
        List<QFilter> accountBankFilter = Collections.singletonList(new QFilter("id", "in", allMatchAccount));
        List<QFilter> dateFilter = new ArrayList<>(10);
        dateFilter.add(new QFilter("accountbank.id", "in", allMatchAccount));
        // The lower date bound passes startDate through DateUtils.getNextDay with -1, while the
        // upper bound uses endDate as it is.
        dateFilter.add(new QFilter("bizdate", ">=", DateUtils.getNextDay(startDate, -1)));
        dateFilter.add(new QFilter("bizdate", "<=", endDate));
        List<Map<String, Object>> allBalanceRecord = BalanceCheckErrorHelper.getAllBalanceRecord(startDate, endDate, allMatchAccount,
            andFilter(accountBankFilter), andFilter(dateFilter));
        Long time1 = System.currentTimeMillis();
        //首先要清除并设置分录
        model.deleteEntryData("entryentity");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // This field order must match the value order in each addRow array below; adding or moving
        // a field here needs the same change there.
        vs.addField("id");
        vs.addField("org");
        vs.addField("bank");
        vs.addField("accountbank");
        vs.addField("currency");
        vs.addField("bizdate");
        vs.addField("count");
        vs.addField("lstbalance");
        vs.addField("amount");
        vs.addField("debittotal");
        vs.addField("credittotal");
        vs.addField("balance");
        vs.addField("result");
        vs.addField("resulttype");
        vs.addField("datasource");
        vs.addField("detailupdatetime");
        vs.addField("balanceupdatetime");
        vs.addField("lstbalanceupdatetime");
        vs.addField("lstdatasource");
        vs.addField("resultinfo");
        for (Map<String, Object> data : allBalanceRecord) {
            // The "id" and "resulttype" columns are filled with null. The "org" column takes
            // "company" from the record and "result" takes "checkresult".
            vs.addRow(new Object[]{null, data.get("company"), data.get("bank"), data.get("accountbank"), data.get("currency"),
                data.get("bizdate"), data.get("count"), data.get("lstbalance"), data.get("amount"), data.get("debittotal"), data.get("credittotal"),
                data.get("balance"), data.get("checkresult"), null, data.get("datasource"), data.get("detailtime"), data.get("balancetime"),
                data.get("lstbalancetime"), data.get("lstdatasource"), data.get("checkresultdesc")});
        }
        Long time2 = System.currentTimeMillis();
        model.batchCreateNewEntryRow("entryentity", vs);
        Long time3 = System.currentTimeMillis();
        model.endInit();
        getView().updateView("entryentity");
        Long time4 = System.currentTimeMillis();
        // Logs three timings: building the row values, batch-creating the rows, and ending init
        // plus refreshing the view.
        logger.info("fillPageData:step1:{},step2:{},step3:{}", time2 - time1, time3 - time2, time4 - time3);
    }

    /**
     * ANDs copies of the filters into one QFilter, so no filter in the list is ever the receiver
     * of and(). An empty list would fail on get(0).
     */
    private QFilter andFilter(List<QFilter> filters) {
        QFilter first = filters.get(0).copy();
        for (int i = 1; i < filters.size(); i++) {
            first.and(filters.get(i).copy());
        }
        return first;
    }

    /**
     * Adds the current user's authorized-org filter on "company.id" only when no filter on that
     * property exists yet. When the helper returns null, nothing is added.
     */
    private void checkAddOrg(List<QFilter> qFilters) {
        boolean hasOrg = qFilters.stream().anyMatch(t -> "company.id".equals(t.getProperty()));
        if (!hasOrg) {
            QFilter filter = OrgHelper.getQFilterAuthorizedOrgId(RequestContext.get().getCurrUserId(),
                "bei", "bei_bankbalance", "47150e89000000ac", "company.id");
            if (filter != null) {
                qFilters.add(filter);
            }
        }
    }

    /**
     * Reads the "qfilters" page cache entry, a JSON list of serialized QFilter strings, and
     * returns null when it is empty. A filter is kept only when its value is a non-empty list, a
     * Date, or a string longer than one character. Values of any other type are dropped, so "a" is
     * dropped and "ab" is kept.
     */
    protected List<QFilter> getQFilterFromPagCache() {
        List<QFilter> filters = new ArrayList<>();
        String qfiltersStr = getPageCache().get("qfilters");
        if (EmptyUtil.isEmpty(qfiltersStr)) {
            return null;
        }
        List<String> fromJsonStringToList = SerializationUtils.fromJsonStringToList(qfiltersStr, String.class);
        for (String qfilterStr : fromJsonStringToList) {
            QFilter qfilter = QFilter.fromSerializedString(qfilterStr);
            if (qfilter.getValue() instanceof List) {
                if (((ArrayList)qfilter.getValue()).size() > 0) {
                    filters.add(qfilter);
                }
            } else if (qfilter.getValue() instanceof Date) {
                filters.add(qfilter);
            } else if (qfilter.getValue() instanceof String
                && ((String) qfilter.getValue()).length() > 1) {
                filters.add(qfilter);
            }
        }
        return filters;
    }
}
