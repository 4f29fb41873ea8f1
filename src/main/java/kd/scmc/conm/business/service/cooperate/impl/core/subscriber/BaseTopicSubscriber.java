/*
 * Supplies the shared filter for topic subscribers and leaves invoke to subclasses, whose
 * constructors set the name and router fields. filter keeps only bills whose supplier is flagged
 * for collaboration and whose organisation has the sccsrm application parameter set to true.
 * getSysParameter reads that parameter from the system parameter cache, once for each bill that
 * passes the supplier check.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.subscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.conm.business.service.cooperate.impl.core.router.IRouter;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateRequest;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * @Description 主题订阅抽象类
 */
public abstract class BaseTopicSubscriber implements ITopicSubscriber{

    // 订阅者名
    public String name;

    // 微服务相关信息
    public IRouter router;

    /**
     * 对待处理数据进行广播,过滤满足主题作用对象中符合条件要求的数据对象
     * @param bills  内容
     * @param entity  业务实体
     * @param operate 操作类型
     * @return
     */
    @Override
    public List<DynamicObject> filter(List<DynamicObject> bills, String entity, String operate){

        // Null or empty input returns a new empty list rather than null. Kept bills stay in input
        // order.
        List<DynamicObject> list = new ArrayList<>();
        if (bills != null && bills.size() > 0){
            //对待处理数据进行广播,过滤满足主题广播范围中符合条件要求的数据对象
            for (DynamicObject bill:bills){
                // 供应商是否协同
                if(bill.getBoolean("supplier.issuppcolla")){
                    // 组织内系统参数是否选中：启用供应商协同
                    Object sccsrm = getSysParameter(bill.getLong("org.id"),"sccsrm");
                    // A missing parameter counts as disabled. A present value is cast to Boolean.
                    if (sccsrm != null && (Boolean) sccsrm){
                        list.add(bill);
                    }
                }
            }
        }

        return list;
    }

    /**
     * 订阅主题消息处理
     *
     * @param request 请求参数对象
     * @return
     */
    @Override
    public abstract CooperateResponse invoke(CooperateRequest request);

    /**
     * 获取系统参数
     * @param orgId
     * @param key
     * @return
     */
    private Object getSysParameter(Long orgId, String key){
        // Loads the parameters of one organisation with a fixed view type and app id. Returns the
        // entry for key, or null when the cache gives no map or the map has no such key.
        Object value = null;
        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setAppId("2AN7+R08B0/5");
        appParam.setOrgId(orgId);
        Map<String, Object> systemMap =
                SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if (systemMap != null) {
            value = systemMap.get(key);
        }
        return value;
    }
}
