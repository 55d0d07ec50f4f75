/*
 * Runs a named operation on entity objects and turns any runtime exception into a failed result
 * carrying the exception message. Callers therefore get a result object instead of an exception
 * for runtime failures.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 功能：执行操作
 */
public class TmcOperateServiceHelper {

    /**
     * 执行操作，异常时返回失败结果而不抛出
     */
    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(operateKey, entity, objs, option);
        } catch (RuntimeException e) {
            // The new result carries only the failure flag and message, with no per-object
            // details.
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
    }
}
