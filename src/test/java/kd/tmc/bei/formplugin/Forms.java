package kd.tmc.bei.formplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Opens forms through the host as the client does, on data the test gives.
 */
public final class Forms {

    private Forms() {
    }

    /** Replaces the stored rows with the given data, once the query tasks started so far have ended. */
    public static void data(String json) throws InterruptedException {
        awaitTasks();
        Store.clear();
        Store.loadJson(json);
    }

    /** Waits for the end of the query tasks whose progress forms were shown so far. */
    public static void awaitTasks() throws InterruptedException {
        for (FormView view : FormView.getViews()) {
            for (FormShowParameter shown : view.getShownForms()) {
                Object taskId = shown.getCustomParam("taskid");
                while (taskId != null && !ScheduleServiceHelper.queryTask((String) taskId).isTaskEnd()) {
                    Thread.sleep(5);
                }
            }
        }
    }

    /** Opens a form, as a child of parent (with a close callback) when parent is not null. */
    public static FormView open(FormView parent, String formId, Object pk, Object... params) {
        BillShowParameter p = new BillShowParameter();
        p.setPkId(pk);
        return show(parent, formId, p, params);
    }

    /** Opens the list of an entity. */
    public static FormView list(FormView parent, String billFormId, Object... params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        return show(parent, "bos_list", p, params);
    }

    private static FormView show(FormView parent, String formId, FormShowParameter p, Object... params) {
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        if (parent == null) {
            return FormView.open(p, null);
        }
        p.setCloseCallBack(new CloseCallBack("test", formId));
        parent.showForm(p);
        return last();
    }

    /** The accounts the account picker offers. */
    public static List<Long> offered(FormView view) {
        return ((BasedataEdit) view.getControl("accountbank")).f7().stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    public static FormView last() {
        List<FormView> views = FormView.getViews();
        return views.get(views.size() - 1);
    }
}
