/*
 * Returns localized prompt texts from the tmc-bei-business resource bundle. The unopened-interface
 * message keeps a %s placeholder for the account number.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 功能：银企业务提示
 */
public class BeiBizResource {

    public String getMaxSelectColInfoMsg() {
        return ResManager.loadKDString("最多只能选择5条数据。", "BeiBizResource_0", "tmc-bei-business");
    }

    public String getNotSetBankintErface() {
        return ResManager.loadKDString("银行账号：%s未开通银企接口，不能联机查询余额。", "BeiBizResource_1", "tmc-bei-business");
    }

    public String getNoDetails() {
        return ResManager.loadKDString("当前记录没有交易明细。", "BeiBizResource_2", "tmc-bei-business");
    }
}
