/*
 * Turns the organizations a user may access, for an app, entity and permission item, into an in
 * filter on the given property. TmcOrgDataHelper reads the same permission list.
 */
package kd.tmc.bei.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能：组织权限
 */
public class OrgHelper {

    /**
     * 当前用户有权的组织：prop in 有权组织
     */
    public static QFilter getQFilterAuthorizedOrgId(long userId, String appId, String entity, String permItem, String prop) {
        List<Long> orgIds = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItem);
        return new QFilter(prop, "in", orgIds);
    }
}
