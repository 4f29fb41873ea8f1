/*
 * Converts quantities between units by delegating to ContPerformCtrlHelper, which uses the same
 * conversion rule as contract performance. getAuxQty resolves the master material first and then
 * converts a base quantity into the auxiliary unit.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.business.helper.performctrl.ContPerformCtrlHelper;

/**
 * 数量单位换算帮助类，换算规则与合同履行一致
 */
public class BillQtyAndUnitHelper {

    /**
     * 按物料的单位换算把源单位数量换成目标单位数量
     *
     * @param material 物料（主档）
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
            DynamicObject desUnit) {
        // A null material becomes a null id instead of failing here. A primary key that is not a
        // Long throws ClassCastException.
        Long materialId = material == null ? null : (Long) material.getPkValue();
        return ContPerformCtrlHelper.getDesQtyConv(materialId, srcUnit, srcQty, desUnit);
    }

    /**
     * 由基本数量算辅助数量，无辅助单位时为0
     *
     * @param materialInfo 物料或物料业务信息
     */
    public static BigDecimal getAuxQty(DynamicObject materialInfo, DynamicObject auxUnit, DynamicObject baseUnit,
            BigDecimal baseQty) {
        // Returns zero when there is no material info or no auxiliary unit, before any conversion
        // is attempted.
        if (materialInfo == null || auxUnit == null) {
            return BigDecimal.ZERO;
        }
        // The base unit is the source and the auxiliary unit is the target, and the conversion is
        // keyed by the material's masterid.
        return getDesQtyConv(materialInfo.getDynamicObject("masterid"), baseUnit, baseQty, auxUnit);
    }
}
