// Stand-in for the host platform's data model over the form's data object.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class AbstractFormDataModel implements IDataModel {
    private DynamicObject data;
    private boolean dataChanged;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public AbstractFormDataModel(DynamicObject data) {
        this.data = data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryRowEntity(entryOf(key), row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        // The value goes straight onto the data object and no property-changed event reaches the
        // form plug-ins, unlike the platform's model, which notifies them on setValue. Only the
        // dataChanged flag is touched, and not while inside beginInit and endInit.
        data.set(key, value);
        dataChanged |= initDepth == 0;
    }

    @Override
    public void setValue(String key, Object value, int row) {
        getEntryRowEntity(entryOf(key), row).set(key, value);
        dataChanged |= initDepth == 0;
    }

    /** The entry that declares the field, else the form's first entry. */
    private String entryOf(String field) {
        List<String> entries = data.getDataEntityType().getEntryKeys();
        for (String entry : entries) {
            MainEntityType type = data.getDataEntityType().getEntryType(entry);
            if (type.hasField(field)) {
                return entry;
            }
        }
        return entries.get(0);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(new DynamicObject(data.getDataEntityType().getEntryType(entryKey)));
        dataChanged |= initDepth == 0;
        return rows.size() - 1;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Object[] values : setter.getRows()) {
            DynamicObject row = getEntryRowEntity(entryKey, createNewEntryRow(entryKey));
            for (int i = 0; i < values.length; i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }
}
