package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.wsdl.SoapFaultDefinitionExceptionResolver;
import com.zenriza.engine.wsdl.SoapServer;
import com.zenriza.engine.wsdl.SoapService;
import com.zenriza.engine.wsdl.WsdlAPI;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.List;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.FileSystemResource;
import org.springframework.ws.config.annotation.EnableWs;
import org.springframework.ws.config.annotation.WsConfigurerAdapter;
import org.springframework.ws.server.EndpointAdapter;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.ws.server.EndpointMapping;
import org.springframework.ws.soap.server.endpoint.AbstractSoapFaultDefinitionExceptionResolver;
import org.springframework.ws.soap.server.endpoint.SoapFaultDefinition;
import org.springframework.ws.transport.http.MessageDispatcherServlet;
import org.springframework.ws.wsdl.WsdlDefinition;
import org.springframework.ws.wsdl.wsdl11.SimpleWsdl11Definition;
import org.springframework.ws.wsdl.wsdl11.Wsdl11Definition;

@EnableWs
@Configuration
public class SoapConfig extends WsConfigurerAdapter {

    private static final String SOAP_WSI_SERVICE_NAME = "DeliverableService";
    private static final String SOAP_NON_WSI_SERVICE_NAME = "NonWsiDeliverableService";

    static final String SOAP_WSI_CTX_PATH = "/wsi";
    static final String SOAP_WSI_PATTERN_MAPPING = SOAP_WSI_CTX_PATH + "/*";
    static final String SOAP_NON_WSI_CTX_PATH = "/nonwsi";
    static final String SOAP_NON_WSI__PATTERN_MAPPING = SOAP_NON_WSI_CTX_PATH + "/*";

    @Bean
    public ServletRegistrationBean<MessageDispatcherServlet> messageDispatcherServlet(ApplicationContext applicationContext) {
        MessageDispatcherServlet messageDispatcherServlet = new MessageDispatcherServlet() {
            @Override
            protected WsdlDefinition getWsdlDefinition(HttpServletRequest request) {
                // A request such as /wsi/DeliverableService?WSDL is rewritten to
                // /wsi/DeliverableService.wsdl, because the default lookup only resolves URIs with
                // a .wsdl suffix. The query string must equal "WSDL" exactly, case included.
                if ("WSDL".equals(request.getQueryString())) {
                    return super.getWsdlDefinition(new HttpServletRequestWrapper(request) {
                        @Override
                        public String getRequestURI() {
                            return request.getRequestURI() + ".wsdl";
                        }
                    });
                }
                return super.getWsdlDefinition(request);
            }
        };
        messageDispatcherServlet.setApplicationContext(applicationContext);
        // Makes served WSDL documents carry location addresses rewritten to the host and port of
        // the incoming request.
        messageDispatcherServlet.setTransformWsdlLocations(true);
        return new ServletRegistrationBean<>(messageDispatcherServlet, SOAP_WSI_PATTERN_MAPPING, SOAP_NON_WSI__PATTERN_MAPPING);
    }

    /**
     * The dispatcher finds a WSDL definition by the bean name that matches the last URI segment
     * before .wsdl, so renaming this bean changes the WSDL URL.
     */
    @Bean(name = SOAP_WSI_SERVICE_NAME)
    public Wsdl11Definition wsdlWsiDefinition() {
        SimpleWsdl11Definition simpleWsdl11Definition = new SimpleWsdl11Definition();
        simpleWsdl11Definition.setWsdl(new FileSystemResource(WsdlAPI.TORRIMEX_WSDL_PATH));
        return simpleWsdl11Definition;
    }

    @Bean(name = SOAP_NON_WSI_SERVICE_NAME)
    public Wsdl11Definition wsdlNonWsiDefinition() {
        SimpleWsdl11Definition simpleWsdl11Definition = new SimpleWsdl11Definition();
        simpleWsdl11Definition.setWsdl(new FileSystemResource(WsdlAPI.TORRIMEX_WSDL_PATH_WSI));
        return simpleWsdl11Definition;
    }

    @Bean
    public AbstractSoapFaultDefinitionExceptionResolver exceptionResolver() {
        AbstractSoapFaultDefinitionExceptionResolver exceptionResolver = new SoapFaultDefinitionExceptionResolver();
        SoapFaultDefinition faultDefinition = new SoapFaultDefinition();
        // Exceptions with no specific fault mapping are reported as a SERVER fault; order 1 places
        // this resolver in the resolver chain.
        faultDefinition.setFaultCode(SoapFaultDefinition.SERVER);
        exceptionResolver.setDefaultFault(faultDefinition);
        exceptionResolver.setOrder(1);
        return exceptionResolver;
    }

    @Bean
    public EndpointMapping createSoapEndpointMapping() {
        // The mapping returns the SoapServer class for every message, so dispatch depends on the
        // adapter below accepting that endpoint.
        SoapEndpointMapping m = new SoapEndpointMapping();
        return m;
    }

    @Override
    public void addInterceptors(List<EndpointInterceptor> interceptors) {
        // Only delegates to the parent, so no extra interceptors are added.
        super.addInterceptors(interceptors);
    }

    // the adapter uses the WSDL API instance provided by SoapService
    @Bean
    EndpointAdapter createSoapEndpointAdapter() {
        SoapServer s = new SoapServer();
        // The adapter takes its WSDL API from SoapService's static accessor, so that instance must
        // be available when this bean is created.
        s.setWsdlAPI(SoapService.getWsdlApi());
        return s;
    }

}
