/*
 * Spring Security provider that checks a username and password against the users known to Global
 * and grants their role names as authorities. Returning null for an unknown user lets the
 * ProviderManager consult other providers. A static helper checks a remote address against
 * Global's allowed host list. It signals refusal with ForbiddenException, which
 * LegacyAnonymousAuthenticationFilter turns into a 403.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.Global;
import com.zenriza.engine.common.security.SecurityConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseStatus;

@Component
public class LegacyBasicAuthenticationProvider  implements AuthenticationProvider {
	
	@ResponseStatus(value = HttpStatus.FORBIDDEN)
	static public class ForbiddenException extends RuntimeException {
		ForbiddenException(String sourceIp) {
			super("The " + sourceIp + " IP address/hostname is not allowed");
		}
	}
	
	protected final Log logger = LogFactory.getLog(getClass());

	
	private boolean validatePassword(String password , SecurityConfiguration.User user) {
		try {
			String p; 
			// The raw digest bytes and the password bytes both use the platform default charset.
			// The stored hash must be built the same way for the String comparison to match.
			p=new String(MessageDigest.getInstance("SHA-256").digest(password.getBytes()));
			
			if (!user.getHashedPassword().equals(p)) {
				// A second digest is tried only when the first does not match. It is taken over
				// the value Global.b returns for the password and the two fixed arguments, and
				// either match is accepted.
				p =new String(MessageDigest.getInstance("SHA-256").digest(Global.b("b.old", password, "c.old").getBytes()));
			}
			return user.getHashedPassword().equals(p);
		} catch (Exception e) {
			logger.debug(String.format("The user %s password cannot be validated", user.getName()), e);
			return false;
		}
	}
	
	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		    String username = authentication.getName();
	        // getCredentials must be non-null here, or toString throws before any user lookup.
	        String password = authentication.getCredentials().toString();
	        
	        SecurityConfiguration.User u = Global.getUser(username);
	        if (u != null) {
	        	if (validatePassword(password, u)) {
	        		// The three-argument constructor marks the token as authenticated, and each
	        		// Role becomes an authority named by Role.name().
	        		return new UsernamePasswordAuthenticationToken(username, password, u.getRoles().stream().map(r -> new SimpleGrantedAuthority(r.name())).collect(Collectors.toList()));
	        	} else {
	        		throw new BadCredentialsException(String.format("The user %s password is invalid", username));
	        	}
	        } else {
	        	return null;
	        }
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Only these two exact token classes are accepted. Subclasses are rejected because the
		// check uses equals and ==.
		return 
				authentication.equals(UsernamePasswordAuthenticationToken.class) || 
				AnonymousAuthenticationToken.class==authentication	;
	}


	static void validateRemoteAdress(String remoteAdress) throws ForbiddenException{
		// When the host list is null or empty, there is no check and every address passes.
		if (Global.getRemoteHosts() != null && !Global.getRemoteHosts().isEmpty()) {
			try {
				// The address passes if either its textual IP or its resolved host name is listed.
				// A list holding only a host name can therefore match a caller that sends its IP.
				InetAddress remoteAddress = InetAddress.getByName(remoteAdress);
				if (Global.getRemoteHosts().contains(remoteAddress.getHostAddress()) || Global.getRemoteHosts().contains(remoteAddress.getHostName())) {
					
				} else {
					throw new ForbiddenException(remoteAddress.getHostAddress());
				}
			} catch (UnknownHostException e) {
				// A name that cannot be resolved raises an AuthenticationServiceException rather
				// than ForbiddenException.
				throw new AuthenticationServiceException("Couldn't resolve host", e);
			}
		}
	}	
}
