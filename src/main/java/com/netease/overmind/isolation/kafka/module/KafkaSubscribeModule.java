/*
 * Watches `subscribe` on `KafkaConsumer` and its subclasses. While the Kafka switch is on, it
 * passes every topic named in the subscription to `KafkaConsumerZkMonitor.monitor` before the call
 * proceeds. Only a `Collection` first argument is handled; any other argument type is ignored.
 */
package com.netease.overmind.isolation.kafka.module;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;
import com.netease.overmind.isolation.kafka.monitor.KafkaConsumerZkMonitor;

import java.util.Collection;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "KafkaSubscribeModule", version = "0.0.1", author = "isolation-dev@mail.example")
public class KafkaSubscribeModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {

  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  @Resource private ModuleEventWatcher moduleEventWatcher;

  @Override
  public void loadCompleted() {
    new EventWatchBuilder(moduleEventWatcher)
        .onClass("org.apache.kafka.clients.consumer.KafkaConsumer")
        .includeSubClasses()
        .onBehavior("subscribe")
        .onWatch(
            new AdviceListener() {
              @Override
              protected void before(Advice advice) throws Throwable {
                if (!GlobalSwitchConfig.isKafkaEnabled()) {
                  logger.info("[kafka_isolation] kafka isolation switch is off");
                  return;
                }
                // For the collection overloads of `subscribe`, the topic list is the first
                // argument; a non-collection first argument skips the block below.
                Object object = advice.getParameterArray()[0];
                if (object instanceof Collection) {
                  // The cast is unchecked, so a non-String element surfaces only as a
                  // `ClassCastException` inside the loop.
                  @SuppressWarnings("unchecked")
                  Collection<String> topics = (Collection<String>) object;
                  logger.info("[kafka_isolation] topic to be monitored by zk:{}", topics);
                  // `monitor` is called once per element: an empty collection registers nothing,
                  // and a duplicated topic is passed twice.
                  for (String topic : topics) {
                    KafkaConsumerZkMonitor.monitor(topic);
                  }
                }
              }
            });
  }
}
