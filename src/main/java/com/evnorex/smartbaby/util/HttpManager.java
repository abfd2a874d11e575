/*
 * Creates, on first use, one shared HttpClient with a pooled connection manager for http only, and
 * runs every request through it. The responses it returns already hold their bodies in memory.
 */
package com.evnorex.smartbaby.util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.io.IOException;

/**
 * 共用的HTTP客户端（Apache HttpClient 4.5）。
 * <p>
 * 客户端按JVM的系统属性建立（useSystemProperties，路由用系统的ProxySelector），所以遵从
 * http.proxyHost / http.proxyPort 等代理设置。服务器地址都是http，连接池只登记http：
 * 默认的https登记会加载SSLConnectionSocketFactory，而android-all里有同名的旧版
 * org.apache.http.conn.ssl 类，二者不兼容（NoSuchFieldError: INSTANCE）。
 */
public class HttpManager {

	private static CloseableHttpClient httpClient;

	/**
	 * synchronized makes the client be created only once, so every thread shares one client and
	 * one connection pool.
	 */
	private static synchronized CloseableHttpClient getHttpClient() {
		if (httpClient == null) {
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.build();
			httpClient = HttpClientBuilder.create()
					.useSystemProperties()
					.setConnectionManager(new PoolingHttpClientConnectionManager(registry))
					.build();
		}
		return httpClient;
	}

	/**
	 * 执行请求。响应内容已读入内存、连接已归还连接池，调用方读不读、关不关内容流都可以。
	 */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		CloseableHttpResponse response = getHttpClient().execute(request);
		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// The body must be buffered before the close below, because closing releases the
				// connection and would otherwise leave the entity's stream unreadable.
				response.setEntity(new BufferedHttpEntity(entity));
			}
		} finally {
			// Closing here, even after an exception, returns the connection to the pool, so a
			// caller that never reads the body leaks nothing.
			response.close();
		}
		return response;
	}
}
