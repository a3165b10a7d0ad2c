/*
 * Stamps each outgoing Kafka record with the current environment tag before `doSend` runs, but
 * only while the global Kafka switch is on. The before advice takes the record from the first
 * argument. It then follows one of two paths: with header support it appends an `isolation.env`
 * header, otherwise it replaces the record key with one built for the key serializer. All record
 * fields (`topic`, `headers`, `key`) are read and written through reflection, so no Kafka type is
 * referenced at compile time. The afterThrowing advice only logs the failing topic and cluster.
 */
package com.netease.overmind.isolation.kafka.module;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;
import com.netease.overmind.isolation.isolation.ClusterConfigHolder;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;
import com.netease.overmind.isolation.kafka.KafkaHeaderSupport;
import com.netease.overmind.isolation.kafka.message.KeyGenerator;
import com.netease.overmind.isolation.kafka.message.MessageResolver;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "KafkaProducerModule", version = "0.0.1", author = "isolation-dev@mail.example")
public class KafkaProducerModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {

  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  @Resource private ModuleEventWatcher moduleEventWatcher;

  @Override
  public void loadCompleted() {
    // Registration runs once, after the module loads, and `includeSubClasses` extends the hook to
    // producer subclasses as well.
    new EventWatchBuilder(moduleEventWatcher)
        .onClass("org.apache.kafka.clients.producer.KafkaProducer")
        .includeSubClasses()
        .onBehavior("doSend")
        .onWatch(
            new AdviceListener() {
              @Override
              protected void before(Advice advice) throws Throwable {
                // The switch is read on every call, so turning it off stops tagging from the next
                // send onward without re-registering the watcher.
                if (!GlobalSwitchConfig.isKafkaEnabled()) {
                  logger.info("[kafka_isolation] kafka isolation switch is off");
                  return;
                }
                addEnvTag(advice);
              }

              @Override
              protected void afterThrowing(Advice advice) throws Throwable {
                if (!GlobalSwitchConfig.isKafkaEnabled()) {
                  logger.info("[kafka_isolation] kafka isolation switch is off");
                  return;
                }
                try {
                  // With three placeholders and three arguments, SLF4J formats the throwable into
                  // the `err` slot as text rather than printing a stack trace.
                  Object throwable = advice.getThrowable();
                  logger.info(
                      "[kafka_isolation] send error topic:{} cluster:{}: err:{}",
                      resolveTopic(advice.getParameterArray()[0]),
                      ClusterConfigHolder.resolveClusterName(),
                      throwable);
                } catch (Exception e) {
                  logger.error("[kafka_isolation] msg:{}", e.getMessage(), e);
                  // Only a failure of this logging block is rethrown; the send error itself is
                  // never caught here.
                  throw e;
                }
              }
            });
  }

  private void addEnvTag(Advice advice) throws Throwable {
    String cluster = ClusterConfigHolder.resolveClusterName();
    // Set before the `try` so the catch block can still log a topic value when reading the record
    // fails.
    Object topic = "";
    try {
      Object producerRecord = advice.getParameterArray()[0];
      topic = resolveTopic(producerRecord);
      // Resolved here only for the log lines; the header path resolves the tag again on its own.
      String env = EnvConfigHolder.resolveEnvTag();
      // Older clients have no record headers, so the env tag goes into the key instead
      if (KafkaHeaderSupport.isHeaderSupport()) {
        logger.info(
            "[kafka_isolation] add env to header topic:{} env:{} cluster:{}", topic, env, cluster);
        addEnvTagToHeader(producerRecord);
      } else {
        logger.info(
            "[kafka_isolation] add env to key topic:{} env:{} cluster:{}", topic, env, cluster);
        addEnvTagToKey(advice, topic);
      }
      logger.info("[kafka_isolation] cluster:{} producerRecord:{}", cluster, producerRecord);
    } catch (Exception e) {
      logger.error(
          "[kafka_isolation] topic:{}, cluster:{} error:{}", topic, cluster, e.getMessage(), e);
      throw e;
    }
  }

  private void addEnvTagToHeader(Object producerRecord)
      throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException,
          InvocationTargetException {
    // `getDeclaredField` searches only the record's own class, so a subclass that does not
    // redeclare `headers` raises `NoSuchFieldException`, which `addEnvTag` logs and rethrows.
    Field headersField = producerRecord.getClass().getDeclaredField("headers");
    headersField.setAccessible(true);
    Object headersValue = headersField.get(producerRecord);
    Method addMethod = headersValue.getClass().getDeclaredMethod("add", String.class, byte[].class);
    addMethod.setAccessible(true);
    String env = EnvConfigHolder.resolveEnvTag();
    // This appends to the record's existing headers object in place, with the tag encoded by
    // `getBytes()` in the platform default charset.
    addMethod.invoke(headersValue, "isolation.env", env.getBytes());
  }

  private void addEnvTagToKey(Advice advice, Object topic)
      throws NoSuchFieldException, IllegalAccessException, UnsupportedEncodingException {
    // The method returns early and leaves the record untouched when no serializer name is found or
    // the generator yields no key.
    String serializerName = MessageResolver.resolveKeySerializer(advice, topic);
    if (serializerName == null) {
      return;
    }
    Object key = KeyGenerator.initKey(serializerName);
    if (key == null) {
      return;
    }
    Object producerRecord = advice.getParameterArray()[0];
    Field keyField = producerRecord.getClass().getDeclaredField("key");
    keyField.setAccessible(true);
    // Any key the caller set is overwritten, so the record goes out with the generated key.
    keyField.set(producerRecord, key);
  }

  private Object resolveTopic(Object producerRecord)
      throws NoSuchFieldException, IllegalAccessException {
    // Both advices share this lookup; it returns the raw field value without casting it to
    // `String`.
    Field topicField = producerRecord.getClass().getDeclaredField("topic");
    topicField.setAccessible(true);
    return topicField.get(producerRecord);
  }
}
