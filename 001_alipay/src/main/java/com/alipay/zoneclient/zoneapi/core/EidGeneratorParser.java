/*
 * Supplies the eid for a routed call: getGenerator instantiates the generator class named by an
 * Elastic annotation, and parse runs the handler's stored generator with a new empty Properties
 * and writes the result into the parser context. Every failure leaves as a RuntimeException.
 */
package com.alipay.zoneclient.zoneapi.core;

import com.alibaba.common.lang.StringUtil;
import com.alipay.zoneclient.zoneapi.EidGenerator;
import com.alipay.zoneclient.zoneapi.annotation.Elastic;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;

import java.lang.reflect.Method;
import java.util.Properties;

public class EidGeneratorParser {

	public static void parse(ZoneRouteParserContext context, Method method, Object[] args,
                             ZoneRouteHandler zoneRouteHandler, String uniqueId) {
		try {

			EidGenerator eidGenerator = zoneRouteHandler.getEidGenerator();
			String eid = eidGenerator.generateEid(method, args, uniqueId,
					new Properties());
			// A blank eid is rejected, and the catch below rewraps this exception, so callers see
			// the outer message with this one as its cause.
			if (StringUtil.isBlank(eid)) {
				throw new RuntimeException("生成eid为空, generator="
						+ eidGenerator.getClass());
			}
			context.setEid(eid);
		} catch (Exception e) {
			throw new RuntimeException("生成uid和eid时异常!", e);
		}
	}

	public static EidGenerator getGenerator(Elastic elastic) {
		try {
			String eidGeneratorPlain = elastic.eidGenerator().trim();
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			Class<?> eidGeneratorDefinition = Class.forName(eidGeneratorPlain, true,
					classLoader);
			return (EidGenerator) eidGeneratorDefinition.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("获取eid生成器异常!", e);
		}
	}

}
