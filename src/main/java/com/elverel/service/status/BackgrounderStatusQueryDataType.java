package com.elverel.service.status;

/**
 * Selected by "backgrounder"; inherits protocol, path and both HTTP flags.
 */
public class BackgrounderStatusQueryDataType extends HttpStatusQueryDataType
{
    // Doesn't add anything beyond HttpStatusQueryDataType
}
