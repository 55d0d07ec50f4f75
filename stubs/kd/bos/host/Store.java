// Stand-in for the host platform's database: in-memory tables, loaded from JSON data files or saved by operations.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();
    private static long sequence = 100000000L;

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static void loadFile(String path) throws IOException {
        loadJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** {"entity": [{"id": 1, ...}, ...]}: dates as yyyy-MM-dd[ HH:mm:ss], references as ids. */
    public static synchronized void loadJson(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        data.forEach((entity, rows) -> {
            for (Object row : (JSONArray) rows) {
                Map<String, Object> raw = (Map<String, Object>) convert(row);
                Long id = raw.get("id") == null ? ++sequence : (Long) raw.get("id");
                raw.put("id", id);
                table(entity).put(id, raw);
            }
        });
    }

    private static Object convert(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof String && DynamicObject.toDate(v) != null) {
            return DynamicObject.toDate(v);
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(e -> list.add(convert(e)));
            return list;
        }
        if (v instanceof JSONObject) {
            JSONObject map = new JSONObject(true);
            ((JSONObject) v).forEach((k, e) -> map.put(k, convert(e)));
            return map;
        }
        return v;
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getTable(), k -> new LinkedHashMap<>());
    }

    private static DynamicObject toObject(MainEntityType type, Map<String, Object> raw) {
        DynamicObject obj = new DynamicObject(type);
        raw.forEach(obj::set);
        return obj;
    }

    private static Long toId(Object pk) {
        Object v = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
        return v == null || "".equals(v) ? null : Long.valueOf(v.toString());
    }

    /** A fresh copy of one row, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> raw = table(entity).get(toId(pk));
        return raw == null ? null : toObject(EntityMetadataCache.getDataEntityType(entity), raw);
    }

    /** Fresh copies of the rows that match every filter, in the given order ("f1 desc,f2"). */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> raw : table(entity).values()) {
            DynamicObject obj = toObject(type, raw);
            boolean match = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                match &= f == null || f.test(obj);
            }
            if (match) {
                result.add(obj);
            }
        }
        result.sort(order(orderBy, DynamicObject::get));
        return result;
    }

    /** Flat rows of "path [alias]" columns; a reference gives its id, a multi reference its id list. */
    public static DynamicObjectCollection select(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject[]> pairs = new ArrayList<>();
        for (DynamicObject obj : query(entity, filters, null)) {
            DynamicObject flat = new DynamicObject(null);
            for (String field : fields.split(",")) {
                String[] parts = field.trim().split("\\s+");
                flat.set(parts[parts.length - 1], QFilter.plain(obj.get(parts[0])));
            }
            pairs.add(new DynamicObject[]{flat, obj});
        }
        pairs.sort(order(orderBy, (p, k) -> p[0].containsProperty(k) ? p[0].get(k) : p[1].get(k)));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        pairs.forEach(p -> rows.add(p[0]));
        return rows;
    }

    private static <T> Comparator<T> order(String orderBy, BiFunction<T, String, Object> value) {
        Comparator<T> cmp = (a, b) -> 0;
        for (String part : orderBy == null || orderBy.trim().isEmpty() ? new String[0] : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<T> c = (a, b) -> QFilter.compare(QFilter.plain(value.apply(a, p[0])), QFilter.plain(value.apply(b, p[0])));
            cmp = cmp.thenComparing(p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c);
        }
        return cmp;
    }

    /** Saves a copy: a new row gets an id from the sequence; modifytime becomes now. */
    public static synchronized Object save(DynamicObject obj) {
        if (toId(obj.getPkValue()) == null || toId(obj.getPkValue()) == 0L) {
            obj.set("id", ++sequence);
        }
        obj.set("modifytime", new Date());
        table(obj.getDataEntityType().getName()).put(toId(obj.getPkValue()), obj.toMap());
        return obj.getPkValue();
    }

    public static synchronized int delete(String entity, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += table(entity).remove(toId(pk)) == null ? 0 : 1;
        }
        return n;
    }
}
