// Stand-in for the host platform's operation column: its items per packaged row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.operatecol.OperationColItem;

public class OperationColumn extends Control {
    private final String[] itemKeys;
    private final Map<Integer, List<OperationColItem>> rowItems = new HashMap<>();

    public OperationColumn(String key, IFormView view, String itemKeys) {
        super(key, view);
        this.itemKeys = itemKeys.split(",");
    }

    /** Fresh items for a row being packaged. */
    public List<OperationColItem> newItems(int row) {
        List<OperationColItem> items = new ArrayList<>();
        for (String itemKey : itemKeys) {
            items.add(new OperationColItem(itemKey));
        }
        rowItems.put(row, items);
        return items;
    }

    public boolean isLocked(String operationKey, int row) {
        return rowItems.getOrDefault(row, new ArrayList<>()).stream().anyMatch(i -> i.isLocked() && i.getOperationKey().equals(operationKey));
    }
}
