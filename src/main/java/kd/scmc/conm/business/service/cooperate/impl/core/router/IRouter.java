package kd.scmc.conm.business.service.cooperate.impl.core.router;

/**
 * @Description 路由接口类
 */
public interface IRouter {

    /**
     * 路由转发
     * @return
     */
    Object dispatch(Object param);
}
