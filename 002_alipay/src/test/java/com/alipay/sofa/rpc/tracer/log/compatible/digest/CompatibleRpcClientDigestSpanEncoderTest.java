/*
 * Encodes a fully tagged client span and a bare span with one
 * CompatibleRpcClientDigestSpanEncoder, and checks the comma-separated digest lines column by
 * column. The second encode shows that nothing from the first line carries over.
 */
package com.alipay.sofa.rpc.tracer.log.compatible.digest;

import com.alipay.common.tracer.core.appender.self.Timestamp;
import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The client digest line: its columns in order, and the reused builder starting afresh.
 */
public class CompatibleRpcClientDigestSpanEncoderTest {

    @Test
    public void writesTheDigestColumnsInOrder() throws Exception {
        SofaTracerSpanContext spanContext = new SofaTracerSpanContext("trace-1", "0.1");
        spanContext.getSysBaggage().put("mark", "T");
        spanContext.getBizBaggage().put("k", "v");
        SofaTracerSpan span = new SofaTracerSpan(spanContext, 100L);
        span.setTag("local.app", "app").setTag("service", "com.example.Svc").setTag("method", "sayHi")
            .setTag("protocol", "bolt").setTag("invoke.type", "sync").setTag("remote.ip", "127.0.0.2:12200")
            .setTag("result.code", "00").setTag("current.thread.name", "main").setTag("local.client.ip", "127.0.0.1")
            .setTag("local.zone", "RZ00A");
        // With a start time of 100 and a finish time of 350, the elapse column is 250ms. The
        // column that follows the 3ms serialize time is 210ms, which equals 250 minus the 40ms
        // connection time.
        span.setTag("req.size", 10).setTag("resp.size", 20).setTag("client.conn.time", 40L)
            .setTag("req.serialize.time", 3).setTag("local.client.port", 5555);
        span.finish(350L);

        CompatibleRpcClientDigestSpanEncoder encoder = new CompatibleRpcClientDigestSpanEncoder();
        // Columns whose tags are not set come out empty, sizes take a B suffix, and times take ms.
        // The line ends with the system baggage and then the business baggage, as key=value.
        assertEquals(Timestamp.format(350L) + ",app,trace-1,0.1,com.example.Svc,sayHi,bolt,sync,127.0.0.2:12200,"
                     + ",,,,,00,10B,20B,250ms,40ms,3ms,210ms,main,,,,,127.0.0.1,5555,RZ00A,mark=T,k=v\n",
            encoder.encode(span));

        SofaTracerSpan bare = new SofaTracerSpan(new SofaTracerSpanContext("trace-2", "0"), 0L);
        // A span with no tags prints empty text columns, 0B and 0ms for its numbers, and no
        // baggage.
        assertEquals(Timestamp.format(0L) + ",,trace-2,0,,,,,,,,,,,,0B,0B,0ms,0ms,0ms,0ms,,,,,,,,,,\n",
            encoder.encode(bare));
    }
}
