package com.elverel.service.status;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;
import com.elverel.service.ServiceStatusDetails;

/**
 * A serializable version of {@link ServiceStatusDetails}.
 */
@JsonDeserialize(builder = SerializableServiceStatusDetails.Builder.class)
public final class SerializableServiceStatusDetails {

    /** The service status details */
    private ServiceStatusDetails m_details;

    /**
     * Constructs a new instance.
     */
    public SerializableServiceStatusDetails() {
        // Starts from an empty ServiceStatusDetails, so each field holds whatever that type's
        // no-argument constructor leaves.
        this(new ServiceStatusDetails());
    }

    /**
     * Constructs a new instance using the specified service status details.
     *
     * @param details
     *            the service status details
     */
    public SerializableServiceStatusDetails(ServiceStatusDetails details) {
        // A null is rejected here, so the getters and toServiceStatusDetails never see a null
        // wrapped instance.
        Preconditions.checkNotNull(details);
        this.m_details = details;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return m_details.getMessage();
    }

    /**
     * @return the code
     */
    public String getCode() {
        return m_details.getCode();
    }

    /**
     * @return the data
     */
    public String getData() {
        return m_details.getData();
    }

    /**
     * Converts this instance to service status details.
     *
     * @return the service status details
     */
    public ServiceStatusDetails toServiceStatusDetails() {
        // Returns the wrapped instance itself, so changes made through it are seen by this object
        // too.
        return m_details;
    }

    /**
     * Creates a new builder.
     *
     * @return a builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a SerializableServiceStatusDetails.
     */
    public static final class Builder {

        /** The target of the builder */
        private ServiceStatusDetails m_target = new ServiceStatusDetails();

        /**
         * Constructs a new instance.
         */
        private Builder() {
            // Private, so builder() is the only way to get a Builder outside this class.
            super();
        }

        /**
         * Constructs a SerializableServiceStatusDetails using the current state
         * of the builder.
         *
         * @return a SerializableServiceStatusDetails
         */
        public SerializableServiceStatusDetails build() {
            // The target is passed on without a copy, so with* calls made after build() still
            // change the built instance.
            return new SerializableServiceStatusDetails(this.m_target);
        }

        /**
         * Sets the value and returns the Builder.
         *
         * @param message
         *            the message to set
         * @return this {@link Builder} instance
         */
        public Builder withMessage(String message) {
            // The "with" prefix matches the default Jackson expects for builder setters, so JSON
            // "message" maps here without extra annotations.
            m_target.setMessage(message);
            return this;
        }

        /**
         * Sets the value and returns the Builder.
         *
         * @param code
         *            the code to set
         * @return this {@link Builder} instance
         */
        public Builder withCode(String code) {
            m_target.setCode(code);
            return this;
        }

        /**
         * Sets the value and returns the Builder.
         *
         * @param data
         *            the data to set
         * @return this {@link Builder} instance
         */
        public Builder withData(String data) {
            m_target.setData(data);
            return this;
        }

    }

}
