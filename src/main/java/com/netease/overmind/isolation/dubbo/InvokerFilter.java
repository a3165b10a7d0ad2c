/*
 * Narrows a list of Dubbo invokers to those whose URL text carries an environment marker. filter
 * first tries the current tag from EnvConfigHolder, then falls back to the stable tag. If neither
 * matches, it returns the input list as is, so an empty input comes back empty.
 */
package com.netease.overmind.isolation.dubbo;

import com.netease.overmind.isolation.constant.DubboConstant;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokerFilter {

    private static final Logger logger = LoggerFactory.getLogger(InvokerFilter.class);

    public static List<Object> filter(List<Object> invokers) throws Exception {
        List<Object> targetInvokers = filterByEnv(invokers, DubboConstant.ENV_DUBBO_URL_PATH + EnvConfigHolder.resolveEnvTag());
        if (!targetInvokers.isEmpty()) {
            return targetInvokers;
        }

        targetInvokers = filterByEnv(invokers, DubboConstant.ENV_DUBBO_URL_PATH + "stable");
        if (!targetInvokers.isEmpty()) {
            return targetInvokers;
        }

        return invokers;
    }

    /**
     * getUrl is looked up as a public method by reflection, so this works for invokers from either
     * namespace, and any reflection failure propagates to the caller.
     */
    private static List<Object> filterByEnv(List<Object> invokers, String envTag) throws Exception {
        List<Object> targetInvokers = new ArrayList<>();

        for (Object invoker : invokers) {
            Method method = invoker.getClass().getMethod("getUrl");
            method.setAccessible(true);
            Object url = method.invoke(invoker);

            if (url == null) {
                continue;
            }

            // Appending & to both the URL and the marker means the marker must end at a & or at
            // the end of the URL. With tag dev, a URL carrying the prefix followed by dev2 is
            // filtered out.
            if ((url.toString() + "&").contains(envTag + "&")) {
                logger.info("[dubbo_isolation] target invoker found envTag:{}, invoker:{}", envTag, url);
                targetInvokers.add(invoker);
            } else {
                logger.info("[dubbo_isolation] invoker filter out envTag:{}, invoker:{}", envTag, url);
            }
        }

        return targetInvokers;
    }
}
