// Stand-in for the host platform's log store, over the in-memory store.
package kd.bos.logorm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, int start, int limit) {
        return Store.select(entity, selectFields, filters, null);
    }
}
