/*
 * Unchecked exception for a failed permissions change, built through Builder so that the user and
 * the service environment can be added one at a time. The code, user and environment are only
 * folded into the message; the exception keeps none of them as fields.
 */
package com.elverel.tabadmin.security;

import com.elverel.service.ServiceEnvironment;

public class PermissionsException extends RuntimeException {
    public enum Code {
        APPLY_FILE_PERMISSIONS_ERROR
    }

    private PermissionsException(String message, Throwable cause) {
        super(message, cause);
    }

    public static Builder builder(Code code, Throwable cause) {
        return new Builder(code, cause);
    }

    public static final class Builder {
        private final Code m_code;
        private final Throwable m_cause;
        private String m_userName;
        private ServiceEnvironment m_serviceEnvironment;

        private Builder(Code code, Throwable cause) {
            m_code = code;
            m_cause = cause;
        }

        public Builder withUserName(String userName) {
            m_userName = userName;
            return this;
        }

        public Builder withServiceEnvironment(ServiceEnvironment serviceEnvironment) {
            m_serviceEnvironment = serviceEnvironment;
            return this;
        }

        public PermissionsException build() {
            // Fields left unset print as null: with only the code set, the message reads
            // APPLY_FILE_PERMISSIONS_ERROR for user null in null.
            return new PermissionsException(
                    String.format("%s for user %s in %s", m_code, m_userName, m_serviceEnvironment), m_cause);
        }
    }
}
