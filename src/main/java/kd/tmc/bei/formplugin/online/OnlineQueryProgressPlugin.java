/*
 * Shows the progress of an online query task and fills a result grid with one row per query
 * request while the task runs. The task id comes from the form's custom parameters or the page
 * cache. afterCreateNewData loads whatever requests already exist, afterBindData starts the
 * progress bar, and each progress event refreshes the grid and copies the task's progress to the
 * bar. Refreshing is incremental: updateQueryResult adds rows only for requests not yet in the
 * grid, then hands the successful rows to updateTransDetails, which stamps each with the latest
 * modify time of matching data. Rows with a bank log id can open that log in a modal form.
 */
package kd.tmc.bei.formplugin.online;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 联机查询进度.
 */
public class OnlineQueryProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Key looked up first in the custom parameters and then in the page cache.
     */
    private static final String CACHEKEY_TASKID = "taskid";

    @Override
    public void registerListener(EventObject e) {
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        // This plugin is the bar's listener, so each progress tick of the bar calls onProgress.
        bar.addProgressListener(this);
        this.addClickListeners("btncancel");
    }

    @Override
	public void initialize() {
        EntryGrid entryGrid = this.getControl("entry");
        // Runs while each row is packaged for the client. When a row has no bank log, every item
        // in its operation column is locked, so querybanklog can only be started from rows that
        // afterDoOperation can resolve to a log.
        entryGrid.addPackageDataListener(pkEvent -> {
            Object bankLogId = pkEvent.getRowData().get("banklogid");
            if (pkEvent.getSource() instanceof OperationColumn && EmptyUtil.isEmpty(bankLogId)
                    && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    operationColItem.setLocked(true);
                }
            }
        });
    }

    @Override
	public void afterCreateNewData(EventObject e) {
        // Without a task id the grid stays empty, and onProgress does nothing either.
        String taskId = this.getTaskId();
        if (EmptyUtil.isNoEmpty(taskId)) {
            this.updateQueryResult(taskId);
        }
    }

    @Override
	public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        // Starting the bar here, after data is bound, begins the progress events that drive the
        // polling in onProgress.
        bar.start();
    }

    @Override
	public void onProgress(ProgressEvent progressEvent) {
        String taskId = this.getTaskId();
        if (EmptyUtil.isEmpty(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // Once the bar already shows 100 and the task has ended, the grid is not reloaded again,
        // so a finished task stops triggering queries. In every other case the grid is refreshed
        // first and the bar then takes the task's own progress.
        if (progressEvent.getProgress() == 100 && taskInfo.isTaskEnd()) {
        	//任务已结束且进度已满，保持进度为100
        	progressEvent.setProgress(100);
        }else{
        	this.updateQueryResult(taskId);
        	progressEvent.setProgress(taskInfo.getProgress());
        }
    }

    @Override
	public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if ("btncancel".equals(c.getKey())) {
            this.getView().close();
        }
    }

    @Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("querybanklog".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("entry");
            // The focused row is the one whose operation column was clicked. A zero bank log id
            // opens nothing.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            DynamicObject row = entryEntity.get(focusRow);
            long bankLogId = row.getLong("banklogid");
            if (EmptyUtil.isNoEmpty(bankLogId)) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("bei_banklog");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setPkId(bankLogId);
                this.getView().showForm(showParameter);
            }
        }
    }

    /*
     * 增量更新结果分录
     */
    private void updateQueryResult(String taskId) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entry");
        // Request ids already in the grid are excluded from the query below, so repeated calls
        // from onProgress never add a row twice.
        List<Long> existRequests = entryEntity.stream().map(r -> r.getLong("requestid")).collect(Collectors.toList());
        // 查询任务创建的所有子任务
        DynamicObject task = QueryServiceHelper.queryOne("bei_querytask", "id,sontaskid", new QFilter[] { new QFilter("id", "=", Long.valueOf(taskId)) });
        // sontaskid holds the child task ids as a comma-separated list; for example, "11,12"
        // becomes [11, 12].
        List<Long> sontaskIds = Arrays.stream(task.getString("sontaskid").split(",")).map(Long::valueOf).collect(Collectors.toList());
        // 子任务下尚未加入分录的查询请求
        DynamicObjectCollection queryRequestRecords = QueryServiceHelper.query("bei_queryrequest",
            "id,accountbank.fbasedataid.id accountbank,currency.id currency,begindate,enddate,status,exception,publishtime,task.creator.id queryer,task.querytype querytype",
            new QFilter[] { new QFilter("task", "in", sontaskIds).and("id", "not in", existRequests) }, "accountbank,currency,begindate");
        if (EmptyUtil.isEmpty(queryRequestRecords)) {
            return;
        }
        List<Object> requestIds = queryRequestRecords.stream().map(r -> r.get("id")).distinct().collect(Collectors.toList());
        DynamicObjectCollection banklogs = QueryServiceHelper.query("bei_banklog", "id,requestid", new QFilter[] { new QFilter("requestid", "in", requestIds) });
        // Bank logs are grouped by request id, but only the first log of each request fills the
        // banklogid column below.
        Map<Long, List<DynamicObject>> banklogMap = banklogs.stream().collect(Collectors.groupingBy(b -> b.getLong("requestid")));
        // The queryer is read from the first request and applied to every new row.
        Long queryerId = queryRequestRecords.get(0).getLong("queryer");
        // Accounts, currencies and the user are loaded in bulk by distinct id, so the loop below
        // only does map lookups.
        Map<Object, DynamicObject> account = TmcDataServiceHelper.loadFromCache(queryRequestRecords.stream().map(r -> r.getLong("accountbank")).distinct().toArray(), "am_accountbank");
        Map<Object, DynamicObject> currency = TmcDataServiceHelper.loadFromCache(queryRequestRecords.stream().map(r -> r.getLong("currency")).distinct().toArray(), "bd_currency");
        Map<Object, DynamicObject> queryer = TmcDataServiceHelper.loadFromCache(new Object[] {queryerId}, "bos_user");
        Set<Long> accountIds = new HashSet<>(16);
        Set<Long> currencyIds = new HashSet<>(16);
        List<Integer> indexs = new ArrayList<>(10);
        for (DynamicObject record : queryRequestRecords) {
            Long accountId = record.getLong("accountbank");
            Long currencyId = record.getLong("currency");
            Long requestId = record.getLong("id");
            String status = record.getString("status");
            Date startDate = record.getDate("begindate");
            Date endDate = record.getDate("enddate");
            int newEntryRow = this.getModel().createNewEntryRow("entry");
            model.setValue("accountbank", account.get(accountId), newEntryRow);
            model.setValue("currency", currency.get(currencyId), newEntryRow);
            model.setValue("begindate", startDate, newEntryRow);
            model.setValue("enddate", endDate, newEntryRow);
            model.setValue("requestid", requestId, newEntryRow);
            model.setValue("queryer", queryer.get(queryerId), newEntryRow);
            model.setValue("querytime", record.getDate("publishtime"), newEntryRow);
            model.setValue("status", status, newEntryRow);
            model.setValue("resultinfo", record.getString("exception"), newEntryRow);
            model.setValue("querytype", record.getString("querytype"), newEntryRow);
            if (banklogMap.containsKey(requestId)) {
                model.setValue("banklogid", banklogMap.get(requestId).get(0).getLong("id"), newEntryRow);
            }
            // Only successful requests go on to receive a modify time, and their new row indexes
            // are collected in indexs.
            if (QueryRequestStatusEnum.SUCCESS.getValue().equals(status)) {
                accountIds.add( accountId);
                currencyIds.add(currencyId);
                indexs.add(newEntryRow);
            }
        }
        // The grid is refreshed before the modify times are filled; updateTransDetails then writes
        // those times through the model.
        this.getView().updateView("entry");
        updateTransDetails(accountIds, currencyIds, indexs);
    }

    private void updateTransDetails(Set<Long> accountIds, Set<Long> currencyIds, List<Integer> indexs) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entry = model.getEntryEntity("entry");
        // Called only after at least one row was added, so row 0 exists. Its date range is used
        // for every row, both as the transaction detail range and as the balance date.
        Date beginDate = entry.get(0).getDate("begindate");
        Date endDate = entry.get(0).getDate("enddate");
        QFilter qFilter = new QFilter("accountbank", "in", accountIds).and("currency", "in", currencyIds).and("bizdate", ">=", beginDate).and("bizdate", "<=", endDate);
        // Results are ordered newest first, so findFirst below yields the latest modify time for
        // an account and currency. Transaction details alias currency.id as currency while
        // balances keep currency.id, which is why the two filters read different keys.
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail", "id,accountbank.id,currency.id currency,modifytime", qFilter.toArray(), "modifytime desc");
        QFilter qFilter2 = new QFilter("accountbank", "in", accountIds).and("currency", "in", currencyIds).and("bizdate", "in", beginDate);
        DynamicObjectCollection bankBalances = QueryServiceHelper.query("bei_bankbalance", "id,accountbank.id,currency.id,modifytime", qFilter2.toArray(), "modifytime desc");
        // Rows whose query type is TRANSDETAIL take their time from transaction details, and all
        // other types look in bank balances. Rows with no match keep an empty modify time.
        for (int index : indexs) {
            DynamicObject row = entry.get(index);
            String queryType = row.getString("querytype");
            if (QueryTypeEnum.TRANSDETAIL.getValue().equals(queryType)) {
                transDetails.stream().filter(b -> row.getDynamicObject("accountbank").getPkValue().equals(b.get("accountbank.id"))
                    && row.getDynamicObject("currency").getPkValue().equals(b.get("currency"))).findFirst()
                    .ifPresent(transDetail -> model.setValue("modifytime", transDetail.getDate("modifytime"), index));
            } else {
                bankBalances.stream().filter(b -> row.getDynamicObject("accountbank").getPkValue().equals(b.get("accountbank.id"))
                    && row.getDynamicObject("currency").getPkValue().equals(b.get("currency.id"))).findFirst()
                    .ifPresent(bankBalance -> model.setValue("modifytime", bankBalance.getDate("modifytime"), index));
            }
        }
    }

    private String getTaskId() {
        // Custom parameters take precedence, and the page cache is consulted only when the key is
        // absent there. Either source may return null, which callers test with EmptyUtil.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
            return (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        } else {
            return this.getPageCache().get(CACHEKEY_TASKID);
        }
    }

}
