/*
 * Shows, inside a bill form, a list of write-off records that belong to the bill's write-off
 * batch. The same filter, built from the bill's writeoffbatch value, is applied in two places. It
 * is set and refreshed after data binding, and it is also appended whenever the embedded list asks
 * its listeners for filters, so later reloads of the list keep it.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * TransDetailCasEdit 交易明细核销记录 插件
 */
public class TransDetailCasEdit extends AbstractBillPlugIn implements SetFilterListener {

    private static final String BILLLISTAP = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billlistap = this.getControl(BILLLISTAP);
        billlistap.addSetFilterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billlistap = this.getControl(BILLLISTAP);
        // Setting the filter and refreshing here makes the list show the batch as soon as the
        // bill's data is bound.
        billlistap.setFilter(getWriteOffFilter());
        billlistap.refresh();
    }

    /**
     *
     * 核销记录过滤
     *
     */
    private QFilter getWriteOffFilter() {

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String writeOffBatch = dataEntity.getString("writeoffbatch");
        // A blank batch falls back to an id equal to 0 rather than no filter, so the list is never
        // left unfiltered.
        return EmptyUtil.isNotBlank(writeOffBatch) ? new QFilter("batchid", "=", writeOffBatch) : new QFilter("id", "=", 0L);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {

        Object source = evt.getSource();
        if (source instanceof BillList) {
            // Only the billlistap list gets the write-off filter; other list controls raising this
            // event are left unchanged.
            if (BILLLISTAP.equals(((BillList) source).getKey())) {
                List<QFilter> qFilters = evt.getQFilters();

                qFilters.add(getWriteOffFilter());

            }
        }

    }
}
