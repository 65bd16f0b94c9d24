/*
 * Converts the server's own license model objects (token, messages, sessions and hosts) into the
 * same-named types of the com.torrimex.licence.model package by copying each field across. The
 * public methods are independent entry points, but the structures nest, so the conversions call
 * each other: adaptHosts converts each host's token with adaptToken and its sessions with
 * adaptSessionList, and both adaptSessionList and adaptMessages use adaptMessageList. Enum fields
 * are matched by constant name, so each source enum's names must also exist in the target enum.
 * All methods are static and share no state.
 */
package com.drarara.xdi.license.server;

import com.drarara.xdi.license.server.model.Host;
import com.drarara.xdi.license.server.model.Message;
import com.drarara.xdi.license.server.model.Session;
import com.torrimex.licence.model.Hosts;
import com.torrimex.licence.model.MessageCode;
import com.torrimex.licence.model.SessionStatus;
import com.torrimex.licence.model.Sessions;
import com.torrimex.licence.model.Token;

import java.util.ArrayList;
import java.util.List;

public class DrararaToTorrimexLicenseModelAdapter {
    
    /* Token */
    
    public static Token adaptToken(com.drarara.xdi.license.server.model.Token token) {
        
        // A null token gives a null result rather than an empty token, so adaptHosts can pass a
        // host without a current token straight through.
        Token torrimexToken = null;
        if(null != token) {
            torrimexToken = new Token();
            torrimexToken.setDesignerId(token.getDesignerId());
            torrimexToken.setEndDate(token.getEndDate());
            torrimexToken.setHostId(token.getHostId());
            torrimexToken.setIsTrial(token.isTrial());
            torrimexToken.setLastRefreshDate(token.getLastRefreshDate());
            torrimexToken.setMacAddress(token.getMacAddress());
            torrimexToken.setMode(token.getMode());
            torrimexToken.setRefreshDelay(token.getRefreshDelay());
            torrimexToken.setStartDate(token.getStartDate());
            torrimexToken.setTokenDate(token.getTokenDate());
            torrimexToken.setToleranceKillDuration(token.getToleranceKillDuration());
            torrimexToken.setToleranceLevel1Duration(token.getToleranceLevel1Duration());
            torrimexToken.setToleranceLevel2Duration(token.getToleranceLevel2Duration());
        }
        return torrimexToken;
    }
    
    /* Messages */
    public static com.torrimex.licence.model.Messages adaptMessages(com.drarara.xdi.license.server.model.Messages messages) {
        
        // The argument must be non-null, since its message list is read at once; the converted
        // messages are added to the list returned by the new container's getter.
        com.torrimex.licence.model.Messages torrimexMessages = new com.torrimex.licence.model.Messages();
        torrimexMessages.getMessage().addAll(adaptMessageList(messages.getMessage()));
        return torrimexMessages;
    }

    private static List<com.torrimex.licence.model.Message> adaptMessageList(List<Message> messageList) {
        List<com.torrimex.licence.model.Message> torrimexMessagesList = new ArrayList<com.torrimex.licence.model.Message>();
        // Order is kept, one target message per source message; an empty source list gives an
        // empty result.
        for(Message message : messageList) {
            com.torrimex.licence.model.Message torrimexMessage = new com.torrimex.licence.model.Message();
            // The code is mapped by constant name through valueOf, which throws
            // IllegalArgumentException if MessageCode has no constant of that name; a null code
            // leaves the target code unset.
            if(null != message.getCode()) {
                torrimexMessage.setCode(MessageCode.valueOf(message.getCode().name()));
            }
            
            torrimexMessage.setValue(message.getValue());
            torrimexMessagesList.add(torrimexMessage);
        }
        return torrimexMessagesList;
    }
    
    /* Sessions */
    
    private static List<com.torrimex.licence.model.Session> adaptSessionList(List<Session> sessionList) {
        List<com.torrimex.licence.model.Session> torrimexSessionList = new ArrayList<com.torrimex.licence.model.Session>();
        // Same one-to-one, order-keeping copy as for messages, applied to each session.
        for(Session session : sessionList) {
            com.torrimex.licence.model.Session torrimexSession = new com.torrimex.licence.model.Session();
            torrimexSession.setDesignerJvm(session.getDesignerJvm());
            torrimexSession.setDesignerVersion(session.getDesignerVersion());
            torrimexSession.setHostId(session.getHostId());
            torrimexSession.setLastAccessDate(session.getLastAccessDate());
            torrimexSession.setSessionDate(session.getSessionDate());
            // Status is mapped by constant name like message codes, so an unknown name throws and
            // a null status stays unset.
            if(null != session.getStatus()) {
                torrimexSession.setStatus(SessionStatus.valueOf(session.getStatus().name()));
            }
            torrimexSession.setUuid(session.getUuid());
            // Each session carries its own messages, converted with the same helper used by
            // adaptMessages.
            torrimexSession.getMessage().addAll(adaptMessageList(session.getMessage()));
            torrimexSessionList.add(torrimexSession);
        }
        return torrimexSessionList;
    }

    // Sessions
    public static Sessions adaptSessions(com.drarara.xdi.license.server.model.Sessions sessions) {
        Sessions torrimexSessions = new Sessions();
        // The argument must be non-null, because its session list is read immediately.
        torrimexSessions.getSession().addAll(adaptSessionList(sessions.getSession()));
        return torrimexSessions;
    }
    
    // Host
    public static Hosts adaptHosts(com.drarara.xdi.license.server.model.Hosts hosts) {
        Hosts torrimexHosts = new Hosts();
        // The hosts argument must be non-null; each host becomes one target host, in order, with
        // its token and sessions converted as well.
        for(Host host : hosts.getHost()) {
            com.torrimex.licence.model.Host torrimexHost = new com.torrimex.licence.model.Host();
            torrimexHost.setAddress(host.getAddress());
            // A host without a current token keeps a null token, because adaptToken returns null
            // for null input.
            torrimexHost.setCurrentToken(adaptToken(host.getCurrentToken()));
            torrimexHost.setGroupCode(host.getGroupCode());
            torrimexHost.setHostId(host.getHostId());
            torrimexHost.setMacAddress(host.getMacAddress());
            torrimexHost.setName(host.getName());
            torrimexHost.setOperatingSystem(host.getOperatingSystem());
            torrimexHost.setRemoteAddress(host.getRemoteAddress());
            torrimexHost.setRemoteName(host.getRemoteName());
            torrimexHost.setUserName(host.getUserName());
            torrimexHost.getSession().addAll(adaptSessionList(host.getSession()));
            torrimexHosts.getHost().add(torrimexHost);
        }
        return torrimexHosts;
    }

    
    
}
