/*
 * Turns a client-side RPC tracer span into one digest log line. The end timestamp comes first,
 * then fields in a fixed order taken from string tags, number tags and the span context, and the
 * line ends with system and then business baggage. encode resets a shared builder and hands field
 * writing to appendSlot. Subclasses can change the baggage output through the two protected hooks.
 */
package com.alipay.sofa.rpc.tracer.log.compatible.digest;

import com.alipay.common.tracer.core.appender.builder.XStringBuilder;
import com.alipay.common.tracer.core.appender.encoder.SpanEncoder;
import com.alipay.common.tracer.core.appender.self.Timestamp;
import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Span encoder for client side log
 *
 */
public class CompatibleRpcClientDigestSpanEncoder implements SpanEncoder<SofaTracerSpan> {

    /**
     * This builder is reused across calls and reset in encode, so one encoder instance must not
     * encode two spans at the same time.
     */
    private XStringBuilder xsb = new XStringBuilder();

    @Override
    public String encode(SofaTracerSpan span) throws IOException {
        xsb.reset();
        xsb.append(Timestamp.format(span.getEndTime()));
        appendSlot(this.xsb, span);
        return xsb.toString();
    }

    public void appendSlot(XStringBuilder xsb, SofaTracerSpan span) {
        SofaTracerSpanContext spanContext = span.getSofaTracerSpanContext();
        Map<String, String> tagsWithStr = span.getTagsWithStr();
        Map<String, Number> tagsWithNumber = span.getTagsWithNumber();
        xsb.append(tagsWithStr.get("local.app"));
        xsb.append(spanContext.getTraceId());
        xsb.append(spanContext.getSpanId());
        xsb.append(tagsWithStr.get("service"));
        xsb.append(tagsWithStr.get("method"));
        xsb.append(tagsWithStr.get("protocol"));
        xsb.append(tagsWithStr.get("invoke.type"));
        xsb.append(tagsWithStr.get("remote.ip"));
        xsb.append(tagsWithStr.get("remote.app"));
        xsb.append(tagsWithStr.get("remote.zone"));
        xsb.append(tagsWithStr.get("remote.idc"));
        xsb.append(tagsWithStr.get("remote.city"));
        xsb.append(tagsWithStr.get("user.id"));
        xsb.append(tagsWithStr.get("result.code"));

        // 请求序列化后大小
        long reqSize = CommonUtils.parseNum((Integer) tagsWithNumber.get("req.size"), 0);
        // A missing size tag counts as 0 and gives "0B". The cast needs req.size to be stored as
        // an Integer; any other Number type throws ClassCastException.
        xsb.append(reqSize + "B");
        // 响应序列化后的大小
        int respSize = CommonUtils.parseNum((Integer) tagsWithNumber.get("resp.size"), 0);
        xsb.append(respSize + "B");
        // 总耗时
        final long duration = span.getEndTime() - span.getStartTime();
        // The total is end time minus start time. For example, start 100 and end 160 give "60ms".
        xsb.append(duration + "ms");
        // 连接耗时
        long connectionTime = CommonUtils.parseNum((Long) tagsWithNumber.get("client.conn.time"), 0L);
        // client.conn.time must be stored as a Long, and a missing one counts as 0. Two fields
        // later this value is subtracted from the total: 60 total and 15 connect give "45ms".
        xsb.append(connectionTime + "ms");
        // 请求序列化耗时
        int reqSerTime = CommonUtils.parseNum((Integer) tagsWithNumber.get("req.serialize.time"), 0);
        // req.serialize.time must be an Integer and defaults to 0, the same as the size tags.
        xsb.append(reqSerTime + "ms");

        // 除去连接耗时后的耗时
        xsb.append(duration - connectionTime + "ms");
        // 当前线程名
        xsb.append(tagsWithStr.get("current.thread.name"));
        // 路由记录
        xsb.append(tagsWithStr.get("router.record"));
        xsb.append(tagsWithStr.get("elastic.id"));
        xsb.append(tagsWithStr.get("is.elastic"));
        xsb.append(tagsWithStr.get("elastic.service.name"));
        // 本地ip,port,zone
        xsb.append(tagsWithStr.get("local.client.ip"));
        // The port comes from the number tags, not the string tags, and defaultString turns it
        // into text.
        xsb.append(StringUtils.defaultString(tagsWithNumber.get("local.client.port")));
        xsb.append(tagsWithStr.get("local.zone"));
        //baggageSystem
        xsb.append(baggageSystemSerialized(spanContext));
        // appendEnd writes the business baggage as the closing field of the record.
        xsb.appendEnd(baggageSerialized(spanContext));
    }

    /**
     * system baggage serialized
     *
     * @param spanContext span context
     * @return system baggage serialized
     */
    protected String baggageSystemSerialized(SofaTracerSpanContext spanContext) {
        // Subclasses may override this to change how system baggage is written into the digest
        // line.
        return spanContext.getSysSerializedBaggage();
    }

    /**
     * baggage serialized
     *
     * @param spanContext span context
     * @return baggage serialized
     */
    protected String baggageSerialized(SofaTracerSpanContext spanContext) {
        // Subclasses may override this to change the closing business-baggage field.
        return spanContext.getBizSerializedBaggage();
    }

}
