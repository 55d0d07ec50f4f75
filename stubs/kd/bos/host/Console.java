// Stand-in for the host platform's client: a console that drives forms through the view, one command a line.
package kd.bos.host;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class Console {
    private static final Pattern CONDITION = Pattern.compile("([\\w.]+)(>=|<=|!=|<>|=|>|<)(.*)");
    private FormView current;
    private final Map<FormView, int[]> seen = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String file : args) {
            Store.loadFile(file);
        }
        Console console = new Console();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if ("quit".equals(line)) {
                break;
            }
            try {
                console.execute(line.split("\\s+"));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            console.report();
        }
    }

    private void execute(String[] a) throws Exception {
        int views = FormView.getViews().size();
        switch (a[0]) {
            case "load":
                Store.loadFile(a[1]);
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(a[1]));
                break;
            case "open":
                open(a);
                break;
            case "set":
                current.postBack(a[1], a[2], a.length > 3 ? Integer.valueOf(a[3]) : null);
                break;
            case "click":
                current.getControl(a[1]).click();
                break;
            case "op":
                OperationResult result = a.length > 2 ? current.invokeOperation(a[1], Integer.parseInt(a[2])) : current.invokeOperation(a[1]);
                System.out.println(result == null ? "cancelled" : "done: " + (result.isSuccess() ? "success" : "failure") + " " + result.getMessage()
                        + " " + current.getLastOperate().getOption());
                break;
            case "select":
                ((EntryGrid) current.getControl(a[1])).selectRows(Arrays.stream(a, 2, a.length).mapToInt(Integer::parseInt).toArray());
                break;
            case "row":
                ((EntryGrid) current.getControl(a[1])).rowClick(Integer.parseInt(a[2]));
                break;
            case "link":
                current.link(a[1], Integer.parseInt(a[2]));
                break;
            case "search":
                List<QFilter> filters = new ArrayList<>();
                for (int i = 1; i < a.length; i++) {
                    filters.add(condition(a[i]));
                }
                current.search(filters);
                break;
            case "f7":
                for (DynamicObject row : ((BasedataEdit) current.getControl(a[1])).f7()) {
                    System.out.println("  " + row.getPkValue() + " " + row.getString("number") + " " + row.getString("name"));
                }
                break;
            case "return":
                current.returnRows(Arrays.stream(a, 1, a.length).mapToInt(Integer::parseInt).toArray());
                break;
            case "tick":
                System.out.println("progress " + current.tick());
                break;
            case "upload":
                try (InputStream in = new FileInputStream(a[1])) {
                    String name = Paths.get(a[1]).getFileName().toString();
                    System.out.println(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 3600));
                }
                break;
            case "run":
                Class<?>[] types = new Class<?>[a.length - 2];
                Arrays.fill(types, String.class);
                Runnable job = (Runnable) Class.forName(a[1]).getConstructor(types).newInstance((Object[]) Arrays.copyOfRange(a, 2, a.length));
                Thread worker = new Thread(job, "console-run");
                worker.start();
                worker.join();
                break;
            case "cache":
                System.out.println(new PageCache(a.length > 1 ? a[1] : current.getPageId()));
                break;
            case "close":
                current.close();
                break;
            case "views":
                List<FormView> all = FormView.getViews();
                for (int i = 0; i < all.size(); i++) {
                    FormView v = all.get(i);
                    System.out.println((v == current ? "* " : "  ") + i + " " + v.getFormShowParameter().getFormId() + " page " + v.getPageId() + (v.isClosed() ? " closed" : ""));
                }
                break;
            case "view":
                current = FormView.getViews().get(Integer.parseInt(a[1]));
                break;
            case "show":
                System.out.print(current.show());
                break;
            default:
                System.out.println("unknown command " + a[0]);
        }
        List<FormView> all = FormView.getViews();
        for (int i = views; i < all.size(); i++) {
            System.out.println("opened " + all.get(i).getFormShowParameter().getFormId() + " page " + all.get(i).getPageId());
            current = all.get(i).isClosed() ? current : all.get(i);
        }
        while (current != null && current.isClosed() && current.getParentView() != null) {
            current = current.getParentView();
        }
    }

    /** open FORMID [pk=ID] [billFormId=ID] [key=JSON]...: a child of the current view, with a close callback. */
    private void open(String[] a) {
        Map<String, String> params = new HashMap<>();
        FormShowParameter p = null;
        for (int i = 2; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            params.put(kv[0], kv[1]);
        }
        if (params.containsKey("billFormId")) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(params.remove("billFormId"));
        } else {
            p = new BillShowParameter();
            ((BillShowParameter) p).setPkId(params.containsKey("pk") ? Long.valueOf(params.remove("pk")) : null);
        }
        p.setFormId(a[1]);
        for (Map.Entry<String, String> kv : params.entrySet()) {
            p.setCustomParam(kv.getKey(), value(kv.getValue()));
        }
        if (current == null) {
            if (FormView.open(p, null) == null) {
                System.out.println("open cancelled");
            }
        } else {
            p.setCloseCallBack(new CloseCallBack(Console.class.getName(), a[1]));
            current.showForm(p);
        }
    }

    /** A JSON value with integers as Long, else the text itself. */
    private static Object value(String text) {
        try {
            Object v = JSON.parse(text);
            return v instanceof Integer ? Long.valueOf((Integer) v) : v instanceof List ? new ArrayList<>(((List<?>) v)).stream()
                    .map(e -> e instanceof Integer ? Long.valueOf((Integer) e) : e).collect(java.util.stream.Collectors.toList()) : v;
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** FIELD<cp>VALUE: a date becomes a Date, a comma list an "in" filter on the items. */
    private static QFilter condition(String text) {
        Matcher m = CONDITION.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a condition: " + text);
        }
        String value = m.group(3);
        if (value.contains(",")) {
            return new QFilter(m.group(1), "in", new ArrayList<>(Arrays.asList(value.split(","))));
        }
        return new QFilter(m.group(1), m.group(2), DynamicObject.toDate(value) != null ? DynamicObject.toDate(value) : value);
    }

    /** Prints what any view was newly told and the forms it newly showed. */
    private void report() {
        for (FormView v : FormView.getViews()) {
            int[] counts = seen.computeIfAbsent(v, k -> new int[2]);
            List<String> notes = v.getNotifications();
            for (; counts[0] < notes.size(); counts[0]++) {
                System.out.println("[" + v.getFormShowParameter().getFormId() + "] " + notes.get(counts[0]));
            }
            for (; counts[1] < v.getShownForms().size(); counts[1]++) {
                FormShowParameter p = v.getShownForms().get(counts[1]);
                System.out.println("[" + v.getFormShowParameter().getFormId() + "] shown " + p.getFormId() + (p instanceof ListShowParameter
                        ? " of " + ((ListShowParameter) p).getBillFormId() : "") + " " + p.getOpenStyle().getShowType() + " " + p.getCustomParams());
            }
        }
    }
}
