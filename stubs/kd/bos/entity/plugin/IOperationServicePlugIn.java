// Stand-in for the host platform's operation service: the server side of a form operation.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public interface IOperationServicePlugIn {
    void execute(OperateOption option, OperationResult result);
}
