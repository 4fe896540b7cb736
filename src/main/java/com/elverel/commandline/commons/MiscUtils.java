/*
 * Helpers for file access on the default file system: one resolves a user name to a principal, and
 * the other builds an ACL file attribute for use when a file or directory is created, so that the
 * new file's ACL holds one ALLOW entry giving that user every permission.
 */
package com.elverel.commandline.commons;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public final class MiscUtils {
    private MiscUtils() {
    }

    public static UserPrincipal lookupUserPrincipal(String userName) throws IOException {
        return FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(userName);
    }

    /**
     * An ACL granting the given user, and nobody else, full access.
     */
    public static FileAttribute<List<AclEntry>> createWindowsRestrictedAccessAttr(UserPrincipal user) {
        final List<AclEntry> acl = Collections.singletonList(AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(user)
                .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                .build());
        return new FileAttribute<List<AclEntry>>() {
            @Override
            public String name() {
                // This name selects the acl attribute view; a file system without that view
                // rejects the attribute at creation with UnsupportedOperationException.
                return "acl:acl";
            }

            @Override
            public List<AclEntry> value() {
                return acl;
            }
        };
    }
}
