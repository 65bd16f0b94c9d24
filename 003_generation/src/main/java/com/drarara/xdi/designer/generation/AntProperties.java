package com.drarara.xdi.designer.generation;

/**
 * Names of Ant properties; each constant carries the key string returned by getPropertyName, e.g.
 * PACKAGE_INCLUDE_SOURCES gives "package.includeSources".
 */
public enum AntProperties {
  /** Workspace folder */
  WORKSPACE_FOLDER("workspace.dir"),

  LEVEL_ICN_GENERATIO_PATH("levelIconGenerationPath"),

  INPUT_FODLER("in.dir"),

  ECLIPSE_VARIABLE_PREFIX("generation.eclipseEnvironmentVariablePrefix"),
  PACKAGE_CREATE_MANIFEST("package.generateManifest"),
  DELIVERY_INJECT_CHECKSUM("delivery.generateChecksum"),
  PACKAGE_INCLUDE_SOURCES("package.includeSources"),

  INPUT_CACHE_URI("in.cacheURI"),
  ABSOLUTE_FOLDER("absolute.dir"),
  ORIGINAL_NAME("original.name"),
  BASE_NAME("base.name"),
  INPUT_NAME("in.name"),
  DELIV_NAME("deliv.name"),


  CONF("conf"),

  RUNTIME_HOST("server"),
  RUNTIME_PORT("port"),
  RUNTIME_USER("user"),
  RUNTIME_PASSWORD("password"),

  DEFAULT_SCRIPTING("default.scripting"),
  ALLOWED_SCRIPTING_ERRORS("allowedScriptErrors"),
  ALLOWED_VARIABLES_ERRORS("allowedVariableErrors"),

  /** Documentation output folder */
  DOCUMENTATION_OUTPUT_FOLDER("html.dir"),
  /** Property to set the location of the generated file */
  DELIVERY_FILE("result.delivery.outputFile"),
  /** Delivery build output folder */
  DELIVERY_BUILD_OUTPUT_FOLDER("deliv.dir");

  private String propertyName;

  /**
   * The key is fixed at construction and never changes afterwards.
   */
  private AntProperties(String propName) {
    this.propertyName = propName;
  }

  /**
   * Returns the ant property name.
   * @return the property name.
   */
  public String getPropertyName(){
    return propertyName;
  }

}
