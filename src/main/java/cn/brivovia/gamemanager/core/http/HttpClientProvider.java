/*
 * Builds the shared client lazily on the first call and returns the same instance afterwards.
 * getClient is synchronized, so two threads calling it together cannot build two connection pools.
 */
package cn.brivovia.gamemanager.core.http;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one shared Apache HttpClient of the client.
 */
public class HttpClientProvider {

    private static HttpClient client;

    public static synchronized HttpClient getClient() {
        if (client == null) {
            // Only the plain http scheme is registered, so this client has no socket factory for
            // https requests.
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
            // The pool allows at most 20 connections in total and 10 to any one host. An eleventh
            // parallel request to the same host waits for a free connection.
            cm.setMaxTotal(20);
            cm.setDefaultMaxPerRoute(10);
            // A request fails with a timeout after 15 s spent connecting or after 30 s without
            // data on the socket.
            RequestConfig config = RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(30000).build();
            client = HttpClientBuilder.create().setConnectionManager(cm).setDefaultRequestConfig(config).build();
        }
        return client;
    }
}
