/*
 * Builds a client proxy for a target interface through a ClientDeployer service that it finds in
 * the OSGi service registry, and exposes that proxy as the bean. Spring injects the properties and
 * the bundle context first, then calls init. init wraps the collected classes, singletons,
 * providers and base path in an application info, waits for a deployer and stores the proxy that
 * getObject returns. The tracker opened by the first lookup is shared by init and destroy, and
 * destroy uses it to undeploy the stored application.
 */
package com.ixroza.jaxrs.spring;

import com.ixroza.jaxrs.application.WinkApplication;
import com.ixroza.jaxrs.deploy.ApplicationInfo;
import com.ixroza.jaxrs.deploy.ClientDeployer;
import com.ixroza.jaxrs.deploy.impl.SimpleApplicationInfo;
import com.ixroza.jaxrs.ext.RuntimeDelegateImpl;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ext.RuntimeDelegate;

import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

public class ClientFactoryBean implements FactoryBean<Object>, BundleContextAware, DisposableBean {

    private BundleContext ctx;
    private ServiceTracker tracker;
    /**
     * Boxed so that null means no managed setting was given, in which case the service filter
     * leaves out the managed clause.
     */
    private Boolean managed;
    
    private Class<?> targetClass;
    private String providers;
    private String path;
     
    /**
     * The setters add to these sets instead of replacing them, so repeated injection accumulates.
     * Without child elements the application gets empty sets, not null.
     */
    private Set<Object> singletons = new HashSet<>();
    private Set<Class<?>> classes = new HashSet<>();
    
    private Object result;
    private ApplicationInfo application ;
    
    // install this module's JAX-RS runtime delegate
    static {
        RuntimeDelegate.setInstance(new RuntimeDelegateImpl());
    }
    
    /**
     * Builds the filter only once and reuses the open tracker after that. For example, managed
     * true gives "(&(objectClass=com.ixroza.jaxrs.deploy.ClientDeployer)(managed=true))", and
     * unset managed gives "(&(objectClass=com.ixroza.jaxrs.deploy.ClientDeployer))".
     * waitForService(0) blocks with no timeout until a matching service is registered.
     */
    protected ClientDeployer getDeployer() throws InvalidSyntaxException, InterruptedException {
        if(tracker == null){
            StringBuilder builder = new StringBuilder("(&");
            builder.append("(").append("objectClass").append("=")
                .append(ClientDeployer.class.getName()).append(")");
            if(managed != null){
                builder.append("(managed=").append(managed).append(")");
            }
            builder.append(")");
            Filter filter = FrameworkUtil.createFilter(builder.toString());
            tracker = new ServiceTracker(ctx, filter, null);
            tracker.open();
        }
        return (ClientDeployer)tracker.waitForService(0);
     }
    
    /* (non-Javadoc)
     * @see org.springframework.beans.factory.FactoryBean#getObject()
     */
    @Override
    public Object getObject() throws Exception {
        return result;
    }
    
    /**
     * Spring runs this as the init method that the client parser sets, after all properties are
     * injected. ctx.getBundle() needs setBundleContext to have run first, and the call blocks in
     * getDeployer until a deployer is available.
     */
    public void init() throws Exception {
        SimpleApplicationInfo info = new SimpleApplicationInfo();
        info.setApplication( new WinkApplication(this.classes, this.singletons, this.providers));
        info.setBasePath(path);
        info.setBundle(ctx.getBundle());
        
        ClientDeployer deployer = getDeployer();
        try {
            result = deployer.deploy(targetClass, info); // create proxy
        } catch (Exception e) {
            // Spring destroys no bean whose init failed, so the tracker is closed here.
            tracker.close();
            tracker = null;
            throw e;
        }
        // Assigned only after a successful deploy, so destroy undeploys only an application that
        // was actually deployed.
        application = info;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.FactoryBean#getObjectType()
     */
    @Override
    public Class<?> getObjectType() {
        // Lets Spring type the bean before getObject is called. It is null if the interface
        // attribute was absent.
        return targetClass;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.FactoryBean#isSingleton()
     */
    @Override
    public boolean isSingleton() {
        return true;
    }

    /* (non-Javadoc)
     * @see org.eclipse.gemini.blueprint.context.BundleContextAware#setBundleContext(org.osgi.framework.BundleContext)
     */
    @Override
    public void setBundleContext(BundleContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Once this is called, the filter demands a matching managed service property. The primitive
     * parameter means the value cannot go back to null.
     */
    public void setManaged(boolean managed) {
        this.managed = managed;
    }
    
    public void setTargetClass(Class<?> targetClass){
        this.targetClass = targetClass;
    }


    public void setSingletons(Set<Object> singletons) {
        this.singletons.addAll(singletons);
    }
    
    public void setClasses(Set<Class<?>> classes){
        this.classes.addAll(classes);
    }

    public void setProviders(String providers) {
        this.providers = providers;
    }
    
    public void setBasePath(String path){
        this.path = path;
    }
    
    @Override
    public void destroy() throws Exception {
        // The tracker is null if init never reached the lookup or if deploy failed, and in both
        // cases there is nothing to undeploy.
        if(tracker != null){
            // Waits at most 2000 ms. If no deployer is present by then, undeploy is skipped but
            // the tracker is still closed.
            ClientDeployer deployer = (ClientDeployer)tracker.waitForService(2000);
            if(deployer!=null){
                deployer.undeploy(this.application);
            }
            tracker.close();
        }
    }
}
