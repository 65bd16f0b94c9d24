/*
 * Anonymous-authentication filter whose authorities include the role names of the global anonymous
 * user, read once at construction. A ForbiddenException thrown further down the chain is turned
 * into a 403 response with a plain text message.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.security.Role;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

public class LegacyAnonymousAuthenticationFilter extends AnonymousAuthenticationFilter {

	public LegacyAnonymousAuthenticationFilter() {
		// Only a key is given, so the parent uses its default anonymous principal and
		// ROLE_ANONYMOUS authority.
		super("legacyAnonymous");
		if (Global.getAnonymousUser() != null) {
			// Roles are appended in place to the parent's authority list. If no anonymous user
			// exists when this runs, only the default authority remains, and later changes are not
			// picked up.
			for (Role r : Global.getAnonymousUser().getRoles()) {
				getAuthorities().add(new SimpleGrantedAuthority(r.name()));
			}
		}
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		try {
			super.doFilter(req, res, chain);
		}catch(LegacyBasicAuthenticationProvider.ForbiddenException ex) {
			((HttpServletResponse)res).setStatus(HttpStatus.FORBIDDEN.value());
			((HttpServletResponse)res).getWriter().write(String.format("Http Error %s:%s", HttpStatus.FORBIDDEN.value(), ex.getMessage()));
		}
	}
}
