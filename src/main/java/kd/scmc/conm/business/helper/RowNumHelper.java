/*
 * Assigns line numbers to the billentry rows of contract bills, choosing the rule from the entity
 * type name. Purchase and sales contracts either get every row renumbered from 1, or only blank
 * rows filled after the current largest number. Change bills number only rows marked ADDNEW,
 * continuing after the largest number among the other rows. Every path writes lineno directly on
 * the passed entities. While a maximum is being found, values that Integer.parseInt rejects are
 * skipped and logged at info level.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.conm.enums.ChangeTypeEnum;

/**
 * 行号生成业务类
 */
public class RowNumHelper {

    /**
     * Receives only the info messages for line numbers that fail to parse while a maximum is being
     * found.
     */
    private static final Log log = LogFactory.getLog(RowNumHelper.class);

    /**
     * 生成行号
     * 
     * @param dataEntities BillEntity
     * @param isOverWriteExist 是否重写已有行号
     */
    public static void generateRowNum(DynamicObject[] dataEntities, Boolean isOverWriteExist) {
        // Purchase and sales contracts, and the new rows of their change bills, get line numbers.
        // Any other entity type in the array is left untouched.
        for (DynamicObject dataEntity : dataEntities) {
            String entityName = dataEntity.getDataEntityType().getName();
            switch (entityName) {
                // 采购合同栓行号逻辑
                case "conm_purcontract":
                    // 销售合同栓行号逻辑
                case "conm_salcontract":
                    // isOverWriteExist is unboxed here, so it must not be null whenever a contract
                    // entity reaches this branch.
                    if (isOverWriteExist) {
                        generateRowNumOverWrite(dataEntity);
                    } else {
                        generateRowNum(dataEntity);
                    }
                    break;
                // 合同变更单新增行生成行号
                case "conm_xpurcontract":
                case "conm_xsalcontract":
                    generateChangeBillRowNum(dataEntity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 生成行号
     * 
     * @param dataEntity BillEntity
     */
    private static void generateRowNum(DynamicObject dataEntity) {
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("billentry");
        // 取现有数据中最大的行号
        int rowNum = getMaxRowNum(entryColl) + 1;
        // Only blank lineno values are filled, in collection order, continuing from max+1; rows
        // that already have numbers keep them, even duplicates. Example: lineno 3, blank, 7, blank
        // becomes 3, 8, 7, 9.
        for (DynamicObject entry : entryColl) {
            String num = entry.getString("lineno");
            if (StringUtils.isBlank(num)) {
                // 序号为空时设置从最大值+1 的值开始编号
                entry.set("lineno", rowNum++);
            }
        }
    }

    /**
     * 生成行号 无论行号是否存在，都重写行号
     * 
     * @param dataEntity BillEntity
     * 
     **/
    private static void generateRowNumOverWrite(DynamicObject dataEntity) {
        // Every row is renumbered 1..n in collection order and loses whatever lineno it held; an
        // empty collection changes nothing.
        int rowNum = 1;
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entryColl) {
            entry.set("lineno", rowNum ++);
        }
    }
    
    /**
     * 生成合同变更行号
     * 
     * @param dataEntity BillEntity
     */
    private static void generateChangeBillRowNum(DynamicObject dataEntity) {
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("billentry");
        // 取现有数据中最大的行号
        int rowNum = getChangeBillMaxRowNum(entryColl) + 1;
        // Each ADDNEW row is renumbered even if it already has a lineno, and other rows are never
        // touched. Because the maximum ignores ADDNEW rows, running this again yields the same
        // numbers. Example: kept rows 1, 2, 5 and two new rows give the new rows 6 and 7.
        for (DynamicObject entry : entryColl) {
            if (ChangeTypeEnum.ADDNEW.getValue().equals(entry.getString("billentrychangetype"))) {
                entry.set("lineno", rowNum++);
            }
        }
    }
    
    /**
     * 获取分录行中行号的最大值
     * 
     * @param entryColl 分录
     * @return 最大行号
     */
    private static int getChangeBillMaxRowNum(DynamicObjectCollection entryColl) {
        int rowNum = 0;
        for (DynamicObject entry : entryColl) {
            // New rows are excluded so their own numbers cannot raise the starting point.
            if(ChangeTypeEnum.ADDNEW.getValue().equals(entry.getString("billentrychangetype"))) {
                continue;
            }
            String num = entry.getString("lineno");
            try {
                // A null or empty lineno also throws NumberFormatException here, so such rows are
                // logged and skipped rather than counted.
                int numInt = Integer.parseInt(num);
                if (numInt > rowNum) {
                    rowNum = numInt;
                }
            } catch (NumberFormatException e) {
                log.info(String.format(ResManager.loadKDString("合同变更单行号“%s”异常。", "RowNumHelper_0", "scmc-conm-business"), num)
                        + e.getMessage());
            }
        }
        // Returns 0 when no row qualifies, so numbering then starts at 1.
        return rowNum;
    }

    /**
     * 获取分录行中行号的最大值
     * 
     * @param entryColl 分录
     * @return 最大行号
     */
    private static int getMaxRowNum(DynamicObjectCollection entryColl) {
        int rowNum = 0;
        for (DynamicObject entry : entryColl) {
            String num = entry.getString("lineno");
            // Blank values are filtered out before parsing, so only non-blank, non-numeric values
            // reach the log below.
            if (StringUtils.isNotBlank(num)) {
                try {
                    int numInt = Integer.parseInt(num);
                    if (numInt > rowNum) {
                        rowNum = numInt;
                    }
                } catch (NumberFormatException e) {
                    log.info(
                            String.format(ResManager.loadKDString("合同异常行号，行号为:%s。", "RowNumHelper_1", "scmc-conm-business"), num)
                                    + e.getMessage());
                }
            }
        }
        // Zero or negative numbers never beat the starting 0, so a collection with no usable
        // numbers yields 0.
        return rowNum;
    }
}
