/*
 * Ties one business entity and its events to the subscribers that receive them.
 */
package kd.scmc.conm.business.service.cooperate.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.ITopicSubscriber;

/**
 * 协同主题：业务实体、触发事件及其订阅者
 */
public class Topic {

    private final String entity;

    /**
     * Holds the array exactly as passed.
     */
    private final String[] events;

    /**
     * Subscribers keep the order in which addSubscriber added them.
     */
    private final List<ITopicSubscriber> subscribers = new ArrayList<>();

    public Topic(String entity, String[] events) {
        this.entity = entity;
        this.events = events;
    }

    public void addSubscriber(ITopicSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public String getEntity() {
        return entity;
    }

    public String[] getEvents() {
        return events;
    }

    public List<ITopicSubscriber> getSubscribers() {
        return subscribers;
    }
}
