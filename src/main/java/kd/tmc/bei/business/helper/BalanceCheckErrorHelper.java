/*
 * Builds balance-check rows per account, currency and day over a date range. Account company and
 * bank come from one query. Every balance row is indexed by a sortable key. A record is opened for
 * each in-range day that has a balance or a transaction, and transaction counts and amounts are
 * summed into it. Each record then compares the prior day's balance plus credits minus debits with
 * that day's balance. Rows come back ordered by account, currency and day, because the records map
 * is a TreeMap on the zero-padded key.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 功能：余额检查：上日余额 + 当日收入 - 当日支出 应等于当日余额
 */
public class BalanceCheckErrorHelper {

    /**
     * 每个账户、币种、日期（区间内有余额或明细的日子）一条记录
     *
     * @param accountBankFilter 账户过滤
     * @param dateFilter        余额与明细的账户及日期过滤，日期从开始日前一天起
     */
    public static List<Map<String, Object>> getAllBalanceRecord(Date startDate, Date endDate, List<Long> accountIds,
                                                                QFilter accountBankFilter, QFilter dateFilter) {
        // Maps account id to account row and is used to fill company and bank on each record. Only
        // its size hint comes from accountIds.
        Map<Long, DynamicObject> accounts = new HashMap<>(accountIds.size());
        QueryServiceHelper.query("bd_accountbanks", "id,company,bank", accountBankFilter.toArray()).forEach(a -> accounts.put(a.getLong("id"), a));
        // Both bounds are cut to midnight, so the day checks below include the first and last day.
        Date start = DateUtils.getDataFormat(startDate, true);
        Date end = DateUtils.getDataFormat(endDate, true);
        Map<String, DynamicObject> balances = new HashMap<>(16);
        Map<String, Map<String, Object>> records = new TreeMap<>();
        for (DynamicObject b : QueryServiceHelper.query("bei_bankbalance", "accountbank,currency,bizdate,amount,datasource,modifytime", dateFilter.toArray())) {
            Date day = DateUtils.getDataFormat(b.getDate("bizdate"), true);
            // Balances before the range are indexed too, so the first day can find its prior-day
            // balance.
            balances.put(key(b.getLong("accountbank"), b.getLong("currency"), day), b);
            // Only in-range balance days open a record. Earlier balances serve only as lookups.
            if (!day.before(start) && !day.after(end)) {
                record(records, accounts, b, day);
            }
        }
        for (DynamicObject d : QueryServiceHelper.query("bei_transdetail", "accountbank,currency,bizdate,debitamount,creditamount,modifytime", dateFilter.toArray())) {
            Date day = DateUtils.getDataFormat(d.getDate("bizdate"), true);
            // Out-of-range transactions are skipped entirely and add nothing to any total.
            if (day.before(start) || day.after(end)) {
                continue;
            }
            Map<String, Object> r = record(records, accounts, d, day);
            // Each transaction adds one to count, and its debit and credit amounts are added to
            // that day's totals.
            r.put("count", (Integer) r.get("count") + 1);
            r.put("debittotal", ((BigDecimal) r.get("debittotal")).add(d.getBigDecimal("debitamount")));
            r.put("credittotal", ((BigDecimal) r.get("credittotal")).add(d.getBigDecimal("creditamount")));
            Date time = d.getDate("modifytime");
            // Keeps the latest modify time among the day's transactions. Null times are ignored.
            if (time != null && (r.get("detailtime") == null || time.after((Date) r.get("detailtime")))) {
                r.put("detailtime", time);
            }
        }
        for (Map.Entry<String, Map<String, Object>> entry : records.entrySet()) {
            Map<String, Object> r = entry.getValue();
            DynamicObject balance = balances.get(entry.getKey());
            // Looks up the balance at midnight of the day before bizdate, for the same account and
            // currency.
            DynamicObject lst = balances.get(key((Long) r.get("accountbank"), (Long) r.get("currency"), DateUtils.getLastDay((Date) r.get("bizdate"), 1)));
            BigDecimal amount = balance == null ? null : balance.getBigDecimal("amount");
            BigDecimal lstBalance = lst == null ? null : lst.getBigDecimal("amount");
            r.put("amount", amount);
            r.put("datasource", balance == null ? null : balance.getString("datasource"));
            r.put("balancetime", balance == null ? null : balance.getDate("modifytime"));
            r.put("lstbalance", lstBalance);
            r.put("lstdatasource", lst == null ? null : lst.getString("datasource"));
            r.put("lstbalancetime", lst == null ? null : lst.getDate("modifytime"));
            // A missing prior balance counts as zero. For example, prior 100 plus credits 30 minus
            // debits 20 gives 110.
            BigDecimal computed = (lstBalance == null ? BigDecimal.ZERO : lstBalance).add((BigDecimal) r.get("credittotal")).subtract((BigDecimal) r.get("debittotal"));
            // Passes only when a day balance exists and equals the computed value by compareTo, so
            // 110 and 110.00 match.
            boolean pass = amount != null && computed.compareTo(amount) == 0;
            r.put("balance", computed);
            r.put("checkresult", pass);
            // The reason is chosen in order: missing day balance, then missing prior balance, then
            // mismatch. A record with no prior balance can still pass if the day balance equals
            // credits minus debits.
            r.put("checkresultdesc", pass ? null : amount == null ? ResManager.loadKDString("缺少当日余额。", "BalanceCheckErrorHelper_0", "tmc-bei-business")
                    : lstBalance == null ? ResManager.loadKDString("缺少上日余额。", "BalanceCheckErrorHelper_1", "tmc-bei-business")
                    : ResManager.loadKDString("上日余额加当日收入减当日支出不等于当日余额。", "BalanceCheckErrorHelper_2", "tmc-bei-business"));
        }
        // Copies the TreeMap values, so the list keeps key order.
        return new ArrayList<>(records.values());
    }

    /**
     * 键：账户、币种、日期，按此排序
     */
    private static String key(long accountId, long currencyId, Date day) {
        // Each part is zero-padded to 19 digits, so string order matches numeric order for
        // non-negative values. For example, account 7 becomes eighteen zeros followed by 7.
        return String.format("%019d|%019d|%019d", accountId, currencyId, day.getTime());
    }

    /**
     * Returns the record for the row's account, currency and day, creating it once with zero count
     * and totals. Company and bank stay null when the account was not matched by
     * accountBankFilter.
     */
    private static Map<String, Object> record(Map<String, Map<String, Object>> records, Map<Long, DynamicObject> accounts, DynamicObject row, Date day) {
        return records.computeIfAbsent(key(row.getLong("accountbank"), row.getLong("currency"), day), k -> {
            DynamicObject account = accounts.get(row.getLong("accountbank"));
            Map<String, Object> r = new HashMap<>(32);
            r.put("company", account == null ? null : account.get("company"));
            r.put("bank", account == null ? null : account.get("bank"));
            r.put("accountbank", row.getLong("accountbank"));
            r.put("currency", row.getLong("currency"));
            r.put("bizdate", day);
            r.put("count", 0);
            r.put("debittotal", BigDecimal.ZERO);
            r.put("credittotal", BigDecimal.ZERO);
            return r;
        });
    }
}
