/*
 * User info source for hosted repositories. It fixes the flavor to RDS, so the superclass never
 * offers superuser. It also drops the relationship app user role from each user's memberships, and
 * getRoleMembershipNames sees that through dynamic dispatch.
 */
package com.elverel.service.repository.user.source.impl;

import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.service.repository.user.IRepositoryUser;
import com.elverel.service.repository.user.RelationshipRepositoryUser;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class HostedRepositoryUserInfoSource extends BasicRepositoryUserInfoSource {
    public HostedRepositoryUserInfoSource() {
        super(RepositoryFlavor.RDS);
    }

    @Override
    public List<IRepositoryUser> getRoleMemberships(IRepositoryUser user) {
        // The result is a new unmodifiable list; for example, ADMIN's defaults of APPUSER,
        // ADMINVIEWUSER and RELAPPUSER become just APPUSER and ADMINVIEWUSER.
        List<IRepositoryUser> memberships = super.getRoleMemberships(user);
        // hosted repositories leave out membership in the relationship app user role
        return Collections.unmodifiableList(memberships.stream().filter(muser -> !RelationshipRepositoryUser.RELAPPUSER.equals(muser)).collect(Collectors.toList()));
    }
}
