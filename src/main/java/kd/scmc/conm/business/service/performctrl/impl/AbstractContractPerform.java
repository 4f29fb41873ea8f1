package kd.scmc.conm.business.service.performctrl.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同履行服务：履行单据操作时的字段准备、校验及反写
 */
public abstract class AbstractContractPerform {

    /** 履行单据需要加载的字段 */
    public abstract List<String> onPreparePropertys(String formId);

    /** 校验前过滤单据 */
    public abstract DynamicObject[] beforeValidate(DynamicObject[] bills, String operateKey);

    /** 校验，返回空Map表示通过 */
    public abstract Map<String, Object> validate(DynamicObject[] bills, String operateKey);

    /** 反写合同 */
    public abstract void writeback(DynamicObject[] bills, String operateKey);

    /** 记录履行流水 */
    public abstract void record(DynamicObject[] bills, String operateKey);
}
