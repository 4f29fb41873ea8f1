package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/**
 * Stand-in for the host platform's event service plug-in contract.
 */
public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent event);
}
