/*
 * Builds a Spring Boot property map from engine globals and system properties, then starts an
 * embedded servlet server with it. The same class is also the Spring source, so its bean methods
 * register the servlets: a client API servlet and three versioned delivery REST servlets, each
 * delivery servlet reachable under a plain and a prefixed path. It also registers an OpenAPI group
 * for the actuator endpoints. The appContext field links the two lifecycle calls: start sets it
 * and stop shuts it down, so start must run first.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.security.Role;
import com.zenriza.engine.wsdl.SoapService;

import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springdoc.core.models.GroupedOpenApi;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver;

@SpringBootApplication
public class Application {

	public static final String PATTERN_MAPPING_API_CLIENT = "/client/*";
	public static final String PATTERN_MAPPING_DELIVERY_3 = "/rest/DeliveryService/3/*";
	public static final String PATTERN_MAPPING_DELIVERY_2 = "/rest/DeliveryService/2/*";
	public static final String PATTERN_MAPPING_DELIVERY_1 = "/rest/DeliveryService/1/*";
	
	/**
	 * Each delivery servlet below is mapped to both its plain pattern and this prefixed variant,
	 * so both path forms reach the same servlet.
	 */
	private final static String BACKWARD_COMPATIBILITY_PREFIX="Torrimex";
	public static final String PATTERN_MAPPING_DELIVERY_3_BACK = "/rest/"+BACKWARD_COMPATIBILITY_PREFIX+"DeliveryService/3/*";
	public static final String PATTERN_MAPPING_DELIVERY_2_BACK = "/rest/"+BACKWARD_COMPATIBILITY_PREFIX+"DeliveryService/2/*";
	public static final String PATTERN_MAPPING_DELIVERY_1_BACK = "/rest/"+BACKWARD_COMPATIBILITY_PREFIX+"DeliveryService/1/*";
	
	public Application() {
	}

	/**
	 * Stays null until start returns successfully; stop passes it to SpringApplication.exit.
	 */
	ConfigurableApplicationContext appContext;

	private static final String P_GLOBAL_INTERNAL_ACTIVATE_HTTP_RUNTIME = "global.internalActivateHttpRuntime";
	/**
	 * Set only when the engine value parses as an integer; see the check in start.
	 */
	private static final String P_GLOBAL_HTTP_SERVER_THREAD_POOL_SIZE = "global.soapServerThreadPoolSize";

	public void start() throws Exception {
		// The caller's context class loader is saved and replaced by the loader of this class, so
		// Spring's scanning and resource lookups resolve against it; the finally block restores it
		// even when startup throws.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("server.port", Global.HTTP_PORT);
			// Binding to the loopback address makes the server unreachable from other hosts.
			if( Global.getUserConfiguration().isAllowLocalhostOnly() ) {
				props.put("server.address", "127.0.0.1");
			}
			props.put(P_GLOBAL_INTERNAL_ACTIVATE_HTTP_RUNTIME, Boolean.toString( Global.internalActivateHttpRuntime ));
			props.put("server.error.include-exception", "true");
			props.put("server.error.include-message", "always");
			props.put("server.error.whitelabel.enabled", "false");
			props.put("server.servlet.encoding.charset", "UTF-8");
			props.put("server.servlet.encoding.force-response", "true");
			props.put("spring.main.banner-mode", "off");
			// The defaults of "2s" and "native" apply only when the matching system property is
			// absent.
			props.put("spring.lifecycle.timeout-per-shutdown-phase", System.getProperty("com.drarara.xdi.graceful-shutdown-delay", "2s"));
			props.put("server.forward-headers-strategy", System.getProperty("com.drarara.xdi.forward-headers-strategy", "native"));
			
			// Boolean.getBoolean reads a system property, so Swagger UI stays on unless that
			// property is exactly "true", ignoring case.
			props.put("springdoc.swagger-ui.enabled", !Boolean.getBoolean("com.drarara.xdi.disableSwaggerUi"));
			
			String actutatorEndpoints = System.getProperty("com.drarara.xdi.metrics-endpoint", "health,metrics,prometheus");
			// contains is a substring test on the whole list, so any entry containing "info"
			// switches on the Java and OS info contributors.
			if (actutatorEndpoints.contains("info")) {
				props.put("management.info.java.enabled", "true");
				props.put("management.info.os.enabled", "true");
			};
			// Every endpoint starts disabled and each listed name is enabled one by one; the
			// default list yields management.endpoint.health.enabled, .metrics.enabled and
			// .prometheus.enabled set to true.
			props.put("management.endpoints.enabled-by-default", "false");
			props.put("management.endpoints.web.exposure.include", actutatorEndpoints);
			StringUtils.commaDelimitedListToSet(actutatorEndpoints).forEach(e -> props.put("management.endpoint." + e + ".enabled", true));
			props.put("springdoc.show-actuator", "true");
			props.put("springdoc.api-docs.groups.enabled", "true");
			// The substring drops the trailing "*", giving
			// "/rest/DeliveryService/3/default?openapi3.json"; two specs appear in the Swagger UI
			// selector, with the OpenAPI 3 one shown first.
			props.put("springdoc.swagger-ui.urls[0].url", PATTERN_MAPPING_DELIVERY_3.substring(0, PATTERN_MAPPING_DELIVERY_3.length() - 1) + "default?openapi3.json");
			props.put("springdoc.swagger-ui.urls[0].name", "rest-openapi3");
			props.put("springdoc.swagger-ui.urlsPrimaryName", "rest-openapi3");
			props.put("springdoc.swagger-ui.urls[1].url", PATTERN_MAPPING_DELIVERY_3.substring(0, PATTERN_MAPPING_DELIVERY_3.length() - 1) + "default?swagger2.json");
			props.put("springdoc.swagger-ui.urls[1].name", "rest-swagger2");

			// Export is switched off for every registry, then turned back on per listed name; the
			// default yields management.prometheus.metrics.export.enabled=true.
			props.put("management.defaults.metrics.export.enabled", "false");
			String actutatorMonitoring = System.getProperty("com.drarara.xdi.monitoring", "prometheus");
			StringUtils.commaDelimitedListToSet(actutatorMonitoring).forEach(e -> props.put("management." + e + ".metrics.export.enabled", "true"));
			// Health details are shown only to callers holding the Admin or Monitor role.
			props.put("management.endpoint.health.show-details", "when_authorized");
			props.put("management.endpoint.health.roles", Role.Admin.name() + "," + Role.Monitor.name());

			if( Global.soapServerThreadPoolSize != null ) {
				// check that it's an integer, fail otherwise
				try {
					// The parse only validates; the original string is what gets stored. A value
					// such as "ten" makes start throw before Spring runs, with the parse error as
					// cause.
					Integer.parseInt(Global.soapServerThreadPoolSize);
					props.put(P_GLOBAL_HTTP_SERVER_THREAD_POOL_SIZE, Global.soapServerThreadPoolSize);
				} catch( Exception ex ) {
					throw new Exception("Wrong value for the parameter soapServerThreadPoolSize. A number is expected.", ex);
				}
			}

			// configure SSL if necessary
			configureSSL(props);

			// Returns once the context has refreshed and the embedded server is up; the bean
			// methods of this class are picked up because Application is the source.
			this.appContext = new SpringApplicationBuilder().sources(Application.class).properties(props).run();
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	private void configureSSL(Map<String, Object> props) throws Exception {
		// SSL is enabled only when a protocol type is configured; that value goes to
		// enabled-protocols unchanged, and the key store type falls back to JKS.
		if (Global.webServiceSecureProtocolType != null) {
			props.put("server.ssl.enabled", true);
			props.put("server.ssl.protocol", "TLS");
			props.put("server.ssl.enabled-protocols", Global.webServiceSecureProtocolType);
			props.put("server.ssl.key-store-type", Global.webServiceHttpsKeyStoreType == null ? "JKS" : Global.webServiceHttpsKeyStoreType);

			// A missing or non-regular key store file aborts start before Spring is run. The
			// password, alias and key password that follow are optional and are set only when
			// present.
			if (Global.webServiceHttpsKeyStoreFile == null) {
				throw new Exception("Missing webServiceKeyStoreFile parameter in engineParameters.xml");
			}

			File keyStoreFile = new File(Global.webServiceHttpsKeyStoreFile);
			if (!keyStoreFile.exists() || !keyStoreFile.isFile()) {
				throw new Exception(String.format("The specified path %s for the parameter webServiceKeyStoreFile is not a file or does not exist.", Global.webServiceHttpsKeyStoreFile));
			}

			props.put("server.ssl.key-store", Global.webServiceHttpsKeyStoreFile);
			
			if (Global.webServiceHttpsKeyStorePassword != null) {
				props.put("server.ssl.key-store-password", Global.webServiceHttpsKeyStorePassword);
			}
			
			if (Global.webServiceHttpsKeyStoreAlias != null) {
				props.put("server.ssl.key-alias", Global.webServiceHttpsKeyStoreAlias);
			}
			
			if (Global.webServiceHttpsKeyPassword != null) {
				props.put("server.ssl.key-password", Global.webServiceHttpsKeyPassword);
			}			
		}
	}

	public void stop() {
		// The exit code generator always returns 0.
		SpringApplication.exit(appContext, () -> 0);
	}

	@Bean
	public GroupedOpenApi actuatorApi() {
		String[] paths = {"/actuator/**"};
		return GroupedOpenApi.builder().group("monitor").addOpenApiCustomizer(openapi -> {
			openapi.getComponents().addSecuritySchemes("BasicAuth", new SecurityScheme().type(SecurityScheme.Type.HTTP).scheme("basic"));
			openapi.addSecurityItem(new SecurityRequirement().addList("BasicAuth", Arrays.asList(Role.Admin.name(), Role.Monitor.name())));
		}).pathsToMatch(paths).build();
	}

	@Bean
	@ConditionalOnProperty(value = P_GLOBAL_INTERNAL_ACTIVATE_HTTP_RUNTIME, havingValue = "true")
	ServletRegistrationBean<HttpServlet> registerRuntimeServlet() {
		ServletRegistrationBean<HttpServlet> bean = new ServletRegistrationBean<>();
		bean.setServlet(new RuntimeServlet());
		// Load-on-startup 0 initializes the servlet when the server starts instead of on its first
		// request.
		bean.setLoadOnStartup(0);
		bean.setUrlMappings(Arrays.asList(PATTERN_MAPPING_API_CLIENT));
		return bean;
	}
	
	@Bean
	 ServletRegistrationBean<HttpServlet> registerDeliveryClient3() {
		ServletRegistrationBean<HttpServlet> bean = new ServletRegistrationBean<>();
		bean.setServlet(new DeliveryRestServlet3(SoapService.getWsdlApi()));
		bean.setLoadOnStartup(0);
		bean.setUrlMappings(Arrays.asList(PATTERN_MAPPING_DELIVERY_3,PATTERN_MAPPING_DELIVERY_3_BACK));
		return bean;
	}
	
	@Bean
	 ServletRegistrationBean<HttpServlet> registerDeliveryClient2() {
		ServletRegistrationBean<HttpServlet> bean = new ServletRegistrationBean<>();
		bean.setServlet(new DeliveryRestServlet2(SoapService.getWsdlApi()));
		bean.setLoadOnStartup(0);
		bean.setUrlMappings(Arrays.asList(PATTERN_MAPPING_DELIVERY_2,PATTERN_MAPPING_DELIVERY_2_BACK));
		return bean;
	}
	
	@Bean
	 ServletRegistrationBean<HttpServlet> registerDeliveryClient1() {
		ServletRegistrationBean<HttpServlet> bean = new ServletRegistrationBean<>();
		bean.setServlet(new DeliveryRestServlet1(SoapService.getWsdlApi()));
		bean.setLoadOnStartup(0);
		bean.setUrlMappings(Arrays.asList(PATTERN_MAPPING_DELIVERY_1,PATTERN_MAPPING_DELIVERY_1_BACK));
		return bean;
	}

	@Bean
	HandlerExceptionResolver exceptionHandler() {
		return new DefaultHandlerExceptionResolver();
	}

}
