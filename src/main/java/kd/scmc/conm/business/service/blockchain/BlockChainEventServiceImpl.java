/*
 * Handles business events by sending the bill numbers of selected contracts and purchase orders to
 * the blockchain evidence service. handleEvent keeps only entity events and stops when the bea app
 * is not deployed. It then picks a chain task number from the pair of entity number and operation.
 * It loads the bills by the event's primary keys, collects their bill numbers and calls
 * invokeService once per distinct number, which dispatches to StcTaskService.toChain. Every path
 * returns the event id.
 */
package kd.scmc.conm.business.service.blockchain;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.conm.business.helper.BizAppHelper;

/**
  * @Description: 区块链：事件实现
*/
public class BlockChainEventServiceImpl implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(BlockChainEventServiceImpl.class);

    public BlockChainEventServiceImpl() {
    }

    /**
     * Returns the event id whether the event was processed, skipped or carried no entity data.
     */
    public Object handleEvent(KDBizEvent e) {
        logger.info("BlockChainEventServiceImpl :" + e.getEventNumber() + "eventId:" + e.getEventId());
        EntityEvent entityEvent = null;
        if (e instanceof EntityEvent) {
            entityEvent = (EntityEvent) e;
        }

        // Non-entity events carry no business keys, so they are acknowledged without further work.
        if (entityEvent == null) {
            logger.info("event = null");
            return e.getEventId();
        } else {
            // Sending to the chain needs the bea app; without it the event is acknowledged and
            // dropped.
            if (!BizAppHelper.isDeployApp("bea")) {
                // 未部署区块链存证服务
                logger.info(ResManager.LoadKDString("未部署区块链存证服务",""));
                return e.getEventId();
            }else{
                logger.info("begin scan....");
                List<String>  businessPkIds = entityEvent.getBusinesskeys();
                String bizOperation = entityEvent.getOperation();
                String bizEntityKey = entityEvent.getEntityNumber();

                // A null or empty key list means nothing to send; the method falls through to the
                // end log and returns.
                if(businessPkIds != null && businessPkIds.size() > 0){

                    String stcTaskNum = "";
                    String billNoField = "billno";
                    // Keys arrive as strings but the id filter needs longs; a key that is not a
                    // decimal number makes Long.valueOf throw NumberFormatException and aborts the
                    // whole event.
                    List<Long> pks = new ArrayList<>(businessPkIds.size());
                    for (String pkId: businessPkIds ) {
                        pks.add(Long.valueOf(pkId));
                    }

                    String queryFields = "billno";
                    // Only the listed entity and operation pairs set a task number. Any other pair
                    // leaves stcTaskNum empty, which skips the loading and sending below. For
                    // example conm_purcontract with bizterminate gets its own task, while
                    // conm_xpurcontract with bizterminate gets none.
                    switch(bizEntityKey){
                        // 合同开启业务
                        case "conm_purcontract":{
                            if(bizOperation.equals("bizvalid")){
                                stcTaskNum = "20210908-983EE605";
                            }else if(bizOperation.equals("bizterminate")){
                                stcTaskNum = "20210908-D5E3E93D";
                            }
                        }break;
                        case "conm_xpurcontract":{
                            if(bizOperation.equals("bizvalid")){
                                stcTaskNum = "20210908-EFA72643";
                            }
                        }break;
                        case "conm_pursupagrt":{
                            if(bizOperation.equals("bizvalid")){
                                stcTaskNum = "20210908-B74C9388";
                            }
                        }break;
                        case "conm_purendagrt":{
                            if(bizOperation.equals("bizvalid")){
                                stcTaskNum = "20210908-33848F55";
                            }
                        }break;
                        // 采购订单生效、取消生效,外协订单生效、反生效
                        case "pm_purorderbill":{
                            if(bizOperation.equals("audit")){
                                stcTaskNum = "20210908-39EB9633";
                            }else if(bizOperation.equals("unaudit")){
                                stcTaskNum = "20210908-51D7B5A2";
                            }
                        }break;
                        case "pm_xpurorderbill":{
                            // For this order type the number sent is read from sourceno instead of
                            // billno, so the query must also fetch that field.
                            billNoField = "sourceno";
                            queryFields += ",sourceno";
                            if(bizOperation.equals("active")){
                                stcTaskNum = "20210908-AAF929E4";
                            }
                        }break;
                        case "pm_xspurorderbill":{
                            if(bizOperation.equals("bizvalid")){
                                stcTaskNum = "20210908-AAF929E4";
                            }
                        }break;
                        default:break;
                    }

                    if(StringUtils.isNotEmpty(stcTaskNum)){
                        // The lambda needs an effectively final copy because billNoField may be
                        // reassigned in the switch.
                        String finalBillNoField = billNoField;
                        // Loads only the needed fields for all keys in one query; the Set
                        // collapses repeated numbers, so two bills sharing a number cause a single
                        // chain call.
                        Set<String> billNos = BusinessDataServiceHelper.loadFromCache(bizEntityKey, queryFields, new QFilter("id", "in", pks.toArray()).toArray())
                                .values()
                                .stream()
                                .map(bill -> bill.getString(finalBillNoField))
                                .collect(Collectors.toSet());
                        for(String billNo : billNos){
                            invokeService(bizOperation, bizEntityKey, stcTaskNum, billNo);
                        }
                    }
                }
                logger.info("end scan....");
            }
        }

        return e.getEventId();
    }

    private void invokeService(String bizOperation, String bizEntityKey, String stcTaskNum, String billNo){
        // Dispatches with bsc and bea as the target cloud and app, passing the task number and
        // bill number as the arguments of toChain.
        DispatchServiceHelper.invokeBizService("bsc", "bea", "StcTaskService", "toChain", new Object[]{stcTaskNum, billNo});
    }
}
