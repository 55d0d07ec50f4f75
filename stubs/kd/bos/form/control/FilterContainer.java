// Stand-in for the host platform's filter container of a dynamic list form.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    /**
     * The init and search methods exist only in the stub; the platform raises these events itself
     * when the filter panel loads or a search runs.
     */
    public void init(List<FilterColumn> columns) {
        initListeners.forEach(l -> l.filterContainerInit(new FilterContainerInitEvent(this, columns)));
    }

    public void search(List<QFilter> filters) {
        searchListeners.forEach(l -> l.search(new SearchClickEvent(this, filters)));
    }
}
