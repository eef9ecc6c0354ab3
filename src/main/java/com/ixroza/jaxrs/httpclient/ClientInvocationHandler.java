/*
 * Turns calls on a proxied JAX-RS resource interface into Apache HttpClient requests and maps the
 * responses back to the interface's return types. Per-thread state lives in a CallingContext held
 * by a static ThreadLocal: the JAXRSClient methods (startRequest, setLocation, request headers,
 * attachments and properties) fill it, invoke reads it and records response status, headers and
 * attachments in it, and endRequest or clear drops it. invoke picks the HTTP verb from the
 * method's annotation and runs one cached ParameterProcessor per argument to place it into a
 * header, path, query, form or body. It then builds the URI from the location and the
 * application's base path and sends the request. Bodies are written and responses read through
 * message body providers registered from the application's singletons.
 */
package com.ixroza.jaxrs.httpclient;

import com.digev.fw.exception.ErrorCode;
import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.ixroza.io.StreamDataSource;
import com.ixroza.jaxrs.client.JAXRSClient;
import com.ixroza.jaxrs.deploy.ApplicationInfo;
import com.ixroza.jaxrs.io.WriterDataHandler;
import com.ixroza.jaxrs.io.WriterDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.security.auth.Subject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.wink.client.internal.ClientRuntimeContext;
import org.apache.wink.common.RuntimeContext;
import org.apache.wink.common.internal.CaseInsensitiveMultivaluedMap;
import org.apache.wink.common.internal.MultivaluedMapImpl;
import org.apache.wink.common.internal.application.ApplicationValidator;
import org.apache.wink.common.internal.lifecycle.LifecycleManagersRegistry;
import org.apache.wink.common.internal.lifecycle.ScopeLifecycleManager;
import org.apache.wink.common.internal.providers.multipart.MultiPartParser;
import org.apache.wink.common.internal.registry.ProvidersRegistry;
import org.apache.wink.common.internal.registry.metadata.ProviderMetadataCollector;
import org.apache.wink.common.internal.runtime.RuntimeContextTLS;
import org.apache.wink.common.internal.uritemplate.UriTemplateProcessor;
import org.apache.wink.common.model.multipart.BufferedInMultiPart;
import org.apache.wink.common.model.multipart.InMultiPart;

public class ClientInvocationHandler implements InvocationHandler, JAXRSClient {

    private static final Log log = Log.getLog(ClientInvocationHandler.class);

    /**
     * Static, so every handler instance shares one context per thread; state set through one
     * proxy's JAXRSClient methods is also used by calls on another proxy in the same thread.
     */
    private static ThreadLocal<CallingContext> gContext = new ThreadLocal<CallingContext>();

    /**
     * 400: a response with this status or higher is turned into a WebApplicationException.
     */
    private static final int BASE_ERROR_CODE = Response.Status.BAD_REQUEST.getStatusCode();

    /**
     * The name parameter of a part's Content-Disposition header.
     */
    private static final Pattern DISPOSITION_NAME = Pattern.compile("(?:^|;)\\s*name=\"?([^\";]*)");

    /**
     * The client used to send the HTTP request to the server
     */
    private HttpClient client;

    /**
     * A handle back to the application
     */
    private ApplicationInfo application;

    /**
     * Used to manage all providers for the client
     */
    private ProvidersRegistry providers;

    /**
     * A map of parameter processors for specific method
     */
    private Map<Method, List<ParameterProcessor>> processors = new ConcurrentHashMap<Method, List<ParameterProcessor>>();

    /**
     * Providers are set up once here and are used for every call made through this handler.
     */
    public ClientInvocationHandler(HttpClient client, ApplicationInfo application) {
        this.client = client;
        this.application = application;

        initProviders(application.getApplication().getSingletons());
    }

    /**
     * Only singleton objects whose class carries provider metadata are registered; other
     * singletons are skipped, and the application's getClasses() is not read.
     */
    protected void initProviders(Set<Object> singletons) {
        LifecycleManagersRegistry registry = new LifecycleManagersRegistry();
        registry.addFactoryFactory(new ScopeLifecycleManager());
        providers = new ProvidersRegistry(registry, new ApplicationValidator());
        for (Object obj: singletons) {
            if (ProviderMetadataCollector.isProvider(obj.getClass())) {
                providers.addProvider(obj);
            }
        }
    }

    /**
     * Annotations are checked in the order POST, GET, PUT, DELETE, HEAD, OPTIONS, and the first
     * one found wins; null means the method has none of them, which invoke rejects.
     */
    protected HttpRequestBase getRequest(Method method) {
        POST post = method.getAnnotation(POST.class);
        if (post != null) {
            return new HttpPost();
        }
        GET get = method.getAnnotation(GET.class);
        if (get != null) {
            return new HttpGet();
        }
        PUT put = method.getAnnotation(PUT.class);
        if (put != null) {
            return new HttpPut();
        }
        DELETE del = method.getAnnotation(DELETE.class);
        if (del != null) {
            return new HttpDelete();
        }
        HEAD head = method.getAnnotation(HEAD.class);
        if (head != null) {
            return new HttpHead();
        }
        OPTIONS options = method.getAnnotation(OPTIONS.class);
        if (options != null) {
            return new HttpOptions();
        }
        return null;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // JAXRSClient's own methods act on this handler and the thread's context.
        if (method.getDeclaringClass() == JAXRSClient.class) {
            try {
                // The reflective wrapper is removed, so the caller sees the exception the
                // JAXRSClient method itself threw.
                return method.invoke(this, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        HttpRequestBase request = getRequest(method);
        if (request == null) {
            throw new IllegalArgumentException("The method [" + method.getName() + "] does not have any defined HTTP method");
        }
        // startRequest and setLocation must run first on this thread: a context created here has
        // no location, so getURI below throws.
        CallingContext context = gContext.get();
        if (context == null) {
            context = new CallingContext();
        }
        // Response attachments and headers, and path, query and form values, belong to one call.
        context.outAttachments = null;
        context.outHeaders = null;
        context.segments = null;
        context.query = null;
        context.form = null;
        // A method without parameters passes null args, so no processor runs; otherwise each
        // argument goes to the processor built for the parameter at the same position.
        if ((args != null) && (args.length > 0)) {
            List<ParameterProcessor> processors = getProcessors(method, args);
            if ((processors == null) || (processors.size() != args.length)) {
                throw new IllegalArgumentException(
                        "Argument count [" + args.length + "] for method [" + method + "] does not match part count [" +
                                (processors == null ? 0 : processors.size()) + "]");
            }
            int index = 0;
            for (ParameterProcessor processor: processors) {
                processor.process(args[index++],request, context);
            }
        }
        // Built only after all processors have run, since path and query processors fill the
        // segments and query maps that getURI reads.
        request.setURI(context.getURI(method));
        // Caller-set request headers are added after any @HeaderParam headers; addHeader appends,
        // so a name set both ways is sent twice.
        if (context.inHeaders != null) {
            for (String name: context.inHeaders.keySet()) {
                for (String value: context.inHeaders.get(name)) {
                    request.addHeader(name, value);
                }
            }
        }
        // With attachments the body is multipart; otherwise a body parameter set earlier takes
        // precedence, and form fields become the body only when no entity was set.
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if ((context.inAttachments != null) && !context.inAttachments.isEmpty()) {
                MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
                if (entity instanceof DataHandlerEntity) {
                    DataHandler handler = ((DataHandlerEntity) entity).getDataHandler();
                    multipart.addPart(handler.getName(), new DataHandlerBody(handler));
                }
                for (Map.Entry<String, DataHandler> attachment: context.inAttachments.entrySet()) {
                    multipart.addPart(attachment.getKey(), new DataHandlerBody(attachment.getValue()));
                }
                ((HttpEntityEnclosingRequest) request).setEntity(multipart.build());
            } else if (entity == null) {
                String form = context.getForm();
                if (form != null) {
                    request.setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED);
                    ((HttpEntityEnclosingRequest) request).setEntity(new StringEntity(form));
                }
            }
        }
        // The client's provider registry is installed as the thread's Wink runtime context for the
        // exchange and the reading of the result, and the earlier context is restored afterwards,
        // even on failure.
        RuntimeContext original = RuntimeContextTLS.getRuntimeContext();
        try {
            RuntimeContextTLS.setRuntimeContext(new ClientRuntimeContext(providers));
            HttpClientContext httpContext = HttpClientContext.create();
            // Request properties become attributes of a fresh HttpClientContext that serves this
            // one execution only.
            if (context.inProperties != null) {
                for (Map.Entry<String, Object> property: context.inProperties.entrySet()) {
                    httpContext.setAttribute(property.getKey(), property.getValue());
                }
            }
            HttpResponse response = client.execute(request, httpContext);
            // Status and headers are recorded before handleResult so that getResponseStatus and
            // getResponseHeaders still work when handleResult throws for an error status.
            context.status = response.getStatusLine().getStatusCode();
            context.outHeaders = new CaseInsensitiveMultivaluedMap<String>();
            for (Header header: response.getAllHeaders()) {
                context.outHeaders.add(header.getName(), header.getValue());
            }
            return handleResult(method, response);
        } finally {
            RuntimeContextTLS.setRuntimeContext(original);
        }
    }

    /**
     * Copies every response header onto the builder, repeating a name once per occurrence; a null
     * header array adds nothing.
     */
    protected Response.ResponseBuilder addHeaders(HttpResponse response, Response.ResponseBuilder builder) {
        Header[] headers = response.getAllHeaders();
        if (headers != null) {
            for (Header header: headers) {
                builder.header(header.getName(), header.getValue());
            }
        }
        return builder;
    }

    /**
     * A response with no entity yields null, or throws for an error status.
     */
    protected Object handleResult(Method method, HttpResponse response) throws Exception {
        int status = response.getStatusLine().getStatusCode();
        if (response.getEntity() == null) {
            // With BASE_ERROR_CODE at 400, any 4xx or 5xx status is an error, while for example a
            // 204 or 304 without an entity returns null.
            if (status >= BASE_ERROR_CODE) {
                throw new WebApplicationException(addHeaders(response, Response.status(status)).build());
            }
            return null;
        }
        // The exception's response carries the unread error body as a stream, wrapped in a
        // StreamDataSource when the method returns DataSource, so the caller can still read the
        // error payload.
        if (status >= BASE_ERROR_CODE) {
            Response.ResponseBuilder builder = Response.status(status);
            if (method.getReturnType() == DataSource.class) {
                builder.entity(new StreamDataSource(response.getEntity().getContent()));
            } else {
                builder.entity(response.getEntity().getContent());
            }
            throw new WebApplicationException(addHeaders(response, builder).build());
        }
        Class<?> type = getReturnType(method);
        InputStream content = response.getEntity().getContent();
        Header contentType = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
        // Of a multipart answer the first part is the result and the others are attachments,
        // unless the method asks for the multipart itself.
        if ((contentType != null) && contentType.getValue().toLowerCase().startsWith("multipart/")
                && (type != InMultiPart.class) && (type != BufferedInMultiPart.class)) {
            // The boundary comes from the Content-Type parameters; for multipart/mixed;
            // boundary=xyz it is xyz. The first part's stream and Content-Type replace content and
            // contentType, so everything below works on that part.
            MultiPartParser parser = new MultiPartParser(content, MediaType.valueOf(contentType.getValue()).getParameters().get("boundary"));
            Map<String, DataHandler> attachments = new HashMap<String, DataHandler>();
            content = null;
            while (parser.nextPart()) {
                MultivaluedMap<String, String> headers = parser.getPartHeaders();
                // Each part's bytes are copied into memory before the parser moves on to the next
                // part.
                InputStream part = new ByteArrayInputStream(parser.getPartBodyStream().readAllBytes());
                String partType = headers.getFirst(HttpHeaders.CONTENT_TYPE);
                if (content == null) {
                    content = part;
                    contentType = new BasicHeader(HttpHeaders.CONTENT_TYPE, partType);
                } else {
                    // An attachment is keyed by its Content-ID, or else by the Content-Disposition
                    // name; for form-data; filename="a.txt"; name="doc" the pattern passes over
                    // filename and yields doc. With neither header, String.valueOf gives "null",
                    // which does not match, so the key is null. A later part with the same key
                    // replaces an earlier one.
                    String name = headers.getFirst("Content-ID");
                    if (name == null) {
                        Matcher matcher = DISPOSITION_NAME.matcher(String.valueOf(headers.getFirst("Content-Disposition")));
                        name = matcher.find() ? matcher.group(1) : null;
                    }
                    attachments.put(name, new DataHandler(new StreamDataSource(part, partType)));
                }
            }
            // Published on the thread's context, where getResponseAttachments reads it.
            gContext.get().outAttachments = attachments;
        }
        // A DataSource return hands back the stream unread; the caller then owns it, and the
        // entity is not consumed here.
        if (method.getReturnType() == DataSource.class) {
            return new StreamDataSource(content);
        }
        // Same for a Response result: its entity is the raw stream, together with status and all
        // response headers.
        if (type == Response.class) {
            Response.ResponseBuilder builder = Response.status(status).entity(content);
            return addHeaders(response, builder).build();
        }
        // Reading needs a Content-Type header; without one the result is null. The entity is
        // consumed either way, so that its connection goes back to the pool.
        Object result;
        try {
            result = readEntity(type, type, content, contentType);
        } finally {
            EntityUtils.consume(response.getEntity());
        }
        // In this class type always equals the declared return type, so the result is returned
        // here; the Response and GenericEntity wrappings below apply only when a subclass's
        // getReturnType names a different class.
        if (method.getReturnType() == type) {
            return result;
        }
        if (method.getReturnType() == Response.class) {
            Response.ResponseBuilder builder = Response.status(status).entity(result);
            return addHeaders(response, builder).build();
        }
        if (method.getReturnType() == GenericEntity.class) {
            return new GenericEntity(result, type);
        }
        return null;
    }

    /**
     * Hook for subclasses: handleResult reads the entity as this class and wraps it when it
     * differs from the declared return type.
     */
    protected Class<?> getReturnType(Method method) {
        return method.getReturnType();
    }

    /**
     * Built once per method from parameter annotations, in parameter order, and shared only when
     * complete; an unannotated parameter becomes the body.
     */
    protected List<ParameterProcessor> getProcessors(Method method, Object[] args)throws GException {
        // Two threads that miss the cache at the same time may each build a list; the later put
        // wins, and both lists are built the same way.
        List<ParameterProcessor> result = processors.get(method);
        if (result == null) {
            result = new ArrayList<ParameterProcessor>(args.length);
            // The first annotation found in the order @Context, @HeaderParam, @PathParam,
            // @FormParam, @QueryParam, @MatrixParam decides; @Context and @MatrixParam arguments
            // send nothing.
            for (Annotation[] annotations: method.getParameterAnnotations()) {
                Context context = getAnnotation(Context.class, annotations);
                if (context != null) {
                    result.add(new IgnorePartProcessor());
                    continue;
                }
                HeaderParam header = getAnnotation(HeaderParam.class, annotations);
                if (header != null) {
                    result.add(new SetHeaderProcessor(header.value()));
                    continue;
                }
                PathParam path = getAnnotation(PathParam.class, annotations);
                if (path != null) {
                    result.add(new SetPathProcessor(path.value()));
                    continue;
                }
                FormParam form = getAnnotation(FormParam.class, annotations);
                if (form != null) {
                    result.add(new SetFormProcessor(form.value()));
                    continue;
                }
                QueryParam query = getAnnotation(QueryParam.class, annotations);
                if (query != null) {
                    result.add(new SetQueryProcessor(query.value()));
                    continue;
                }
                MatrixParam matrix = getAnnotation(MatrixParam.class, annotations);
                if (matrix != null) {
                    result.add(new IgnorePartProcessor());
                    continue;
                }
                // The body content type is the first @Consumes value, unless the call's request
                // headers name one; otherwise it stays null.
                String contentType = null;
                Consumes consumes = getAnnotation(Consumes.class, method.getAnnotations());
                if (consumes != null) {
                    String[] contentTypes = consumes.value();
                    if ((contentTypes != null) && (contentTypes.length > 0)) {
                        contentType = contentTypes[0];
                    }
                }
                // Each such parameter sets the request entity, so with two of them the later
                // argument's entity replaces the earlier one.
                result.add(new SetEntityProcessor(contentType));
            }
            processors.put(method, result);
        }
        return result;
    }

    /**
     * Compares the exact annotation type and returns the first match, or null when there is none.
     */
    public <T> T getAnnotation(Class<T> type, Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().equals(type)) {
                return (T)annotation;
            }
        }
        return null;
    }

    /**
     * Returns the first value of a caller-set request header, or null when no request headers were
     * set; a context from startRequest is required.
     */
    protected String getInHeader(String name) {
        CallingContext context = gContext.get();
        return (context.inHeaders != null) ? context.inHeaders.getFirst(name) : null;
    }

    /**
     * A null entity gives a null handler. A GenericEntity is unwrapped so that the writer is
     * chosen by its raw and generic types, for example List<String> rather than the runtime list
     * class.
     */
    protected DataHandler getDataHandler(Object entity, String contentType) throws Exception {
        if (entity == null) {
            return null;
        }
        Class<?> type = entity.getClass();
        Type genericType = type;
        if (entity instanceof GenericEntity) {
            GenericEntity<?> genericEntity = (GenericEntity<?>) entity;
            type = genericEntity.getRawType();
            genericType = genericEntity.getType();
            entity = genericEntity.getEntity();
        }
        MediaType contentMediaType = null;
        // Without an explicit content type, the provider registry proposes a media type for the
        // class.
        if (contentType == null) {
            contentMediaType = providers.getMessageBodyWriterMediaTypeLimitByIsWritable(type, RuntimeContextTLS.getRuntimeContext());
            if (contentMediaType == null) {
                contentType = MediaType.APPLICATION_OCTET_STREAM;
            }
        } else {
            contentMediaType = MediaType.valueOf(contentType);
        }
        // When a writer is found, it is wrapped with the entity, its types, the media type and a
        // single Content-Type header; when none is found, an IllegalStateException names the class
        // and content type.
        MessageBodyWriter<Object> writer = (MessageBodyWriter<Object>) providers.getMessageBodyWriter(type, genericType, null, contentMediaType, RuntimeContextTLS.getRuntimeContext());
        if (writer != null) {
            MultivaluedMap<String, Object> headers = new MultivaluedMapImpl<String, Object>();
            headers.putSingle(HttpHeaders.CONTENT_TYPE, contentMediaType.toString());
            return new WriterDataHandler(new WriterDataSource(writer, entity, type, genericType, null, contentMediaType, headers));
        } else {
            throw new IllegalStateException("No writer found for [" + type + "][" + contentType + "]");
        }
    }

    /**
     * Returns null unless the type, the Content-Type header and the stream are all present. The
     * reader receives only a Content-Type header, not the full response headers;
     * WebApplicationException and IOException are logged and rethrown.
     */
    protected <T> T readEntity(Class<T> type, Type genericType, InputStream is, Header contentType) throws Exception {
        if ((type != null) && (contentType != null) && (is != null)) {
            try {
                MediaType contentMediaType = MediaType.valueOf(contentType.getValue());
                MessageBodyReader<T> reader = providers.getMessageBodyReader(type, genericType, null, contentMediaType, RuntimeContextTLS.getRuntimeContext());
                if (reader != null) {
                    MultivaluedMap<String, String> headers = new MultivaluedMapImpl<String, String>();
                    headers.putSingle(HttpHeaders.CONTENT_TYPE, contentMediaType.toString());
                    T result = reader.readFrom(type, genericType, null, contentMediaType, headers, is);
                    // Reads whatever the reader left behind, so the stream is at its end before
                    // the entity is consumed.
                    exhaustStream(is);
                    return result;
                } else {
                    throw new IllegalStateException("No reader found for [" + type + "][" + contentType + "]");
                }
            } catch (WebApplicationException e) {
                log.error(e);
                throw e;
            } catch (IOException e) {
                log.error(e);
                throw e;
            }
        }
        return null;
    }

    /**
     * Reads byte by byte until the end of the stream; an IOException is swallowed and is logged
     * only when debug logging is on.
     */
    protected void exhaustStream(InputStream istrm) throws IOException {
        try {
            while (istrm.read() != -1);
        } catch (IOException ioEx) {
            if(log.isDebugEnabled()) {
                log.debug("IOException in reading from the stream just to exhaust the stream. This exception will be ignored");
                log.error(ioEx);
            }
        }
    }

    /**
     * Same effect as endRequest: the thread's context is removed, so later calls need startRequest
     * again.
     */
    public void clear() {
        gContext.remove();
    }

    /**
     * Moves one argument into the request or the per-call context; invoke runs these in parameter
     * order before it builds the URI and the body.
     */
    private interface ParameterProcessor {
        void process(Object arg, HttpRequest request, CallingContext context) throws Exception;
    }

    private class IgnorePartProcessor implements ParameterProcessor {
        public void process(Object arg, HttpRequest request, CallingContext context) {
        }
    }

    /**
     * The argument is cast to String and appended as a header, so repeated names are all sent.
     */
    private class SetHeaderProcessor implements ParameterProcessor {

        private String name;

        public SetHeaderProcessor(String name) {
            this.name = name;
        }

        public void process(Object value, HttpRequest request, CallingContext context) {
            request.addHeader(name, (String) value);
        }
    }

    /**
     * Form values accumulate in the context; invoke sends them as the body only when no entity and
     * no attachments were set.
     */
    private class SetFormProcessor implements ParameterProcessor {

        private String name;

        public SetFormProcessor(String name) {
            this.name = name;
        }

        public void process(Object value, HttpRequest request, CallingContext context) {
            context.addFormParameter(name, (String) value);
        }
    }

    /**
     * Stores the value under its template variable name, for getPath to expand.
     */
    private class SetPathProcessor implements ParameterProcessor {

        private String name;

        public SetPathProcessor(String name) {
            this.name = name;
        }

        public void process(Object value, HttpRequest request, CallingContext context) {
            context.addPathSegment(name, (String) value);
        }
    }

    /**
     * Query values are kept one per name and are added to the URI by getURI.
     */
    private class SetQueryProcessor implements ParameterProcessor {

        private String name;

        public SetQueryProcessor(String name) {
            this.name = name;
        }

        public void process(Object value, HttpRequest request, CallingContext context) {
            context.addQueryParameter(name, (String) value);
        }
    }

    private class SetEntityProcessor implements ParameterProcessor {

        private String contentType;

        public SetEntityProcessor(String contentType) {
            this.contentType = contentType;
        }

        public void process(Object arg, HttpRequest request, CallingContext context) throws Exception {
            if (request instanceof HttpEntityEnclosingRequest) {
                String header = getInHeader(HttpHeaders.CONTENT_TYPE);
                DataHandler handler = getDataHandler(arg, (header != null) ? header : contentType);
                ((HttpEntityEnclosingRequest) request).setEntity(new DataHandlerEntity(handler));
            }
        }
    }

    /**
     * Per-thread call state. The in fields and location are set by the caller and persist across
     * calls until cleared or replaced by startRequest; outAttachments, outHeaders, segments, query
     * and form are reset by each invoke, and status keeps its last value.
     */
    private class CallingContext {

        Map<String, DataHandler> inAttachments;
        Map<String, DataHandler> outAttachments;
        Map<String, Subject> subjects;
        Map<String, Object> inProperties;
        MultivaluedMap<String, String> inHeaders;
        MultivaluedMap<String, String> outHeaders;
        int status;
        MultivaluedMap<String, String> form;
        Map<String, String> segments;
        Map<String, String> query;
        String location;

        public void clear() {
            form = null;
            outAttachments = null;
            inAttachments = null;
            outHeaders = null;
            inHeaders = null;
            query = null;
            segments = null;
            inProperties = null;
            subjects = null;
            this.location = null;
        }

        public void addPathSegment(String name, String segment) {
            if (segments == null) {
                segments = new HashMap<String, String>();
            }
            segments.put(name, segment);
        }

        /**
         * A later value for the same name replaces the earlier one, so only one value per query
         * name is sent.
         */
        public void addQueryParameter(String name, String value) {
            if (query == null) {
                query = new HashMap<String, String>();
            }
            query.put(name, value);
        }

        /**
         * Values accumulate, so a repeated name is sent once per value.
         */
        public void addFormParameter(String name, String value) {
            if(form  == null) {
                form = new CaseInsensitiveMultivaluedMap<String>();
            }
            form.add(name, value);
        }

        /**
         * The base path, joined with "/" to the method's expanded @Path where it has one.
         */
        public String getPath(Method method) {
            // Example: base path "/api/" and @Path("/items/{id}") with id 7 give "/api" + "/" +
            // "items/7", that is "/api/items/7". Without a @Path the result is the base path
            // alone, which may be null.
            String result = application.getBasePath();
            Path path = getAnnotation(Path.class, method.getAnnotations());
            if ((path != null) && (path.value() != null)) {
                UriTemplateProcessor processor = UriTemplateProcessor.newNormalizedInstance(path.value());
                String expanded = processor.expand(segments == null ? new HashMap<String, String>() : segments);
                result = (result == null) ? expanded : result.replaceAll("/+$", "") + "/" + expanded.replaceAll("^/+", "");
            }
            return result;
        }

        /**
         * Builds a URL-encoded body in UTF-8, repeating the key for each value; name "a b" with x
         * "1" gives name=a+b&x=1, in the map's key order. Returns null when there are no fields.
         */
        public String getForm() throws UnsupportedEncodingException {
            if ((form != null) && (!form.isEmpty())) {
                StringBuilder builder = new StringBuilder();
                for (String key: form.keySet()) {
                    List<String> values = form.get(key);
                    if (values != null) {
                        for (String value: values) {
                            if (builder.length() > 0) {
                                builder.append("&");
                            }
                            builder.append(URLEncoder.encode(key, "utf-8")).append("=").append(URLEncoder.encode(value,"utf-8"));
                        }
                    }
                }
                return builder.toString();
            }
            return null;
        }

        public URI getURI(Method method) throws URISyntaxException {
            if (location == null) {
                throw new RuntimeException("No location value set for JAX-RS call");
            }
            URI base = new URI(location);
            URIBuilder builder = new URIBuilder();
            builder.setScheme(base.getScheme()).setHost(base.getHost());
            // getPort() is -1 when the location names no port, and then the scheme's default is
            // used.
            if (base.getPort() > 0) {
                builder.setPort(base.getPort());
            }
            builder.setPath(getPath(method));
            if ((query != null) && (!query.isEmpty())) {
                for (String key: query.keySet()) {
                    // Parameters come out in the HashMap's iteration order.
                    builder.addParameter(key, query.get(key));
                }
            }
            return builder.build();
        }
    }

    public void clearLocation() {
        gContext.get().location = null;
    }

    /**
     * Requires startRequest first; this value stays in effect for later calls until it is cleared
     * or replaced.
     */
    public void setLocation(String location) {
        gContext.get().location = location;
    }

    /**
     * Replaces any existing context with a fresh one, dropping headers, attachments, properties
     * and location left over from earlier calls; the other JAXRSClient methods need this first.
     */
    public void startRequest() {
        gContext.set(new CallingContext());
    }

    /**
     * Stores the given map itself, so changes made to it later show in subsequent calls.
     */
    public void setRequestHeaders(final MultivaluedMap<String, String> headers) {
        gContext.get().inHeaders = headers;
    }

    /**
     * putSingle replaces any earlier values for the header; a null header name raises a
     * GException.
     */
    public void setRequestHeader(final String header, final String value) throws GException {
        if (header == null) {
            throw new GException(ErrorCode.CONFIG_NULL_REQUIRED_PARAMETER, new String[] { "header" });
        }
        CallingContext context = gContext.get();
        if (context.inHeaders == null) {
            context.inHeaders = new CaseInsensitiveMultivaluedMap<String>();
        }
        context.inHeaders.putSingle(header, value);
    }

    public void clearRequestHeaders() {
        gContext.get().inHeaders = null;
    }

    /**
     * Headers of the last response received on this thread, or null when the latest invoke has not
     * got a response yet.
     */
    public MultivaluedMap<String, String> getResponseHeaders() {
        return gContext.get().outHeaders;
    }

    /**
     * Status of the last response received on this thread; a new context starts at 0.
     */
    public int getResponseStatus() {
        return gContext.get().status;
    }

    /**
     * The map is used as given, and its iteration order is the order of the multipart parts.
     */
    public void setRequestAttachments(Map<String, DataHandler> attachments) {
        gContext.get().inAttachments = attachments;
    }

    /**
     * A LinkedHashMap keeps insertion order, so attachments follow the body part in the order they
     * were added; the same name replaces the earlier handler.
     */
    public void addRequestAttachment(String name, DataHandler value) {
        CallingContext context = gContext.get();
        if (context.inAttachments == null) {
            context.inAttachments = new LinkedHashMap<String, DataHandler>();
        }
        context.inAttachments.put(name, value);
    }

    public void clearRequestAttachments() {
        gContext.get().inAttachments = null;
    }

    public Map<String, DataHandler> getResponseAttachments() {
        return gContext.get().outAttachments;
    }

    /**
     * The values are copied into a new map, and null clears all properties.
     */
    public void setRequestProperties(Map<String, String> properties) {
        gContext.get().inProperties = (properties == null) ? null : new HashMap<String, Object>(properties);
    }

    public void setRequestProperty(String key, Object value) {
        CallingContext context = gContext.get();
        if (context.inProperties == null) {
            context.inProperties = new HashMap<String, Object>();
        }
        context.inProperties.put(key, value);
    }

    /**
     * A multipart body part written by a DataHandler, with the handler's content type.
     */
    private static class DataHandlerBody extends AbstractContentBody {

        private DataHandler handler;

        /**
         * The part's content type is parsed from the handler's content type string.
         */
        public DataHandlerBody(DataHandler handler) {
            super(ContentType.parse(handler.getContentType()));
            this.handler = handler;
        }

        public String getFilename() {
            return null;
        }

        public String getTransferEncoding() {
            return MIME.ENC_BINARY;
        }

        /**
         * -1 marks the length as unknown.
         */
        public long getContentLength() {
            return -1;
        }

        public void writeTo(OutputStream ostrm) throws IOException {
            handler.writeTo(ostrm);
        }
    }

    /**
     * Removes this thread's context; together with startRequest it brackets a series of calls.
     */
    public void endRequest() {
        gContext.remove();
    }

}
