/*
 * Spring MVC controller on /error that returns the error attributes gathered by Spring Boot as a
 * map body, with the status taken from the request. Its attribute options drop the stack trace and
 * exception class but include the message and binding errors.
 */
package com.drarara.xdi.runtime.httpserver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.boot.autoconfigure.web.servlet.error.AbstractErrorController;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.error.ErrorAttributeOptions.Include;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/error")
public class ErrorController extends AbstractErrorController {

	
	public ErrorController(ErrorAttributes errorAttributes) {
		super(errorAttributes);
	}
	
	@RequestMapping()
	public ResponseEntity<Map<String, Object>>  error(HttpServletRequest request, HttpServletResponse resp) {
	    // getStatus reads the error status code the container stored on the request and falls back
	    // to 500 when it is absent or invalid.
	    HttpStatus status = getStatus(request);
	    Map<String, Object> body = getErrorAttributes(request, getErrorAttributeOptions());
	    return  new ResponseEntity<>(body, status);
	}
	
	protected ErrorAttributeOptions getErrorAttributeOptions() {
		// Each excluding or including call returns a new options object, so each result must be
		// reassigned, or the defaults would be kept unchanged.
		ErrorAttributeOptions options = ErrorAttributeOptions.defaults();
		options = options.excluding(Include.STACK_TRACE);
		options = options.excluding(Include.EXCEPTION);
		options = options.including(Include.MESSAGE);
		options = options.including(Include.BINDING_ERRORS);
		return options ; 
	}

}
