package kd.sdk.scmc.conm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同变更扩展点
 */
public interface IXContractPlugin {

    /**
     * 激活框架合同时同步普通合同的状态
     *
     * @param dataEntities 普通合同
     * @param sourceInfos  框架合同（变更单）
     * @return 是否处理
     */
    boolean activeSynContractStatus(DynamicObject[] dataEntities, DynamicObject[] sourceInfos);
}
