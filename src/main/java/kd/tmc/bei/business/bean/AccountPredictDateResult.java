/*
 * Immutable holder that pairs one bank account with the expected opening date of a bank-enterprise
 * function and the flag derived from that date. AccountBankHelper builds the instances, and they
 * are only read afterwards.
 */
package kd.tmc.bei.business.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 功能：账户某银企功能的预计开通日期；isPermit 为真表示预计开通日期晚于结束日期，不能查询
 */
public class AccountPredictDateResult {

    private final DynamicObject accountBank;
    private final Date predictDate;
    /**
     * True only when an expected date exists and lies after the query end date. It is false when
     * no date is recorded.
     */
    private final boolean permit;

    public AccountPredictDateResult(DynamicObject accountBank, Date predictDate, boolean permit) {
        this.accountBank = accountBank;
        this.predictDate = predictDate;
        this.permit = permit;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public Date getPredictDate() {
        return predictDate;
    }

    public boolean isPermit() {
        return permit;
    }
}
