/*
 * Exposes an XML REST API over per-group virtual servers looked up from the LicenceServer
 * singleton. The designer token endpoint checks key, login, password and user against the group's
 * VirtualServer and gathers the failures into one Messages list. When the checks pass, it parses
 * the MAC list, acquires or refreshes a token and updates the matching Host record. The listing
 * endpoints marshal sessions and hosts with JAXB, falling back to an empty root element. The
 * update endpoint overwrites license.xml and restarts the server from a background thread after a
 * delay.
 */
package com.drarara.xdi.license.server.resource.v2;

import com.drarara.xdi.license.server.LicenceServer;
import com.drarara.xdi.license.server.Log;
import com.drarara.xdi.license.server.VirtualServer;
import com.drarara.xdi.license.server.model.Host;
import com.drarara.xdi.license.server.model.Hosts;
import com.drarara.xdi.license.server.model.Message;
import com.drarara.xdi.license.server.model.MessageCode;
import com.drarara.xdi.license.server.model.ObjectFactory;
import com.drarara.xdi.license.server.model.Session;
import com.drarara.xdi.license.server.model.Token;
import com.drarara.xdi.license.server.model.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriInfo;
import jakarta.xml.bind.JAXBException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.springframework.web.bind.annotation.RestController;

/**
 * Ressource REST délivrant et rafraichissant les tokens des designers par
 * groupe, et listant les sessions, les hôtes et les groupes.
 * <p>
 * Les réponses sont du XML : un token, ou une liste de messages en cas
 * d'erreur.
 * </p>
 */
@Path("/api/2")
@RestController
public class ModeResourceV2 {

	/**
	 * Injected by the container; getMode reads the caller's remote address and remote host name
	 * from it when it updates the Host record.
	 */
	@Context
	HttpServletRequest req;

	/**
	 * Returns either a marshalled Token or a marshalled Messages list. A null group, and any
	 * exception caught in the main block, fall through to a single generic ERROR message at the
	 * end.
	 */
	@GET
	@Path("/{group}/token/designer/")
	@Produces("text/xml")
	public String getMode(
			@PathParam("group") String groupName,
			@QueryParam("macs") String mac_addr,
			@QueryParam("uuid") String designerId,
			@QueryParam("user") String userName,
			@QueryParam("ip") String ip,
			@QueryParam("host") String host,
			@QueryParam("os") String os_name,
			@QueryParam("jvm") String jvm,
			@QueryParam("key") String key,
			@QueryParam("login") String login,
			@QueryParam("password") String password,
			@QueryParam("stbversion") String stbVersion,
			@Context UriInfo ui) {

		final String serviceString = Messages.getString("ModeResourceV2.0") +designerId
				+ Messages.getString("ModeResourceV2.1") + host;
		Log.getServerLogger().info(serviceString + Messages.getString("ModeResourceV2.2"));
		Log.getServerLogger().debug(designerId + Messages.getString("ModeResourceV2.3") + groupName);
		Log.getServerLogger().debug(designerId + Messages.getString("ModeResourceV2.5") + mac_addr);
		Log.getServerLogger().debug(designerId + Messages.getString("ModeResourceV2.6") + userName);
		Log.getServerLogger().debug(designerId + Messages.getString("ModeResourceV2.7") + ip);
		Log.getServerLogger().debug(designerId + Messages.getString("ModeResourceV2.8") + host);
		Log.getServerLogger().debug(designerId + Messages.getString("ModeResourceV2.9") + os_name);
		Log.getServerLogger().debug(designerId + Messages.getString("ModeResourceV2.10") + jvm);
		// The key is masked, so the log records only whether one was sent, never its value.
		Log.getServerLogger().debug(designerId + Messages.getString("ModeResourceV2.11") + (key == null ? null : "****"));
		Log.getServerLogger().debug(designerId + Messages.getString("ModeResourceV2.12") + stbVersion);
		Log.getServerLogger().debug(designerId + Messages.getString("ModeResourceV2.13") + ui);


		try{
			if (groupName != null) {
				// A null VirtualServer means the group is unknown; the reply then carries
				// GROUP_NOT_EXISTS with the group name as its value.
				final VirtualServer vs =LicenceServer.INSTANCE.getVirtualServer(groupName);
				if (vs == null) {
					final com.drarara.xdi.license.server.model.Messages messages = new com.drarara.xdi.license.server.model.Messages();
					final Message message = new Message();
					message.setCode(MessageCode.GROUP_NOT_EXISTS);
					messages.getMessage().add(message);
					message.setValue(groupName);
					Log.getServerLogger().info(serviceString + Messages.getString("ModeResourceV2.22"));
					Log.getServerLogger().info( serviceString + Messages.getString("ModeResourceV2.23") + Utils.printMessages(messages));
					return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createMessages(messages));

				} else {
					// Both checks run first, so the detailed diagnostics below are built only
					// after at least one of them has failed.
					final boolean check = vs.check(key, login, password);
					final boolean userCheck = vs.checkUser(userName);
					if (check == false || userCheck == false) {
						final com.drarara.xdi.license.server.model.Messages messages = new com.drarara.xdi.license.server.model.Messages();

						// Each credential is examined on its own, so one reply can hold several
						// codes. For example, sending no key while the login mismatches gives
						// KEY_REQUIRED plus LOGIN_ERROR.
						if (vs.keyIsRequired()) {

							// A null key and an empty key are treated alike as absent; the same
							// holds for the login below.
							if (key != null && key.isEmpty() == false) {
								if (vs.keyIsMatched(key) == false) {
									final Message message = new Message();
									message.setCode(MessageCode.KEY_ERROR);
									messages.getMessage().add(message);
								}

							} else {
								final Message message = new Message();
								message.setCode(MessageCode.KEY_REQUIRED);
								messages.getMessage().add(message);
							}
						} else if (key != null && key.isEmpty() == false) {
							final Message message = new Message();
							message.setCode(MessageCode.KEY_NOT_PERMITTED);
							messages.getMessage().add(message);

						}

						if (vs.loginIsRequired()) {

							if (login != null && login.isEmpty() == false) {
								if (vs.loginIsMatched(login) == false) {
									final Message message = new Message();
									message.setCode(MessageCode.LOGIN_ERROR);
									messages.getMessage().add(message);
								}

							} else {
								final Message message = new Message();
								message.setCode(MessageCode.LOGIN_REQUIRED);
								messages.getMessage().add(message);
							}
						} else if (login != null && login.isEmpty() == false) {
							final Message message = new Message();
							message.setCode(MessageCode.LOGIN_NOT_PERMITTED);
							messages.getMessage().add(message);
						}

						if (vs.passwordIsRequired() == true) {
							// Unlike key and login, only null counts as absent here, so an empty
							// password is passed to passwordIsMatched.
							if (password == null) {
								final Message message = new Message();
								message.setCode(MessageCode.PASSWORD_REQUIRED);
								messages.getMessage().add(message);
							} else {
								if (vs.passwordIsMatched(password) == false) {
									final Message message = new Message();
									message.setCode(MessageCode.PASSWORD_ERROR);
									messages.getMessage().add(message);
								}
							}

						} else if (password != null) {
							final Message message = new Message();
							message.setCode(MessageCode.PASSWORD_NOT_PERMITTED);
							messages.getMessage().add(message);
						} else if (userCheck == false) {
							final Message message = new Message();
							message.setCode(MessageCode.LOGIN_NOT_PERMITTED);
							messages.getMessage().add(message);
							message.setValue(userName);

						}

						Log.getServerLogger().info( serviceString + Messages.getString("ModeResourceV2.14"));
						Log.getServerLogger().info(
								serviceString + Messages.getString("ModeResourceV2.21") + Utils.printMessages(messages));
						return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createMessages(messages));

					}

					final Set<String> macAddresSet = new HashSet<>();
					// the MAC addresses are concatenated, 17 characters each
					if (mac_addr != null && mac_addr.length() > 0 && (mac_addr.length() % 17) == 0) {
						// A length of 34 gives two iterations: i=0 takes characters 0 to 16 and
						// i=1 takes characters 17 to 33. The HashSet drops repeated addresses. Any
						// length that is not a positive multiple of 17 skips the loop and leaves
						// the set empty.
						for (int i = 0; i < (mac_addr.length() / 17); i++) {
							final String tmp = mac_addr.substring(i * 17, (i + 1) * 17);
							macAddresSet.add(tmp);
						}
					}
					// Joins the UUID that the virtual server derives from the MAC set with the
					// user name, so one machine used by two users yields two host ids.
					final String hostId = vs.getUUIDFromMacAddressSet(macAddresSet) + "-" + userName;
					// A null result means no token was granted; the reasons are then read from the
					// designer's session below.
					final Token token = vs.acquireOrRefreshToken(designerId, hostId, macAddresSet,groupName, host, ip, userName, stbVersion,
							jvm);
					
					// Host details are refreshed whether or not a token was granted, but only when
					// the virtual server already knows this host id.
					Host h = vs.getHost(hostId);
					if(h!=null) {
						h.setAddress(ip);
						h.setMacAddress(mac_addr);
						h.setName(host);
						h.setOperatingSystem(os_name);
						h.setUserName(userName);
						h.setRemoteAddress(req.getRemoteAddr());
						h.setRemoteName(req.getRemoteHost());
					}
					if (token !=null) {
						// The group's permission is copied onto the token just before it is
						// marshalled.
						token.setPermission(vs.getPermission());
						Log.getServerLogger().info( serviceString + Messages.getString("ModeResourceV2.16") + token.getDesignerId());
						return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createToken(token));

					} else {
						final com.drarara.xdi.license.server.model.Messages messages =new com.drarara.xdi.license.server.model.Messages();

						// The failure messages are the ones the virtual server recorded on this
						// designer's session.
						Session sess=vs.getSession(designerId);
						messages.getMessage().addAll(sess.getMessage());

						Log.getServerLogger().info(serviceString + Messages.getString("ModeResourceV2.17"));
						Log.getServerLogger().info( serviceString + Messages.getString("ModeResourceV2.18") + Utils.printMessages(messages));
						// Key and password are masked in this query trace as well.
						Log.getServerLogger().info( serviceString + " " + Utils.printQuery(groupName, mac_addr, designerId, userName, ip, host, hostId, jvm,
								(key == null ? null : "****"), login, (password == null ? null : "****"),
								stbVersion));
						if (messages != null) {
							return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createMessages(messages));

						}
					}

				}
			} 
		}catch (Exception e) {
			// The error is logged and execution falls through to the generic ERROR reply below.
			Log.getServerLogger().error(Messages.getString("ModeResourceV2.24"), e);
		}
		//if nothing define
		final com.drarara.xdi.license.server.model.Messages messages = new com.drarara.xdi.license.server.model.Messages();
		// Reached for a null group, after any caught exception, and from the token-failure branch
		// if it did not return.
		final Message message = new Message();
		message.setCode(MessageCode.ERROR);
		messages.getMessage().add(message);
		try {
			Log.getServerLogger().info( serviceString + Messages.getString("ModeResourceV2.25"));
			Log.getServerLogger().info( serviceString + Messages.getString("ModeResourceV2.26") + Utils.printMessages(messages));
			return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createMessages(messages));
		} catch (JAXBException e) {
			return null;
		}

	}

	/**
	 * Lists the sessions of one group as XML. An unknown group and a marshalling failure both give
	 * an empty sessions element, the same reply as a group with no sessions.
	 */
	@GET
	@Path("/{group}/sessionList/")
	@Produces("text/xml")
	public String getSessions(@PathParam("group") String groupName) {

		Log.getServerLogger().info(Messages.getString("ModeResourceV2.27"));
		try {
			VirtualServer vs =LicenceServer.INSTANCE.getVirtualServer(groupName);
			if (vs == null) {
				return "<sessions/>";

			} else {
				return  LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createSessions(vs.getSessions()));
			}
		} catch (JAXBException e1) {
			return "<sessions/>";
		}
	}


	/**
	 * Reads the whole request body as text and writes it over license.xml. The restart runs
	 * asynchronously, so this call returns before the server goes down.
	 */
	@POST
	@Path("/update/")
	@Produces("text/xml")
	public String update(@QueryParam("delay") final int delay,@Context HttpServletRequest request) throws Exception {

		Log.getServerLogger().info(Messages.getString("ModeResourceV2.35"));
		final int BUFFER_SIZE=5000;
		StringBuilder stringBuilder = new StringBuilder();    
		BufferedReader bufferedReader = null;
		String content = null;
		try {  
			InputStream inputStream = request.getInputStream(); 
			if (inputStream != null) {   
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream)); 
				char[] charBuffer = new char[BUFFER_SIZE];   
				int bytesRead = -1; 
				// read returns -1 at end of stream, which ends the loop. Chunks of up to 5000
				// chars, decoded with the platform default charset, are appended in order.
				while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {   
					stringBuilder.append(charBuffer, 0, bytesRead);    
				} 
			} else {    
				stringBuilder.append(""); 
			}  
		} catch (Exception e) {   
			throw e; 
		} finally {  
			if (bufferedReader != null) {   
				try {   
					bufferedReader.close();
				} catch (Exception e) {  
					throw e;   
				}  
			}  
		}
		content = stringBuilder.toString();
		final LicenceServer.CmdLineOption cmd = LicenceServer.INSTANCE.getCmd();
		final String basedir = cmd.getBasedir();

		// The file goes in the base directory when one is set, otherwise relative to the working
		// directory; a basedir of conf gives conf/license.xml.
		String filePath = "license.xml"; //$NON-NLS-1$
		if (basedir != null) {
			filePath = basedir + "/" + filePath; //$NON-NLS-1$
		}

		File file = new File(filePath);

		// FileWriter truncates any existing file, so the previous licence content is replaced
		// entirely.
		FileWriter fw = new FileWriter(file);
		fw.write(content);
		fw.close();

		// restart the server once the new licence file is written, after at least one second
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Log.getServerLogger().info(Messages.getString("ModeResourceV2.39"));
					// Delays below 1000 ms are raised to one second. This includes a missing delay
					// parameter, which binds to 0 for an int. For example, delay=500 sleeps 1000
					// ms, while delay=3000 sleeps 3000 ms.
					if(delay<1000)
						Thread.sleep( 1000) ;
					else
						Thread.sleep( delay) ;

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Reached even when the sleep is interrupted, so an interruption only shortens the
				// wait.
				LicenceServer.restart();
			}
		});
		thread.start();

		// Returned at once, before the restart thread wakes.
		return "<update/>";

	}


	/**
	 * Lists the hosts of one group, with the same empty-element fallback as getSessions.
	 */
	@GET
	@Path("/{group}/hostList/")
	@Produces("text/xml")
	public String getHosts(@PathParam("group") String groupName) {

		Log.getServerLogger().info(Messages.getString("ModeResourceV2.41"));
		try {
			VirtualServer vs =LicenceServer.INSTANCE.getVirtualServer(groupName);
			if (vs == null) {
				return "<hosts/>";
			} else {
				Hosts hosts = vs.getHosts();
				return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createHosts(hosts));
			}
		} catch (JAXBException e1) {
			return "<hosts/>";
		}
	}

	/**
	 * Gives the same result as the path-based getHosts, with the group taken from the query
	 * string.
	 */
	@GET
	@Path("/hostList/")
	@Produces("text/xml")
	public String getHosts2(@QueryParam("group")String groupName) {
		return getHosts(groupName);
	}

	/**
	 * Gives the same result as the path-based getSessions, with the group taken from the query
	 * string.
	 */
	@GET
	@Path("/sessionList/")
	@Produces("text/xml")
	public String getSessions2(@QueryParam("group")String groupName) {
		return getSessions(groupName);
	}

	@GET
	@Path("/groupList/")
	@Produces("text/xml")
	public String getGroups() {

		Log.getServerLogger().info(Messages.getString("ModeResourceV2.43"));

		// Builds the XML by hand, with one group element per name in the order LicenceServer's
		// groupList returns them. An empty list yields just the opening and closing groups tags.
		String xml= "<groups>";
		for(String groupName: LicenceServer.INSTANCE.groupList()) {
			xml+= "<group>" + groupName+"</group>";
		}
		xml+= "</groups>";
		return xml;
	}
}
