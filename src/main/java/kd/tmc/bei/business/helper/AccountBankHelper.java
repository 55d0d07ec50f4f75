/*
 * Builds an account filter based on a date, and per-account results for the expected opening date
 * of a function. computer loads one account from cache and delegates to computerByAcctBanks, so
 * both paths apply the same lookup and the same after-end-date rule.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 功能：银行账户状态与预计开通日期
 */
public class AccountBankHelper {

    /**
     * 在该日期已开户且未销户的账户（日期为空时取当天）
     */
    public static QFilter getAccountStatusFilter(Date date) {
        // A null date falls back to midnight today. A given date is used with its time of day
        // unchanged.
        Date day = date == null ? DateUtils.getCurrentDate() : date;
        // Keeps accounts opened on or before the day that are either closed after it or never
        // closed. For example, an account closed on that same day is excluded.
        return new QFilter("opendate", "<=", day).and(new QFilter("closedate", ">", day).or(new QFilter("closedate", "=", null)));
    }

    public static AccountPredictDateResult computer(String bankFunc, long companyId, long accountId, Date startDate, Date endDate) {
        // Loads the single account from cache by id, wraps it in a one-element list and returns
        // the only result.
        return computerByAcctBanks(bankFunc, Collections.singletonList(TmcDataServiceHelper.loadFromCache(new Object[]{accountId}, "bd_accountbanks").get(accountId)), startDate, endDate).get(0);
    }

    /**
     * 每个账户一条结果：该功能的预计开通日期晚于结束日期时不允许
     */
    public static List<AccountPredictDateResult> computerByAcctBanks(String bankFunc, List<DynamicObject> accountBanks, Date startDate, Date endDate) {
        List<AccountPredictDateResult> results = new ArrayList<>(accountBanks.size());
        for (DynamicObject accountBank : accountBanks) {
            // One query per account reads the recorded expected date for this account and
            // function.
            DynamicObject predict = QueryServiceHelper.queryOne("bei_predictdate", "predictdate",
                    new QFilter[]{new QFilter("accountbank", "=", accountBank.getPkValue()), new QFilter("bankfunc", "=", bankFunc)});
            Date predictDate = predict == null ? null : predict.getDate("predictdate");
            // An expected date one day past endDate sets the flag true. A date equal to endDate
            // leaves it false, because after is strict.
            results.add(new AccountPredictDateResult(accountBank, predictDate, predictDate != null && predictDate.after(endDate)));
        }
        return results;
    }
}
