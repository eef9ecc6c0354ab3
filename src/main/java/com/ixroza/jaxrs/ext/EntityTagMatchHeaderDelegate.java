/*
 * Parses an entity-tag match header value, such as that of If-Match, into an EntityTagMatchHeader
 * by splitting it at commas and handing each piece to the runtime's EntityTag header delegate.
 */
package com.ixroza.jaxrs.ext;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.wink.common.internal.http.EntityTagMatchHeader;

public class EntityTagMatchHeaderDelegate implements RuntimeDelegate.HeaderDelegate<EntityTagMatchHeader> {
    private RuntimeDelegate.HeaderDelegate<EntityTag> entityTagDelegate;

    public EntityTagMatchHeader fromString(String value) throws IllegalArgumentException {
        // The delegate is looked up on the first parse and reused for later ones.
        if (entityTagDelegate == null) {
            entityTagDelegate = RuntimeDelegate.getInstance().createHeaderDelegate(EntityTag.class);
        }
        String[] valueTokens = value.split(",");
        EntityTagMatchHeader ifMatchHeader = new EntityTagMatchHeader();
        for (String token: valueTokens) {
            ifMatchHeader.addETag(entityTagDelegate.fromString(token));
        }
        return ifMatchHeader;
    }

    public String toString(EntityTagMatchHeader header) {
        throw new UnsupportedOperationException("EntityTagMatchHeaderDelegate.toString()");
    }
}
