// Stand-in for the host platform's form runtime: opens forms, fires plug-in events, records what the client would show.
package kd.bos.mvc.form;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    private static final List<FormView> VIEWS = new ArrayList<>();
    private final FormShowParameter parameter;
    private final FormView parent;
    private final MainEntityType type;
    private final boolean list;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> hidden = new TreeSet<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final List<String> closedCallBacks = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private FormOperate lastOperate;

    private FormView(FormShowParameter parameter, FormView parent, MainEntityType type, boolean list) {
        this.parameter = parameter;
        this.parent = parent;
        this.type = type;
        this.list = list;
        this.model = new AbstractFormDataModel(new DynamicObject(list ? null : type));
    }

    public static synchronized List<FormView> getViews() {
        return new ArrayList<>(VIEWS);
    }

    private static String billFormId(FormShowParameter p) {
        return p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
    }

    /** Opens a form: its plug-ins from metadata, preOpenForm, then the load, bind and filter events. */
    public static FormView open(FormShowParameter p, FormView parent) {
        boolean list = billFormId(p) != null;
        String entity = list ? billFormId(p) : p.getFormId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String name : type.getList(list ? "listplugins" : "plugins")) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(name).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name + " cannot be created", e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        plugins.forEach(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            return null;
        }
        FormView view = new FormView(p, parent, type, list);
        view.plugins.addAll(plugins);
        plugins.forEach(pl -> pl.setView(view));
        synchronized (FormView.class) {
            VIEWS.add(view);
        }
        EventObject e = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(pl -> pl.registerListener(e));
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        DynamicObject loaded = pk == null || list ? null : Store.load(entity, pk);
        if (loaded != null) {
            view.model.setDataEntity(loaded);
            view.fire(pl -> pl.afterLoadData(e));
        } else {
            view.fire(pl -> pl.afterCreateNewData(e));
        }
        view.fire(pl -> pl.beforeBindData(e));
        view.fire(pl -> pl.afterBindData(e));
        List<FilterColumn> columns = new ArrayList<>();
        type.getList("filters").forEach(f -> columns.add(new FilterColumn(f)));
        FilterContainerInitEvent init = new FilterContainerInitEvent(view, columns);
        if (list) {
            FilterContainerInitArgs args = new FilterContainerInitArgs(init);
            view.fire(pl -> {
                if (pl instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) pl).filterContainerInit(args);
                }
            });
            BillList billList = view.getControl("billlistap");
            for (FilterColumn c : columns) {
                if (!c.getDefaultValues().isEmpty()) {
                    billList.getColumnFilters().add(new QFilter(c.getFieldName().replaceAll("\\.name$", ".id"), "in", c.getDefaultValues()));
                }
            }
            billList.refresh();
        } else if (view.keyOf("FilterContainer") != null) {
            ((FilterContainer) view.getControl(view.keyOf("FilterContainer"))).init(columns);
        }
        for (String name : new ArrayList<>(view.clientCallBacks)) {
            view.fire(pl -> pl.clientCallBack(new ClientCallBackEvent(view, name)));
        }
        view.clientCallBacks.clear();
        return view;
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** The first declared control of that kind, else null. */
    private String keyOf(String kind) {
        return type.getMap("controls").entrySet().stream().filter(c -> c.getValue().toString().startsWith(kind))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String spec = list && "billlistap".equals(key) ? "BillList:" + type.getName() : type.getMap("controls").getString(key);
        if (spec == null) {
            spec = type.getEntryKeys().contains(key) ? "EntryGrid" : type.getRefEntity(key) != null ? "BasedataEdit" : "Control";
        }
        String[] s = spec.split(":", 2);
        switch (s[0]) {
            case "Button":
                return new Button(key, this);
            case "BillList":
                return new BillList(key, this, s[1]);
            case "CardEntry":
                return new CardEntry(key, this);
            case "EntryGrid":
                return new EntryGrid(key, this);
            case "OperationColumn":
                return new OperationColumn(key, this, s[1]);
            case "ProgressBar":
                return new ProgressBar(key, this);
            case "FilterContainer":
                return new FilterContainer(key, this);
            case "DateEdit":
                return new DateEdit(key, this);
            case "ComboEdit":
                return new ComboEdit(key, this);
            case "BasedataEdit":
                return new BasedataEdit(key, this);
            default:
                return new Control(key, this);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    /** Records the form and opens it as a child view when metadata knows it. */
    @Override
    public void showForm(FormShowParameter p) {
        p.setParentFormId(parameter.getFormId());
        shownForms.add(p);
        if (EntityMetadataCache.exists(billFormId(p) != null ? billFormId(p) : p.getFormId())) {
            open(p, this);
        }
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer milliseconds) {
        // The duration is ignored in this stub, while the platform keeps the tip on screen for
        // that many milliseconds.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored in this stub and the detail is appended straight after the
        // message, while the platform shows a message box styled by that type.
        notifications.add("message: " + message + detail);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public List<String> getClosedCallBacks() {
        return closedCallBacks;
    }

    public boolean isClosed() {
        return closed;
    }

    /** beforeClosed may cancel; then the parent's closedCallBack gets the returned data. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(pl -> pl.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            parent.closedCallBacks.add(callBack.getActionId() + "=" + returnData);
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            parent.fire(pl -> pl.closedCallBack(event));
        }
    }

    /** beforeDoOperation may cancel (null is returned); then the operation service of metadata runs. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        lastOperate = operate;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(pl -> pl.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        String service = type.getMap("ops").getString(operateKey);
        if (service != null) {
            try {
                ((IOperationServicePlugIn) Class.forName(service).newInstance()).execute(operate.getOption(), result);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation service " + service + " cannot be created", e);
            }
        }
        fire(pl -> pl.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        if (!result.isSuccess()) {
            showErrorNotification(result.getMessage());
        }
        return result;
    }

    public FormOperate getLastOperate() {
        return lastOperate;
    }

    /** An operation started from a grid row: that row is focused, and a locked column item refuses. */
    public OperationResult invokeOperation(String operateKey, int row) {
        for (String entry : type.getEntryKeys()) {
            model.setEntryCurrentRowIndex(entry, row);
            ((EntryGrid) getControl(entry)).getEntryState().setFocusRow(row);
        }
        String column = keyOf("OperationColumn");
        if (column != null && ((OperationColumn) getControl(column)).isLocked(operateKey, row)) {
            notifications.add("locked: " + operateKey);
            return null;
        }
        return invokeOperation(operateKey);
    }

    /**
     * The body is empty in this stub, so nothing of the other view reaches a client, while the
     * platform sends that view's pending client actions back with the current response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Redraws a control; a grid's rows are reloaded, dropping its selection, and packaged, firing the operation column's items per row. */
    @Override
    public void updateView(String key) {
        Control control = getControl(key);
        String column = keyOf("OperationColumn");
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).selectRows(new int[0]);
        }
        if (control instanceof EntryGrid && column != null) {
            OperationColumn operationColumn = getControl(column);
            DynamicObjectCollection rows = model.getEntryEntity(key);
            for (int i = 0; i < rows.size(); i++) {
                PackageDataEvent event = new PackageDataEvent(operationColumn, rows.get(i), operationColumn.newItems(i));
                ((EntryGrid) control).getPackageDataListeners().forEach(l -> l.packageData(event));
            }
        }
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** A field value posted by the client: beforeFieldPostBack may cancel, else the model takes it. */
    public void postBack(String field, String raw, Integer row) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(field), raw);
        fire(pl -> pl.beforeFieldPostBack(e));
        if (e.isCancel()) {
            return;
        }
        Object value = DynamicObject.toDate(raw) != null ? DynamicObject.toDate(raw) : type.isMultiRef(field) ? raw.split(",") : raw;
        if (row == null) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, row);
        }
    }

    /** A hyperlink clicked in a list row: that row becomes current; unless cancelled the row opens. */
    public void link(String field, int row) {
        BillList billList = getControl("billlistap");
        billList.setCurrentRow(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, field));
        fire(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(billList.getEntity());
            p.setPkId(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            showForm(p);
        }
    }

    /** The filter container's search with the filters the user set. */
    public void search(List<QFilter> filters) {
        ((FilterContainer) getControl(keyOf("FilterContainer"))).search(filters);
    }

    /** A lookup list returns the given rows to its parent and closes. */
    public void returnRows(int... rows) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        BillList billList = getControl("billlistap");
        for (int row : rows) {
            selected.add(new ListSelectedRow(billList.getRows().get(row).getPkValue()));
        }
        returnDataToParent(selected);
        close();
    }

    /** One tick of every progress bar; the last bar's progress. */
    public int tick() {
        int progress = 0;
        for (Control c : new ArrayList<>(controls.values())) {
            progress = c instanceof ProgressBar ? ((ProgressBar) c).tick() : progress;
        }
        return progress;
    }

    /** What the client shows: fields, entries, list rows, visibility, notifications and shown forms. */
    public String show() {
        StringBuilder out = new StringBuilder("form " + parameter.getFormId() + (list ? " of " + type.getName() : "") + " page "
                + getPageId() + " status " + parameter.getStatus() + (closed ? " closed" : "") + "\n");
        Map<String, Object> header = model.getDataEntity().toMap();
        type.getEntryKeys().forEach(header::remove);
        out.append("fields: ").append(text(header)).append('\n');
        for (String entry : list ? new ArrayList<String>() : type.getEntryKeys()) {
            EntryGrid grid = getControl(entry);
            updateView(entry);
            out.append("entry ").append(entry).append(" selected ").append(java.util.Arrays.toString(((EntryGrid) grid).getSelectRows()))
                    .append(grid instanceof CardEntry ? " card " + ((CardEntry) grid).getSelectedCard() + " " + ((CardEntry) grid).getCustomProperties() : "").append('\n');
            DynamicObjectCollection rows = model.getEntryEntity(entry);
            for (int i = 0; i < rows.size(); i++) {
                out.append("  [").append(i).append("] ").append(text(rows.get(i).toMap())).append('\n');
            }
        }
        for (Control c : controls.values()) {
            if (c instanceof ComboEdit) {
                out.append("combo ").append(c.getKey()).append(": ").append(((ComboEdit) c).getComboItems()).append('\n');
            } else if (c instanceof DateEdit && ((DateEdit) c).getMaxDate() != null) {
                out.append("date ").append(c.getKey()).append(": ").append(text(java.util.Collections.singletonMap("max", ((DateEdit) c).getMaxDate()))).append('\n');
            } else if (c instanceof BillList) {
                out.append("list ").append(c.getKey()).append(":\n");
                List<DynamicObject> rows = ((BillList) c).getRows();
                for (int i = 0; i < rows.size(); i++) {
                    out.append("  [").append(i).append("] ").append(text(rows.get(i).toMap())).append('\n');
                }
            }
        }
        out.append("hidden: ").append(hidden).append('\n').append("notifications: ").append(notifications).append('\n');
        for (FormShowParameter p : shownForms) {
            out.append("shown: ").append(p.getFormId()).append(billFormId(p) == null ? "" : " of " + billFormId(p))
                    .append(" ").append(p.getOpenStyle().getShowType()).append(" ").append(text(p.getCustomParams())).append('\n');
        }
        if (returnData != null || !closedCallBacks.isEmpty()) {
            out.append("returned: ").append(returnData).append(" callbacks: ").append(closedCallBacks).append('\n');
        }
        return out.toString();
    }

    static String text(Map<String, Object> values) {
        StringBuilder out = new StringBuilder();
        values.forEach((k, v) -> {
            if (v instanceof Date) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v);
                v = time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
            }
            out.append(out.length() == 0 ? "" : ", ").append(k).append('=').append(v);
        });
        return out.toString();
    }
}
