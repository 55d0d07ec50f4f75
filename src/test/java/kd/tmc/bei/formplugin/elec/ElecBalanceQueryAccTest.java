package kd.tmc.bei.formplugin.elec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.form.FormView;
import kd.tmc.bei.formplugin.Forms;
import kd.tmc.bei.formplugin.detail.SyncTransEditTest;

import org.junit.Before;
import org.junit.Test;

public class ElecBalanceQueryAccTest {

    private FormView parent;
    private FormView dialog;

    @Before
    public void setUp() throws Exception {
        Forms.data("{" + SyncTransEditTest.ACCOUNTS + "}");
        parent = Forms.open(null, "bei_checkdetailcorrect", null);
        dialog = Forms.open(parent, "bei_elecbalancequery", null);
    }

    private String month(String field) {
        return String.format("%tF", dialog.getModel().getValue(field));
    }

    @Test
    public void monthsDefaultToLastMonthAndAStartAfterTheEndIsRefused() throws Exception {
        String lastMonth = LocalDate.now().minusMonths(1).toString();
        assertEquals(lastMonth + " " + lastMonth, month("startmonth") + " " + month("endmonth"));
        assertEquals(lastMonth, String.format("%tF", ((DateEdit) dialog.getControl("startmonth")).getMaxDate()));
        assertEquals(lastMonth, String.format("%tF", ((DateEdit) dialog.getControl("endmonth")).getMaxDate()));
        dialog.postBack("startmonth", LocalDate.now().toString(), null);
        dialog.postBack("endmonth", LocalDate.now().minusMonths(2).toString(), null);
        assertEquals(lastMonth + " " + lastMonth, month("startmonth") + " " + month("endmonth"));
        String sameMonth = LocalDate.now().minusMonths(1).withDayOfMonth(1).toString();
        dialog.postBack("startmonth", sameMonth, null);
        assertEquals(sameMonth, month("startmonth"));
        assertEquals(Arrays.asList("tip: 开始月或结束月输入不规范。", "tip: 开始月或结束月输入不规范。"), dialog.getNotifications());
    }

    @Test
    public void pickerOffersAccountsValidAtTheStartMonth() throws Exception {
        dialog.postBack("startmonth", "2026-02-15", null);
        assertEquals(Arrays.asList(201L, 202L, 203L), Forms.offered(dialog));
        dialog.getModel().setValue("startmonth", null);
        assertEquals(Arrays.asList(201L, 202L, 204L), Forms.offered(dialog));
    }

    @Test
    public void closingAfterAQueryRefreshesTheParentAndBusinessMessagesShow() throws Exception {
        FormView unused = Forms.open(parent, "bei_elecbalancequery", null);
        unused.close();
        assertNull(parent.getLastOperate());
        OperationResult result = new OperationResult();
        result.setMessage("已查询 2 个账户。");
        result.setMessageType(MessageTypes.Business.getValue());
        new ElecBalanceQueryAcc() {
            {
                setView(dialog);
                afterDoOperation(new AfterDoOperationEventArgs(this, "queryelecbalance", result));
            }
        };
        assertEquals(Collections.singletonList("message: 已查询 2 个账户。"), dialog.getNotifications());
        dialog.invokeOperation("queryelecbalance");
        dialog.close();
        assertEquals("refresh", parent.getLastOperate().getOperateKey());
    }
}
