/*
 * Groups delivery descriptions into named catalogs. Each catalog passes every added delivery to
 * both a Swagger 2.0 builder and an OpenAPI 3 builder. initCatalog builds a catalog from a
 * CatalogConfiguration, reading the name and file paths from it and registering both builders,
 * which add then relies on. addCatalog indexes the catalog by name in a synchronized map.
 * serializeFile writes out each registered spec.
 */
package com.zenriza.engine.wsdl;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class DeliveryRestAPIHelper {

    public enum Spec {
        SWAGGER20, OPENAPI303;
    }

    public static interface IOpenAPISpec {
        public Object getDefinition();

        public String getFileName();

        public void addDelivery(WsdlAPI.DeliveryInfo deliveryInfo, Map<String, String> jsonSchemas);

        public void serializeFile() throws IllegalArgumentException, FileNotFoundException, IllegalAccessException, XMLStreamException;
    }

    public static class Catalog {
        /**
         * A synchronized list; getDeliveryInfo copies it under its lock, so callers can iterate
         * the copy without holding the lock.
         */
        List<WsdlAPI.DeliveryInfo> deliv = Collections.synchronizedList(new ArrayList<>());
        /**
         * initCatalog registers a builder for each Spec value; a Catalog made with the bare
         * constructor starts with none.
         */
        Map<Spec, IOpenAPISpec> openAPISpecs = new HashMap<>();
        public String name;

        public Catalog() {

        }

        /**
         * Appends the delivery, then hands the same delivery and schema map to both builders.
         */
        public void add(WsdlAPI.DeliveryInfo deliveryInfo, Map<String, String> jsonSchemas) {
            deliv.add(deliveryInfo);
            openAPISpecs.get(Spec.SWAGGER20).addDelivery(deliveryInfo, jsonSchemas);
            openAPISpecs.get(Spec.OPENAPI303).addDelivery(deliveryInfo, jsonSchemas);
        }

        public List<WsdlAPI.DeliveryInfo> getDeliveryInfo() {
            List<WsdlAPI.DeliveryInfo> l = null;
            synchronized (deliv) {
                l = new ArrayList<>(deliv);
            }
            return l;
        }

        public void serializeFile() throws Exception {
            for (Spec spec : openAPISpecs.keySet()) {
                openAPISpecs.get(spec).serializeFile();
            }
        }

        public IOpenAPISpec getOpenAPISpec(Spec spec) {
            return openAPISpecs.get(spec);
        }

    }

    static class CatalogConfiguration {
        /**
         * Property keys read by initCatalog; a key that was never set passes null to the matching
         * builder argument.
         */
        static String CATALOG_NAME = "catalogName";
        static String SWAGGER2_FILE_PATH = "swagger2.filePath";
        static String SWAGGER2_BASE_PATH = "swagger2.basePath";
        static String OPENAPI3_FILE_PATH = "openApi3.filePath";
        static String OPENAPI3_URL = "openApi3.url";

        private HashMap<String, String> properties = new HashMap<>();

        public CatalogConfiguration(String catalogName) {
            setProperty(CATALOG_NAME, catalogName);
        }

        public void setProperty(String propertyName, String value) {
            properties.put(propertyName, value);
        }
    }

    final Map<String, Catalog> catalogs = Collections.synchronizedMap(new HashMap<>());

    public Catalog getCatalog(String catalogName) {
        return catalogs.get(catalogName);
    }

    public static Catalog initCatalog(CatalogConfiguration configuration) throws Exception {

        Catalog catalog = new Catalog();
        String catalogName = configuration.properties.get(CatalogConfiguration.CATALOG_NAME);
        catalog.name = catalogName;

        Swagger20 swagger = new Swagger20(catalogName, configuration.properties.get(CatalogConfiguration.SWAGGER2_FILE_PATH),
                configuration.properties.get(CatalogConfiguration.SWAGGER2_BASE_PATH));
        catalog.openAPISpecs.put(Spec.SWAGGER20, swagger);

        OpenAPI303 openAPI = new OpenAPI303(catalogName, configuration.properties.get(CatalogConfiguration.OPENAPI3_FILE_PATH),
                configuration.properties.get(CatalogConfiguration.OPENAPI3_URL));
        catalog.openAPISpecs.put(Spec.OPENAPI303, openAPI);
        return catalog;
    }

    public void addCatalog(Catalog catalog) {
        // Keyed by catalog name, so adding a catalog with an existing name replaces the earlier
        // one.
        catalogs.put(catalog.name, catalog);
    }

}
