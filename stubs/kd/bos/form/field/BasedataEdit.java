// Stand-in for the host platform's basedata field: its picker offers the referenced entity's rows.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Opens the picker: the listeners set its filters, then it offers the matching rows. */
    public List<DynamicObject> f7() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(view.getModel().getDataEntity().getDataEntityType().getRefEntity(key));
        listeners.forEach(l -> l.beforeF7Select(new BeforeF7SelectEvent(this, parameter)));
        return Store.query(parameter.getBillFormId(), parameter.getListFilterParameter().getAllFilters().toArray(new QFilter[0]), null);
    }
}
