/*
 * Value holder for one balance record to correct. It carries organization, bank, account,
 * currency, three amounts and a date range. Every field except the account id is final, so only
 * the account can change after construction.
 */
package kd.tmc.bei.common.property;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 功能：待修正的余额记录：组织、银行、账户、币种、上日余额、余额、计算余额及日期区间
 */
public class BankOnLineUpdateInfo {

    private final Long orgId;
    private final Long bankId;
    /**
     * Not final, unlike the other fields, so setAccountbankId can point the record at another
     * account.
     */
    private Long accountbankId;
    private final Long currencyId;
    private final BigDecimal lstbalance;
    private final BigDecimal amount;
    private final BigDecimal balance;
    private final Date startDate;
    private final Date endDate;

    /**
     * Stores every argument as given, and nulls are accepted for all of them.
     */
    public BankOnLineUpdateInfo(Long orgId, Long bankId, Long accountbankId, Long currencyId, BigDecimal lstbalance,
                                BigDecimal amount, BigDecimal balance, Date startDate, Date endDate) {
        this.orgId = orgId;
        this.bankId = bankId;
        this.accountbankId = accountbankId;
        this.currencyId = currencyId;
        this.lstbalance = lstbalance;
        this.amount = amount;
        this.balance = balance;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getBankId() {
        return bankId;
    }

    public Long getAccountbankId() {
        return accountbankId;
    }

    public void setAccountbankId(Long accountbankId) {
        this.accountbankId = accountbankId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getLstbalance() {
        return lstbalance;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
