/*
 * Unit tests of DomainConfig's system-property switches and of YiDunDomainConvertor. Each test
 * sets properties and the thread's env, and the @After method removes them again. This way no
 * setting carries over to the next test.
 */
package com.netease.overmind.isolation.custom;

import com.netease.overmind.isolation.isolation.IsolationContext;
import com.netease.overmind.isolation.isolation.IsolationEnv;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DomainRulesTest {

    /**
     * Clears every property the tests set and the thread's isolation env, so DomainConfig sees
     * nothing left over.
     */
    @After
    public void clear() {
        System.clearProperty("overmind.isolation.domain.interceptor");
        System.clearProperty("overmind.isolation.isStableEnv");
        System.clearProperty("overmind.isolation.domain.suffix.list");
        System.clearProperty("overmind.isolation.domain.ignore.list");
        IsolationContext.cleanupThread();
    }

    @Test
    public void interceptorIsOffWhenUnsetAndInTheStableEnv() {
        // With the property unset, the interceptor is off.
        assertFalse(DomainConfig.isDomainInterceptorNeeded());
        System.setProperty("overmind.isolation.domain.interceptor", "true");
        assertTrue(DomainConfig.isDomainInterceptorNeeded());
        System.setProperty("overmind.isolation.isStableEnv", "true");
        // The stable-env flag turns the interceptor off even when its own property is true.
        assertFalse(DomainConfig.isDomainInterceptorNeeded());
    }

    @Test
    public void suffixListMatchesByContainsAndIgnoreListByPrefix() {
        // Without a suffix list no domain matches.
        assertFalse(DomainConfig.isDomainMatched("api.svc.test"));
        System.setProperty("overmind.isolation.domain.suffix.list", ".other,.svc.test");
        // ".svc.test" occurs inside "api.svc.test.cn", which is enough to match; the domain need
        // not end with it.
        assertTrue(DomainConfig.isDomainMatched("api.svc.test.cn"));
        assertFalse(DomainConfig.isDomainMatched("api.svc.prod"));

        System.setProperty("overmind.isolation.domain.ignore.list", "skip,auth");
        assertTrue(DomainConfig.isDomainIgnore("auth.svc.test"));
        // "api.skip.svc.test" contains "skip" but does not start with it, so it is not ignored.
        assertFalse(DomainConfig.isDomainIgnore("api.skip.svc.test"));
    }

    @Test
    public void convertorLeavesAFirstLabelThatAlreadyHoldsTheEnv() {
        IsolationContext.addEnv(new IsolationEnv("dev1"));
        // The first label already ends in "-dev1", so the convertor does not add the env a second
        // time.
        assertEquals("api-dev1.svc.test", YiDunDomainConvertor.convert("api-dev1.svc.test"));
    }
}
