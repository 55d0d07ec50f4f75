/*
 * Base for list forms with a filter panel. The page cache keys qfilters and favorite.name are
 * shared by search and getQFilterFromPagCache. A search rewrites qfilters and clears the favorite,
 * while the lookup prefers a favorite when one is set. Subclasses supply fillPageData and the
 * entity name.
 */
package kd.tmc.fbp.formplugin.dync;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能：带过滤面板的动态列表插件基类
 * 过滤面板初始化时加载数据；查询时把过滤条件序列化到页面缓存 qfilters 后重新加载。
 */
public abstract class AbstractTmcDyncListPlugin extends AbstractFormPlugin implements FilterContainerInitListener, SearchClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners must be registered here, or panel init and search never reach this
        // plugin.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this);
        filterContainer.addSearchClickListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent e) {
        this.fillPageData();
    }

    @Override
    public void search(SearchClickEvent e) {
        // Each filter is kept as a serialized string inside a JSON list, so the filters survive
        // between requests in the page cache.
        List<String> qFilters = e.getQFilters().stream().map(QFilter::toSerializedString).collect(Collectors.toList());
        this.getPageCache().put("qfilters", SerializationUtils.toJsonString(qFilters));
        // 手工查询后不再按常用账户过滤
        this.getPageCache().remove("favorite.name");
        // The cache is written before this hook, so an overriding filterSearchClickEvent already
        // sees the new filters.
        this.filterSearchClickEvent(e);
    }

    /**
     * 查询后的处理，默认重新加载数据
     */
    public void filterSearchClickEvent(SearchClickEvent args) {
        this.fillPageData();
    }

    /**
     * 选中常用账户时取其账户和币种，否则取页面缓存中的过滤条件；都没有时返回 null
     */
    protected List<QFilter> getQFilterFromPagCache() {
        // favorite.name holds a favorite record id as text, and it must parse as a long or
        // Long.valueOf throws.
        String favoriteId = this.getPageCache().get("favorite.name");
        if (EmptyUtil.isNotBlank(favoriteId)) {
            DynamicObject favorite = QueryServiceHelper.queryOne("bei_account_favorite", "accountbank.id,currency.id",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(favoriteId))});
            // An id with no matching record falls through to the cached filters.
            if (favorite != null) {
                List<QFilter> filters = new ArrayList<>(2);
                // These use the same property names as panel filters, so BalanceCheckViewList can
                // map them to accounts.
                filters.add(new QFilter("accountbank.id", "=", favorite.getLong("accountbank.id")));
                filters.add(new QFilter("currency.id", "=", favorite.getLong("currency.id")));
                return filters;
            }
        }
        String qFilters = this.getPageCache().get("qfilters");
        // Returns null rather than an empty list, so callers must check before iterating.
        if (EmptyUtil.isEmpty(qFilters)) {
            return null;
        }
        // Each stored string becomes a QFilter again, in the stored order.
        return SerializationUtils.fromJsonStringToList(qFilters, String.class).stream().map(QFilter::fromSerializedString).collect(Collectors.toList());
    }

    public abstract void fillPageData();

    protected abstract String getEntityName();
}
