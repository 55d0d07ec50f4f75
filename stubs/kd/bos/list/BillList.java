// Stand-in for the host platform's list control: shows an entity's rows under its filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final String entity;
    private QFilter filter;
    private final List<QFilter> columnFilters = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private int currentRow;

    public BillList(String key, IFormView view, String entity) {
        super(key, view);
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getColumnFilters() {
        return columnFilters;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** Queries the rows under the show parameter's, the columns', its own and the listeners' filters. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(columnFilters);
        String orderBy = null;
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            ListFilterParameter parameter = ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter();
            filters.addAll(parameter.getAllFilters());
            orderBy = parameter.getOrderBy();
        }
        filters.add(filter);
        setFilterListeners.forEach(l -> l.setFilter(new SetFilterEvent(this, filters)));
        rows = Store.query(entity, filters.toArray(new QFilter[0]), orderBy);
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setCurrentRow(int row) {
        currentRow = row;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return new ListSelectedRow(rows.get(currentRow).getPkValue());
    }
}
