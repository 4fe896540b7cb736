package com.elverel.service;

import org.apache.thrift.TEnum;

/**
 * This enum defines the states which a service with a status can report
 */
public enum ServiceStatusReportedState implements TEnum {
  /**
   * The numbers are the Thrift wire values, so renumbering or reusing one breaks exchange with
   * peers built from the same IDL.
   */
  ACTIVE(0),
  BUSY(1),
  PASSIVE(2),
  UNLICENSED(3),
  DOWN(4),
  STATUS_UNAVAILABLE(5);

  private final int value;

  private ServiceStatusReportedState(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static ServiceStatusReportedState findByValue(int value) { 
    switch (value) {
      case 0:
        return ACTIVE;
      case 1:
        return BUSY;
      case 2:
        return PASSIVE;
      case 3:
        return UNLICENSED;
      case 4:
        return DOWN;
      case 5:
        return STATUS_UNAVAILABLE;
      // Any value without a constant yields null, so callers must handle it.
      default:
        return null;
    }
  }
}
