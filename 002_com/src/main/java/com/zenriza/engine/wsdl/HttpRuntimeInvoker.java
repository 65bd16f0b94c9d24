/*
 * Turns a JSON method-call message into a reflective call on IEngineClient against a remote
 * session. invokeRuntimeMethod parses the stream into a map and reads the method name, the params
 * and, when present, parametersTypes naming Java classes. With types it looks up that exact
 * method. Without them it uses invokeMethodLegacy, which infers a signature from the values'
 * runtime classes and, if no method matches exactly, takes the first method with that name and
 * coerces the arguments. On both paths an optional data stream is prepended as the first argument.
 */
package com.zenriza.engine.wsdl;

import com.zenriza.engine.core.IEngineClient;
import com.zenriza.runtime.json.JsonUtils;
import com.drarara.xdi.engine.common.IRemoteSessionV01;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpRuntimeInvoker {
    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Parse options passed to JsonUtils on each call; they are filled once in the constructor.
     */
    Map<String, Object> jsonOptionMap = new HashMap<>();

    public HttpRuntimeInvoker() {
        super();
        jsonOptionMap.put("PARSE_BSON_DATATYPE", true);
        jsonOptionMap.put("INTEGER_AS_INTEGER_OR_LONG", true);
        jsonOptionMap.put("KEEP_NULL_ITEM", true);
        jsonOptionMap.put("KEEP_NULL_VALUE", true);
    }

    @SuppressWarnings("deprecation")
    private Object invokeMethodLegacy(InputStream data, Map<String, Object> jsonMessage, IRemoteSessionV01 remoteClient)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException, NoSuchMethodException,
            SecurityException {
        // LEGACY, we might check if parameters and parameter types matches in the case we adapt them here
        Method method = null;
        Object[] params = null;

        String methodStr = (String) jsonMessage.get("method");
        params = readParameters(jsonMessage);

        // Prepending shifts the JSON values by one: params [a, b] sent with data become [data, a,
        // b].
        if (data != null) {
            Object[] paramsTmp = new Object[params.length + 1];
            paramsTmp[0] = data;
            for (int i = 0; i < params.length; i++) {
                paramsTmp[i + 1] = params[i];
            }
            params = paramsTmp;
        }
        Class[] classes;

        int i = 0;
        if (params != null) {
            classes = new Class[params.length];
            for (Object param : params) {
                Class clazz = Object.class;
                if (param != null) {
                    clazz = param.getClass();
                }

                // keep only generic type

                if (param instanceof Map) {
                    clazz = Map.class;
                } else if (param instanceof List) {
                    clazz = List.class;
                } else if (param instanceof Integer) {
                    clazz = int.class;
                } else if (param instanceof InputStream) {
                    clazz = Object.class;
                }

                classes[i] = clazz;
                i++;
            }
        } else {
            classes = new Class[0];
        }

        try {
            method = IEngineClient.class.getMethod(methodStr, classes);
        } catch (NoSuchMethodException e) {
            // fall back on the first method with that name and adapt the parameters to its signature
            Method[] methods = IEngineClient.class.getMethods();
            // getMethods returns methods in no fixed order, so with overloads of the same name the
            // one picked here is not predictable.
            for (Method met : methods) {
                if (met.getName().equals(methodStr)) {
                    method = met;
                    break;
                }
            }
            i = 0;
            if (method != null) {

                for (Class clazz : method.getParameterTypes()) {

                    // A position is adapted when its value is missing or null, or when its class
                    // differs from the declared parameter type.
                    if ((params == null) || (i >= params.length) || (params[i] == null) || (params[i].getClass() != clazz)) {
                        // When fewer values were sent than the method takes, the array is widened
                        // to the method's arity with trailing nulls: one value for a
                        // three-parameter method gives [v, null, null].
                        if ((params == null) || (i >= params.length)) {
                            Object[] paramstmp = new Object[method.getParameterTypes().length];
                            int i2 = 0;
                            if (params != null) {
                                if (params.length > 0) {

                                    for (Object o : params) {

                                        paramstmp[i2] = o;

                                        i2++;
                                    }
                                }
                            }
                            params = paramstmp;
                        }

                        // Map and List parameters get a copy of the value; a value that isn't such
                        // a collection, including null, is replaced by an empty one.
                        if (clazz.equals(Map.class)) {
                            try {
                                params[i] = new HashMap((Map) params[i]);
                            } catch (Exception e2) {
                                params[i] = new HashMap();
                            }
                        } else if (clazz.equals(List.class)) {
                            try {
                                params[i] = new ArrayList((List) params[i]);
                            } catch (Exception e2) {
                                params[i] = new ArrayList();
                            }
                        } else if (!clazz.isPrimitive() && !clazz.equals(String.class) && !clazz.isInstance(params[i])) {
                            params[i] = clazz.getDeclaredConstructor().newInstance();
                        }
                    }

                    i++;
                }
            }
        }
        return method.invoke(remoteClient, params);
    }

    public Object invokeRuntimeMethod(InputStream jsonMethodInvocation, InputStream data, IRemoteSessionV01 remoteClient) throws Exception {
        Map<String, Object> node = null;
        try {
            // Any parse failure is rethrown with a fixed message and the original exception as its
            // cause.
            node = (Map<String, Object>) JsonUtils.jsonNodeToObject(jsonMethodInvocation, "UTF-8", jsonOptionMap);
        } catch (Exception ex) {
            throw new Exception("Unable to parse Json incoming message", ex);
        }
        String methodName = null;
        Object[] paramValues = null;
        Class[] paramTypes = null;
        methodName = (String) node.get("method");
        paramValues = readParameters(node);
        try {
            // Any failure here, such as an unresolvable class name, is only logged at debug level
            // and sends the call down the legacy path.
            paramTypes = readParametersTypes(node);
        } catch (Exception ex) {
            logger.debug("Unable to read parameter types", ex);
            // legacy handle
            paramTypes = null;
        }

        Method method = null;

        if (paramTypes == null) {
            // simulate on the API IEngineClient by using legacy code mechanism
            return invokeMethodLegacy(data, node, remoteClient);
        }
        // The lookup uses the listed types before data is prepended, so when data is sent,
        // parametersTypes must already name the type of that leading argument.
        method = IEngineClient.class.getMethod(methodName, paramTypes);
        if (data != null) {
            Object[] params = new Object[paramValues.length + 1];
            System.arraycopy(paramValues, 0, params, 1, paramValues.length);
            params[0] = data;
            paramValues = params;
        }
        return method.invoke(remoteClient, paramValues);
    }

    /**
     * Returns null when parametersTypes is absent or not a list. Each element must be a class name
     * resolvable by Class.forName, so primitive names such as int cannot be used.
     */
    private Class[] readParametersTypes(Map<String, Object> node) throws Exception {
        Class[] classes = null;
        Object o = node.get("parametersTypes");
        if (o instanceof List) {
            classes = new Class[((List) o).size()];
            for (int i = 0; i < classes.length; i++) {
                String clName = (String) ((List) o).get(i);
                classes[i] = Class.forName(clName);
            }
            return classes;
        }
        return classes;

    }

    /**
     * A list becomes the argument array in order, any other non-null value becomes a single
     * argument, and an absent entry gives an empty array, never null.
     */
    private Object[] readParameters(Map<String, Object> node) {
        Object[] params = new Object[0];
        Object o = node.get("params");
        if (o != null) {
            if (o instanceof List) {
                List l = (List) o;
                params = l.toArray(new Object[l.size()]);
            } else {
                params = new Object[] { o };
            }
        }
        return params;
    }
}
