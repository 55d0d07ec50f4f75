// Stand-in for the host platform's permission service: every user may use every organization.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Store;

public class PermissionServiceHelper {
    public static List<Long> getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        return Store.query("bos_org", null, null).stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }
}
