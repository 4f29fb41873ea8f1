/*
 * Builds, once when the class loads, a fixed in-memory table of Topic objects, each pairing a bill
 * entity key and a set of operation events with exactly one subscriber. getTopics is the only way
 * in: it filters that table by entity and event and returns every match in registration order.
 * Several topics for the same entity share events, so one operation can fan out to more than one
 * subscriber. Push-style subscribers get a target string, while the operate, attach, review-apply
 * and mall-agreement subscribers get a MicroServiceRouter built from four strings.
 */
package kd.scmc.conm.business.service.cooperate.impl.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.conm.business.service.cooperate.impl.core.router.MicroServiceRouter;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.AttachTopicSubscriber;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.OperateTopicSubscriber;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.PushTopicSubscriber;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.ext.CollaOperateTopicSubscriber;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.ext.CollaPushTopicSubscriber;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.ext.MallAgreementOperateTopicSubscriber;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.ext.ReviewApplyOperateTopicSubscriber;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.ext.UnAuditOperateTopicSubscriber;
import kd.scmc.conm.business.service.cooperate.pojo.Topic;

/**
 * 主题注册中心
 */

public class TopicRegistry {

	/**
	 * Written only by the static block below and read only by getTopics. The JVM runs a static
	 * initializer once, under its class-initialization lock, so the list is complete before any
	 * caller can reach getTopics. The order of the add calls below is the order in which getTopics
	 * returns matches.
	 */
	private static final List<Topic> register;
	static {
		register = new ArrayList<>();

		/**
		 * 采购合同
		 */
		Topic purPushTopic = new Topic("conm_purcontract",
				new String[]{"audit"});
		// PushTopicSubscriber and CollaPushTopicSubscriber take a plain target string
		// ("scc_purchase" here) instead of a router; every other subscriber kind registered in
		// this block receives a MicroServiceRouter.
		purPushTopic.addSubscriber(
				new PushTopicSubscriber(ResManager.loadKDString("采购合同-合同查询-审核操作","TopicRegistry_0","scmc-conm-business"),
				"scc_purchase"));
		register.add(purPushTopic);

		// "unpublish" is registered only for this subscriber kind on each bill, so that event
		// never reaches the status or push subscribers.
		Topic CollaunAuditPurStatusTopic = new Topic("conm_purcontract", new String[]{"unpublish"});
		CollaunAuditPurStatusTopic.addSubscriber(new UnAuditOperateTopicSubscriber(ResManager.loadKDString("采购合同-合同查询-反审核操作","TopicRegistry_1","scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(CollaunAuditPurStatusTopic);

		// Overlap example: an "audit" on conm_purcontract matches both purPushTopic above and this
		// topic, so getTopics returns [purPushTopic, unAuditPurStatusTopic] in that order.
		// "publishbkop", "unpublishbkop" and the nine status events do not match this topic.
		Topic unAuditPurStatusTopic = new Topic("conm_purcontract", new String[]{"submit", "unsubmit", "audit", "unaudit"});
		unAuditPurStatusTopic.addSubscriber(new CollaOperateTopicSubscriber(ResManager.loadKDString("采购合同-合同查询-状态协同","TopicRegistry_1","scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(unAuditPurStatusTopic);

		Topic CollaPurPushTopic = new Topic("conm_purcontract", new String[]{"publishbkop"});
		CollaPurPushTopic.addSubscriber(
				new CollaPushTopicSubscriber(ResManager.loadKDString("采购合同-合同查询-协同发布","TopicRegistry_0","scmc-conm-business"),
				"scc_purchase"));
		register.add(CollaPurPushTopic);

		// Unlike "publishbkop", which goes to a push subscriber with a target string,
		// "unpublishbkop" goes through the same router call used by the status topics.
		Topic UnCollaPurPushTopic = new Topic("conm_purcontract", new String[]{"unpublishbkop"});
		UnCollaPurPushTopic.addSubscriber(
				new CollaOperateTopicSubscriber(ResManager.loadKDString("采购合同-合同查询-取消发布","TopicRegistry_1","scmc-conm-business"),
				new MicroServiceRouter("scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(UnCollaPurPushTopic);

		// The same nine-event status list is written out again for conm_pursupagrt and
		// conm_purendagrt. Each array is separate, so editing this one leaves the other two bills
		// unchanged.
		Topic purStatusTopic = new Topic("conm_purcontract", new String[]
				{"bizvalid", "bizinvalid", "bizterminate", "signconfirm", "sign-parta", "sign-partb", "sign-finish", "sign-upload", "sign-revoke"});
		purStatusTopic.addSubscriber(new OperateTopicSubscriber(ResManager.loadKDString("采购合同-合同查询-状态协同","TopicRegistry_1","scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(purStatusTopic);

		// "bizinvalid" and "bizterminate" also appear in purStatusTopic, so each of those events
		// yields two topics. purStatusTopic (scc router) comes first and this one (pmm router)
		// second. Other status events reach only purStatusTopic.
		Topic pmmStatusTopic = new Topic("conm_purcontract", new String[]{"bizinvalid", "bizterminate"});
		pmmStatusTopic.addSubscriber(new MallAgreementOperateTopicSubscriber(
				ResManager.loadKDString("采购合同-商城协议-状态协同","TopicRegistry_10","scmc-conm-business"), new MicroServiceRouter("scm", "pmm", "IPmmProtocolService", "updateProtocolStatus")));
		register.add(pmmStatusTopic);

		// "attach-add" and "attach-remove" are registered with the same subscriber kind and the
		// same router on four entities: this one and the three attachment topics that follow.
		Topic purAttachTopic = new Topic("conm_purcontract", new String[]{"attach-add", "attach-remove"});
		purAttachTopic.addSubscriber(
				new AttachTopicSubscriber(ResManager.loadKDString("合同附件协同","TopicRegistry_2","scmc-conm-business"),
				new MicroServiceRouter("scm", "scc", "ISCCBillService", "changeOrderBillAttachment")));
		register.add(purAttachTopic);

		/**
		 * 采购合同变更单
		 */
		Topic xpurAttachTopic = new Topic("conm_xpurcontract", new String[]{"attach-add", "attach-remove"});
		// The change bill has no separate status list for attachments; only these two attachment
		// events route here.
		xpurAttachTopic.addSubscriber(
				new AttachTopicSubscriber(ResManager.loadKDString("合同附件协同","TopicRegistry_2","scmc-conm-business"),
				new MicroServiceRouter("scm", "scc", "ISCCBillService", "changeOrderBillAttachment")));
		register.add(xpurAttachTopic);

		/**
		 * 采购补充协议单据
		 */
		Topic pursupaAttachTopic = new Topic("conm_pursupagrt", new String[]{"attach-add", "attach-remove"});
		pursupaAttachTopic.addSubscriber(
				new AttachTopicSubscriber(ResManager.loadKDString("合同附件协同","TopicRegistry_2","scmc-conm-business"),
				new MicroServiceRouter("scm", "scc", "ISCCBillService", "changeOrderBillAttachment")));
		register.add(pursupaAttachTopic);

		/**
		 * 采购合同终止协议
		 */
		Topic purendaAttachTopic = new Topic("conm_purendagrt", new String[]{"attach-add", "attach-remove"});
		purendaAttachTopic.addSubscriber(
				new AttachTopicSubscriber(ResManager.loadKDString("合同附件协同","TopicRegistry_2","scmc-conm-business"),
				new MicroServiceRouter("scm", "scc", "ISCCBillService", "changeOrderBillAttachment")));
		register.add(purendaAttachTopic);

		/**
		 * 采购变更单
		 */
		Topic xPurPushTopic = new Topic("conm_xpurcontract", new String[]{"audit"});
		// "scc_change" is the push target for change bills, while purchase contracts use
		// "scc_purchase".
		xPurPushTopic.addSubscriber(
				new PushTopicSubscriber(ResManager.loadKDString("采购合同变更单-合同变更-审核操作","TopicRegistry_3","scmc-conm-business"),
				"scc_change"));
		register.add(xPurPushTopic);

		//协同
		Topic unAuditXPurStatusTopic = new Topic("conm_xpurcontract", new String[]{"submit", "unsubmit", "audit", "unaudit"});
		// As on the contract, "audit" on conm_xpurcontract matches xPurPushTopic first and this
		// topic second.
		unAuditXPurStatusTopic.addSubscriber(
				new CollaOperateTopicSubscriber(ResManager.loadKDString("采购合同变更单-合同变更-反审核操作","TopicRegistry_4","scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(unAuditXPurStatusTopic);


		Topic CollaunXAuditPurStatusTopic = new Topic("conm_xpurcontract", new String[]{"unpublish"});
		CollaunXAuditPurStatusTopic.addSubscriber(new UnAuditOperateTopicSubscriber(ResManager.loadKDString("采购合同变更单-合同变更-反审核操作","TopicRegistry_1","scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(CollaunXAuditPurStatusTopic);

		// Change bills register only "xbizvalid" for status sync, not the nine-event list. A
		// "bizvalid" or "sign-finish" on conm_xpurcontract therefore returns an empty list.
		Topic xPurStatusTopic = new Topic("conm_xpurcontract", new String[]{"xbizvalid"});
		xPurStatusTopic.addSubscriber(new OperateTopicSubscriber(ResManager.loadKDString("采购合同变更单状态协同","TopicRegistry_4","scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(xPurStatusTopic);


		// Push target "scc_change" is shared with xPurPushTopic, so audit and collaborative
		// publish both reach the same target string.
		Topic CollaXPurPushTopic = new Topic("conm_xpurcontract", new String[]{"publishbkop"});
		CollaXPurPushTopic.addSubscriber(
				new CollaPushTopicSubscriber(ResManager.loadKDString("采购合同变更单-合同变更-协同发布","TopicRegistry_0","scmc-conm-business"),
				"scc_change"));
		register.add(CollaXPurPushTopic);

		Topic UnCollaXPurPushTopic = new Topic("conm_xpurcontract", new String[]{"unpublishbkop"});
		UnCollaXPurPushTopic.addSubscriber(
				new CollaOperateTopicSubscriber(ResManager.loadKDString("采购合同变更单-合同变更-取消发布","TopicRegistry_1","scmc-conm-business"),
				new MicroServiceRouter("scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(UnCollaXPurPushTopic);
		/**
		 * 采购补充协议
		 */
		Topic purSupPushTopic = new Topic("conm_pursupagrt", new String[]{"audit"});
		// Supplement agreements use "scc_supplement" for both this audit push and the later
		// "publishbkop" push.
		purSupPushTopic.addSubscriber(
				new PushTopicSubscriber(ResManager.loadKDString("采购补充协议-补充协议-审核操作","TopicRegistry_5","scmc-conm-business"),
				"scc_supplement"));
		register.add(purSupPushTopic);

		Topic unAuditPurSupStatusTopic = new Topic("conm_pursupagrt", new String[]{"unpublish"});
		unAuditPurSupStatusTopic.addSubscriber(new UnAuditOperateTopicSubscriber(ResManager.loadKDString("采购补充协议-补充协议-反审核操作","TopicRegistry_6","scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(unAuditPurSupStatusTopic);


		// Gives conm_pursupagrt the same four-event operate topic as the contract and change bill.
		// An "audit" here returns purSupPushTopic first and then this topic.
		Topic CollaunAuditPurSupTopic = new Topic("conm_pursupagrt", new String[]{"submit", "unsubmit", "audit", "unaudit"});
		CollaunAuditPurSupTopic.addSubscriber(new CollaOperateTopicSubscriber(ResManager.loadKDString("采购补充协议-补充协议-反审核操作","TopicRegistry_4","scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(CollaunAuditPurSupTopic);

		Topic CollaSupPushTopic = new Topic("conm_pursupagrt", new String[]{"publishbkop"});
		CollaSupPushTopic.addSubscriber(
				new CollaPushTopicSubscriber(ResManager.loadKDString("采购补充协议-补充协议-协同发布","TopicRegistry_0","scmc-conm-business"),
				"scc_supplement"));
		register.add(CollaSupPushTopic);

		Topic UnCollaSupPushTopic = new Topic("conm_pursupagrt", new String[]{"unpublishbkop"});
		UnCollaSupPushTopic.addSubscriber(
				new CollaOperateTopicSubscriber(ResManager.loadKDString("采购补充协议-补充协议-取消发布","TopicRegistry_1","scmc-conm-business"),
				new MicroServiceRouter("scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(UnCollaSupPushTopic);

		// "bizvalid" on conm_pursupagrt matches only this topic. Supplements have no
		// mall-agreement subscriber, so "bizinvalid" reaches only this router, unlike on the
		// contract.
		Topic purSupStatusTopic = new Topic("conm_pursupagrt", new String[]
				{"bizvalid", "bizinvalid", "bizterminate", "signconfirm", "sign-parta", "sign-partb", "sign-finish", "sign-upload", "sign-revoke"});
		purSupStatusTopic.addSubscriber(new OperateTopicSubscriber(ResManager.loadKDString("采购补充协议-补充协议-状态协同","TopicRegistry_6","scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(purSupStatusTopic);

		/**
		 * 采购终止协议
		 */
		Topic purEndPushTopic = new Topic("conm_purendagrt", new String[]{"audit"});
		// Termination agreements use "scc_termination" for both the audit push and the
		// "publishbkop" push.
		purEndPushTopic.addSubscriber(new PushTopicSubscriber(
				ResManager.loadKDString("采购终止协议-终止协议-审核操作","TopicRegistry_7","scmc-conm-business"),
				"scc_termination"));
		register.add(purEndPushTopic);

		Topic unAuditpurEndStatusTopic = new Topic("conm_purendagrt", new String[]{"unpublish"});
		unAuditpurEndStatusTopic.addSubscriber(new UnAuditOperateTopicSubscriber(
				ResManager.loadKDString("采购终止协议-终止协议-反审核操作","TopicRegistry_8","scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(unAuditpurEndStatusTopic);


		// Built with the same arguments as the supplement's four-event topic, including its
		// display text, but registered under conm_purendagrt. getTopics matches on entity, so it
		// only fires for termination bills.
		Topic CollaunAuditpurEndTopic = new Topic("conm_purendagrt", new String[]{"submit", "unsubmit", "audit", "unaudit"});
		CollaunAuditpurEndTopic.addSubscriber(new CollaOperateTopicSubscriber(ResManager.loadKDString("采购补充协议-补充协议-反审核操作","TopicRegistry_4",
				"scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(CollaunAuditpurEndTopic);

		Topic CollaEndPushTopic = new Topic("conm_purendagrt", new String[]{"publishbkop"});
		CollaEndPushTopic.addSubscriber(
				new CollaPushTopicSubscriber(ResManager.loadKDString("采购终止协议-终止协议-协同发布","TopicRegistry_0","scmc-conm-business"),
				"scc_termination"));
		register.add(CollaEndPushTopic);

		Topic UnCollaEndPushTopic = new Topic("conm_purendagrt", new String[]{"unpublishbkop"});
		UnCollaEndPushTopic.addSubscriber(
				new CollaOperateTopicSubscriber(ResManager.loadKDString("采购终止协议-终止协议-取消发布","TopicRegistry_1","scmc-conm-business"),
				new MicroServiceRouter("scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(UnCollaEndPushTopic);


		// This is the last status topic. After it, no further topics are registered for
		// conm_purendagrt.
		Topic purEndStatusTopic = new Topic("conm_purendagrt", new String[]
				{"bizvalid", "bizinvalid", "bizterminate", "signconfirm", "sign-parta", "sign-partb", "sign-finish", "sign-upload", "sign-revoke"});
		purEndStatusTopic.addSubscriber(new OperateTopicSubscriber(
				ResManager.loadKDString("采购终止协议-终止协议-状态协同","TopicRegistry_8","scmc-conm-business"), new MicroServiceRouter(
				"scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(purEndStatusTopic);

		/**
		 * 评审申请单
		 */
		Topic reviewTopic = new Topic("conm_reviewapply", new String[]{"audit", "invalid", "bizcancel"});
		reviewTopic.addSubscriber(new ReviewApplyOperateTopicSubscriber(
				ResManager.loadKDString("评审申请单协同","TopicRegistry_9","scmc-conm-business"), new MicroServiceRouter("scm", "scc", "ISCCBillService", "updateContractStatus")));
		register.add(reviewTopic);


	}

	/**
	 * Linear scan of the whole table on each call. The result is a new ArrayList, so callers may
	 * modify it without affecting the registry, but the Topic objects and their subscribers are
	 * the shared instances.
	 */
	public static List<Topic> getTopics(String entity, String event) {
		List<Topic> topics = new ArrayList<>();
		for(Topic topic : register) {
			String topicEntity = topic.getEntity();
			// Entity matching is exact and case-sensitive via String.equals. A null entity matches
			// nothing, because equals(null) returns false.
			if (topicEntity.equals(entity)) {
				String[] topicEvents = topic.getEvents();
				// Arrays.asList wraps the topic's array without copying, and contains compares
				// with equals. A null event finds nothing because none of the registered arrays
				// hold null.
				List<String> events = Arrays.asList(topicEvents);
				if (events.contains(event)) {
					topics.add(topic);
				}
			}
		}
		// Never null. With no match, for example entity "conm_purcontract" and event "delete", the
		// list is empty.
		return topics;
	}
}
