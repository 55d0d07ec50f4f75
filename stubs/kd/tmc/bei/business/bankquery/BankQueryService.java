// Stand-in for the bank front end: no bank can be reached, so each query request gets an empty answer.
package kd.tmc.bei.business.bankquery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;

public class BankQueryService {

    /** Answers every request of the task's child tasks, logging each as the bank log would. */
    public static void execute(String taskId, TaskInfo info) {
        DynamicObject task = Store.load("bei_querytask", taskId);
        List<Long> sonTaskIds = Arrays.stream(task.getString("sontaskid").split(",")).map(Long::valueOf).collect(Collectors.toList());
        List<DynamicObject> requests = Store.query("bei_queryrequest", new QFilter[]{new QFilter("task", "in", sonTaskIds)}, "id");
        for (int i = 0; i < requests.size(); i++) {
            DynamicObject request = requests.get(i);
            JSONObject send = new JSONObject(true);
            send.put("accNo", request.getString("accountbank.fbasedataid.bankaccountnumber"));
            send.put("currency", request.getString("currency.number"));
            send.put("startDate", String.format("%tF", request.getDate("begindate")));
            send.put("endDate", String.format("%tF", request.getDate("enddate")));
            JSONObject receive = new JSONObject(true);
            receive.putAll(send);
            receive.put("details", new Object[0]);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bei_banklog");
            log.set("requestid", request.getPkValue());
            log.set("banklogtype", request.getString("task.querytype"));
            log.set("sendinfo", JSON.toJSONString(send));
            log.set("receiveinfo", JSON.toJSONString(receive));
            Store.save(log);
            request.set("status", QueryRequestStatusEnum.SUCCESS.getValue());
            request.set("publishtime", new Date());
            Store.save(request);
            info.setProgress((i + 1) * 100 / requests.size());
        }
        info.setProgress(100);
    }
}
