package com.drarara.xdi.runtime.httpserver;

import com.google.common.net.InetAddresses;
import com.zenriza.engine.Global;
import com.zenriza.engine.common.security.SecurityConfiguration;
import com.zenriza.engine.core.security.Role;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.expression.WebSecurityExpressionRoot;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

/**
 * Builds the security filter chain; the rules depend on whether users are configured.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig {

    @Autowired
    private LegacyBasicAuthenticationProvider authProvider;

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // if no user is configured, no authorization rule is set
        SecurityConfiguration conf = Global.getUserConfiguration();
        // A null configuration is treated like an empty user list: no basic auth, no stateless
        // sessions and no access rules.
        if (conf != null && !conf.getUsers().isEmpty()) {
            http.addFilter(new LegacyAnonymousAuthenticationFilter())
                    .httpBasic(Customizer.withDefaults())
                    .csrf(csrf -> csrf.disable())

                    // no role is required for /error
                    .authorizeHttpRequests(r -> r.requestMatchers(new AntPathRequestMatcher("/error")).access(createAuthorizationManager()))
                    // only users with Admin or ExecuteAPI authority are allowed for soap
                    .authorizeHttpRequests(r -> r.requestMatchers(new AntPathRequestMatcher("/rest/DeliveryService/1/*")
                                    , new AntPathRequestMatcher("/rest/TorrimexDeliveryService/1/*")
                                    , new AntPathRequestMatcher(SoapConfig.SOAP_WSI_CTX_PATH)
                                    , new AntPathRequestMatcher(SoapConfig.SOAP_NON_WSI_CTX_PATH)
                                    , new AntPathRequestMatcher(SoapConfig.SOAP_WSI_PATTERN_MAPPING)
                                    , new AntPathRequestMatcher(SoapConfig.SOAP_NON_WSI__PATTERN_MAPPING)
                            // REST API v2 only accessible for users with ExecuteAPI role or Admin roles
                            , new AntPathRequestMatcher("/rest/DeliveryService/2/*"), new AntPathRequestMatcher("/rest/TorrimexDeliveryService/2/*"))
                                    .access(createAuthorizationManager(Role.Admin, Role.ExecuteAPI)))
                    // access to apis under /v3 are accessible to users with any role
                    .authorizeHttpRequests(r -> r.requestMatchers(new AntPathRequestMatcher("/rest/DeliveryService/3/**"),
                                    new AntPathRequestMatcher("/rest/TorrimexDeliveryService/3/**"))
                            .access(createAuthorizationManager(Role.values())))
                    // swagger ui is accessible to Monitor, Admin and ExecuteAPI users
                    .authorizeHttpRequests(r -> r.requestMatchers(new AntPathRequestMatcher("/swagger-ui/*")).access(createAuthorizationManager(Role.Monitor, Role.Admin, Role.ExecuteAPI)))
                    // api docs are accessible to Monitor, Admin and ExecuteAPI users
                    .authorizeHttpRequests(r -> r.requestMatchers(new AntPathRequestMatcher("/v3/api-docs/*")).access(createAuthorizationManager(Role.Monitor, Role.Admin, Role.ExecuteAPI)))
                    // client api is accessible to users with any role
                    .authorizeHttpRequests(r -> r.requestMatchers(new AntPathRequestMatcher("/client/*")).access(createAuthorizationManager(Role.values())))
                    // allow actuator endpoints only for ADMIN & Monitor
                    .authorizeHttpRequests(r -> r.requestMatchers(EndpointRequest.toAnyEndpoint().excluding("health")).access(createAuthorizationManager(Role.Admin, Role.Monitor)))
                    // no role is required for the health endpoint
                    .authorizeHttpRequests(r -> r.requestMatchers(EndpointRequest.to("health")).access(createAuthorizationManager()))
                    .sessionManagement(sessions -> sessions.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            ;
        } else {
            http.csrf(csrf -> csrf.disable());
        }
        // Applied in both branches, so a page can be framed only by its own origin.
        http.headers(r -> r.frameOptions(frame -> frame.sameOrigin()));
        http.authenticationProvider(authProvider);
        return http.build();
    }

    /**
     * Create the authorization manager for the provided Roles
     *
     * @param roles list allowed roles
     * @return non nullable manager
     */
    private AuthorizationManager<RequestAuthorizationContext> createAuthorizationManager(Role... roles) {
        // Each manager keeps the host list it is given when the chain is built.
        return new RuntimeAuthorizationManager(Global.getRemoteHosts(), roles);
    }

    /**
     * Custom {@link WebSecurityExpressionRoot} that handles bad host name for {@link #hasIpAddress(String)}.
     */
    static class SafeWebSecurityExpressionRoot extends WebSecurityExpressionRoot {

        SafeWebSecurityExpressionRoot(Supplier<Authentication> authentication, HttpServletRequest request) {
            super(authentication, request);
        }

        @Override
        public boolean hasIpAddress(String ipAddressOrHost) {
            try {
                String ipAddress = null;
                if (ipAddressOrHost.contains("/")) {
                    //oops maybe this is mask
                    if (InetAddresses.isInetAddress(ipAddressOrHost.substring(0, ipAddressOrHost.indexOf('/')))) {
                        ipAddress = ipAddressOrHost;
                    }
                }

                if (null == ipAddress) {
                    if (InetAddresses.isInetAddress(ipAddressOrHost)) {
                        ipAddress = ipAddressOrHost;
                    } else {
                        // A host name is resolved to one address, and only that address matches.
                        ipAddress = InetAddress.getByName(ipAddressOrHost).getHostAddress();
                    }
                }
                IpAddressMatcher matcher = new IpAddressMatcher(ipAddress);
                return matcher.matches(request);
            } catch (IllegalArgumentException e) {
                if (e.getCause() instanceof UnknownHostException) {
                    return false;
                }
                throw e;
            } catch (UnknownHostException e) {
                return false;
            }
        }
    }

    /**
     * A request Authorization manager that check the allowed hosts and the granted roles
     */
    static class RuntimeAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {

        private final List<String> allowedHosts;

        private final Role[] roles;

        RuntimeAuthorizationManager(List<String> allowedHosts, Role... roles) {
            this.allowedHosts = allowedHosts;
            this.roles = roles;
        }

        @Override
        public AuthorizationDecision check(Supplier<Authentication> auth, RequestAuthorizationContext context) {
            WebSecurityExpressionRoot expressionRoot = new SafeWebSecurityExpressionRoot(auth, context.getRequest());
            boolean granted = check(expressionRoot);
            return new AuthorizationDecision(granted);
        }

        /**
         * Check if request is authorized
         *
         * @param expressionRoot non nullable
         * @return true if authorized false otherwise
         */
        public boolean check(WebSecurityExpressionRoot expressionRoot) {
            // Both the role and the host condition must hold.
            if (hasAnyAuthority(expressionRoot, roles) && hasAnyAllowedHost(expressionRoot)) {
                return true;
            }
            return false;
        }

        /**
         * Returns true if no host is configured or the request comes from one of the configured allowed hosts
         * @param expressionRoot non nullable
         * @return true if allowed
         */
        private boolean hasAnyAllowedHost(WebSecurityExpressionRoot expressionRoot) {
            // An empty host list allows requests from any host.
            if (allowedHosts.isEmpty()) {
                return true;
            }
            return allowedHosts.stream().anyMatch(expressionRoot::hasIpAddress);
        }

        /**
         * Return true if the request has one of the configured roles
         * @param expressionRoot non nullable
         * @param roles array of role
         * @return true if request has one of the grants
         */
        private boolean hasAnyAuthority(WebSecurityExpressionRoot expressionRoot, Role... roles) {
            if (roles.length == 0) {
                return true;
            }
            // Role enum names are compared as authority strings as they are, so a granted
            // authority must equal the name exactly.
            return expressionRoot.hasAnyAuthority(Arrays.stream(roles).map(Enum::name).toArray(String[]::new));
        }
    }
}
