/*
 * Runs one cooperative sync: finds the topics registered for the entity and event, lets each topic
 * subscriber pick the bills it cares about, wraps those into a request and invokes the subscriber.
 * The request wrapper is chosen once per call from the entity and event and shared by all
 * subscribers. The first failed subscriber response ends the whole sync and is returned; otherwise
 * a newly created response is returned.
 */
package kd.scmc.conm.business.service.cooperate.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.conm.business.service.cooperate.ICooperateService;
import kd.scmc.conm.business.service.cooperate.impl.core.TopicRegistry;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.ITopicSubscriber;
import kd.scmc.conm.business.service.cooperate.impl.core.wrapper.IRequestWrapper;
import kd.scmc.conm.business.service.cooperate.impl.core.wrapper.RequestWrapperFactory;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateRequest;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;
import kd.scmc.conm.business.service.cooperate.pojo.Topic;

class DefaultCooperateServiceImpl implements ICooperateService {


    private Log log = LogFactory.getLog(DefaultCooperateServiceImpl.class);


    @Override
    public CooperateResponse sync(List<DynamicObject> bills, String entity, String event, Long operator, Date opTime, Map<String, Object> data) {
        log.info("entity:" + entity + ",event:" + event + ",operator:" + operator);
        CooperateResponse response = new CooperateResponse();
        List<Topic> topics = TopicRegistry.getTopics(entity, event);

        // A null wrapper means no request is built, so every subscriber is skipped even when its
        // filter returns bills.
        IRequestWrapper requestWrapper = RequestWrapperFactory.getWrapper(entity, event);
        for (Topic topic : topics) {
            // With null or empty bills the loops still run but no subscriber is called, and the
            // fresh response is returned.
            if (bills!=null&& bills.size()>0&&topic != null) {
                List<ITopicSubscriber> subscribers = topic.getSubscribers();
                // 发送请求
                for (ITopicSubscriber subscriber : subscribers) {
                    // 获取需要过滤的单据
                    List<DynamicObject> filterResult = subscriber.filter(bills, entity, event);
                    // A subscriber whose filter returns null or an empty list is not called.
                    if(filterResult != null && filterResult.size() > 0){
                        // 构建请求
                        if(requestWrapper != null){
                            // The request carries the operator and opTime given to this call.
                            CooperateRequest cooperateRequest = requestWrapper.wrapperRequest(filterResult, entity, event, operator, opTime, data);
                            if(cooperateRequest!=null) {
                                // 订阅者发送请求
                                CooperateResponse cooperateResponse = subscriber.invoke(cooperateRequest);
                                // A null or successful response lets the loops go on; a failure
                                // stops all later subscribers and topics from being called.
                                if (cooperateResponse != null && !cooperateResponse.isSuccess()) {
                                    return cooperateResponse;
                                }
                            }
                        }
                    }

                }
            }
        }
        return response;
    }

}
