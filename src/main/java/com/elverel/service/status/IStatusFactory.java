package com.elverel.service.status;

/**
 * Interface for generating Status types from Context
 * @param <ContextType>
 * @param <StatusType>
 */
public interface IStatusFactory<ContextType, StatusType> {
  /**
   * Generates StatusType from ContextType.
   * If exception is passed in, it is assumed there was an error
   */
  StatusType createStatus(ContextType context, Exception e);
}
