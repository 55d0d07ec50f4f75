/*
 * Tests the balance check form, which builds one row per account, currency and day from bank
 * balances and transaction details. Each row compares the previous day's balance plus credits
 * minus debits with the day's balance. Searches are driven by QFilter lists, and the form's
 * operations check the grid selection before querying balances online, opening the balance-modify
 * dialog or opening the detail lists. All dates are offsets from today, so the data stays inside
 * the form's date ranges whenever the tests run.
 */
package kd.tmc.bei.formplugin.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.formplugin.Forms;

import org.junit.Before;
import org.junit.Test;

public class CheckDetailCorrectPluginTest {

    /**
     * Gives the ISO date offset days from today, used both in the stored rows and in the filters
     * so the two match.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    private static Date date(int offset) {
        return DynamicObject.toDate(day(offset));
    }

    @Before
    public void setUp() throws Exception {
        // Account 201 belongs to company 101, has the bank interface and holds currencies 11 and
        // 12. Accounts 202 and 203 belong to company 102 without the interface flag. Balances for
        // 201/11 are 1000 three days ago, 1150 two days ago (imported, modified at 10:00), 1100
        // yesterday and 1 tomorrow. Two days ago 201/11 also has a credit of 200 and a debit of
        // 50, and yesterday 201/12 has a credit of 7 with no balance.
        Forms.data("{'bos_org':[{'id':101},{'id':102}],'bd_currency':[{'id':11},{'id':12}],"
                + "'bd_accountbanks':[{'id':201,'company':101,'bank':41,'currency':[11,12],'bankaccountnumber':'A201','issetbankinterface':true},"
                + "{'id':202,'company':102,'bank':41,'currency':[11],'bankaccountnumber':'A202'},"
                + "{'id':203,'company':102,'currency':[11],'bankaccountnumber':'A203'}],"
                + "'bei_bankbalance':[{'accountbank':201,'currency':11,'bizdate':'" + day(-3) + "','amount':1000,'datasource':'bei'},"
                + "{'accountbank':201,'currency':11,'bizdate':'" + day(-2) + "','amount':1150,'datasource':'imp','modifytime':'" + day(-2) + " 10:00:00'},"
                + "{'accountbank':201,'currency':11,'bizdate':'" + day(-1) + "','amount':1100},"
                + "{'accountbank':201,'currency':11,'bizdate':'" + day(1) + "','amount':1},{'accountbank':202,'currency':11,'bizdate':'" + day(0) + "','amount':50},{'accountbank':203,'currency':11,'bizdate':'" + day(0) + "','amount':0}],"
                + "'bei_transdetail':[{'accountbank':201,'currency':11,'bizdate':'" + day(-2) + "','creditamount':200,'debitamount':0,'modifytime':'" + day(-2) + " 11:00:00'},"
                + "{'accountbank':201,'currency':11,'bizdate':'" + day(-2) + "','creditamount':0,'debitamount':50,'modifytime':'" + day(-2) + " 12:00:00'},"
                + "{'accountbank':201,'currency':12,'bizdate':'" + day(-1) + "','creditamount':7,'debitamount':0}]}");
    }

    /**
     * Renders each entry row as "account/currency/day" so the row sets can be compared as strings.
     */
    private static List<String> rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getLong("accountbank_id") + "/" + r.getLong("currency_id") + "/"
                + String.format("%tF", r.getDate("bizdate"))).collect(Collectors.toList());
    }

    /**
     * Takes filters as (field, operator, value) triples, so the argument count must be a multiple
     * of three.
     */
    private static FormView searched(Object... filters) {
        FormView view = Forms.open(null, "bei_checkdetailcorrect", null);
        List<QFilter> list = new ArrayList<>();
        for (int i = 0; i < filters.length; i += 3) {
            list.add(new QFilter((String) filters[i], (String) filters[i + 1], filters[i + 2]));
        }
        view.search(list);
        return view;
    }

    @Test
    public void openShowsTodayAndSearchBuildsOneCheckedRowPerAccountCurrencyAndDay() throws Exception {
        // Opening with no search shows today's balances, which only 202 and 203 have. The company
        // 101 search yields no row for tomorrow's balance.
        assertEquals(Arrays.asList("202/11/" + day(0), "203/11/" + day(0)), rows(Forms.open(null, "bei_checkdetailcorrect", null)));
        FormView view = searched("company.id", "=", "101", "bizdate", ">=", date(-2), "bizdate", "<=", date(5));
        assertEquals(Arrays.asList("201/11/" + day(-2), "201/11/" + day(-1), "201/12/" + day(-1)), rows(view));
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        // For 201/11 two days ago: previous balance 1000 + credit 200 - debit 50 = 1150. That
        // matches the day's 1150, so the result is true, with 2 details counted. The data sources
        // come from the day's balance (imp) and the previous day's (bei).
        assertEquals("1000 1150 2 50 200 1150 true imp bei", row.get("lstbalance") + " " + row.get("amount") + " " + row.get("count") + " "
                + row.get("debittotal") + " " + row.get("credittotal") + " " + row.get("balance") + " " + row.get("result") + " "
                + row.get("datasource") + " " + row.get("lstdatasource"));
        // The detail time is the later of the two details' modify times (12:00), and the balance
        // time comes from the day's balance row.
        assertEquals(DynamicObject.toDate(day(-2) + " 12:00:00"), row.get("detailupdatetime"));
        assertEquals(DynamicObject.toDate(day(-2) + " 10:00:00"), row.get("balanceupdatetime"));
        // After the entries are cleared, refresh rebuilds the same three rows by repeating the
        // last search.
        view.getModel().getEntryEntity("entryentity").clear();
        view.invokeOperation("refresh");
        assertEquals(3, rows(view).size());
    }

    @Test
    public void checkResultSaysWhyTheBalanceDoesNotAddUp() throws Exception {
        // Three days ago has no earlier balance, so the computed balance is 0 and the row fails.
        // Yesterday 1150 + 0 - 0 differs from 1100. Currency 12 computes 0 + 7 = 7 but has no
        // balance that day.
        FormView view = searched("accountbank.id", "in", Arrays.asList("201"), "bizdate", ">=", date(-3), "bizdate", "<", date(0));
        assertEquals(Arrays.asList("201/11/" + day(-3), "201/11/" + day(-2), "201/11/" + day(-1), "201/12/" + day(-1)), rows(view));
        List<String> results = view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.get("balance") + " " + r.get("result") + " " + r.get("resultinfo")).collect(Collectors.toList());
        assertEquals(Arrays.asList("0 false 缺少上日余额。", "1150 true null", "1150 false 上日余额加当日收入减当日支出不等于当日余额。", "7 false 缺少当日余额。"), results);
    }

    @Test
    public void pageCacheKeepsListsDatesAndLongerTextsOnly() throws Exception {
        // The rows include currency 12 and all three accounts, so of these filters only the date
        // bound narrows them. The short texts "2" and "11" and the empty company list do not.
        FormView view = searched("accountbank.id", "=", "2", "company.id", "in", new ArrayList<>(), "bizdate", ">=", date(-1), "currency.id", "=", "11");
        assertEquals(Arrays.asList("201/11/" + day(-1), "201/12/" + day(-1), "202/11/" + day(0), "203/11/" + day(0)), rows(view));
    }

    @Test
    public void onlineBalanceQueryChecksTheSelectionThenPassesTheRows() throws Exception {
        FormView view = Forms.open(null, "bei_checkdetailcorrect", null);
        // With nothing selected the operation returns null and only shows a tip.
        assertNull(view.invokeOperation("balanceonlinequery"));
        assertEquals("tip: 请选择要执行的数据。", view.getNotifications().get(0));
        EntryGrid grid = view.getControl("entryentity");
        // The six indices, repeats included, exceed the limit of five even though they name just
        // two rows.
        grid.selectRows(new int[]{0, 1, 0, 1, 0, 1});
        assertNull(view.invokeOperation("balanceonlinequery"));
        assertEquals("tip: 最多只能选择5条数据。", view.getNotifications().get(1));
        // Rows 0 and 1 of today's default view are accounts 202 and 203, which lack the interface
        // flag, so their numbers are listed in the tip.
        grid.selectRows(new int[]{0, 1});
        assertNull(view.invokeOperation("balanceonlinequery"));
        assertEquals("tip: 银行账号：A202,A203未开通银企接口，不能联机查询余额。", view.getNotifications().get(2));
        // For account 201 with rows 0 and 2 selected, the operation succeeds, and its option
        // carries the selected indices and the "amount" query.
        FormView own = searched("accountbank.id", "=", "201", "bizdate", ">=", date(-3), "bizdate", "<=", date(-1));
        ((EntryGrid) own.getControl("entryentity")).selectRows(new int[]{0, 2});
        assertTrue(own.invokeOperation("balanceonlinequery").isSuccess());
        assertEquals("[0,2] amount", own.getLastOperate().getOption().getVariableValue("selected") + " "
                + own.getLastOperate().getOption().getVariableValue("query"));
        assertEquals(Collections.singletonList("success: 更新成功。"), own.getNotifications());
    }

    @Test
    public void modifyBalanceSendsTheSelectedRowsWithTheirDateRange() throws Exception {
        // Rows are 201/11 for three days ago, two days ago and yesterday, then 201/12 yesterday;
        // with no selection no dialog opens.
        FormView view = searched("accountbank.id", "=", "201", "bizdate", ">=", date(-3), "bizdate", "<=", date(-1));
        view.invokeOperation("modifybalance");
        assertTrue(view.getShownForms().isEmpty());
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[]{2, 1});
        view.invokeOperation("modifybalance");
        assertEquals("bei_modifydata", view.getShownForms().get(0).getFormId());
        JSONArray infos = JSON.parseArray((String) view.getShownForms().get(0).getCustomParam("selectedInfos"));
        assertEquals(2, infos.size());
        List<Integer> lstBalances = new ArrayList<>();
        for (Object info : infos) {
            assertEquals(date(-2), ((com.alibaba.fastjson.JSONObject) info).getDate("startDate"));
            assertEquals(date(-1), ((com.alibaba.fastjson.JSONObject) info).getDate("endDate"));
            lstBalances.add(((com.alibaba.fastjson.JSONObject) info).getIntValue("lstbalance"));
        }
        // Sorted because the order of the infos is not asserted.
        Collections.sort(lstBalances);
        assertEquals(Arrays.asList(1000, 1150), lstBalances);
        // A new search drops the selection, so both operations only tip, and no second dialog is
        // shown.
        view.search(Collections.singletonList(new QFilter("company.id", "=", "102")));
        view.invokeOperation("modifybalance");
        assertNull(view.invokeOperation("balanceonlinequery"));
        assertEquals(1, view.getShownForms().size());
        assertEquals(Collections.nCopies(3, "tip: 请选择要执行的数据。"), view.getNotifications());
    }

    @Test
    public void importAndDetailOperationsOpenTheLists() throws Exception {
        // Row 0 (three days ago) has no details, so transdetail only tips. Row 1 opens the detail
        // list for that account and day, with the currency passed as a list filter.
        FormView view = searched("accountbank.id", "=", "201", "bizdate", ">=", date(-3), "bizdate", "<=", date(-1));
        view.invokeOperation("importdetail");
        assertEquals("bei_betransdetail_imp", ((ListShowParameter) view.getShownForms().get(0)).getBillFormId());
        view.invokeOperation("transdetail", 0);
        assertEquals("tip: 当前记录没有交易明细。", view.getNotifications().get(0));
        view.invokeOperation("transdetail", 1);
        ListShowParameter details = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("bei_transdetail", details.getBillFormId());
        assertEquals("{company.id=101, accountbank.id=201, bizdate=" + day(-2) + ", source=bei_checkdetailcorrect}", details.getCustomParams().toString());
        assertEquals("currency.id = 11", details.getListFilterParameter().getQFilters().get(0).toString());
    }
}
