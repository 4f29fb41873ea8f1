package kd.bsc.bea;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the blockchain evidence service (bsc/bea/StcTaskService), reached through
 * DispatchServiceHelper: each call stores one "bea_chainrecord" with the evidence task number, the
 * bill number and the time, in place of a chain.
 */
public class StcTaskService {

    public Object toChain(String taskNumber, String billNo) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bea_chainrecord");
        record.set("tasknumber", taskNumber);
        record.set("billno", billNo);
        record.set("chaintime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getPkValue();
    }
}
