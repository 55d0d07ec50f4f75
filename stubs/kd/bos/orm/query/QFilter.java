// Stand-in for the host platform's query filter: evaluation on rows and a type-keeping serialized form.
package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * On the platform, filters become query conditions that the database evaluates; this stub instead
 * checks each row in Java through test, so how nulls, empty collections and mixed types match
 * follows this class's own code and not the database.
 */
public class QFilter {
    private String property;
    private final String cp;
    private final Object value;
    /** Joined filters in order, each with its "and" / "or". */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row matches, the joined filters applied left to right. */
    public boolean test(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, property, found);
        boolean match = "not in".equals(cp) || "!=".equals(cp) || "<>".equals(cp)
                ? found.stream().allMatch(this::matches) : found.stream().anyMatch(this::matches);
        for (Object[] nest : nests) {
            match = "and".equals(nest[0]) ? match && ((QFilter) nest[1]).test(row) : match || ((QFilter) nest[1]).test(row);
        }
        return match;
    }

    /** Every value the path reaches; a multi reference gives one value per element. */
    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                boolean multiRow = row.containsProperty("fbasedataid") && (path == null || !path.startsWith("fbasedataid"));
                collect(multiRow ? row.get("fbasedataid") : row, path, out);
            }
            if (((DynamicObjectCollection) cur).isEmpty()) {
                out.add(null);
            }
        } else if (path == null || !(cur instanceof DynamicObject)) {
            out.add(path == null ? plain(cur) : null);
        } else if (((DynamicObject) cur).containsProperty(path) || path.indexOf('.') < 0) {
            collect(((DynamicObject) cur).get(path), null, out);
        } else {
            int dot = path.indexOf('.');
            collect(((DynamicObject) cur).get(path.substring(0, dot)), path.substring(dot + 1), out);
        }
    }

    private boolean matches(Object v) {
        List<Object> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : null;
        switch (cp) {
            case "in":
                return values == null ? equal(v, value) : values.stream().anyMatch(x -> equal(v, x));
            case "not in":
                return values == null ? !equal(v, value) : values.stream().noneMatch(x -> equal(v, x));
            case "=":
                return equal(v, value);
            case "!=":
            case "<>":
                return !equal(v, value);
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = compare(v, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static boolean equal(Object a, Object b) {
        if (!(a instanceof Boolean || b instanceof Boolean) && (a == null || b == null)) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Booleans against "1"/"0", dates as dates, numbers as numbers, else as text; null first. */
    public static int compare(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            a = DynamicObject.toDate(a);
            b = DynamicObject.toDate(b);
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        // Strings that parse as numbers compare as numbers and everything else compares as text;
        // this rule belongs to this stub, whereas the platform leaves such comparisons to the
        // database and its column types.
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        return na != null && nb != null ? na.compareTo(nb) : a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        try {
            return v instanceof Number || v instanceof String ? new BigDecimal(v.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A reference as its id, a multi reference as its id list, anything else as it is. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                ids.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid_id") : row.getPkValue());
            }
            return ids;
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", encode(value));
        JSONArray joined = new JSONArray();
        nests.forEach(n -> joined.add(new Object[]{n[0], ((QFilter) n[1]).toJson()}));
        json.put("n", joined);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), decode(json.get("v")));
        for (Object n : json.getJSONArray("n")) {
            filter.nests.add(new Object[]{((JSONArray) n).getString(0), fromJson(((JSONArray) n).getJSONObject(1))});
        }
        return filter;
    }

    /** Dates and lists are tagged so that they come back as Date and ArrayList. */
    private static Object encode(Object v) {
        if (v instanceof Date) {
            return new JSONObject().fluentPut("date", ((Date) v).getTime());
        }
        if (v instanceof Collection) {
            JSONArray list = new JSONArray();
            ((Collection<?>) v).forEach(e -> list.add(encode(e)));
            return new JSONObject().fluentPut("list", list);
        }
        return v instanceof Long ? new JSONObject().fluentPut("long", v) : v;
    }

    private static Object decode(Object v) {
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject tagged = (JSONObject) v;
        if (tagged.containsKey("date")) {
            return new Date(tagged.getLongValue("date"));
        }
        if (tagged.containsKey("long")) {
            return tagged.getLong("long");
        }
        ArrayList<Object> list = new ArrayList<>();
        tagged.getJSONArray("list").forEach(e -> list.add(decode(e)));
        return list;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Date ? JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd") : JSON.toJSONString(value)));
        nests.forEach(n -> text.append(" ").append(((String) n[0]).toUpperCase()).append(" (").append(n[1]).append(")"));
        return text.toString();
    }
}
