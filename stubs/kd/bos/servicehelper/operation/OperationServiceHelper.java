// Stand-in for the host platform's operation service: save and delete on the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {
    /**
     * The option is ignored in this stub, unlike the platform, which passes its settings to the
     * operation.
     */
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            if ("save".equals(operateKey)) {
                Store.save(obj);
            } else if ("delete".equals(operateKey)) {
                Store.delete(entity, new Object[]{obj.getPkValue()});
            } else {
                throw new IllegalArgumentException("unknown operation " + operateKey);
            }
        }
        return result;
    }
}
