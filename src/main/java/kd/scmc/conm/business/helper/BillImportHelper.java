package kd.scmc.conm.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * 单据导入帮助类
 *
 */
public class BillImportHelper {

    /**
     * 是否是导入创建
     * @param billcretype 单据创建类型
     * @return 非手工创建时为true
     */
    public static boolean isImport(String billcretype){
        // Only "1" counts as manual. Null or any other value is treated as imported.
        if("1".equals(billcretype)){
            return false;
        }
        return true;
    }

    /**
     * 是否是Api创建
     * @param billcretype 单据创建类型
     * @return 是否为Api创建
     */
    public static boolean isAPI(String billcretype){
        // Only "3" counts as API.
        return "3".equals(billcretype);
    }

    /**
     * 页面缓存单据创建类型
     * @param pageCache 页面缓存
     * @param sourceDataList 源数据
     */
    public static void billCreTypeFlag(IPageCache pageCache, List<Map<String,Object>> sourceDataList ){
        // Every item writes the same key, so the last item decides, and an item without a type
        // writes "1". An empty list leaves the cache untouched.
        for(Map<String,Object> sourceData : sourceDataList){
            if(sourceData.get("billcretype") != null){
                pageCache.put("billcretype",(String)sourceData.get("billcretype"));
            }else {
                pageCache.put("billcretype","1");
            }
        }
    }
}
