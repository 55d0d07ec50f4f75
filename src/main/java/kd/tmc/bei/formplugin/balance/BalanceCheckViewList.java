/*
 * Abstract list plugin over bank balances that turns panel filters into matching account ids. Only
 * company, account, bank and currency conditions are kept, and subclasses supply fillPageData.
 */
package kd.tmc.bei.formplugin.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

/**
 * 功能：余额检查列表
 */
public abstract class BalanceCheckViewList extends AbstractTmcDyncListPlugin {

    /**
     * Filter properties that also exist on accounts. Any other filter, such as a date, is dropped.
     */
    private static final List<String> ACCOUNT_PROPERTIES = Arrays.asList("company.id", "accountbank.id", "bank.id", "currency.id");

    @Override
    protected String getEntityName() {
        return "bei_bankbalance";
    }

    /**
     * 按公司、账号、银行、币种条件找出所有符合的银行账户，日期条件不参与
     */
    protected List<Long> getAllMatchAccount(List<QFilter> qFilters) {
        List<QFilter> accountFilters = new ArrayList<>(qFilters.size());
        for (QFilter qFilter : qFilters) {
            if (ACCOUNT_PROPERTIES.contains(qFilter.getProperty())) {
                // Copied so that renaming the property leaves the caller's filter unchanged.
                QFilter accountFilter = qFilter.copy();
                // 余额上的账户即账户本身
                if ("accountbank.id".equals(qFilter.getProperty())) {
                    // The other kept properties keep their names; for example, company.id applies
                    // to the account as is.
                    accountFilter.__setProperty("id");
                }
                accountFilters.add(accountFilter);
            }
        }
        // The resulting ids are sorted by id.
        return QueryServiceHelper.query("bd_accountbanks", "id", accountFilters.toArray(new QFilter[0]), "id").stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
