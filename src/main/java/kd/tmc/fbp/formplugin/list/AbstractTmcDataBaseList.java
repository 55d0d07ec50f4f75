package kd.tmc.fbp.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 功能：资金基础资料列表插件基类
 */
public class AbstractTmcDataBaseList extends AbstractListPlugin {
}
