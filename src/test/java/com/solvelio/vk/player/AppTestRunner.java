/*
 * Runs each test class under Robolectric with the default sandbox class-loading setup, changed
 * only so that no org.apache.http class is loaded inside the sandbox. For each test method,
 * createClassLoaderConfig copies the default configuration and adds a package exclusion and class
 * exclusions, so those classes come from the test classpath instead.
 */
package com.solvelio.vk.player;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all carries a few classes of org.apache.http that win over httpclient/httpcore 4.5 in the
 * sandbox; this runner leaves the whole package to httpclient/httpcore.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * Full class names that are excluded one by one, on top of the package prefix exclusion below.
     */
    private static final String[] ANDROID_HTTP_CLASSES = {
            "org.apache.http.conn.ConnectTimeoutException",
            "org.apache.http.conn.scheme.HostNameResolver",
            "org.apache.http.conn.scheme.LayeredSocketFactory",
            "org.apache.http.conn.scheme.SocketFactory",
            "org.apache.http.conn.ssl.AbstractVerifier",
            "org.apache.http.conn.ssl.AllowAllHostnameVerifier",
            "org.apache.http.conn.ssl.AndroidDistinguishedNameParser",
            "org.apache.http.conn.ssl.BrowserCompatHostnameVerifier",
            "org.apache.http.conn.ssl.SSLSocketFactory",
            "org.apache.http.conn.ssl.StrictHostnameVerifier",
            "org.apache.http.conn.ssl.X509HostnameVerifier",
            "org.apache.http.params.CoreConnectionPNames",
            "org.apache.http.params.HttpConnectionParams",
            "org.apache.http.params.HttpParams"};

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the superclass's configuration, so Robolectric's own exclusions and
        // instrumentation rules stay in force and this method only adds to them.
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        // The trailing dot makes this a prefix match, so it covers subpackages such as
        // org.apache.http.conn.ssl as well.
        builder.doNotAcquirePackage("org.apache.http.");
        for (String name : ANDROID_HTTP_CLASSES) {
            builder.doNotAcquireClass(name);
        }
        return builder.build();
    }
}
