/*
 * Tests the bank log list and form against rows that setUp loads into the store before each test.
 * The list narrows by the companies and log type passed as custom parameters, and a click on the
 * log type link opens that row in a new tab with the trackBillNo parameter. On the form, message
 * fields come from the bei_banklog_new row with the same id when there is one, and from the log's
 * own fields otherwise; loading them never marks the model changed. An encrypted agent-pay bill
 * masks the amounts, trackBillNo narrows the entries and detail lines, and the static dataMask
 * helper is checked directly.
 */
package kd.tmc.bei.formplugin.banklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.tmc.bei.formplugin.Forms;

import org.junit.Before;
import org.junit.Test;

public class BankLogTest {

    @Before
    public void setUp() throws Exception {
        // Log 501 is an agent-pay log of company 101 whose send message holds two details with
        // detailSeqID 9001 and 9002, matching entry rows AP001 and AP002 with bill ids 9001 and
        // 9002. Of those bills, only AP001 is encrypted. Only log 502 has a bei_banklog_new row,
        // 503 carries no messages, and 504 is a queryBalance log.
        Forms.data("{'bos_org':[{'id':101},{'id':102},{'id':103}],"
                + "'bei_banklog':[{'id':501,'company':101,'banklogtype':'pay','sourcebilltype':'bei_bankagentpay',"
                + "'sendinfo':'{\"body\":{\"details\":[{\"detailSeqID\":\"9001\",\"amount\":1},{\"detailSeqID\":\"9002\",\"amount\":2}]},\"memo\":null}',"
                + "'receiveinfo':'{\"r\":1}','sendexceptioninfo':'s-x','receiveexceptioninfo':'r-x','bizexceptioninfo':'b-x',"
                + "'entryentity':[{'e_billnumber':'AP001','e_billid':9001},{'e_billnumber':'AP002','e_billid':9002}]},"
                + "{'id':502,'company':102,'banklogtype':'pay','sourcebilltype':'bei_bankpaybill','sendinfo':'{}','receiveinfo':'{}'},"
                + "{'id':503,'company':103,'banklogtype':'pay'},{'id':504,'company':101,'banklogtype':'queryBalance'}],"
                + "'bei_banklog_new':[{'id':502,'sendinfo_tag':'{\"n\":null}','receiveinfo_tag':'{\"ok\":1}','sendexceptioninfo_tag':'n1',"
                + "'receiveexceptioninfo_tag':'n2','bizexceptioninfo_tag':'n3'}],"
                + "'bei_bankagentpay':[{'id':601,'billno':'AP001','isencryption':true},{'id':602,'billno':'AP002','isencryption':false}]}");
    }

    /**
     * Keeps the list control's row order, so the equality checks below also check the order.
     */
    private static List<Object> listed(FormView list) {
        return ((BillList) list.getControl("billlistap")).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void listFiltersTakeTheCompaniesAndLogTypeItIsOpenedWith() throws Exception {
        // Companies 101 and 102 with type pay keep 501 and 502. Log 503 is dropped for company 103
        // and 504 for its queryBalance type, and with no parameters all four logs show.
        assertEquals(Arrays.asList(501L, 502L), listed(Forms.list(null, "bei_banklog", "companyIdList", Arrays.asList(101L, 102L), "bankLogType", "pay")));
        assertEquals(Arrays.asList(501L, 502L, 503L, 504L), listed(Forms.list(null, "bei_banklog")));
    }

    @Test
    public void logTypeLinkOpensTheRowWithTrackBillNoAndOtherLinksDoNothing() throws Exception {
        FormView list = Forms.list(null, "bei_banklog", "trackBillNo", "AP002");
        // Row index 1 is log 502, given the list order 501 to 504 shown above; a link on the
        // company column opens nothing.
        list.link("company", 1);
        assertTrue(list.getShownForms().isEmpty());
        list.link("banklogtype", 1);
        BaseShowParameter shown = (BaseShowParameter) list.getShownForms().get(0);
        // The log opens in a main new tab for the clicked row's key, and the opened form carries
        // the list's trackBillNo on to its own parameters.
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(502L, shown.getPkId());
        assertEquals("AP002", Forms.last().getFormShowParameter().getCustomParam("trackBillNo"));
        assertEquals("bei_banklog", Forms.last().getFormShowParameter().getFormId());
    }

    @Test
    public void messagesComeFromTheNewLogStoreElseFromTheRecordAndLoadingIsNoEdit() throws Exception {
        FormView fromNew = Forms.open(null, "bei_banklog", 502L);
        // Log 502 takes its text from the bei_banklog_new row, and the JSON is pretty-printed with
        // tab indents while the null member is kept.
        assertEquals("{\n\t\"n\":null\n}", fromNew.getModel().getValue("sendinfo_tag"));
        assertEquals("n3", fromNew.getModel().getValue("bizexceptioninfo_tag"));
        // The encryption flag stays hidden for this bei_bankpaybill log, and filling the message
        // fields leaves the model unchanged.
        assertFalse(fromNew.isVisible("isencryption"));
        assertFalse(fromNew.getModel().isDataChanged());
        FormView own = Forms.open(null, "bei_banklog", 501L);
        // Log 501 has no bei_banklog_new row, so its message and exception fields are copied from
        // its own record.
        assertEquals("{\n\t\"r\":1\n}", own.getModel().getValue("receiveinfo_tag"));
        assertEquals("r-x", own.getModel().getValue("receiveexceptioninfo_tag"));
        assertFalse(own.getModel().isDataChanged());
    }

    @Test
    public void encryptedAgentPayLogMasksEveryDetailAmount() throws Exception {
        FormView view = Forms.open(null, "bei_banklog", 501L);
        JSONObject send = JSON.parseObject((String) view.getModel().getValue("sendinfo_tag"));
        // Detail index 1 belongs to AP002, which is not encrypted itself, yet its amount is masked
        // as well because the log's bill AP001 is encrypted. The memo key survives masking
        // although its value is null.
        assertEquals("**.**", send.getJSONObject("body").getJSONArray("details").getJSONObject(1).getString("amount"));
        assertTrue(send.containsKey("memo"));
        assertEquals(true, view.getModel().getValue("isencryption"));
        assertTrue(view.isVisible("isencryption"));
    }

    @Test
    public void trackBillNoKeepsOnlyThatBillsRowAndDetail() throws Exception {
        // Passing trackBillNo AP002 keeps only the entry row with that bill number and only the
        // send detail whose detailSeqID 9002 equals that row's bill id.
        FormView tracked = Forms.open(null, "bei_banklog", 501L, "trackBillNo", "AP002");
        assertEquals(1, tracked.getModel().getEntryEntity("entryentity").size());
        assertEquals("AP002", tracked.getModel().getEntryEntity("entryentity").get(0).getString("e_billnumber"));
        String send = (String) tracked.getModel().getValue("sendinfo_tag");
        assertEquals(1, JSON.parseObject(send).getJSONObject("body").getJSONArray("details").size());
        assertTrue(send.contains("9002"));
        assertFalse(tracked.getModel().isDataChanged());
        // Reopening without trackBillNo shows both rows and both details again, so the narrowing
        // from the earlier open never reached the stored record.
        FormView all = Forms.open(null, "bei_banklog", 501L);
        assertEquals(2, all.getModel().getEntryEntity("entryentity").size());
        assertEquals(2, JSON.parseObject((String) all.getModel().getValue("sendinfo_tag")).getJSONObject("body").getJSONArray("details").size());
    }

    @Test
    public void maskTemplateReplacesOnlyExistingFieldsAndStopsAtAWrongShape() throws Exception {
        // dataMask walks the template's shape. A field absent from the target is not added, and
        // where the target holds an object in place of the template's array, nothing below that
        // point changes.
        JSONObject mask = JSON.parseObject("{'body':{'details':[{'amount':'**.**'}]}}");
        JSONObject noAmount = JSON.parseObject("{'body':{'details':[{'n':1}]}}");
        BankLogTreeEdit.dataMask(noAmount, mask);
        assertEquals("{\"body\":{\"details\":[{\"n\":1}]}}", noAmount.toJSONString());
        JSONObject notArray = JSON.parseObject("{'body':{'details':{'amount':5}}}");
        BankLogTreeEdit.dataMask(notArray, mask);
        assertEquals(5, notArray.getJSONObject("body").getJSONObject("details").getIntValue("amount"));
    }
}
