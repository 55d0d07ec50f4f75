package kd.tmc.bei.formplugin.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.bei.common.helper.CreateTaskClientProxyHelper;
import kd.tmc.bei.formplugin.Forms;
import kd.tmc.bei.formplugin.detail.SyncTransEditTest;

import org.junit.Before;
import org.junit.Test;

public class OnlineQueryProgressPluginTest {

    private FormView parent;

    @Before
    public void setUp() throws Exception {
        Forms.data("{" + SyncTransEditTest.ACCOUNTS + ",'bei_transdetail':["
                + "{'accountbank':201,'currency':11,'bizdate':'2026-02-02','modifytime':'2026-02-03 10:00:00'},"
                + "{'accountbank':201,'currency':11,'bizdate':'2026-02-03','modifytime':'2026-02-04 09:00:00'},"
                + "{'accountbank':201,'currency':11,'bizdate':'2026-03-01','modifytime':'2026-03-02 09:00:00'}],"
                + "'bei_bankbalance':[{'accountbank':201,'currency':12,'bizdate':'2026-02-01','modifytime':'2026-02-01 18:00:00'},"
                + "{'accountbank':201,'currency':11,'bizdate':'2026-02-02','modifytime':'2026-02-02 18:00:00'}]}");
        parent = Forms.open(null, "bei_transdetail", null);
    }

    /** Starts a task for account 201 from 2026-02-01 to 2026-02-05 and waits for its end; its progress form has not ticked yet. */
    private FormView finishedTask(String queryType) throws InterruptedException {
        Map<String, Object> param = new HashMap<>();
        param.put("accountid", Collections.singletonList(201L));
        param.put("startdate", "2026-02-01");
        param.put("enddate", "2026-02-05");
        CreateTaskClientProxyHelper.startQueryTaskByQueryType(param, parent, new LocaleString("t"), queryType, false);
        Forms.awaitTasks();
        return Forms.last();
    }

    private static List<String> rows(FormView view) {
        return view.getModel().getEntryEntity("entry").stream().map(r -> r.getLong("accountbank_id") + " " + r.getLong("currency_id") + " "
                + r.getString("status") + " " + r.getString("querytype") + " " + r.getLong("queryer_id") + " " + (r.get("querytime") != null)
                + " " + (r.getLong("banklogid") != 0) + " " + (r.get("modifytime") == null ? null : String.format("%tF %<tT", r.getDate("modifytime"))))
                .collect(Collectors.toList());
    }

    @Test
    public void progressListsEachRequestWithTheLatestDetailTime() throws Exception {
        FormView view = finishedTask(QueryTypeEnum.TRANSDETAIL.getValue());
        assertEquals(100, view.tick());
        assertEquals(Arrays.asList("201 11 1 transDetail 1 true true 2026-02-04 09:00:00", "201 12 1 transDetail 1 true true null"), rows(view));
        assertEquals(100, view.tick());
        assertEquals(2, rows(view).size());
    }

    @Test
    public void otherQueriesTakeTheBalanceTimeOfTheFirstDay() throws Exception {
        FormView view = finishedTask(QueryTypeEnum.BALANCE.getValue());
        view.tick();
        assertEquals(Arrays.asList("201 11 1 balance 1 true true null", "201 12 1 balance 1 true true 2026-02-01 18:00:00"), rows(view));
    }

    @Test
    public void ticksAddNewRequestsAndOnlyLoggedRowsOpenTheirBankLog() throws Exception {
        FormView view = finishedTask(QueryTypeEnum.TRANSDETAIL.getValue());
        DynamicObject request = Store.query("bei_queryrequest", null, "id").get(0);
        request.set("id", null);
        request.set("status", "0");
        request.set("publishtime", null);
        request.set("currency", 12L);
        request.set("begindate", DynamicObject.toDate("2026-02-02"));
        Store.save(request);
        view.tick();
        assertEquals("201 12 0 transDetail 1 false false null", rows(view).get(2));
        assertNull(view.invokeOperation("querybanklog", 2));
        view.invokeOperation("querybanklog", 1);
        assertEquals(ShowType.Modal, view.getShownForms().get(0).getOpenStyle().getShowType());
        assertEquals(view.getModel().getEntryEntity("entry").get(1).get("requestid"), Forms.last().getModel().getDataEntity().get("requestid"));
        view.getControl("btncancel").click();
        assertTrue(view.isClosed());
    }
}
