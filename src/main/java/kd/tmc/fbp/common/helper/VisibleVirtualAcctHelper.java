/*
 * Builds a filter that keeps rows whose account isvirtual flag is not 1.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 功能：虚拟账户过滤
 */
public class VisibleVirtualAcctHelper {

    /**
     * 排除虚拟账户
     */
    public static QFilter notVirtualAcctQfTOBankJournal() {
        return new QFilter("accountbank.isvirtual", "!=", "1");
    }
}
