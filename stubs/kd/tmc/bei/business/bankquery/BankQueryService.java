// Stand-in for the bank front end: no bank can be reached, so each query request gets an empty answer.
package kd.tmc.bei.business.bankquery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;

public class BankQueryService {

    /** Answers each request of a task, saving it with its bank log once answered. */
    public static void execute(List<DynamicObject> requests, TaskInfo info) {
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
            log.set("banklogtype", request.getString("task.querytype"));
            log.set("sendinfo", JSON.toJSONString(send));
            log.set("receiveinfo", JSON.toJSONString(receive));
            request.set("status", QueryRequestStatusEnum.SUCCESS.getValue());
            request.set("publishtime", new Date());
            synchronized (Store.class) { // the request and its log become visible together
                Store.save(request);
                log.set("requestid", request.getPkValue());
                Store.save(log);
            }
            info.setProgress((i + 1) * 100 / requests.size());
        }
        info.setProgress(100);
    }
}
