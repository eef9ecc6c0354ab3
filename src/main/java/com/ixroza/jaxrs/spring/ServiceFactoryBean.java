/*
 * Deploys a server-side JAX-RS application through an ApplicationDeployer service found in the
 * OSGi service registry, and exposes whatever the deployer returns as the bean. The application
 * element parser supplies the properties, and Spring then calls init. init wraps classes,
 * singletons and providers in an application info together with the base path, the bundle and the
 * optional context path and soap path, then waits for a deployer and deploys. The tracker opened
 * by the first lookup is shared with destroy, which undeploys the stored application and closes
 * it.
 */
package com.ixroza.jaxrs.spring;

import com.ixroza.jaxrs.application.WinkApplication;
import com.ixroza.jaxrs.deploy.ApplicationConstants;
import com.ixroza.jaxrs.deploy.ApplicationDeployer;
import com.ixroza.jaxrs.deploy.ApplicationInfo;
import com.ixroza.jaxrs.deploy.impl.SimpleApplicationInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

public class ServiceFactoryBean implements FactoryBean<Object>, BundleContextAware, DisposableBean {

    private BundleContext ctx;
    private ServiceTracker tracker;
    /**
     * Boxed so that null leaves the managed clause out of the deployer filter.
     */
    private Boolean managed;
    
    
    private String providers;
    private String path;
     
    private String contextPath ;
    private String soapPath;
    
    /**
     * Both setSingletons and setTarget add to this set, so a ref bean and a singletons element end
     * up side by side whichever setter runs first.
     */
    private Set<Object> singletons = new HashSet<>();
    private Set<Class<?>> classes = new HashSet<>();
    
    private Object result;
    private ApplicationInfo application ;
    
    
    /**
     * Builds the filter once, for example
     * "(&(objectClass=com.ixroza.jaxrs.deploy.ApplicationDeployer)(managed=false))" when managed
     * is false. waitForService(0) then blocks without a timeout until a matching deployer appears.
     */
    protected ApplicationDeployer getDeployer() throws InvalidSyntaxException, InterruptedException {
        if(tracker == null){
            StringBuilder builder = new StringBuilder("(&");
            builder.append("(").append("objectClass").append("=")
                .append(ApplicationDeployer.class.getName()).append(")");
            if(managed != null){
                builder.append("(managed=").append(managed).append(")");
            }
            builder.append(")");
            Filter filter = FrameworkUtil.createFilter(builder.toString());
            tracker = new ServiceTracker(ctx, filter, null);
            tracker.open();
        }
        return (ApplicationDeployer)tracker.waitForService(0);
     }
    
    /* (non-Javadoc)
     * @see org.springframework.beans.factory.FactoryBean#getObject()
     */
    @Override
    public Object getObject() throws Exception {
        return result;
    }
    
    public void init() throws Exception {
        SimpleApplicationInfo info = new SimpleApplicationInfo();
        info.setApplication( new WinkApplication(this.classes, this.singletons, this.providers));
        info.setBasePath(path);
        info.setBundle(ctx.getBundle());
        
        // A properties map is always attached, and it stays empty when no soap path was
        // configured.
        Map<String, String> props = new HashMap<>();
        info.setProperties(props );
        
        // The soap path is passed only as an entry under JSR_181_PATH, not through a dedicated
        // setter.
        if (soapPath != null) {
            props.put(ApplicationConstants.JSR_181_PATH, soapPath); 
        }
        // The context path is set only when given, so otherwise the info keeps its own default.
        if (contextPath != null) {
            info.setContextPath(contextPath);
        }
        
        ApplicationDeployer deployer = getDeployer();
        try {
            result = deployer.deploy(info);
        } catch (Exception e) {
            // Spring destroys no bean whose init failed, so the tracker is closed here.
            tracker.close();
            tracker = null;
            throw e;
        }
        // Assigned only after deploy succeeds, so destroy never undeploys an application that
        // failed to deploy.
        application = info;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.FactoryBean#getObjectType()
     */
    @Override
    public Class<?> getObjectType() {
        // The deployer's result type is not known in advance, so Spring can only treat this bean
        // as Object when it matches by type.
        return Object.class;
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
     * Once this is set, the filter demands a matching managed property, and the primitive
     * parameter means it cannot be reset to null.
     */
    public void setManaged(boolean managed) {
        this.managed = managed;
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
    
    public void setContextPath(String context){
    	this.contextPath = context;
    }

    public void setSoapPath(String soapPath){
        this.soapPath = soapPath;
    }

    /**
     * The bean named by the element's ref attribute, served among the singletons.
     */
    public void setTarget(Object target){
        // Adds the target instead of replacing the set, so singletons from a singletons element
        // are kept.
        this.singletons.add(target);
    }
    @Override
    public void destroy() throws Exception {
        // A null tracker means the lookup never ran or deploy failed and the tracker was already
        // closed.
        if(tracker != null){
            // Waits at most 2000 ms for the deployer. If none is present, undeploy is skipped but
            // the tracker is still closed.
            ApplicationDeployer deployer = (ApplicationDeployer)tracker.waitForService(2000);
            if(deployer!=null){
                deployer.undeploy(this.application);
            }
            tracker.close();
        }
    }

}
