// Stand-in for the host platform's batch of entry rows: fields by column, or rows in field order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String field, Object... values) {
        fields.add(field);
        columns.add(values);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    /** The rows added, else one row per column value. */
    public List<Object[]> getRows() {
        if (!rows.isEmpty() || columns.isEmpty()) {
            return rows;
        }
        List<Object[]> built = new ArrayList<>();
        for (int r = 0; r < columns.get(0).length; r++) {
            Object[] row = new Object[fields.size()];
            for (int c = 0; c < row.length; c++) {
                row[c] = columns.get(c).length > r ? columns.get(c)[r] : null;
            }
            built.add(row);
        }
        return built;
    }
}
