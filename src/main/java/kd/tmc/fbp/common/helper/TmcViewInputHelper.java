/*
 * Sets one model value inside a beginInit/endInit bracket so value-change events are not raised.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 功能：界面赋值
 */
public class TmcViewInputHelper {

    /**
     * 赋值但不触发值改变
     */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
    }
}
