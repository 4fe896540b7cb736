package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents the status that a node may have.  Used for state transitions.
 */
@JsonDeserialize(builder = ServiceStatusNode.Builder.class)
public final class ServiceStatusNode
{
    /** All the statuses that exist for this node.*/
    private List<SerializableServiceInstanceStatus> m_statuses = new ArrayList<SerializableServiceInstanceStatus>();

    /**
     * Only the Builder creates nodes. A node built without withStatuses has an empty list, not
     * null.
     */
    private ServiceStatusNode()
    {
        // empty for builder use only
    }

    /**
     * This returns the live list, not a copy. Changes to it alter equals and hashCode.
     */
    public List<SerializableServiceInstanceStatus> getStatuses()
    {
        return m_statuses;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public String toString()
    {
        return m_statuses.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) { return false; }
        if (obj.getClass() != getClass()) { return false; }

        ServiceStatusNode node = (ServiceStatusNode)obj;

        return Objects.equals(m_statuses, node.m_statuses);
    }

    /**
     * Checks for equivalence without regard to order of status messages in the list.
     * {@link Object#equals(Object)} makes the same determination, but requires that the status messages
     * are in the same order. If the order is known to be random or is unimportant, this method is
     * more desirable.
     *
     * @param other other node to compare with
     *
     * @return returns true if the node is equivalent but not necessarily in the same order,
     *  false otherwise.
     */
    public boolean equivalent(ServiceStatusNode other)
    {
        // copy our own data and sort it
        ArrayList<SerializableServiceInstanceStatus> mySortedStatuses = new ArrayList<>(m_statuses);
        // Both sides are sorted copies, so neither node's list is reordered. A null other throws
        // NullPointerException.
        mySortedStatuses.sort(SerializableServiceInstanceStatus::compareTo);

        // copy other's data and sort it
        ArrayList<SerializableServiceInstanceStatus> otherSortedList = new ArrayList<>(other.getStatuses());
        otherSortedList.sort(SerializableServiceInstanceStatus::compareTo);

        // Sizes must match, so duplicates count. [a, a] is not equivalent to [a].
        if (mySortedStatuses.size() != otherSortedList.size()) { return false; }

        // since they are the same length, then we can just iterate over our own for status message equality
        for (int i = 0; i < mySortedStatuses.size(); i++)
        {
            // Elements are paired by sorted position. The result depends on compareTo placing
            // equivalent statuses at the same index.
            if (!mySortedStatuses.get(i).equivalent(otherSortedList.get(i))) { return false; }
        }

        return true;
    }

    /**
     * The hashcode for a active node status.
     */
    @Override
    public int hashCode()
    {
        // This matches equals: the same statuses in a different order may hash differently.
        return Objects.hashCode(m_statuses);
    }


    public static final class Builder
    {
        /** The target node status. */
        private ServiceStatusNode m_target;

        @JsonCreator
        public Builder()
        {
            // Each builder wraps a single node, and build returns that same object every time. A
            // later withStatuses call therefore changes nodes already built.
            this.m_target = new ServiceStatusNode();
        }

        public ServiceStatusNode build()
        {
            return m_target;
        }

        public Builder withStatuses(List<SerializableServiceInstanceStatus> statuses)
        {
            if (statuses == null) { throw new IllegalArgumentException("statuses was null."); }
            // The caller's list is stored itself. Jackson also fills this field through the
            // builder, matching the "statuses" property to this "with" method.
            m_target.m_statuses = statuses;

            return this;
        }
    }
}
