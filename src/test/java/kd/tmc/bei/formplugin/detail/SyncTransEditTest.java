/*
 * Tests the dialog that starts an online query of transaction details, opened from bei_transdetail
 * with preselected account ids. The account picker depends on the start date and on each account's
 * interface flag, open and close dates and company. Sync checks the date order, a span of at most
 * three months and each account's predicted opening date for the query function. A successful sync
 * closes the dialog, shows the parent a progress form holding a task id, and the background task
 * writes query requests.
 */
package kd.tmc.bei.formplugin.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.formplugin.Forms;

import org.junit.Before;
import org.junit.Test;

public class SyncTransEditTest {

    /** Accounts: 201 usable, 202 without interface, 203 closed, 204 opened later, 205 of an unknown company. */
    public static final String ACCOUNTS = "'bos_org':[{'id':101}],'bos_user':[{'id':1}],'bd_currency':[{'id':11,'number':'CNY'},{'id':12}],"
            + "'bd_accountbanks':[{'id':201,'company':101,'currency':[11,12],'bankaccountnumber':'A201','issetbankinterface':true,'opendate':'2020-01-01'},"
            + "{'id':202,'company':101,'currency':[11],'bankaccountnumber':'A202','issetbankinterface':false,'opendate':'2020-01-01'},"
            + "{'id':203,'company':101,'currency':[11],'bankaccountnumber':'A203','issetbankinterface':true,'opendate':'2020-01-01','closedate':'2026-03-01'},"
            + "{'id':204,'company':101,'currency':[11],'bankaccountnumber':'A204','issetbankinterface':true,'opendate':'2026-03-02'},"
            + "{'id':205,'company':109,'currency':[11],'bankaccountnumber':'A205','issetbankinterface':true,'opendate':'2020-01-01'}]";

    /**
     * Both views are rebuilt by setUp for every test.
     */
    private FormView parent;
    private FormView dialog;

    @Before
    public void setUp() throws Exception {
        // Only account 203 has a predicted date for the query function. Account 201's date belongs
        // to the receipt function and does not block it.
        Forms.data("{" + ACCOUNTS + ",'bei_predictdate':[{'accountbank':203,'bankfunc':'query','predictdate':'2026-02-10'},"
                + "{'accountbank':201,'bankfunc':'receipt','predictdate':'2030-01-01'}]}");
        parent = Forms.open(null, "bei_transdetail", null);
        dialog = Forms.open(parent, "bei_synctransdetail", null, "accountBankIds", Arrays.asList(201L, 203L));
    }

    @Test
    public void accountsArePreselectedWithoutChangeAndThePickerOffersValidOnes() throws Exception {
        // The preselected ids fill the multi-account field without marking the model changed.
        assertEquals(Arrays.asList(201L, 203L), ((List<?>) kd.bos.orm.query.QFilter.plain(dialog.getModel().getValue("accountbank"))));
        assertFalse(dialog.getModel().isDataChanged());
        // Starting on 203's close date drops it. 202 lacks the interface, 204 opens after both
        // start dates and 205's company is unknown, so none of them is ever offered.
        dialog.postBack("startdate", "2026-03-01", null);
        assertEquals(Arrays.asList(201L), Forms.offered(dialog));
        dialog.postBack("startdate", "2026-02-28", null);
        assertEquals(Arrays.asList(201L, 203L), Forms.offered(dialog));
    }

    @Test
    public void syncChecksTheDatesAndThePredictedOpeningDates() throws Exception {
        // An end before the start, then a span of just over three months, each return null with a
        // tip.
        dialog.postBack("startdate", "2026-02-01", null);
        dialog.postBack("enddate", "2026-01-31", null);
        assertNull(dialog.invokeOperation("sync"));
        dialog.postBack("enddate", "2026-05-03", null);
        assertNull(dialog.invokeOperation("sync"));
        dialog.postBack("enddate", "2026-02-05", null);
        // With only account 203 chosen, its predicted query date of 2026-02-10 lies after the
        // 2026-02-05 end, which blocks the sync.
        dialog.postBack("accountbank", "203", null);
        assertNull(dialog.invokeOperation("sync"));
        assertEquals(Arrays.asList("tip: 结束日期需要大于开始日期。", "tip: 联机查询历史交易明细，时间间隔不能超过三个月。",
                "tip: 银行账号：A203设置的查询预计开通日期大于结束日期，不能联机查询交易明细。"), dialog.getNotifications());
        assertFalse(dialog.isClosed());
    }

    @Test
    public void syncStartsADetailTaskAndOpensItsProgressFromTheParent() throws Exception {
        dialog.postBack("startdate", "2026-02-01", null);
        dialog.postBack("enddate", "2026-02-05", null);
        // With 201 and 203 the sync still succeeds, and the tip about 203 moves to the parent
        // because the dialog has closed.
        assertTrue(dialog.invokeOperation("sync").isSuccess());
        assertTrue(dialog.isClosed());
        assertEquals(Collections.singletonList("tip: 银行账号：A203设置的查询预计开通日期大于结束日期，不能联机查询交易明细。"), parent.getNotifications());
        // Index 0 of the parent's shown forms is the dialog itself, and index 1 is the progress
        // form holding the task id.
        String taskId = (String) parent.getShownForms().get(1).getCustomParam("taskid");
        assertEquals("bei_onlinequeryprogress", parent.getShownForms().get(1).getFormId());
        DynamicObject task = Store.load("bei_querytask", taskId);
        assertEquals("transDetail 1", task.getString("querytype") + " " + task.getLong("creator_id"));
        // Waits for the background task, so the requests below are already stored.
        Forms.awaitTasks();
        List<String> requests = Store.query("bei_queryrequest", null, "id").stream().map(r -> r.getString("task.querytype") + " "
                + r.getLong("accountbank.fbasedataid.id") + " " + r.getLong("currency_id") + " " + String.format("%tF", r.getDate("begindate"))
                + " " + String.format("%tF", r.getDate("enddate")) + " " + task.getString("sontaskid").contains(r.getString("task_id")))
                .collect(Collectors.toList());
        // One request is made per account and currency, 201 with both currencies and 203 with 11.
        // Each request's task id appears in the parent task's sontaskid.
        assertEquals(Arrays.asList("transDetail 201 11 2026-02-01 2026-02-05 true", "transDetail 201 12 2026-02-01 2026-02-05 true",
                "transDetail 203 11 2026-02-01 2026-02-05 true"), requests);
        // The three requests are spread over two child tasks, and only the parent task has
        // sontaskid set.
        assertEquals(2, task.getString("sontaskid").split(",").length);
        assertEquals(1, Store.query("bei_querytask", new QFilter[]{new QFilter("sontaskid", "!=", null)}, null).size());
    }
}
