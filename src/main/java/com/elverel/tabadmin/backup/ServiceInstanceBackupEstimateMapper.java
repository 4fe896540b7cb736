/*
 * Turns a backup size estimate into a JSON object with one field, either as a string or as bytes.
 * Both methods share one static Jackson mapper.
 */
package com.elverel.tabadmin.backup;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

/**
 * Serializes the estimated size of a backup as JSON: {"estimatedSizeBytes":n}.
 */
public class ServiceInstanceBackupEstimateMapper {
  /**
   * Both methods use this mapper, which is created once and never reconfigured after construction.
   */
  private static final ObjectMapper s_mapper = new ObjectMapper();

  public static String serializeToString(long estimateInBytes) throws JsonProcessingException {
    return s_mapper.writeValueAsString(Collections.singletonMap("estimatedSizeBytes", estimateInBytes));
  }

  public static byte[] serialize(long estimateInBytes) throws JsonProcessingException {
    return s_mapper.writeValueAsBytes(Collections.singletonMap("estimatedSizeBytes", estimateInBytes));
  }
}
