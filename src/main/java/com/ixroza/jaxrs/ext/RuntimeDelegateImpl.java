package com.ixroza.jaxrs.ext;

import org.apache.wink.common.internal.http.EntityTagMatchHeader;

/**
 * Wink's runtime delegate, answering If-Match and If-None-Match headers with
 * {@link EntityTagMatchHeaderDelegate}.
 */
public class RuntimeDelegateImpl extends org.apache.wink.common.internal.runtime.RuntimeDelegateImpl {

	@SuppressWarnings("unchecked")
	@Override
	public <T> HeaderDelegate<T> createHeaderDelegate(Class<T> type) {
		// Only this exact class is answered here; every other type, subclasses included, goes to
		// Wink's delegate.
		if (type == EntityTagMatchHeader.class) {
			return (HeaderDelegate<T>) new EntityTagMatchHeaderDelegate();
		}
		return super.createHeaderDelegate(type);
	}
}
