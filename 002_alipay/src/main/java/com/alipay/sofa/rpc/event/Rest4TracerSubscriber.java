/*
 * Forwards REST server receive and send events to the tracer adapter and does nothing while
 * tracing is disabled. onEvent is the only entry point, and it keeps no state between calls.
 */
package com.alipay.sofa.rpc.event;

import com.alipay.sofa.rpc.event.rest.RestServerReceiveEvent;
import com.alipay.sofa.rpc.event.rest.RestServerSendEvent;
import com.alipay.sofa.rpc.tracer.Tracers;
import com.alipay.sofa.rpc.tracer.sofatracer.Rest4TracerAdapter;

public class Rest4TracerSubscriber extends Subscriber {

    @Override
    public void onEvent(Event originEvent) {
        if (!Tracers.isEnable()) {
            return;
        }

        Class eventClass = originEvent.getClass();

        // The class is compared exactly rather than with instanceof, so subclasses of either event
        // type fall through and are ignored.
        if (eventClass == RestServerReceiveEvent.class) {
            RestServerReceiveEvent event = (RestServerReceiveEvent) originEvent;
            Rest4TracerAdapter.serverReceived(event.getRequest());
        } else if (eventClass == RestServerSendEvent.class) {
            RestServerSendEvent event = (RestServerSendEvent) originEvent;
            Rest4TracerAdapter.serverSend(event.getResponse(), event.getThrowable());
        }
    }
}
