/*
 * Forwards one parameter to a remote business service named by cloud, app, service and method
 * through DispatchServiceHelper.invokeBizService, and returns whatever that call returns.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.router;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 微服务多云路由器
 */
public class MicroServiceRouter implements IRouter{

    private String cloud;
    private String appId;
    private String service;
    private String method;

    public MicroServiceRouter(String cloud, String appId, String service, String method) {
        this.cloud = cloud;
        this.appId = appId;
        this.service = service;
        this.method = method;
    }

    /**
     * 微服务调用
     *
     * @return
     */
    @Override
    public Object dispatch(Object param) {
        // If any of the four target names is null or empty, or param is null, no remote call is
        // made and null is returned. Otherwise param is passed as the only element of the argument
        // array.
        if (StringUtils.isNotEmpty(cloud) && StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(service)
                && StringUtils.isNotEmpty(method) && param != null){
            return DispatchServiceHelper.invokeBizService(cloud,appId,service,method,new Object[]{param});
        }
        return null;
    }
}
