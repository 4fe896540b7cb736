/*
 * Builds a regex matching any whole name except the given file names, with metacharacters escaped.
 */
package com.elverel.service.helpers;

import java.util.Collection;
import java.util.stream.Collectors;

public class RegexUtils {
  public static String allFilesExcept(Collection<String> fileNames) {
    String fileNamesRegex = fileNames.stream()
            .map(fileName -> fileName.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0"))
            .collect(Collectors.joining("|"));
    // For {"a.txt"} this yields (?!^(a\.txt)$).*
    return "(?!^(" + fileNamesRegex + ")$).*";
  }
}
