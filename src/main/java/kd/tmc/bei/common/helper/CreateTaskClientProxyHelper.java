/*
 * Creates an online bank query: one parent task, a child task per account and one query request
 * per currency. It hands the requests to a background dispatch keyed by the parent task id, then
 * shows a modal progress form that carries the same id. Child tasks are saved as they are built,
 * so their ids can be written into the parent's sontaskid before the parent itself is saved.
 * Requests are not saved here; they go to BankQueryService.execute as built.
 */
package kd.tmc.bei.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.tmc.bei.business.bankquery.BankQueryService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能：创建联机查询任务并打开进度界面
 */
public class CreateTaskClientProxyHelper {

    /**
     * 建主任务，每个账户一个子任务，每个子任务按币种各一条查询请求；请求随任务交后台执行，应答后才保存，再打开进度界面
     *
     * @param param      accountid 账户id列表，startdate/enddate 为 yyyy-MM-dd，currencyid 币种id列表（可空，空则取账户的币种）
     * @param fromParent 为真时从父界面打开进度界面（调用方随即关闭）
     */
    public static void startQueryTaskByQueryType(Map<String, Object> param, IFormView view, LocaleString taskName, String queryType, boolean fromParent) {
        // The parent task is built first but saved last, once its child ids are known.
        DynamicObject task = newTask(taskName, queryType);
        List<Object> sonTaskIds = new ArrayList<>();
        List<DynamicObject> requests = new ArrayList<>();
        // A non-empty currency list applies to every account. Otherwise each account's own
        // currencies are used.
        List<?> currencyIds = (List<?>) param.get("currencyid");
        // Dates parse as yyyy-MM-dd. Unparseable text gives null, which is then set on the
        // requests.
        Date beginDate = DateUtils.stringToDate((String) param.get("startdate"), "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate((String) param.get("enddate"), "yyyy-MM-dd");
        for (Object accountId : (List<?>) param.get("accountid")) {
            DynamicObject sonTask = newTask(taskName, queryType);
            // Saved right away so its primary key exists for the parent's list and for the
            // requests. Save errors come back as a result instead of being thrown.
            save("bei_querytask", sonTask);
            sonTaskIds.add(sonTask.getPkValue());
            // Loads just this account from cache and takes the single value in the returned map.
            DynamicObject account = TmcDataServiceHelper.loadFromCache(new Object[]{accountId}, "bd_accountbanks").values().iterator().next();
            List<Object> currencies = new ArrayList<>();
            if (EmptyUtil.isNoEmpty(currencyIds)) {
                currencies.addAll(currencyIds);
            } else {
                // Each entry of the account's currency collection contributes its base data id.
                account.getDynamicObjectCollection("currency").forEach(c -> currencies.add(c.get("fbasedataid_id")));
            }
            for (Object currencyId : currencies) {
                DynamicObject request = TmcDataServiceHelper.newDynamicObject("bei_queryrequest");
                request.set("task", sonTask.getPkValue());
                // accountbank is set as an array holding the one account id.
                request.set("accountbank", new Object[]{account.getPkValue()});
                request.set("currency", currencyId);
                request.set("begindate", beginDate);
                request.set("enddate", endDate);
                // For example, two accounts with three currencies each give two child tasks and
                // six requests.
                requests.add(request);
            }
        }
        // Child ids are joined with commas, so ids 11 and 12 become 11,12.
        task.set("sontaskid", sonTaskIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        save("bei_querytask", task);
        String taskId = String.valueOf(task.getPkValue());
        // The dispatch key and the progress form's taskid are the same parent id.
        ScheduleServiceHelper.dispatch(taskId, info -> BankQueryService.execute(requests, info));

        // The progress form opens modally, either on this view or, when fromParent is true, on its
        // parent view.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bei_onlinequeryprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("taskid", taskId);
        (fromParent ? view.getParentView() : view).showForm(showParameter);
    }

    /**
     * Parent and child tasks share name, query type and creator, the creator being the current
     * user.
     */
    private static DynamicObject newTask(LocaleString taskName, String queryType) {
        DynamicObject task = TmcDataServiceHelper.newDynamicObject("bei_querytask");
        task.set("name", taskName.toString());
        task.set("querytype", queryType);
        task.set("creator", RequestContext.get().getCurrUserId());
        return task;
    }

    private static void save(String entity, DynamicObject obj) {
        TmcOperateServiceHelper.execOperateWithoutThrow("save", entity, new DynamicObject[]{obj}, OperateOption.create());
    }
}
