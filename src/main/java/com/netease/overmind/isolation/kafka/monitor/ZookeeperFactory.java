/*
 * Builds a ZooKeeper client for the servers named in the system property overmind.isolation.zk and
 * returns it only once the session is connected. It returns null when the property is unset or
 * empty, when no connection comes within the timeout, or when construction throws, so callers must
 * check for null.
 */
package com.netease.overmind.isolation.kafka.monitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperFactory {

  private static final Logger logger = LoggerFactory.getLogger(ZookeeperFactory.class);

  private static final String SERVER = System.getProperty("overmind.isolation.zk");

  /**
   * Milliseconds, used both as the session timeout and as the connect wait: 20000 ms gives up
   * after 20 seconds.
   */
  private static final int TIMEOUT = 20000;

  public static ZooKeeper instance() {
    if (SERVER == null || SERVER.isEmpty()) {
      logger.error("[kafka_isolation] zookeeper server is empty");
      return null;
    }
    logger.info("[kafka_isolation] zookeeper server is:{}", SERVER);
    final CountDownLatch zkConnectionCountDown = new CountDownLatch(1);
    try {
      ZooKeeper zk =
          new ZooKeeper(
              SERVER,
              TIMEOUT,
              new Watcher() {
                @Override
                public void process(WatchedEvent event) {
                  // This default watcher lives as long as the client; later SyncConnected events
                  // after a reconnect count down again, which has no further effect.
                  if (Event.KeeperState.SyncConnected == event.getState()) {
                    zkConnectionCountDown.countDown();
                  }
                }
              });
      // Block until the session is connected, or give up after the timeout
      if (!zkConnectionCountDown.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
        // Closes the unconnected client so it stops trying to connect in the background.
        zk.close();
        return null;
      }
      return zk;
    } catch (Exception e) {
      logger.error("[kafka_isolation] 初始化ZK客户端异常 msg:{}", e.getMessage(), e);
    }
    return null;
  }
}
