package com.ixroza.jaxrs.httpclient;

import com.ixroza.jaxrs.client.JAXRSClient;
import com.ixroza.jaxrs.deploy.ApplicationInfo;
import com.ixroza.jaxrs.deploy.ClientDeployer;
import com.ixroza.lang.CompositeClassLoader;

import java.lang.reflect.Proxy;

import org.apache.http.client.HttpClient;

/**
 * {@link ClientDeployer} that uses Http Client to send requests.
 * 
 *
 */
public class HttpClientDeployer implements ClientDeployer {
    private HttpClient client;

    /**
     * Create a new {@link HttpClientDeployer} instance.
     */
	public HttpClientDeployer() {
	}

	@Override
	public Object deploy(Class<?> clazz, ApplicationInfo application) throws Exception {
		// The proxy must see both this module's classes (ClientInvocationHandler, JAXRSClient) and
		// the caller's interface, so both loaders are combined; either alone may fail to resolve
		// the other side.
		ClassLoader loader = new CompositeClassLoader(new ClassLoader[] {getClass().getClassLoader(), clazz.getClassLoader()});
    	// The client is read now, so setClient must be called before deploy; later calls do not
    	// affect proxies already made.
    	return Proxy.newProxyInstance(loader, new Class<?>[]{clazz, JAXRSClient.class}, 
    								  new ClientInvocationHandler(client, application));
	}

    /**
     * Set the client to use.
     * 
     * @param client The client to use.
     */
    public void setClient(HttpClient client) {
        this.client = client;
    }

	/**
	 * Nothing is held per application, so there is nothing to release.
	 */
	@Override
	public void undeploy(ApplicationInfo application) throws Exception {
	}
}
