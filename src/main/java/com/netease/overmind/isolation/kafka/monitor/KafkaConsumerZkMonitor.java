/*
 * Registers this application as an ephemeral child node under a per-topic ZooKeeper path, and
 * keeps a watch on that path's children. On start and on each change, it passes the current set of
 * child names to ConsumerClientRegistry. monitor calls register before initWatcher, so when
 * registration succeeds the first listing already holds this instance's own node. Both share one
 * static ZooKeeper client. When a session expires or a children read fails, resetZk takes a new
 * client from ZookeeperFactory and monitor runs again to rebuild the node and the watch. Failures
 * are logged, not thrown.
 */
package com.netease.overmind.isolation.kafka.monitor;

import com.netease.overmind.isolation.constant.KafkaConstant;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;
import com.netease.overmind.isolation.kafka.registry.ConsumerClientRegistry;

import java.util.HashSet;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerZkMonitor {

  private static final Logger logger = LoggerFactory.getLogger(KafkaConsumerZkMonitor.class);

  /**
   * Root node; each topic gets a persistent node under it, whose children are named app@envtag.
   */
  private static final String ZK_PATH = "/overmind";

  /**
   * Built at class load and replaced by resetZk; it is null when the factory could not connect,
   * which monitor checks before any use.
   */
  private static ZooKeeper ZK = ZookeeperFactory.instance();

  public static void monitor(String topic) {
    if (ZK == null) {
      logger.error("ZK server is empty, no consumer monitor registered");
      return;
    }
    register(topic);
    initWatcher(topic);
  }

  public static void initWatcher(final String topic) {
    try {
      ensurePathExistence(topic);
      // ZooKeeper watches fire once, so the watcher re-registers itself on every read
      Watcher watcher =
          new Watcher() {
            @Override
            public void process(WatchedEvent event) {
              // an expired session has lost its watches and nodes: register and watch again on a new client
              if (event.getState() == Event.KeeperState.Expired) {
                resetZk();
                monitor(topic);
                return;
              }
              if (event.getType() == Event.EventType.NodeChildrenChanged) {
                try {
                  // Passing this as the watcher re-arms the one-shot watch on the same read that
                  // fetches the new children.
                  List<String> children = ZK.getChildren(ZK_PATH + "/" + topic, this);
                  ConsumerClientRegistry.refresh(topic, new HashSet<>(children));
                  logger.info("[kafka_isolation] topic:{} children:{}", topic, children);
                } catch (Exception e) {
                  logger.error(
                      "[kafka_isolation]: fail to get children of topic: {}", topic, e);
                  try {
                    // A failed read may mean a dead client, so reconnect and rebuild both the node
                    // and the watch.
                    resetZk();
                    monitor(topic);
                  } catch (Exception ex) {
                    logger.error(
                        "[kafka_isolation]: fail to get children of topic: {}", topic, ex);
                  }
                }
              }
            }
          };
      // The initial read arms the watcher; without it no NodeChildrenChanged event would ever
      // arrive.
      List<String> children = ZK.getChildren(ZK_PATH + "/" + topic, watcher);
      ConsumerClientRegistry.refresh(topic, new HashSet<>(children));
      logger.info("[kafka_isolation] init children of topic {} are:{}", topic, children);
    } catch (Exception e) {
      logger.error("[kafka_isolation] fail to create path for topic: {}", topic, e);
    }
  }

  public static void register(String topic) {
    try {
      ensurePathExistence(topic);
      // For topic "orders" this gives "/overmind/orders/" + APPNAME + "@" + ENV_TAG.
      String childPath = ZK_PATH + "/" + topic + "/" + KafkaConstant.APPNAME + "@" + EnvConfigHolder.ENV_TAG;
      // The exists check skips creation when the node is already there in this session. Because
      // the node is ephemeral, ZooKeeper removes it when the session ends, and watchers of the
      // topic then see this instance leave.
      if (ZK.exists(childPath, false) == null) {
        ZK.create(
            childPath,
            EnvConfigHolder.ENV_TAG.getBytes(),
            ZooDefs.Ids.OPEN_ACL_UNSAFE,
            CreateMode.EPHEMERAL);
      }
    } catch (Exception e) {
      logger.error("[kafka_isolation]: fail to create sub path for topics: {}", topic, e);
    }
  }

  /**
   * Creates the root before the topic node, because ZooKeeper refuses to create a node whose
   * parent is missing.
   */
  private static void ensurePathExistence(String topic) throws KeeperException, InterruptedException {
    if (ZK.exists(ZK_PATH, false) == null) {
      ZK.create(
          ZK_PATH,
          topic.getBytes(),
          ZooDefs.Ids.OPEN_ACL_UNSAFE,
          CreateMode.PERSISTENT);
    }
    if (ZK.exists(ZK_PATH + "/" + topic, false) == null) {
      ZK.create(
          ZK_PATH + "/" + topic,
          topic.getBytes(),
          ZooDefs.Ids.OPEN_ACL_UNSAFE,
          CreateMode.PERSISTENT);
    }
  }

  private static void resetZk() {
    // every watcher of an expired client sees the expiry: the first one replaces the client
    if (ZK == null || ZK.getState() != ZooKeeper.States.CONNECTED) {
      ZK = ZookeeperFactory.instance();
    }
  }
}
