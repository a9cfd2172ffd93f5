/*
 * Serializes objects to Hessian bytes and back, registered as the hessian4 extension with code 16.
 * Each call first asks CustomHessianSerializerManager for a serializer keyed by class and hands
 * off to it when one exists. Otherwise it runs Hessian2Output or Hessian2Input with a
 * SerializerFactory chosen by the calling thread's context class loader. The factories sit in one
 * ConcurrentHashMap stored in RpcRuntimeContext, so all threads and all instances of this class
 * share one factory per class loader.
 */
package com.alipay.sofa.rpc.codec.alihessian;

import com.alipay.sofa.rpc.codec.AbstractSerializer;
import com.alipay.sofa.rpc.codec.sofahessian.CustomHessianSerializerManager;
import com.alipay.sofa.rpc.codec.sofahessian.serialize.CustomHessianSerializer;
import com.alipay.sofa.rpc.common.struct.UnsafeByteArrayInputStream;
import com.alipay.sofa.rpc.common.struct.UnsafeByteArrayOutputStream;
import com.alipay.sofa.rpc.context.RpcRuntimeContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.transport.AbstractByteBuf;
import com.alipay.sofa.rpc.transport.ByteStreamWrapperByteBuf;
import com.taobao.hsf.com.caucho.hessian.io.AlipaySerializerFactory;
import com.taobao.hsf.com.caucho.hessian.io.Hessian2Input;
import com.taobao.hsf.com.caucho.hessian.io.Hessian2Output;
import com.taobao.hsf.com.caucho.hessian.io.SerializerFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HessianV4 序列化
 *
 */
@Extension(value = "hessian4", code = 16)
public class AliHessianSerializer extends AbstractSerializer {

    /**
     * Key in RpcRuntimeContext under which the class-loader-to-factory map is kept.
     */
    public static final String HESSIAN_4_SERIALIZER = "hessian4_serializer";

    @Override
    public AbstractByteBuf encode(Object object, Map<String, String> context) throws SofaRpcException {
        // The factory lookup below is keyed by this loader, so each context class loader gets its
        // own factory.
        ClassLoader tccl = Thread.currentThread().getContextClassLoader();

        // A null object has no class, so it skips the custom lookup and goes straight to Hessian.
        CustomHessianSerializer serializer = getCustomSerializer(object);
        if (serializer != null) {
            return serializer.encodeObject(object, context);
        }

        UnsafeByteArrayOutputStream byteArray = new UnsafeByteArrayOutputStream();
        Hessian2Output output = new Hessian2Output(byteArray);
        try {
            // Set before writeObject so that the factory for this loader, which permits
            // non-Serializable types, handles the write.
            output.setSerializerFactory(getSerializerFactory(tccl));
            output.writeObject(object);
            // Hessian2Output buffers internally, and close() flushes that buffer into byteArray
            // before the bytes are wrapped.
            output.close();
            return new ByteStreamWrapperByteBuf(byteArray);
        } catch (Exception e) {
            // Any failure, including runtime exceptions from writeObject, becomes a
            // SofaRpcException that keeps the original cause.
            throw buildSerializeError(e.getMessage(), e);
        }
    }

    private static CustomHessianSerializer getCustomSerializer(Object object) {
        if (object == null) {
            return null;
        }
        return CustomHessianSerializerManager.getSerializer(object.getClass());
    }

    /**
     * 获取hessian序列化器
     *
     * @return 序列化工厂
     */
    private SerializerFactory getSerializerFactory(ClassLoader classLoader) {
        ConcurrentHashMap<ClassLoader, SerializerFactory> serializerMap;
        // Gets or creates the shared map. putIfAbsent settles the race where two threads both see
        // null: the losing thread adopts the stored map, so every caller works with the same
        // instance.
        Object hessian4Serializers = RpcRuntimeContext.get(HESSIAN_4_SERIALIZER);
        if (hessian4Serializers != null) {
            serializerMap = (ConcurrentHashMap<ClassLoader, SerializerFactory>) hessian4Serializers;
        } else {
            serializerMap = new ConcurrentHashMap<ClassLoader, SerializerFactory>();
            Object old = RpcRuntimeContext.putIfAbsent(HESSIAN_4_SERIALIZER, serializerMap);
            if (old != null) {
                serializerMap = (ConcurrentHashMap<ClassLoader, SerializerFactory>) old;
            }
        }

        SerializerFactory serializerFactory = serializerMap.get(classLoader);
        // Uses the same get-then-putIfAbsent pattern per loader. A thread that loses the race
        // discards its new factory and uses the stored one, so one factory per loader stays in the
        // map.
        if (serializerFactory == null) {
            serializerFactory = createHessian2SerializerFactory(classLoader);
            SerializerFactory old = serializerMap.putIfAbsent(classLoader, serializerFactory);
            if (old != null) {
                serializerFactory = old;
            }
        }
        return serializerFactory;
    }

    /**
     * 创建 Hessian2SerilizerFactory
     *
     * @return Hessian2串行化工厂
     */
    private SerializerFactory createHessian2SerializerFactory(ClassLoader classLoader) {
        SerializerFactory serializerFactory = new AlipaySerializerFactory(classLoader);
        // Lets Hessian handle classes that do not implement java.io.Serializable.
        serializerFactory.setAllowNonSerializable(true);
        return serializerFactory;
    }

    @Override
    public Object decode(AbstractByteBuf data, Class clazz, Map<String, String> context) throws SofaRpcException {
        // Rejected up front, because both the custom lookup and readObject(clazz) need a target
        // type.
        if (clazz == null) {
            throw buildDeserializeError("class is null!");
        }

        // Uses the requested class, whereas encode looks up the runtime class of the object.
        CustomHessianSerializer serializer = CustomHessianSerializerManager.getSerializer(clazz);
        if (serializer != null) {
            return serializer.decodeObject(data, context);
        }

        try {
            ClassLoader tccl = Thread.currentThread().getContextClassLoader();
            //如果传递了Class，那么还需要校验下类型
            Hessian2Input input = new Hessian2Input(new UnsafeByteArrayInputStream(data.array()));
            input.setSerializerFactory(getSerializerFactory(tccl));
            Object resultObject = input.readObject(clazz);
            input.close();
            return resultObject;
        } catch (IOException e) {
            // Only IOException is wrapped here; other exceptions from reading pass through as
            // thrown.
            throw buildDeserializeError(e.getMessage(), e);
        }
    }

    @Override
    public void decode(AbstractByteBuf data, Object template, Map<String, String> context) throws SofaRpcException {
        if (template == null) {
            throw buildDeserializeError("template is null!");
        }

        // A template can be filled only through a custom serializer for its runtime class; when
        // there is none, the call ends in the error below.
        final CustomHessianSerializer serializer = getCustomSerializer(template);
        if (serializer != null) {
            serializer.decodeObjectByTemplate(data, context, template);
            return;
        }
        throw buildDeserializeError(template.getClass() + " template is not supported");
    }
}
