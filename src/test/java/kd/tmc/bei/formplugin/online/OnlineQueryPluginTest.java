package kd.tmc.bei.formplugin.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.formplugin.Forms;

import org.junit.Before;
import org.junit.Test;

public class OnlineQueryPluginTest {

    private FormView page;

    @Before
    public void setUp() throws Exception {
        StringBuilder favorites = new StringBuilder();
        for (int i = 1; i <= 7; i++) {
            favorites.append("{'accountbank':201,'currency':1").append(i % 2 + 1).append(",'creator':1,'modifytime':'2026-01-0").append(i).append("'},");
        }
        Forms.data("{'bos_org':[{'id':101}],'bos_user':[{'id':1},{'id':2}],'bd_currency':[{'id':11,'number':'CNY'},{'id':12,'number':'USD'}],"
                + "'bd_finorgtype':[{'id':21,'number':'FI-002'},{'id':22,'number':'FI-015'},{'id':23,'number':'FI-005'}],"
                + "'bd_bankcgsetting':[{'id':31,'name':'中国工商银行'}],"
                + "'bd_finorginfo':[{'id':41,'finorgtype':21,'bank_cate':31,'logo':'/l.png'},{'id':42,'finorgtype':22},{'id':43,'finorgtype':23,'name':'某某财务公司'}],"
                + "'bd_accountbanks':[{'id':201,'company':101,'bank':41,'currency':[11,12],'bankaccountnumber':'6222021234567890','issetbankinterface':true,'iselecpayment':true},"
                + "{'id':202,'company':101,'bank':43,'currency':[11],'bankaccountnumber':'12345678','issetbankinterface':true},"
                + "{'id':203,'company':101,'bank':42,'currency':[11],'bankaccountnumber':'C3','issetbankinterface':true},"
                + "{'id':204,'company':101,'bank':41,'currency':[11],'bankaccountnumber':'V4','issetbankinterface':true,'isvirtual':true},"
                + "{'id':205,'company':101,'bank':41,'currency':[11],'bankaccountnumber':'N5'}],"
                + "'bei_account_favorite':[" + favorites + "{'accountbank':202,'currency':11,'creator':1,'modifytime':'2026-01-08'},"
                + "{'accountbank':202,'currency':12,'creator':1,'modifytime':'2026-02-01'},{'accountbank':203,'currency':11,'creator':1,'modifytime':'2026-02-01'},"
                + "{'accountbank':204,'currency':11,'creator':1,'modifytime':'2026-02-01'},{'accountbank':205,'currency':11,'creator':1,'modifytime':'2026-02-01'},"
                + "{'accountbank':201,'currency':11,'creator':2,'modifytime':'2026-02-01'}],"
                + "'bei_bankbalance':[{'company':101,'bank':41,'accountbank':201,'currency':11,'bizdate':'2026-02-02','amount':5,'lstbalance':4,'modifytime':'2026-02-02 09:00:00'},"
                + "{'company':101,'bank':41,'accountbank':201,'currency':11,'bizdate':'2026-02-01','amount':3,'valibalance':2,'lstbalance':1,'modifytime':'2026-02-01 09:00:00'},"
                + "{'company':101,'bank':42,'accountbank':201,'currency':11,'bizdate':'2026-01-01','amount':9}],"
                + "'bei_transdetail':[{'accountbank':201,'currency':11,'bank':41,'biztime':'2026-02-01 10:00:00','sortid':1,'sortno':2,'receiptno':'R1'},"
                + "{'accountbank':201,'currency':11,'bank':41,'biztime':'2026-02-01 09:00:00','sortid':1,'sortno':1},"
                + "{'accountbank':201,'currency':11,'bank':41,'biztime':'2026-02-01 10:00:00','sortid':2,'sortno':3},"
                + "{'accountbank':201,'currency':11,'bank':42,'biztime':'2026-02-01 08:00:00'},{'accountbank':201,'currency':12,'bank':41}],"
                + "'bei_elecreceipt':[{'id':351,'receiptno':'R1'}],'bei_predictdate':[{'accountbank':202,'bankfunc':'query','predictdate':'2099-01-01'}]}");
        page = Forms.open(Forms.open(null, "bei_transdetail", null), "bei_bankbalance_view", null);
    }

    private void search(String... conditions) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; i < conditions.length; i += 2) {
            filters.add(new QFilter(conditions[i], "=", conditions[i + 1]));
        }
        page.search(filters);
    }

    private String header() {
        DynamicObject h = page.getModel().getDataEntity();
        return h.getLong("company_id") + " " + h.getLong("accountbank_id") + " " + h.getLong("currency_id") + " " + h.getLong("bank_id") + " "
                + h.get("banklogo") + " " + String.format("%tF", h.getDate("bizdate")) + " " + h.get("amount") + " " + h.get("valibalance") + " "
                + h.get("lstbalance") + " " + page.isVisible("amount") + page.isVisible("valibalance") + page.isVisible("lstbalance") + page.isVisible("dceplab");
    }

    private List<String> cards() {
        return page.getModel().getEntryEntity("favoriteentry").stream().map(r -> r.getString("favoritename")).collect(Collectors.toList());
    }

    @Test
    public void searchLoadsTheLatestBalanceAndTheDetailsOfTheAccount() throws Exception {
        search("accountbank.id", "201", "currency.id", "11");
        assertEquals("101 201 11 41 /attachment/download.do?path=/l.png 2026-02-02 5 null 4 truefalsetruetrue", header());
        assertEquals(Arrays.asList("2026-02-01 09:00:00", "2026-02-01 10:00:00", "2026-02-01 10:00:00"), page.getModel().getEntryEntity("entryentity")
                .stream().map(r -> String.format("%tF %<tT", r.getDate("biztime"))).collect(Collectors.toList()));
        assertEquals(Arrays.asList(null, null, "R1"), page.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("receiptno"))
                .collect(Collectors.toList()));
        Store.query("bei_bankbalance", null, null).forEach(b -> Store.delete("bei_bankbalance", new Object[]{b.getPkValue()}));
        page.invokeOperation("refresh");
        assertEquals("0 201 11 41 /attachment/download.do?path=/l.png " + LocalDate.now() + " null null null falsefalsefalsetrue", header());
        search("accountbank.id", "202");
        assertEquals("0 202 0 43  " + LocalDate.now() + " null null null falsefalsefalsefalse", header());
    }

    @Test
    public void bankCategoryFinancialTypeFiltersOnTheBankCategory() throws Exception {
        search("bank.id", "31", "financialtype.id", "615763944224700416", "currency.id", "11");
        assertEquals(3, page.getModel().getEntryEntity("entryentity").size());
        search("bank.id", "31", "currency.id", "11");
        assertEquals(0, page.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    public void queriesNeedAnAccountAndCurrencyAndAnOpenedQueryFunction() throws Exception {
        assertNull(page.invokeOperation("transdetail"));
        assertNull(page.invokeOperation("batchbalance"));
        search("company.id", "101", "accountbank.id", "202", "currency.id", "11");
        assertNull(page.invokeOperation("onlinequery"));
        assertEquals(Arrays.asList("tip: 请选择银行账号和币种。", "tip: 请选择银行账号和币种。", "tip: 当前银行账户设置的查询预计开通日期为2099-01-01，不允许联机查询交易明细。"),
                page.getNotifications());
        assertTrue(page.invokeOperation("batchbalance").isSuccess());
        search("company.id", "101", "accountbank.id", "201", "currency.id", "12");
        page.invokeOperation("transdetail");
        List<String> tasks = page.getShownForms().stream().map(p -> Store.load("bei_querytask", p.getCustomParam("taskid")).getString("querytype"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("balance", "transDetail"), tasks);
        Forms.awaitTasks();
        DynamicObject request = Store.query("bei_queryrequest", new QFilter[]{new QFilter("task.querytype", "=", "transDetail")}, null).get(0);
        assertEquals("201 12 " + LocalDate.now() + " " + LocalDate.now(), request.getLong("accountbank.fbasedataid.id") + " "
                + request.getLong("currency_id") + " " + String.format("%tF", request.getDate("begindate")) + " " + String.format("%tF", request.getDate("enddate")));
    }

    @Test
    public void favouriteCardsListTheUsersUsableFavouritesNewestFirst() throws Exception {
        assertEquals(Arrays.asList("...财务公司 | 12345678 | CNY", "...工商银行 | 6222...7890 | USD", "...工商银行 | 6222...7890 | CNY",
                "...工商银行 | 6222...7890 | USD", "...工商银行 | 6222...7890 | CNY", "...工商银行 | 6222...7890 | USD", "...工商银行 | 6222...7890 | CNY"), cards());
        assertTrue(page.isVisible("favoritemore"));
        page.getControl("favoritemore").click();
        FormView lookup = Forms.last();
        lookup.returnRows(7);
        assertEquals("2026-01-01", String.format("%tF", Store.load("bei_account_favorite", page.getPageCache().get("favorite.name")).getDate("modifytime")));
        assertEquals(12L, page.getModel().getDataEntity().getLong("currency_id"));
        CardEntry cards = page.getControl("favoriteentry");
        assertEquals(-1, cards.getSelectedCard());
        cards.rowClick(2);
        assertEquals("201 11", page.getModel().getDataEntity().getLong("accountbank_id") + " " + page.getModel().getDataEntity().getLong("currency_id"));
        assertEquals("{2={favoitem={fc=#5F81EB}}}", cards.getCustomProperties().toString());
        page.getControl("favoritemore").click();
        Forms.last().returnRows(1);
        assertEquals(1, cards.getSelectedCard());
        assertEquals("{1={favoitem={fc=#5F81EB}}, 2={favoitem={fc=#666666}}}", cards.getCustomProperties().toString());
    }

    @Test
    public void addingAndRemovingAFavouriteSwapsTheButtons() throws Exception {
        Store.query("bei_account_favorite", null, null).forEach(b -> Store.delete("bei_account_favorite", new Object[]{b.getPkValue()}));
        search("accountbank.id", "201", "currency.id", "11");
        assertTrue(page.isVisible("addfavorite"));
        assertFalse(page.isVisible("delfavorite"));
        page.getControl("addfavorite").click();
        assertEquals(Arrays.asList("...工商银行 | 6222...7890 | CNY"), cards());
        assertFalse(page.isVisible("addfavorite") || !page.isVisible("delfavorite") || page.isVisible("favoritemore"));
        page.getControl("delfavorite").click();
        assertTrue(cards().isEmpty() && page.isVisible("addfavorite") && !page.isVisible("delfavorite"));
        assertEquals(Arrays.asList("success: 收藏成功。", "success: 取消收藏成功。"), page.getNotifications());
    }

    @Test
    public void receiptOpensTheReceiptOfTheDetailRow() throws Exception {
        search("accountbank.id", "201", "currency.id", "11");
        page.invokeOperation("receipt", 2);
        assertEquals(351L, Forms.last().getModel().getDataEntity().getPkValue());
        page.invokeOperation("receipt", 0);
        assertEquals(Arrays.asList("error: 未找到对应的电子回单。"), page.getNotifications());
        assertEquals(1, page.getShownForms().size());
    }
}
