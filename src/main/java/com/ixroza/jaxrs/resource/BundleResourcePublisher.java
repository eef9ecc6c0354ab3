/*
 * Serves files from the OSGi bundle this bean is wired into over JAX-RS GET. The request path,
 * prefixed with the configured root, is looked up as a bundle resource and streamed back with a
 * content type chosen by file suffix. The bundle's last-modified time serves as the entity tag, so
 * a conditional request whose tag still matches is answered from the precondition check without
 * opening the file. Every response is cacheable for a day. Suffix-to-type mappings start from a
 * built-in table and can be extended through setSuffixes.
 */
package com.ixroza.jaxrs.resource;

import com.digev.fw.log.Log;
import com.ixroza.io.StreamDataSource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.FileTypeMap;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.osgi.framework.BundleContext;

public class BundleResourcePublisher implements BundleContextAware {

	private static final Log log = Log.getLog(BundleResourcePublisher.class);

	/**
	 * One day in seconds: 3600 × 24 = 86400.
	 */
	private static final int DEFAULT_MAX_AGE = 3600 * 24;

	private BundleContext ctx;
	private String root;

	/**
	 * Created on first use by getMimeTypes; setSuffixes writes into the same map, so its entries
	 * override built-in ones for equal suffixes.
	 */
	private SimpleMimetypesMap mimetypes;

	protected SimpleMimetypesMap getMimeTypes() {

		if (mimetypes == null) {
			SimpleMimetypesMap result = new SimpleMimetypesMap();
			
			result.addSuffixes(new String[] { "html", "htm" }, "text/html"); 
			result.addSuffixes(new String[] { "txt", "text" }, "text/plain"); 
			result.addSuffixes(new String[] { "xml" }, "text/xml"); 
			result.addSuffixes(new String[] { "js" }, "text/javascript"); 
			result.addSuffixes(new String[] { "css" }, "text/css"); 
			result.addSuffixes(new String[] { "gif" }, "image/gif"); 
			result.addSuffixes(new String[] { "ief" }, "image/ief"); 
			result.addSuffixes(new String[] { "jpeg", "jpg", "jpe" },"image/jpeg"); 
			result.addSuffixes(new String[] { "tif", "tiff" }, "image/tiff"); 
			result.addSuffixes(new String[] { "png" }, "image/png"); 
			result.addSuffixes(new String[] { "xwd" }, "image/x-xwindowdump"); 
			result.addSuffixes(new String[] { "ai", "eps", "ps" },
					"application/postscript"); 
			result.addSuffixes(new String[] { "rtf" }, "application/rtf"); 
			result.addSuffixes(new String[] { "tex" }, "application/x-tex"); 
			result.addSuffixes(new String[] { "texinfo", "texi" },
					"application/x-texinfo"); 
			result.addSuffixes(new String[] { "t", "tr", "roff" },
					"application/x-troff"); 
			result.addSuffixes(new String[] { "au" }, "audio/basic"); 
			result.addSuffixes(new String[] { "midi", "mid" }, "audio/midi"); 
			result.addSuffixes(new String[] { "aifc" }, "audio/x-aifc"); 
			result.addSuffixes(new String[] { "aif", "aiff" }, "audio/x-aiff"); 
			result.addSuffixes(new String[] { "mpeg", "mpg" }, "audio/x-mpeg"); 
			result.addSuffixes(new String[] { "wav" }, "audio/x-wav"); 
			// A later put on the same key wins, so "mpeg" and "mpg" end up as video/mpeg, not the
			// audio/x-mpeg set above.
			result.addSuffixes(new String[] { "mpeg", "mpg", "mpe" },
					"video/mpeg"); 
			result.addSuffixes(new String[] { "qt", "mov" }, "video/quicktime"); 
			result.addSuffixes(new String[] { "avi" }, "video/x-msvideo"); 
			result.addSuffixes(new String[] { "bmp" }, "image/x-ms-bmp"); 
			result.addSuffixes(new String[] { "svg", "svgz" }, "image/svg+xml");
			result.addSuffixes(new String[] { "woff" }, "application/x-font-woff");
			result.addSuffixes(new String[] { "ttf" }, "application/x-font-ttf");

			mimetypes = result;
		}

		return mimetypes;
	}

	/**
	 * Returns 404 both for a missing resource and when opening it throws an IOException, which is
	 * only logged. Example: with root "web/" and path "css/site.css" the bundle is asked for
	 * "web/css/site.css"; a path "a/../b" is wrapped as "/a/../b/", contains "/../" and is
	 * refused.
	 */
	@GET
	@Path("{path:.+}")
	public Response getFile(@PathParam("path") String path, @Context Request request) {

		// The root is prepended with no separator, so it must end with "/" if the path is meant to
		// sit under it. A ".." segment would climb out of the root, so such a path is not found.
		URL url = ("/" + path + "/").contains("/../") ? null : ctx.getBundle().getResource(root == null ? path : root + path);

		if (url != null) {
			try {
				
				CacheControl control = new CacheControl();
				control.setMaxAge(DEFAULT_MAX_AGE);
				// Every file in the bundle shares this tag, so a change in the bundle's
				// last-modified time invalidates all cached copies at once.
				EntityTag etag = new EntityTag(Long.toString(ctx.getBundle().getLastModified()));
				// Non-null when the request's conditional headers already decide the answer, such
				// as a matching If-None-Match; that builder carries the status, so the file is not
				// opened.
				Response.ResponseBuilder builder = request.evaluatePreconditions(etag);
				
				if (builder == null) {
					// Looked up from the request path, not the root-prefixed name; an unknown
					// suffix or a name without a dot yields null.
					String contentType = getMimeTypes().getContentType(path);
					builder = Response.ok(new StreamDataSource(url.openStream(), contentType));
					builder.tag(etag).header("Content-Type", contentType);
				}
				// Applied to both the fresh and the precondition response, so either is cacheable
				// for a day.
				builder.cacheControl(control);
				return builder.build();

			} catch (IOException e) {

				log.error(e);
			}
		} 

		throw new WebApplicationException(Response.Status.NOT_FOUND);
	}

	public void setBundleContext(BundleContext ctx) {

		this.ctx = ctx;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	/**
	 * Each property key is a MIME type and its value lists suffixes separated by spaces or commas;
	 * e.g. key "font/woff2" with value "woff2, WF2" maps "woff2" and "wf2" to that type. A suffix
	 * listed under two keys keeps whichever key the iteration reaches last.
	 */
	public void setSuffixes(Properties props) {

		Map<String, String> result = new HashMap<String, String>();

		for (Object key : props.keySet()) {

			String suffixes = (String) props.get(key);

			StringTokenizer tokens = new StringTokenizer(suffixes, " ,");

			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				result.put(token.toLowerCase(), (String) key);
			}
		}

		getMimeTypes().addAll(result);
	}

	/**
	 * A FileTypeMap keyed by lowercase suffix; lookups lowercase as well, so "IMG.PNG" finds
	 * image/png.
	 */
	protected class SimpleMimetypesMap extends FileTypeMap {

		private Map<String, String> mappings = new HashMap<String, String>();

		public SimpleMimetypesMap() {

		}
		
		public void addSuffixes(String[] suffixes, String mimetype) {
			for (int i = 0; i < suffixes.length; i++)
				mappings.put(suffixes[i].toLowerCase(), mimetype);
		}
		
		public void addAll(Map<String, String> suffixes) {
			mappings.putAll(suffixes);
		}

		/**
		 * Resolves the canonical path and delegates to the string form; an IOException from that
		 * step is logged and gives null.
		 */
		@Override
		public String getContentType(File file) {
			try {
				return getContentType(file.getCanonicalPath());
			} catch (IOException e) {
				log.error(e);
				return null;
			}
		}

		@Override
		public String getContentType(String filename) {

			// Only the text after the last dot counts: "archive.tar.gz" looks up "gz".
			int index = filename.lastIndexOf('.');

			if (index >= 0) {
				String suffix = filename.substring(index + 1);
				return mappings.get(suffix.toLowerCase());
			}

			return null;
		}
	}
}
