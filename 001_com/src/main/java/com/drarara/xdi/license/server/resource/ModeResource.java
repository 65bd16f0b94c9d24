package com.drarara.xdi.license.server.resource;

import com.drarara.xdi.license.server.LicenceServer;
import com.drarara.xdi.license.server.Log;
import com.drarara.xdi.license.server.DrararaToTorrimexLicenseModelAdapter;
import com.drarara.xdi.license.server.VirtualServer;
import com.drarara.xdi.license.server.model.Host;
import com.drarara.xdi.license.server.model.Hosts;
import com.drarara.xdi.license.server.model.Message;
import com.drarara.xdi.license.server.model.MessageCode;
import com.drarara.xdi.license.server.model.Session;
import com.drarara.xdi.license.server.model.Token;
import com.drarara.xdi.license.server.model.Utils;
import com.torrimex.licence.model.ObjectFactory;
import com.torrimex.licence.model.Sessions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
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

@RestController
@Path("/")
public class ModeResource{
	/**
	 * Injected per request; used for the caller's remote address and host name.
	 */
	@Context
	HttpServletRequest req;

	/**
	 * Issues or refreshes a designer token for a group: group lookup, credential check, MAC
	 * parsing, token acquisition, then host update. Every refusal answers with messages instead of
	 * a token.
	 */
	@Path("/{group}/token/designer/")
	@GET
	@Produces(MediaType.TEXT_XML)
	public String getMode(@PathParam("group") String groupCode, @QueryParam("macs") String macList, @QueryParam("uuid") String uuid, @QueryParam("user") String user, @QueryParam("ip") String ip,
			@QueryParam("host") String hostName, @QueryParam("os") String os, @QueryParam("jvm") String jvm, @QueryParam("key") String key, @QueryParam("login") String login,
			@QueryParam("password") String password, @QueryParam("stbversion") String stbVersion, @Context UriInfo ui) {
		final String msg = Messages.getString("ModeResource.0") + uuid + Messages.getString("ModeResource.1") + hostName; //$NON-NLS-1$
		Log.getServerLogger().info(msg + Messages.getString("ModeResource.2")); //$NON-NLS-1$
		Log.getServerLogger().debug(uuid + Messages.getString("ModeResource.3") + groupCode); //$NON-NLS-1$
		
		Log.getServerLogger().debug(uuid + Messages.getString("ModeResource.5") + macList); //$NON-NLS-1$
		Log.getServerLogger().debug(uuid + Messages.getString("ModeResource.6") + user); //$NON-NLS-1$
		Log.getServerLogger().debug(uuid + Messages.getString("ModeResource.7") + ip); //$NON-NLS-1$
		Log.getServerLogger().debug(uuid + Messages.getString("ModeResource.8") + hostName); //$NON-NLS-1$
		Log.getServerLogger().debug(uuid + Messages.getString("ModeResource.9") + os); //$NON-NLS-1$
		Log.getServerLogger().debug(uuid + Messages.getString("ModeResource.10") + jvm); //$NON-NLS-1$
		// Only whether a key was sent is logged, never its value.
		Log.getServerLogger().debug(uuid + Messages.getString("ModeResource.11") + (key != null ? "****" : null)); //$NON-NLS-1$
		Log.getServerLogger().debug(uuid + Messages.getString("ModeResource.12") + stbVersion); //$NON-NLS-1$
		Log.getServerLogger().debug(uuid + Messages.getString("ModeResource.13") + ui); //$NON-NLS-1$
		// A null group goes straight to the generic ERROR answer below.
		if (groupCode != null) {
			try {
				final VirtualServer vs = LicenceServer.INSTANCE.getVirtualServer(groupCode);
				// check Group
				if (vs == null) {
					com.drarara.xdi.license.server.model.Messages messages = new com.drarara.xdi.license.server.model.Messages();
					Message message = new Message();
					message.setCode(MessageCode.GROUP_NOT_EXISTS);
					messages.getMessage().add(message);
					message.setValue(groupCode);
					Log.getServerLogger().info(msg + Messages.getString("ModeResource.22")); //$NON-NLS-1$
					Log.getServerLogger().info(msg + Messages.getString("ModeResource.23") + Utils.printMessages(messages)); //$NON-NLS-1$
					com.torrimex.licence.model.Messages torrimexMessages = DrararaToTorrimexLicenseModelAdapter.adaptMessages(messages);
					return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createMessages(torrimexMessages));
				}
				// Both checks run before branching so that userCheck is still known when building
				// the detailed messages.
				boolean check = vs.check(key, login, password);
				boolean userCheck  = vs.checkUser(user);
				// On failure, key, login and password each add at most one message giving the
				// reason.
				if (!check || !userCheck) {
					com.drarara.xdi.license.server.model.Messages messages = new com.drarara.xdi.license.server.model.Messages();
					if (vs.keyIsRequired()) {
						// Key and login treat an empty value like an absent one.
						if (key == null || key.isEmpty()) {
							Message message = new Message();
							message.setCode(MessageCode.KEY_REQUIRED);
							messages.getMessage().add(message);
						}
						else if (!vs.keyIsMatched(key)) {
							Message message = new Message();
							message.setCode(MessageCode.KEY_ERROR);
							messages.getMessage().add(message);
						}
					}
					else{
						if (key != null && !key.isEmpty()){
							Message message = new Message();
							message.setCode(MessageCode.KEY_NOT_PERMITTED);
							messages.getMessage().add(message);
						}
					}
					if (vs.loginIsRequired()) {
						if (login == null || login.isEmpty()) {
							Message message = new Message();
							message.setCode(MessageCode.LOGIN_REQUIRED);
							messages.getMessage().add(message);
						}
						else if (!vs.loginIsMatched(login)){
							Message message = new Message();
							message.setCode(MessageCode.LOGIN_ERROR);
							messages.getMessage().add(message);
						}
					}
					else{
						if (login != null && !login.isEmpty()){
							Message message = new Message();
							message.setCode(MessageCode.LOGIN_NOT_PERMITTED);
							messages.getMessage().add(message);
						}
					}
					if (vs.passwordIsRequired()) {
						// Unlike key and login, only null counts as absent here, so an empty
						// password counts as sent.
						if (password == null) {
							Message message = new Message();
							message.setCode(MessageCode.PASSWORD_REQUIRED);
							messages.getMessage().add(message);
						}
						else if (!vs.passwordIsMatched(password)) {
							Message message = new Message();
							message.setCode(MessageCode.PASSWORD_ERROR);
							messages.getMessage().add(message);
						}
					}
					else{
						if (password != null){
							Message message = new Message();
							message.setCode(MessageCode.PASSWORD_NOT_PERMITTED);
							messages.getMessage().add(message);
						}
						else if (!userCheck){
							Message message = new Message();
							message.setCode(MessageCode.LOGIN_NOT_PERMITTED);
							messages.getMessage().add(message);
							message.setValue(user);
						}
					}
					Log.getServerLogger().info(msg + Messages.getString("ModeResource.20")); //$NON-NLS-1$
					Log.getServerLogger().info(msg + Messages.getString("ModeResource.21") + Utils.printMessages(messages)); //$NON-NLS-1$
					com.torrimex.licence.model.Messages torrimexMessages = DrararaToTorrimexLicenseModelAdapter.adaptMessages(messages);
					return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createMessages(torrimexMessages));
				}
				// MACs arrive joined with no separator, 17 characters each. A length of 34 gives
				// two entries; a length of 35 gives an empty set. Repeated MACs collapse into one
				// entry.
				Set<String> macAddresSet = new HashSet<String>();
				if (macList != null && macList.length() > 0 && macList.length() % 17 == 0) {
					for (int i = 0; i < macList.length() / 17; i++) {
						String tmp = macList.substring(i * 17, (i + 1) * 17);
						macAddresSet.add(tmp);
					}
				}
				// The MAC-derived id is joined with the user name, so one machine used under two
				// user names counts as two hosts.
				String hostId = vs.getUUIDFromMacAddressSet(macAddresSet) + "-" + user;
				Token token = vs.acquireOrRefreshToken(uuid, hostId, macAddresSet, groupCode, hostName, ip, user, stbVersion, jvm);
				// Host details are refreshed from this request even when no token is granted.
				Host host = vs.getHost(hostId);
				if (host != null) {
					host.setAddress(ip);
					host.setMacAddress(macList);
					host.setName(hostName);
					host.setOperatingSystem(os);
					host.setUserName(user);
					host.setRemoteAddress(req.getRemoteAddr());
					host.setRemoteName(req.getRemoteHost());
				}
				// A null token means the session holds the messages explaining the refusal.
				if (token != null) {
					token.setPermission(vs.getPermission());
					Log.getServerLogger().info(msg + Messages.getString("ModeResource.16") + token.getDesignerId()); //$NON-NLS-1$
					com.torrimex.licence.model.Token torrimexToken =  DrararaToTorrimexLicenseModelAdapter.adaptToken(token);
					return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createToken(torrimexToken));
				}
				else {
					com.drarara.xdi.license.server.model.Messages messages = new com.drarara.xdi.license.server.model.Messages();
					Session sess = vs.getSession(uuid);
					messages.getMessage().addAll(sess.getMessage());
					Log.getServerLogger().info(msg + Messages.getString("ModeResource.17")); //$NON-NLS-1$
					Log.getServerLogger().info(msg + Messages.getString("ModeResource.18") + Utils.printMessages(messages)); //$NON-NLS-1$
					Log.getServerLogger().info(msg + " " + Utils.printQuery(groupCode, macList, uuid, user, ip, hostName, hostId, jvm, key, login, password, stbVersion)); //$NON-NLS-1$
					if (messages != null) {
						com.torrimex.licence.model.Messages torrimexMessages = DrararaToTorrimexLicenseModelAdapter.adaptMessages(messages);
						return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createMessages(torrimexMessages));
					}
				}
			}
			catch (Exception e) {
				// Any exception falls through to the generic ERROR answer below.
				Log.getServerLogger().error(Messages.getString("ModeResource.24"), e); //$NON-NLS-1$
			}
		}
		// Reached when the group is null, when an exception was thrown, or when no earlier return
		// applied.
		com.drarara.xdi.license.server.model.Messages messages = new com.drarara.xdi.license.server.model.Messages();
		Message message = new Message();
		message.setCode(MessageCode.ERROR);
		messages.getMessage().add(message);
		try {
			Log.getServerLogger().info(msg + Messages.getString("ModeResource.25")); //$NON-NLS-1$
			Log.getServerLogger().info(msg + Messages.getString("ModeResource.26") + Utils.printMessages(messages)); //$NON-NLS-1$
			com.torrimex.licence.model.Messages torrimexMessages = DrararaToTorrimexLicenseModelAdapter.adaptMessages(messages);
			return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createMessages(torrimexMessages));
		}
		catch (JAXBException e1) {
		}
		// Reached only if marshalling the fallback messages fails.
		return null;
	}

	/**
	 * Lists the sessions of a group. An unknown group or a marshalling failure gives an empty
	 * <sessions/> element.
	 */
	@Path("/{group}/sessionList/")
	@GET
	@Produces(MediaType.TEXT_XML)
	public String getSessions(@PathParam("group") String groupCode) {
		Log.getServerLogger().info(Messages.getString("ModeResource.27")); //$NON-NLS-1$
		try {
		    VirtualServer vs = LicenceServer.INSTANCE.getVirtualServer(groupCode);
			if (vs == null) {
				return "<sessions/>"; //$NON-NLS-1$
			}
			else {
				Sessions torrimexSessions = DrararaToTorrimexLicenseModelAdapter.adaptSessions(vs.getSessions());
				return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createSessions(torrimexSessions));
			}
		}
		catch (JAXBException e) {
			return "<sessions/>"; //$NON-NLS-1$
		}
	}

	/**
	 * Replaces license.xml with the request body and restarts the server on a new thread, so this
	 * answer returns before the restart.
	 */
	@Path("/update/")
	@POST
	@Produces(MediaType.TEXT_XML)
	public String update(@QueryParam("delay") final int delay, @Context HttpServletRequest request) throws Exception{
		Log.getServerLogger().info(Messages.getString("ModeResource.35")); //$NON-NLS-1$
		StringBuilder stringBuilder = new StringBuilder();
		
		BufferedReader bufferedReader = null;
		String content = null;
		try {
			
			InputStream inputStream = request.getInputStream();
			
			if (inputStream != null) {
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				// Reads in chunks of 5000 characters until end of stream; without a charset the
				// reader decodes with the platform default.
				char[] charBuffer = new char[5000];
				int bytesRead = -1;
				while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
					stringBuilder.append(charBuffer, 0, bytesRead);
				}
			} else {
				stringBuilder.append("");
			}
		}catch (Exception ex){
			throw ex;
		}finally{
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception ex) {
					throw ex;
				}
			}
		}
		content = stringBuilder.toString();
		LicenceServer.CmdLineOption cmd = LicenceServer.INSTANCE.getCmd();
		String basedir = cmd.getBasedir();
		// Without a basedir the path is relative to the working directory.
		String filePath = "license.xml";
		if (basedir != null) {
			filePath = basedir + "/" + filePath;
		}
		File file = new File(filePath);
		// Any existing file is overwritten.
		FileWriter fw = new FileWriter(file);
		fw.write(content);
		fw.close();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.getServerLogger().info(Messages.getString("ModeResource.39")); //$NON-NLS-1$
					// A delay below 1000 ms is raised to 1000 ms: 500 waits 1000, 3000 waits 3000.
					// A missing delay parameter binds as 0.
					if (delay < 1000){
						Thread.sleep(1000);
					}else{
					    Thread.sleep(delay);
					}
				}
				catch (InterruptedException e) {
					// An interruption only cuts the wait short; the restart still follows.
					e.printStackTrace();
				}
				LicenceServer.restart();
			}
		});

        thread.start();
		return "<update/>"; 

	}

	/**
	 * An unknown group or a marshalling failure gives an empty <hosts/> element.
	 */
	@Path("/{group}/hostList/")
	@GET
	@Produces(MediaType.TEXT_XML)
	public String getHosts(@PathParam("group") String groupCode) {
		Log.getServerLogger().info(Messages.getString("ModeResource.41")); //$NON-NLS-1$
		try {
			VirtualServer vs = LicenceServer.INSTANCE.getVirtualServer(groupCode);
			if (vs == null) {
				return "<hosts/>"; //$NON-NLS-1$
			}
			else {
				Hosts hosts = vs.getHosts();
				com.torrimex.licence.model.Hosts torrimexHosts = DrararaToTorrimexLicenseModelAdapter.adaptHosts(hosts);
				return LicenceServer.INSTANCE.marshallToString(new ObjectFactory().createHosts(torrimexHosts));
			}
		}
		catch (JAXBException e) {
			return "<hosts/>"; //$NON-NLS-1$
		}
	}

	/**
	 * Same as the path form, with the group taken from a query parameter.
	 */
	@Path("/hostList/")
	@GET
	@Produces(MediaType.TEXT_XML)
	public String getHosts2(@QueryParam("group") String groupCode) {
		return getHosts(groupCode);
	}


	/**
	 * Same as the path form, with the group taken from a query parameter.
	 */
	@Path("/sessionList/")
	@GET
	@Produces(MediaType.TEXT_XML)
	public String getSessions2(@QueryParam("group") String groupCode) {
		return getSessions(groupCode);
	}

	/**
	 * Wraps each name from groupList in a <group> element, in the order groupList returns them.
	 */
	@Path("/groupList/")
	@GET
	@Produces(MediaType.TEXT_XML)
	public String getGroups() {
		Log.getServerLogger().info(Messages.getString("ModeResource.43")); //$NON-NLS-1$
		
		String groups = "<groups>";
		for (String group : LicenceServer.INSTANCE.groupList()) {
			groups += "<group>"+group+"</group>";
		}
		groups += "</groups>";
		return groups;
	}



}
