/*
 * Pairs a required, non-null list of attachment IDs with an optional expiration that stays null
 * until setExpiration is called.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.util.basic.Guards;

import java.util.List;

import javax.annotation.Nonnull;

public class ReturnPreSignedUrl {

    private final List<String> attachmentIds;
    private Long expiration;

    public ReturnPreSignedUrl(@Nonnull List<String> attachmentIds) {
        // Fails at construction when the list is null; otherwise the list is stored as it was
        // passed in.
        this.attachmentIds = Guards.notNull(attachmentIds, "attachmentIds");
    }

    public List<String> getAttachmentIds() {
        return attachmentIds;
    }

    public Long getExpiration() {
        return expiration;
    }

    public void setExpiration(Long expiration) {
        this.expiration = expiration;
    }
}
