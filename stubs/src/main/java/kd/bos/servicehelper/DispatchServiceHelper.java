package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform's cross-cloud service dispatch. Each service of another cloud is
 * a stand-in class of this folder, made on first call; the method is found by name and argument
 * count, so a misspelt method fails as it would remotely.
 */
public class DispatchServiceHelper {

    private static final Map<String, String> SERVICES = Map.of(
            "scm/scc/ISCCBillService", "kd.scm.scc.SccBillService",
            "scm/pmm/IPmmProtocolService", "kd.scm.pmm.PmmProtocolService",
            "bsc/bea/StcTaskService", "kd.bsc.bea.StcTaskService");

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        String className = SERVICES.get(key);
        if (className == null) {
            throw new KDBizException("服务不存在：" + key);
        }
        Object service = INSTANCES.computeIfAbsent(key, k -> newInstance(className));
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new KDBizException(e.getCause().getMessage());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("服务方法不存在：" + key + "." + methodName);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("服务不可用：" + className);
        }
    }
}
