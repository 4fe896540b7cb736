package com.elverel.service;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * Enumeration to represent the current state of the service (i.e. deploy state).
 */
public enum CurrentDeploymentState {

    /**
     * Adding a transition state needs matching entries in TRANSITION_STATES, FAILED_STATES and the
     * map below, or the predicates and lookups will disagree.
     */
    NONE,
    DEPLOYING,
    DEPLOYED,
    DEPLOY_FAILED,
    INSTALLING,
    INSTALL_FAILED,
    DISABLING,
    DISABLED,
    DISABLE_FAILED,
    ENABLING,
    ENABLED,
    ENABLE_FAILED,
    CONFIGURING,
    CONFIGURE_FAILED,
    UNINSTALLING,
    UNINSTALL_FAILED,
    REMOVING,
    REMOVE_FAILED;

    /**
     * Holds exactly the values of TRANSITION_STATES_TO_FAILED_STATES; keep the two in step.
     */
    private static final Set<CurrentDeploymentState> FAILED_STATES = EnumSet.of(DEPLOY_FAILED, INSTALL_FAILED,
            DISABLE_FAILED, ENABLE_FAILED, CONFIGURE_FAILED, UNINSTALL_FAILED, REMOVE_FAILED);

    /**
     * Holds exactly the keys of TRANSITION_STATES_TO_FAILED_STATES.
     */
    private static final Set<CurrentDeploymentState> TRANSITION_STATES = EnumSet.of(DEPLOYING, INSTALLING, DISABLING,
            ENABLING, CONFIGURING, UNINSTALLING, REMOVING);

    /**
     * Each transition state has exactly one failed state. The BiMap builder throws on a duplicate
     * value, so two transitions cannot share a failed state, and the inverse lookup stays
     * unambiguous.
     */
    private static final BiMap<CurrentDeploymentState, CurrentDeploymentState> TRANSITION_STATES_TO_FAILED_STATES =
        new ImmutableBiMap.Builder<CurrentDeploymentState, CurrentDeploymentState>()
            .put(DEPLOYING, DEPLOY_FAILED)
            .put(INSTALLING, INSTALL_FAILED)
            .put(DISABLING, DISABLE_FAILED)
            .put(ENABLING, ENABLE_FAILED)
            .put(CONFIGURING, CONFIGURE_FAILED)
            .put(UNINSTALLING, UNINSTALL_FAILED)
            .put(REMOVING, REMOVE_FAILED)
            .build();

    // States in which the service instance is expected to be stopped or running, respectively.
    private static final Set<CurrentDeploymentState> STOPPED_STATES = EnumSet.of(DEPLOYED, DISABLED);
    /**
     * NONE and all transition and failed states are in neither set, so both checks return false
     * for them.
     */
    private static final Set<CurrentDeploymentState> RUNNING_STATES = EnumSet.of(ENABLED);

    public boolean isFailedState() {
        return FAILED_STATES.contains(this);
    }

    public boolean isTransitionState() {
        return TRANSITION_STATES.contains(this);
    }

    /**
     * Returns true iff the ServiceInstance is expected to be stopped in this state.
     */
    public boolean isStoppedState() {
        return STOPPED_STATES.contains(this);
    }

    /**
     * Returns true iff the ServiceInstance is expected to be running in this state.
     */
    public boolean isRunningState() {
        return RUNNING_STATES.contains(this);
    }

    /**
     * Returns the associated error state, if one exists, or an empty Optional otherwise. If
     * invoked on one of the failed states, an empty Optional will be returned. To get associated transition state
     * from a failed state, use {@link #getAssociatedTransitionStateIfInErrorState()}
     */
    public Optional<CurrentDeploymentState> getAssociatedErrorStateIfInTransitionState() {
        // Non-key states such as NONE, ENABLED or any failed state give null here, which becomes
        // empty; DEPLOYING gives DEPLOY_FAILED.
        return Optional.ofNullable(TRANSITION_STATES_TO_FAILED_STATES.get(this));
    }

    /**
     * Returns the transition state that leads to the current error state, if a transition state exists, or an empty
     * Optional otherwise. If invoked on a transition state, an empty Optional will be returned. To get
     * associated failed state from a transition state, use {@link #getAssociatedErrorStateIfInTransitionState()}
     */
    public Optional<CurrentDeploymentState> getAssociatedTransitionStateIfInErrorState() {
        // The inverse view reads the same map backwards; ENABLE_FAILED gives ENABLING.
        return Optional.ofNullable(TRANSITION_STATES_TO_FAILED_STATES.inverse().get(this));
    }
}
