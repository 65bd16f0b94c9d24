/*
 * Runs deliveries as REST endpoints: GET, POST, PUT, DELETE and PATCH go to invokeDelivery, and
 * other methods fall back to HttpServlet. invokeDelivery sets the thread's context class loader,
 * checks execution rights, merges query and form-urlencoded body parameters into an input map,
 * resolves the delivery from the URL with parseURI, and hands everything to InvocationRest with
 * settings read from X- request headers. parseURI first matches a delivery by a name taken from
 * the path, then falls back to custom REST paths declared on deliveries. The static
 * checkExecutionPermission also guards DeliveryRestServlet1. Exceptions in invokeDelivery become
 * 500 responses via handleError.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.Global;
import com.zenriza.engine.common.security.SecurityConfiguration;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.engine.main.repository.IDeliveryRepository;
import com.zenriza.engine.main.repository.impl.AnalyticsV3Repository;
import com.zenriza.engine.userLog.UserLogManagerI;
import com.zenriza.engine.wsdl.HttpSoapWrapper;
import com.zenriza.engine.wsdl.InvocationRest;
import com.zenriza.engine.wsdl.Messages;
import com.zenriza.engine.wsdl.WsdlAPI;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class DeliveryRestServlet2 extends HttpServlet {

	/**
	 * Result of parseURI: the resolved delivery, the path after the version segment as localPath,
	 * and that path split on slashes.
	 */
	class URIParse {
		Delivery delivery;
		List<String> parts;
		String localPath;
		String contentType;
	}

	/**
	 * Set after the first class-loader switch; volatile so every request thread sees the update.
	 */
	private volatile boolean classLoaderUpdated = false;

	protected transient WsdlAPI wsdlApi;

	// Handle the errors of the HTTP request
	private transient HttpErrorHandler errorHandler = new HttpErrorHandler();

	// Instantiation

	/**
	 * Construct the servlet.
	 * 
	 * @param wsdlApi
	 *            the WSDL API
	 */
	public DeliveryRestServlet2(WsdlAPI wsdlApi) {
		this.wsdlApi = wsdlApi;
	}

	// Listener methods

	protected static boolean checkExecutionPermission(Principal userPrincipal) {
		// With no users configured every caller may execute. A principal with a non-empty name is
		// allowed only if that user exists and is admin or may execute, with no fallback to the
		// anonymous user; a missing principal or empty name falls back to the anonymous user's
		// execute right.
		if (Global.hasUser()) {
			if (userPrincipal != null) {
				String username = userPrincipal.getName();

				if (username != null && !username.isEmpty()) {
					SecurityConfiguration.User user = Global.getUser(username);
					if (user != null && (user.isAdmin() || user.canExecute())) {
						return true;
					}
					return false;
				}
			}
			if (Global.getAnonymousUser() != null && Global.getAnonymousUser().canExecute())
				return true;

			return false;
		}
		return true;
	}

	/**
	 * Joins name=value pairs with & for entries whose key is a named output parameter and whose
	 * value is non-null; only values are URL-encoded, so out mapped to "a b" gives out=a+b with
	 * UTF-8. Returns null for a null map or when no entry qualifies.
	 */
	public static String encode(final Map<Delivery.Parameter, String> params, String encoding)
			throws UnsupportedEncodingException {
		if (params == null)
			return null;

		StringBuilder queryString = null;

		for (final Map.Entry<Delivery.Parameter, String> entry : params.entrySet()) {
			if (entry.getKey() != null && entry.getKey().isOutput() && entry.getKey().getName() != null
					&& entry.getValue() != null) {
				if (queryString == null)
					queryString = new StringBuilder();
				else
					queryString.append("&");

				// This check is reached only for a qualifying entry, so a null encoding goes
				// unnoticed when nothing qualifies.
				if (encoding == null) {
					throw new IllegalArgumentException("The encoding parameter cannot be null");
				} else {

					queryString.append(entry.getKey().getName() + "="
							+ URLEncoder.encode(entry.getValue(), encoding));
				}
			}
		}
		if (queryString == null)
			return null;
		else
			return queryString.toString();
	}

	URIParse parseURI(String requestURI, String contentType, String httpMethod) throws Exception {
		// Version 3 default paths are rewritten to the version 2 form so the /2/ lookup below
		// handles both.
		requestURI = requestURI.replace("/rest/DeliveryService/3/default/", "/rest/DeliveryService/2/")
				.replace("/rest/StambiaDeliveryService/3/default/", "/rest/DeliveryService/2/");
		URIParse urlParse = new URIParse();
		// Everything after the first /2/ is the local path: /ctx/rest/DeliveryService/2/Orders/42
		// gives Orders/42 and parts [Orders, 42].
		int index = requestURI.indexOf("/2/");
		String lastPart = requestURI.substring(index + 3);
		urlParse.localPath = lastPart;
		String deliveryName = null;
		urlParse.parts = Arrays.asList(lastPart.split("/"));
		IDeliveryRepository repo = wsdlApi.getRepository();
		if (repo == null) {
			throw new Exception(Messages.getString("HttpRestEndpoint02.0"));
		}
		/*
		 * The delivery name may contain '/' so it can not be determined with a
		 * simple split: it is taken from the first three path segments.
		 */
		if (repo.getPlugin() instanceof AnalyticsV3Repository) {
			// The empty loop walks to the third slash: for a/b/c/d it stops at the slash before d,
			// giving a/b/c; with fewer than three slashes index ends at -1 and the whole path is
			// the name.
			int cpt = 0;
			for (index = lastPart.indexOf("/"); index > -1 && cpt < 2; index = lastPart.indexOf("/", index + 1), cpt++)
				;
			if (index > -1)
				deliveryName = lastPart.substring(0, index);
			else
				deliveryName = lastPart;
			// An unknown name leaves delivery null so the custom-path lookup below is tried.
			if (repo.exists(deliveryName))
				urlParse.delivery = repo.getDelivery(deliveryName, false);
		} else {
			// Other repositories use only the first segment: Orders/42 gives Orders.
			index = lastPart.indexOf("/");
			if (index > -1) {
				deliveryName = lastPart.substring(0, lastPart.indexOf("/"));
			} else {
				deliveryName = lastPart;
			}

			Delivery deliv = wsdlApi.getAllDeliveries().get(deliveryName);

			// Subclasses can override restrictOriginalName to refuse lookup by name; here it
			// always returns false.
			if (!restrictOriginalName(deliv)) {
				urlParse.delivery = deliv;
			}
		}
		// When no delivery matched by name, deliveries declaring REST path properties are tried;
		// if none matches, the exception message includes the name that was looked for.
		if (urlParse.delivery == null) {
			Delivery deliv = getCustomPathDelivery(urlParse.parts, httpMethod);
			if (deliv == null) {
				throw new Exception(Messages.getString("HttpRestEndpoint02.1") + deliveryName
						+ Messages.getString("HttpRestEndpoint02.2"));
			}

			urlParse.delivery = deliv;
		}

		return urlParse;
	}

	protected boolean restrictOriginalName(final Delivery deliv) {
		return false;
	}

	/**
	 * Returns the first delivery, in the map's iteration order, whose REST properties accept both
	 * the path segments and the HTTP method; null when none does.
	 */
	private Delivery getCustomPathDelivery(List<String> pathParts, String httpMethod) {
		for (Delivery deliv : wsdlApi.getAllDeliveries().values()) {
			if (deliv.getHttpRestDeliveryProperties() != null
					&& deliv.getHttpRestDeliveryProperties().testRequest(pathParts)
					&& deliv.getHttpRestDeliveryProperties().testMethod(httpMethod)) {
				return deliv;
			}
		}

		return null;
	}

	/**
	 * Dispatches the supported HTTP methods to the delivery invocation.
	 *
	 * @param req  The {@link HttpServletRequest}.
	 * @param resp {@link HttpServletResponse}.
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// A null or empty method is left to HttpServlet's own dispatch.
		if (req.getMethod() == null || req.getMethod().isEmpty()) {
			super.service(req, resp);
		} else {
			String method = req.getMethod();
			// HEAD, OPTIONS, TRACE and any other method go to HttpServlet's defaults instead.
			if ((HttpMethod.GET.name().equals(method) || HttpMethod.POST.name().equals(method))
					|| HttpMethod.PUT.name().equals(method) || HttpMethod.DELETE.name().equals(method)
					|| HttpMethod.PATCH.name().equals(method)) {
				invokeDelivery(req, resp);
			} else
				super.service(req, resp);
		}
	}

	private void setClassLoader() {
		// Request threads can be reused with another context class loader, so the loader is reset
		// whenever it differs from this servlet's, not only on the first call.
		if (!classLoaderUpdated || Thread.currentThread().getContextClassLoader() != this.getClass().getClassLoader()) {
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			classLoaderUpdated = true;
		}
	}

	/**
	 * Call specific Rest delivery implementation.
	 *
	 */
	protected void invokeDelivery(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		setClassLoader();
		try {
			// A refused caller gets a bare 403 with no message.
			if (!checkExecutionPermission(req.getUserPrincipal())) {
				resp.sendError(HttpStatus.FORBIDDEN.value());
				return;
			}

			/*
			 * 1) The case of urlencoded. thus we should read the inputs
			 */
			String contentType = req.getHeader("Content-Type");
			boolean urlEncoded = contentType != null && contentType.contains("application/x-www-form-urlencoded");
			Map<String, String> requestQueryPair = HttpSoapWrapper.splitQuery(req.getQueryString());

			if (urlEncoded) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InvocationRest.copy(req.getInputStream(), baos);
				final String query = new String(baos.toByteArray(), StandardCharsets.UTF_8);
				final Map<String, String> localQueryPair = HttpSoapWrapper.splitQuery(query);
				// Form fields from the body replace query parameters of the same name.
				requestQueryPair.putAll(localQueryPair);
			}

			Map<String, String> input = new HashMap<>();
			// Each parameter is keyed with a ~/ prefix, so ?id=5 becomes ~/id mapped to 5.
			requestQueryPair.entrySet().stream().forEach(pair -> input.put("~/" + pair.getKey(), pair.getValue()));

			//2) parse the URI in order to get delivery & query params
			input.put("~/CORE_HTTP_REQUEST_METHOD", req.getMethod());
			// The request method was stored after the parameters were copied, so it overrides any
			// parameter named CORE_HTTP_REQUEST_METHOD; the full path is rebuilt from context,
			// servlet and path info so parseURI can find the version segment.
			URIParse uriParse = parseURI(req.getContextPath() + req.getServletPath() + req.getPathInfo(), contentType,
					req.getMethod());
			List<String> parts = uriParse.parts;
			Delivery delivery = uriParse.delivery;

			InvocationRest invok = new InvocationRest(req.getInputStream(), resp.getOutputStream(), delivery,
					uriParse.localPath, wsdlApi, input,
					req.getUserPrincipal() == null ? null : req.getUserPrincipal().getName(), req.getRemoteAddr());

			String headerLogLevel = req.getHeader("X-logLevel");
			String headerParentSessionId = req.getHeader("X-parentSessionId");
			String headerSessionName = req.getHeader("X-sessionName");
			String headerSynchLogMode = req.getHeader("X-synchLogMode");
			UserLogManagerI.SynchMode synchLogMode = null;
			// An unknown X-synchLogMode name makes valueOf throw, which ends in a 500.
			if (headerSynchLogMode != null && !headerSynchLogMode.isEmpty())
				synchLogMode = UserLogManagerI.SynchMode.valueOf(headerSynchLogMode);
			String headerInputMessageManagement = req.getHeader("X-keepInputMessage");
			String headerOutputMessageManagement = req.getHeader("X-keepOutputMessage");
			String headerFaultMessageManagement = req.getHeader("X-keepFaultMessage");

			// A non-empty header wins; otherwise the delivery's own keep-message setting is used.
			if (delivery != null) {
				if (headerInputMessageManagement == null || headerInputMessageManagement.isEmpty())
					headerInputMessageManagement = delivery.getKeepInputMessage();
				if (headerOutputMessageManagement == null || headerOutputMessageManagement.isEmpty())
					headerOutputMessageManagement = delivery.getKeepOutputMessage();
				if (headerFaultMessageManagement == null || headerFaultMessageManagement.isEmpty())
					headerFaultMessageManagement = delivery.getKeepFaultMessage();
			}
			invok.setInputMessageManagement(headerInputMessageManagement);
			invok.setOutputMessageManagement(headerOutputMessageManagement);
			invok.setFaultMessageManagement(headerFaultMessageManagement);

			final String headerExecutionConfiguration = req.getHeader("X-Delivery-Configuration-Name");
			invok.setExecutionConfiguration(headerExecutionConfiguration);

			invok.setAsynchronous(req.getHeader("X-asynchronous"));

			Integer logLevel = null;
			// A non-numeric X-logLevel throws NumberFormatException and is reported as 500.
			if (headerLogLevel != null && !headerLogLevel.isEmpty())
				logLevel = Integer.valueOf(headerLogLevel);

			// The parent session id, session name, log level and log mode are passed as read, each
			// null when its header is absent or empty.
			invok.invoke(new RestInvocationHandler(req, resp, parts, urlEncoded), headerParentSessionId,
					headerSessionName, logLevel, synchLogMode);

		} catch (Exception e) {
			// Any exception, including a delivery not found by parseURI, ends here as a 500.
			handleError("HttpRest Delivery invocation failed", e, resp);
		}

	}

	/**
	 * Handle log and send error.
	 *
	 * @param message Message associated to the error.
	 * @param t       the exception
	 * @param resp {@link HttpServletResponse} associated to the error handling.
	 */
	protected void handleError(final String message, final Exception t, final HttpServletResponse resp) {

		// Always sends 500; an IOException from sendError is wrapped because Consumer cannot throw
		// checked exceptions.
		final Consumer<String> errorConsumer = errorMessage -> {
			try {
				resp.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), errorMessage);
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			}
		};
		errorHandler.handleError(message, t, errorConsumer);
	}
}
