package com.elverel.service;

import org.apache.thrift.TEnum;
import org.apache.thrift.annotation.Nullable;

/**
 * Values for a service process status.
 */
public enum ServiceProcessStatus implements TEnum {
  /**
   * These numbers are the Thrift wire values. Renumbering breaks peers, and findByValue must list
   * the same numbers.
   */
  ACTIVE(0),
  BUSY(1),
  PASSIVE(2),
  UNLICENSED(3),
  DOWN(4),
  STATUS_UNAVAILABLE(5),
  DEGRADED(6);

  private final int value;

  private ServiceProcessStatus(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  @Nullable
  public static ServiceProcessStatus findByValue(int value) { 
    // An unknown value returns null rather than throwing, so callers must handle null.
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
      case 6:
        return DEGRADED;
      default:
        return null;
    }
  }
}
