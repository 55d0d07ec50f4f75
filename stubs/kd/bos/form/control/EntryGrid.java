// Stand-in for the host platform's entry grid: selection, focus row, row clicks and row packaging.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PackageDataListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final EntryState entryState = new EntryState();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The row becomes the focused and current row, then the listeners hear of the click. */
    public void rowClick(int row) {
        entryState.setFocusRow(row);
        ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(key, row);
        rowClickListeners.forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }
}
