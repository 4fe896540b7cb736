/*
 * Holds a single URL prefix, read by Jackson through the nested Builder, which fills a private
 * instance field by field. Equality and hash code compare only that prefix, and null is handled on
 * both sides.
 */
package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

@JsonDeserialize(builder = MicroserviceOptions.Builder.class)
public final class MicroserviceOptions {
    private String m_urlprefix;

    private MicroserviceOptions() {
    }

    public String getUrlprefix() {
        return m_urlprefix;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_urlprefix);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj.getClass() != getClass()) {
            return false;
        }

        MicroserviceOptions other = (MicroserviceOptions) obj;
        return Objects.equal(m_urlprefix, other.m_urlprefix);
    }

    public static final class Builder {
        /**
         * build returns this same instance, not a copy, so calling withUrlprefix after build
         * changes the object already handed out.
         */
        MicroserviceOptions m_target = new MicroserviceOptions();

        @JsonCreator
        public Builder() {
        }

        /**
         * Starts from a fresh target holding the other object's prefix, so that edits made through
         * this builder do not touch the original.
         */
        public Builder(MicroserviceOptions other) {
            m_target.m_urlprefix = other.m_urlprefix;
        }

        public MicroserviceOptions build() {
            return m_target;
        }

        /**
         * A null value is rejected with a NullPointerException; a builder that never calls this
         * builds an object whose prefix is null.
         */
        public Builder withUrlprefix(String value) {
            Preconditions.checkNotNull(value);
            m_target.m_urlprefix = value;
            return this;
        }
    }
}
