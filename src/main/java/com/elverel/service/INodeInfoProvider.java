package com.elverel.service;

/**
 * Provides information about a node in the cluster.
 */
public interface INodeInfoProvider {

    /**
     * Must differ for every node in the cluster.
     */
    String getUniqueNodeIdentifier();
}
