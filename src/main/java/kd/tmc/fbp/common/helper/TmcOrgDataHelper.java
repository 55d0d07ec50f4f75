/*
 * Returns the organization ids a user may access for an app, entity and permission item, straight
 * from PermissionServiceHelper.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能：组织权限
 */
public class TmcOrgDataHelper {

    /**
     * 用户在应用下对该实体有权的组织
     */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItem);
    }
}
