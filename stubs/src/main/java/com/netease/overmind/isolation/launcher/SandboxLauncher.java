/*
 * Stand-in for JVM-Sandbox's -javaagent launcher (sandbox-agent), which no registry serves.
 * It starts the real sandbox-core 1.4.0 the way the agent does: sandbox-spy goes on the boot class path,
 * the core and its run-time jars (target/lib) get a child-first loader of their own, and the core's
 * server is bound with the agent argument (k=v;k=v, such as user_module and unsafe.enable) as its settings.
 */
package com.netease.overmind.isolation.launcher;

import com.alibaba.jvm.sandbox.api.annotation.Stealth;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

public class SandboxLauncher {

    public static void premain(String args, Instrumentation inst) throws Exception {
        File home = new File(SandboxLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParentFile();
        for (File spy : jars(new File(home, "spy"))) {
            inst.appendToBootstrapClassLoaderSearch(new JarFile(spy));
        }
        List<URL> urls = new ArrayList<>();
        for (File jar : jars(new File(home, "lib"))) {
            urls.add(jar.toURI().toURL());
        }
        ClassLoader loader = new SandboxClassLoader(urls.toArray(new URL[0]));

        String feature = "namespace=default;mode=agent;server.ip=127.0.0.1;server.port=0;sandbox_home=" + home
                + ";provider=" + new File(home, "provider") + ";cfg=" + new File(home.getParentFile(), "cfg")
                + ";" + (args == null ? "" : args);
        Class<?> configureClass = loader.loadClass("com.alibaba.jvm.sandbox.core.CoreConfigure");
        Object configure = configureClass.getMethod("toConfigure", String.class, String.class)
                .invoke(null, feature, null);
        Class<?> serverClass = loader.loadClass("com.alibaba.jvm.sandbox.core.server.ProxyCoreServer");
        Object server = serverClass.getMethod("getInstance").invoke(null);
        serverClass.getMethod("bind", configureClass, Instrumentation.class).invoke(server, configure, inst);
    }

    private static File[] jars(File dir) {
        File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars == null) {
            throw new IllegalStateException("no jars in " + dir + ": build stubs/ first");
        }
        return jars;
    }

    /**
     * Child-first over the platform loader; the core leaves classes of a @Stealth loader alone.
     */
    @Stealth
    static class SandboxClassLoader extends URLClassLoader {

        SandboxClassLoader(URL[] urls) {
            super(urls, ClassLoader.getSystemClassLoader().getParent());
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // the core must see the very annotation class this loader carries
            if (name.equals(Stealth.class.getName())) {
                return Stealth.class;
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try {
                        loaded = findClass(name);
                    } catch (ClassNotFoundException e) {
                        loaded = super.loadClass(name, false);
                    }
                }
                if (resolve) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }
    }
}
