package com.elverel.service;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The SerializableServiceStatusDetails class is used to report the details for a
 * service instance's health (message, code). It has no setters; instances are
 * created through the constructors or the builder.
 */
@JsonDeserialize(builder = SerializableServiceStatusDetails.Builder.class)
public final class SerializableServiceStatusDetails {

    /**
     * Holds the object passed in, not a copy, so later changes to it show through the getters.
     */
    private ServiceInstanceStatusDetails m_details;

    public SerializableServiceStatusDetails() {
        this(new ServiceInstanceStatusDetails());
    }

    public SerializableServiceStatusDetails(ServiceInstanceStatusDetails details) {
        // Rejecting null here means the getters never dereference a null wrapped object.
        if (details == null) {
            throw new IllegalArgumentException("details was null");
        }
        m_details = details;
    }

    /**
     * Returns the message for the service details.
     *
     * @return message.
     */
    public String getMessage() {
        return m_details.getMessage();
    }

    /**
     * Returns the code for the service details (e.g. a reason code).
     *
     * @return code.
     */
    public String getCode() {
        return m_details.getCode();
    }

    /**
     * Returns the backing ServiceInstanceStatusDetails.
     */
    public ServiceInstanceStatusDetails toServiceStatusDetails() {
        // Returns the wrapped object itself; changes made through it are visible in this instance.
        return m_details;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for
     * {@link SerializableServiceStatusDetails}
     */
    public static final class Builder {
        /**
         * build() wraps this same object, so calling a with-method after build() also changes the
         * already built instance.
         */
        private ServiceInstanceStatusDetails m_target = new ServiceInstanceStatusDetails();

        private Builder() {}

        public SerializableServiceStatusDetails build() {
            return new SerializableServiceStatusDetails(m_target);
        }

        /**
         * The "with" prefix and the build() name match Jackson's builder defaults, so the JSON
         * fields message and code bind without extra annotations.
         */
        public Builder withMessage(String message) {
            m_target.setMessage(message);
            return this;
        }

        public Builder withCode(String code) {
            m_target.setCode(code);
            return this;
        }
    }
}
