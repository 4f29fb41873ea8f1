package kd.scmc.conm.business.service.performctrl.validator;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.scmc.conm.business.pojo.performctrl.ContractInfo;

/**
 * 合同履行校验器
 */
public interface IPerformDataValidator {

    /**
     * 按合同的控制维度校验履行单据
     *
     * @param contractInfo 合同及其关联的履行单据行
     * @param operateKey   操作
     * @param dimension    合同类型的执行控制方式
     * @return 错误信息，通过时为空
     */
    List<OperateErrorInfo> execute(ContractInfo contractInfo, String operateKey, String dimension);
}
