package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 功能：资金单据编辑插件基类
 */
public class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
