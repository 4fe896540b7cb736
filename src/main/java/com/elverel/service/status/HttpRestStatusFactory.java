/*
 * Deserializes an HTTP status response body into a ServiceStatusResponse. It returns an empty
 * Optional instead of throwing when there is an exception, no context, no response or entity, or a
 * body that fails to read or parse.
 */
package com.elverel.service.status;

import com.elverel.service.status.rest.ServiceStatusResponse;

import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public final class HttpRestStatusFactory extends StatusFactoryBase implements
        IStatusFactory<HttpStatusContext, Optional<ServiceStatusResponse>> {

    @Override
    public Optional<ServiceStatusResponse> createStatus(HttpStatusContext context,
            Exception exception) {
        // Checked before the context, so an exception with a null context is logged as an
        // exception.
        if (exception != null) {
            logError("Exception while requesting status", exception);
            return Optional.empty();
        }

        if (context == null) {
            getLogger().error("received null context");
            return Optional.empty();
        }

        try {
            final HttpEntity responseEntity = context.getResponse() != null ? context.getResponse().getEntity() : null;

            if (responseEntity == null) {
                // A missing response logs an empty string, while a response without an entity logs
                // its status line.
                getLogger().error("did not receive a valid http response. Response: {}", context.getResponse() == null ? "" : context.getResponse().getStatusLine());
                return Optional.empty();
            }

            return Optional.of(ServiceStatusResponse
                    .fromJsonString(EntityUtils.toString(responseEntity))
            );
        } catch (Exception e) {
            logError("Exception while trying to deserialize", e);
            return Optional.empty();
        }
    }
}
