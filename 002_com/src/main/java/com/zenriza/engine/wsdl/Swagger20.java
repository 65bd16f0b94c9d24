/*
 * Builds a Swagger 2.0 style SwaggerDefinition for a catalog of deliveries and writes it to a
 * file. Each delivery becomes one path with one operation per HTTP method. Consumes and produces
 * types are set per operation from the content type and input and output types. Only routes with a
 * JSON schema contribute body parameters and responses, each referencing a raw definition
 * registered by route checksum. serializeFile writes the accumulated definition and belongs after
 * all addDelivery calls.
 */
package com.zenriza.engine.wsdl;

import com.zenriza.engine.Global;
import com.zenriza.engine.common.swagger2.IOpenAPI;
import com.zenriza.engine.common.swagger2.SwaggerDefinition;
import com.zenriza.engine.common.swagger2.SwaggerDefinition.Info;
import com.zenriza.engine.common.swagger2.SwaggerDefinition.Method;
import com.zenriza.engine.common.swagger2.SwaggerDefinition.Parameter;
import com.zenriza.engine.common.swagger2.SwaggerDefinition.Path;
import com.zenriza.engine.common.swagger2.SwaggerDefinition.Response;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.engine.delivery.Delivery.InOutType;
import com.zenriza.engine.delivery.Delivery.Route;
import com.zenriza.engine.wsdl.DeliveryRestAPIHelper.IOpenAPISpec;
import com.zenriza.engine.wsdl.WsdlAPI.DeliveryInfo;
import com.zenriza.runtime.wsdl.HttpRestDeliveryProperties.ParameterReplacement;
import com.zenriza.runtime.wsdl.HttpRestDeliveryProperties.RequestParameterHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Swagger20 implements IOpenAPISpec {
	private Logger logger = LogManager.getLogger(Swagger20.class);
	SwaggerDefinition swaggerDef ;
	String filePath;
	
	Map<String,DeliveryInfo> list = new HashMap<>();

	Swagger20(String catalogName, String filePath, String basePath) {
		this.swaggerDef = new SwaggerDefinition(basePath);
		this.filePath = filePath;
		Info info = swaggerDef.newInfo();
		// Fill some fields
		info.description = "description";
		info.title = catalogName;
		info.version = "version";

		// The scheme follows the global secure protocol setting: any non-null value gives https,
		// otherwise http.
		if (Global.webServiceSecureProtocolType != null) {
			swaggerDef.addSchemes("https");
		} else {
			swaggerDef.addSchemes("http");
		}

	}

	/**
	 * Exceptions are logged and swallowed, so a delivery may be left partly added.
	 */
	@Override
	public void addDelivery(DeliveryInfo deliv, Map<String,String> jsonSchemas) {
		try {
			list.put(deliv.deliv.getName(), deliv);
			List<String> methods = new ArrayList<>();
			Set<String> tags = new HashSet<>();
			// The default path is "/" plus the delivery name; a template overrides it and gets a
			// leading slash if missing.
			String _path = "/"+deliv.name;
			boolean form = false;
			String rct = null;

			if (deliv.deliv.getHttpRestDeliveryProperties() != null) {
				rct = deliv.deliv.getHttpRestDeliveryProperties().getRequestContentType();
				if (rct != null) {
					if (rct.equals("application/x-www-form-urlencoded")) {
						form = true;
					}
				}
				methods.addAll(deliv.deliv.getHttpRestDeliveryProperties().getMethods());
				if (deliv.deliv.getHttpRestDeliveryProperties().getPathTemplate() != null) {
					_path = deliv.deliv.getHttpRestDeliveryProperties().getPathTemplate();
					if (!_path.startsWith("/")) {
						_path = "/"+_path;
					}
				}
				tags.addAll(deliv.deliv.getHttpRestDeliveryProperties().getTags());
			}

			// With no configured methods, get is used only when there is no input and no form
			// body; otherwise post.
			if (methods.isEmpty()) {
				if (deliv.deliv.getInputType() == InOutType.nothing && !form) {
					methods.add("get");
				} else {
					methods.add("post");
				}
			}
			Path path = swaggerDef.newPath(_path);
			for (String meth : methods) {
				Method method = path.newMethod(meth);
				// With several methods, ids get a method suffix, e.g. "order_get" and
				// "order_post", to stay unique.
				if (methods.size() > 1) {
					method.setOperationId(IOpenAPI.computeName(deliv.name + "_" + meth));
				} else {
					method.setOperationId(IOpenAPI.computeName(deliv.name));
				}

				// A configured request content type is used as is; only without it is consumes
				// derived from the input type (json, other, mix as application/json, xsd as
				// text/xml).
				if (rct != null) {
					method.addConsumes(rct);
				}

				if (rct == null) {
					switch (deliv.deliv.getInputType()) {
					case json:
					case other:
					case mix:
						method.addConsumes("application/json");
						break;
					case xsd:
						method.addConsumes("text/xml");
						break;
					default:
					}
				}

				// Produces is derived from the output type alone, and other types add nothing.
				switch (deliv.deliv.getOutputType()) {
					case json:
					case other:
					case mix:
						method.addProduces("application/json");
						break;
					case xsd:
						method.addProduces("text/xml");
						break;
					default:
				}
				method.addTags(tags);

				// Externalized deliveries get a required header whose allowed values are the
				// configuration code split on single spaces.
				if(deliv.deliv.isExternalized()) {
					Parameter param = method.newParameter("X-Delivery-Configuration-Name");
					if(deliv.deliv.getConfigurationCode() != null) param.setEnumValues(Arrays.asList(deliv.deliv.getConfigurationCode().split(" ")));
					param.setType("string");
					param.setIn("header");
					param.required = true;
				}

				for (Entry<String,Delivery.Parameter> entry : deliv.deliv.getParameters().entrySet()) {

					if (entry.getValue().isInput()) {
						String in = "query";
						boolean required = false;
						String name = entry.getKey();

						// A replaced parameter becomes a required path parameter; a header mapping
						// renames it and places it in the header; else it goes to formData for
						// form bodies, or to query.
						ParameterReplacement pr = deliv.deliv.getHttpRestDeliveryProperties() != null ? deliv.deliv.getHttpRestDeliveryProperties().getParameterReplacement(name) : null;
						if (pr != null) {
							in = "path";
							required = true;
						} else {
							RequestParameterHeader rrh = deliv.deliv.getHttpRestDeliveryProperties() != null ? deliv.deliv.getHttpRestDeliveryProperties().getInputHeaderParameterName(name) : null;
							if(rrh != null) {
								name =rrh.getHeaderName();
								in = "header";
							} else if (form) {
								in = "formData";
							}
						}

						Parameter param = method.newParameter(name);
						param.setType(entry.getValue().getType().toLowerCase());
						param.setIn(in);
						param.required = required;
					}
				}

				boolean bResponse = false;
				for (Route route : deliv.deliv.getRoutes()) {
					String jsonSchema = jsonSchemas.get(route.getCheckSum());
					// Routes without a JSON schema add nothing; an input route becomes a body
					// parameter named after its element that references the registered definition.
					if (jsonSchema != null) {
						if(route.isInput()) {
							Parameter param = method.newParameter(route.getElementName());
							param.setIn("body");
							String name = swaggerDef.newRawDefinition(route.getElementName(), route.getCheckSum(), jsonSchema,false).name;
							param.newSchemaRef(name);
						}
					}
					if (jsonSchema != null) {
						// Output routes give the 200 response and fault routes the default
						// response, both referencing the definition name that newRawDefinition
						// returns.
						if(route.isOutput()) {
							Response response = method.newResponse("200");
							response.description = "200 response";
							bResponse = true;
							String name = swaggerDef.newRawDefinition(route.getElementName(), route.getCheckSum(), jsonSchema,false).name;
							response.newSchemaRef(name);
						}
					}	
					if (jsonSchema != null) {
						if(route.isFault()) {
							Response response = method.newResponse("default");
							response.description = "default response";
							bResponse = true;
							String name = swaggerDef.newRawDefinition(route.getElementName(), route.getCheckSum(), jsonSchema,false).name;
							response.newSchemaRef(name);
						}
					}
				}
				// Falls back to a bare default response so every operation has at least one
				// response.
				if(!bResponse) {
					Response response = method.newResponse("default");
					response.description = "default response";
				}
			}
		} catch (Exception e) {
			logger.warn("unexpected",e);
		}
	}

	@Override
	public void serializeFile() throws IllegalArgumentException, FileNotFoundException, IllegalAccessException, XMLStreamException { 
		swaggerDef.writeFile(filePath);
	}

	@Override
	public Object getDefinition() {
		return swaggerDef;
	}

	@Override
	public String getFileName() {
		// Returns just the file name, e.g. "/tmp/api/catalog.json" gives "catalog.json".
		return new File(filePath).getName();
	}
}
