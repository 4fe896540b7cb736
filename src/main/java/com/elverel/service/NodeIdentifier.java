/*
 * Wraps a node id string, lowercased on construction, with value equality and an ordering: the
 * "external" id sorts after every other id, ids of the form node plus digits compare numerically,
 * and anything else compares as plain strings.
 */
package com.elverel.service;

import com.google.common.base.Objects;

public class NodeIdentifier implements Comparable<NodeIdentifier> {

    public static final String EXTERNAL_NODEID = "external";
    public static final NodeIdentifier EXTERNAL = new NodeIdentifier(EXTERNAL_NODEID);

    private static final String ON_PREM_NODE_ID_FORMAT = "node\\d+";
    private String m_nodeIdentifier;

    public NodeIdentifier(String nodeId) {
        // A null id throws NullPointerException; lowercasing makes "Node2" equal "node2".
        m_nodeIdentifier = nodeId.toLowerCase();
    }

    public String getId() {
        return m_nodeIdentifier;
    }

    public static boolean isExternalNode(String nodeId) {
        return EXTERNAL_NODEID.equals(nodeId);
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (obj.getClass() != this.getClass()) {
            return false;
        }
        NodeIdentifier node = (NodeIdentifier)obj;
        return Objects.equal(m_nodeIdentifier, node.m_nodeIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_nodeIdentifier);
    }

    @Override
    public String toString() {
        return "{nodeId: " + m_nodeIdentifier + "}";
    }

    @Override
    public int compareTo(NodeIdentifier id) {
        if (equals(id)) {
            return 0;
        }
        // Reached only when the ids differ, so external always sorts last.
        if (isExternalNode(m_nodeIdentifier)) {
            return 1;
        } else if (isExternalNode(id.getId())) {
            return -1;
        }
        // handle nodeNN
        if (m_nodeIdentifier.matches(ON_PREM_NODE_ID_FORMAT) && id.getId().matches(ON_PREM_NODE_ID_FORMAT)) {
            // Both ids matched node plus digits, so node2 before node10 (2 < 10), unlike string
            // order; a suffix beyond int range throws NumberFormatException.
            int thisId = Integer.parseInt(m_nodeIdentifier.substring("node".length()));
            int thatId = Integer.parseInt(id.getId().substring("node".length()));
            return Integer.compare(thisId, thatId);
        }
        return m_nodeIdentifier.compareTo(id.getId());
    }
}
