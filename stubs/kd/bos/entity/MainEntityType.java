// Stand-in for the host platform's entity type, built from one entry of metadata.json.
package kd.bos.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MainEntityType {
    private final String name;
    private final String table;
    private final JSONObject def;

    public MainEntityType(String name, String table, JSONObject def) {
        this.name = name;
        this.table = table;
        this.def = def == null ? new JSONObject() : def;
    }

    public String getName() {
        return name;
    }

    /** The store table that holds this entity's rows. */
    public String getTable() {
        return table;
    }

    /** The referenced entity of a basedata field, else null. */
    public String getRefEntity(String field) {
        Object v = def.get(field);
        return v instanceof String && !((String) v).isEmpty() ? ((String) v).replace("[]", "") : null;
    }

    public boolean hasField(String field) {
        return def.containsKey(field);
    }

    public boolean isMultiRef(String field) {
        Object v = def.get(field);
        return v instanceof String && ((String) v).endsWith("[]");
    }

    /** The row type of an entry field, else null. */
    public MainEntityType getEntryType(String field) {
        Object v = def.get(field);
        return v instanceof JSONObject && !"controls".equals(field) && !"ops".equals(field) ? new MainEntityType(field, field, (JSONObject) v) : null;
    }

    /** The row type of a multi reference field: a row holding fbasedataid. */
    public MainEntityType getMultiRowType(String field) {
        JSONObject rowDef = new JSONObject();
        rowDef.put("fbasedataid", getRefEntity(field));
        return new MainEntityType(field, field, rowDef);
    }

    public List<String> getEntryKeys() {
        List<String> keys = new ArrayList<>();
        def.forEach((k, v) -> {
            if (getEntryType(k) != null) {
                keys.add(k);
            }
        });
        return keys;
    }

    /** A list property of the definition (plugins, listplugins, filters). */
    public List<String> getList(String key) {
        JSONArray arr = def.getJSONArray(key);
        return arr == null ? new ArrayList<>() : arr.toJavaList(String.class);
    }

    /** A map property of the definition (controls, ops). */
    public JSONObject getMap(String key) {
        JSONObject map = def.getJSONObject(key);
        return map == null ? new JSONObject() : map;
    }
}
