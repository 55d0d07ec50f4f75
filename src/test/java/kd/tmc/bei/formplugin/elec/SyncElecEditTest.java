package kd.tmc.bei.formplugin.elec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.formplugin.Forms;
import kd.tmc.bei.formplugin.detail.SyncTransEditTest;

import org.junit.Test;

public class SyncElecEditTest {

    @Test
    public void receiptQueryChecksDatesAndOpeningDatesThenStartsATask() throws Exception {
        Forms.data("{" + SyncTransEditTest.ACCOUNTS + ",'bei_predictdate':[{'accountbank':203,'bankfunc':'receipt','predictdate':'2026-02-10'}]}");
        FormView parent = Forms.open(null, "bei_transdetail", null);
        FormView fresh = Forms.open(parent, "bei_syncelecreceipt", null);
        assertEquals(DynamicObject.toDate(LocalDate.now().minusDays(1).toString()), fresh.getModel().getValue("enddate"));
        assertEquals(Collections.emptyList(), QFilter.plain(fresh.getModel().getValue("accountbank")));
        FormView dialog = Forms.open(parent, "bei_syncelecreceipt", null, "startdate", "2026-02-01", "enddate", "2026-01-31", "accountbank", "203");
        assertNull(dialog.invokeOperation("sync"));
        dialog.postBack("enddate", LocalDate.now().plusDays(1).toString(), null);
        assertNull(dialog.invokeOperation("sync"));
        dialog.postBack("enddate", "2026-02-05", null);
        assertNull(dialog.invokeOperation("sync"));
        assertEquals(Arrays.asList("tip: 结束日期需要大于开始日期。", "tip: 结束日期不能大于系统当前日期。",
                "tip: 银行账号：A203设置的查询预计开通日期大于结束日期，不能联机查询电子回单。"), dialog.getNotifications());
        dialog.postBack("startdate", "2026-02-01", null);
        dialog.postBack("accountbank", "201,203", null);
        assertEquals(Arrays.asList(201L, 203L), Forms.offered(dialog));
        assertTrue(dialog.invokeOperation("sync").isSuccess());
        assertTrue(dialog.isClosed());
        assertEquals("tip: 银行账号：A203设置的查询预计开通日期大于结束日期，不能联机查询电子回单。", parent.getNotifications().get(0));
        String taskId = (String) parent.getShownForms().get(2).getCustomParam("taskid");
        assertEquals("receipt", Store.load("bei_querytask", taskId).getString("querytype"));
        Forms.awaitTasks();
        assertEquals(3, Store.query("bei_queryrequest", null, null).size());
    }
}
