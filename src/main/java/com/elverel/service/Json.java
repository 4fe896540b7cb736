package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Json is a helper class, that provides methods to read and write JSON content using {@code java.nio} libraries.
 */
public final class Json {

  //----------------------------------------------------------------------------
  // Constants
  //----------------------------------------------------------------------------

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final ObjectWriter PRETTY_WRITER;
  private static final ObjectReader READER;

  static {
    // NON_DEFAULT leaves out nulls, empty values and primitive defaults such as 0 or false, so
    // readers must treat a missing property as its default.
    MAPPER.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
    // Alphabetical property order makes the same object always serialize to the same text.
    MAPPER.enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY);
    // Unknown properties are ignored, so input with extra fields still reads into the target
    // class.
    MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Writer and reader are created after configuration so they pick it up.
    PRETTY_WRITER = MAPPER.writerWithDefaultPrettyPrinter();
    READER = MAPPER.reader();
  }

  //----------------------------------------------------------------------------
  // Initialization
  //----------------------------------------------------------------------------

  private Json() {
    // Throws even if the constructor is reached through reflection.
    throw new RuntimeException("Cannot initialize instance of static class.");
  }

  //----------------------------------------------------------------------------
  // Methods
  //----------------------------------------------------------------------------

  /**
   * Writes object as JSON string with indentation.
   *
   * @param value
   *          Object to serialize.
   */
  public static String writePrettyValue(Object value) {
    Preconditions.checkNotNull(value);

    try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
      writePrettyValue(stream, value);
      // Jackson writes UTF-8 by default, so the bytes are decoded with the same charset.
      return stream.toString(StandardCharsets.UTF_8.name());
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Saves object to the specified file as JSON encoded text with indentation.
   *
   * @param filePath
   *          Path of the file to write serialized value.
   * @param value
   *          Value to save.
   */
  public static void writePrettyValue(Path filePath, Object value) {
    Preconditions.checkNotNull(filePath);
    Preconditions.checkNotNull(value);

    // Truncates an existing file before writing. If serialization fails partway, the file is left
    // partial.
    try (OutputStream stream = Files.newOutputStream(filePath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      writePrettyValue(stream, value);
      stream.flush();
      stream.close();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes object to the specified stream as JSON string with indentation.
   *
   * @param stream
   *          Output stream.
   * @param value
   *          Object to serialize.
   */
  public static void writePrettyValue(OutputStream stream, Object value) {
    Preconditions.checkNotNull(stream);
    Preconditions.checkNotNull(value);

    try {
      // Jackson closes the target stream after writing by default, so callers cannot write more to
      // it afterwards. For ByteArrayOutputStream, closing has no effect, and toString still works.
      PRETTY_WRITER.writeValue(stream, value);
    }
    catch (IOException e) {
      // Every method here wraps IOException in an unchecked RuntimeException.
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads value from the JSON file.
   * @param filePath
   *          Path of the file, containing serialized JSON value.
   * @param objectClass
   *          Class of the object to deserialize.
   * @return Instance of deserialized object.
   */
  public static <T> T readValue(Path filePath, Class<T> objectClass) {
    Preconditions.checkNotNull(filePath);
    Preconditions.checkNotNull(objectClass);

    try (InputStream stream = Files.newInputStream(filePath, StandardOpenOption.READ)) {
      return readValue(stream, objectClass);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads value from the JSON stream.
   * @param stream
   *          Input stream, containing serialized JSON value.
   * @param objectClass
   *          Class of the object to deserialize.
   * @return Instance of deserialized object.
   */
  public static <T> T readValue(InputStream stream, Class<T> objectClass) {
    Preconditions.checkNotNull(stream);
    Preconditions.checkNotNull(objectClass);

    try {
      return READER.withType(objectClass).readValue(stream);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads value from JSON string.
   *
   * @param stringBuffer
   *          String, which contains dump of the object.
   * @param objectClass
   *          Class of the object to deserialize.
   * @return Instance of deserialized value.
   */
  public static <T> T readValue(String stringBuffer, Class<T> objectClass) {
    Preconditions.checkNotNull(stringBuffer);
    Preconditions.checkNotNull(objectClass);

    // The string is encoded as UTF-8 so the stream reader decodes it back unchanged.
    try (ByteArrayInputStream stream = new ByteArrayInputStream(stringBuffer.getBytes(StandardCharsets.UTF_8.name()))) {
      return readValue(stream, objectClass);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads value from the JSON file.
   *
   * @param filePath
   *          Path of the file, containing serialized JSON value.
   * @param type
   *          Type of the object to deserialize.
   * @return Instance of deserialized object.
   */
  public static <T> T readValue(Path filePath, JavaType type) {
    Preconditions.checkNotNull(filePath);
    Preconditions.checkNotNull(type);

    try (InputStream stream = Files.newInputStream(filePath, StandardOpenOption.READ)) {
      // JavaType covers generic targets such as a list of Package, which a Class cannot express.
      return READER.withType(type).readValue(stream);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Gets associated {@link TypeFactory} instance.
   *
   * @return Type factory.
   */
  public static TypeFactory getTypeFactory() {
    // Build JavaType values here for readValue(Path, JavaType) so they come from the same mapper
    // configuration.
    return MAPPER.getTypeFactory();
  }

}
