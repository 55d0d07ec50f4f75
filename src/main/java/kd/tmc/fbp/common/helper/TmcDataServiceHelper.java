/*
 * Thin pass-through layer over BusinessDataServiceHelper for loads, cache reads and new objects.
 * It also builds a multi-select base data collection on a scratch object.
 */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 功能：数据读取
 */
public class TmcDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    /**
     * Returns a map keyed by primary key. AccountBankHelper reads it back with get by account id.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return BusinessDataServiceHelper.loadFromCache(pks, entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, filters);
    }

    /**
     * 按条件读取，selectFields 为需要的字段
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * 生成多选基础资料字段的值
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String prop, DynamicObject[] values) {
        // A fresh object of the same entity type acts as the holder, so setting the property never
        // touches dataEntity.
        DynamicObject holder = new DynamicObject(dataEntity.getDataEntityType());
        holder.set(prop, values);
        // The returned collection belongs to the holder object, not to dataEntity, and callers
        // must assign it to their own field themselves.
        return holder.getDynamicObjectCollection(prop);
    }
}
