// Stand-in for the Triton loyalty API (Subscriptions.svc) and its loyalty site, part of StubServer:
// the site's settings and pages come from the data dir's "loyalty" folder, members are kept in memory.
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Endpoints below {@value #PATH}, answering in the XML that TritonClient parses. Each call carries
 * the token TritonClient computes, the upper-case hex MD5 of its inputs and the site's secret
 * (site.properties); a wrong token, site or partner is refused as a SynchError with a messageText.
 * <ul>
 * <li>GetStationInfo/{siteId}/{partner}/{token}: the site's name and login domain (the session).</li>
 * <li>CreateUpdateMember, POSTed member XML: signs a member up; Status FAILURE and a Message when
 * the e-mail address has a member already.</li>
 * <li>VerifyMemberCredentials/?username&amp;pw&amp;siteID&amp;partnerName&amp;token: logs in, the
 * memberID; a SynchError for a wrong e-mail address or password.</li>
 * <li>LookUpSocialAccount/?siteID&amp;socialProviderID&amp;socialID&amp;email&amp;partnerName&amp;token:
 * the MemberID of a Facebook member, empty when there is none.</li>
 * <li>RecoverCredentials/?email&amp;siteID&amp;partnerName&amp;token: "sends" the password.</li>
 * <li>GetSFLoginAuthToken/{siteId}/{memberId}/{partner}/{token}/{timestamp}: "loginDomain|authToken"
 * for the member's sign-on to the loyalty site.</li>
 * <li>login?authToken=..&amp;returnUrl=..: the loyalty site's sign-on, a redirect to returnUrl for a
 * token given out, else 403.</li>
 * <li>any other name: that page of the loyalty folder (club, terms), 404 when there is none.</li>
 * </ul>
 */
class LoyaltyEndpoint {

    static final String PATH = "/Subscriptions.svc/";

    private static final String NAMESPACE = "http://www.tritonloyalty.com/ISubscriptions";

    private final File _dir;
    private final Properties _site = new Properties();
    /** Members by e-mail address. */
    private final Map<String, Member> _members = new ConcurrentHashMap<>();
    private final Set<String> _authTokens = ConcurrentHashMap.newKeySet();
    /**
     * Member IDs count up from 1001 and, like the members and sign-on tokens, live only in this
     * process's memory, so a restart forgets every sign-up and starts the numbering again.
     */
    private final AtomicInteger _nextMemberId = new AtomicInteger(1001);

    private static class Member {
        final String id, password, socialId;

        Member(String id, String password, String socialId) {
            this.id = id;
            this.password = password;
            this.socialId = socialId;
        }
    }

    LoyaltyEndpoint(File dataDir) throws IOException {
        _dir = new File(dataDir, "loyalty");
        try (Reader in = Files.newBufferedReader(new File(_dir, "site.properties").toPath())) {
            _site.load(in);
        }
    }

    void handle(HttpExchange exchange, String rest) throws IOException {
        String[] path = rest.split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String siteId = _site.getProperty("siteId");
        switch (path[0]) {
            case "GetStationInfo":
                if (path.length == 4 && checkCall(exchange, path[1], path[2], path[3], path[1])) {
                    answer(exchange, "GetStationInfoResult", "<siteName>" + _site.getProperty("siteName") + "</siteName>"
                            + "<LoginDomain>" + _site.getProperty("loginDomain") + "</LoginDomain>");
                }
                break;
            case "CreateUpdateMember":
                createMember(exchange);
                break;
            case "VerifyMemberCredentials": {
                String email = query.get("username"), password = query.get("pw");
                if (checkCall(exchange, query.get("siteID"), query.get("partnerName"), query.get("token"), email + password + siteId)) {
                    Member member = email != null ? _members.get(email) : null;
                    if (member == null || !member.password.equals(password)) {
                        synchError(exchange, "The e-mail address or password is incorrect.");
                    } else {
                        answer(exchange, "VerifyMemberCredentialsResult", "<memberID>" + member.id + "</memberID><TotalPoints>0</TotalPoints>");
                    }
                }
                break;
            }
            case "LookUpSocialAccount": {
                String socialId = query.get("socialID");
                if (checkCall(exchange, query.get("siteID"), query.get("partnerName"), query.get("token"), siteId + query.get("socialProviderID") + socialId + query.get("email"))) {
                    String memberId = "";
                    for (Member member : _members.values()) {
                        if (socialId != null && socialId.equals(member.socialId)) {
                            memberId = member.id;
                        }
                    }
                    answer(exchange, "LookUpSocialAccountResult", "<MemberID>" + memberId + "</MemberID>");
                }
                break;
            }
            case "RecoverCredentials": {
                String email = query.get("email");
                if (checkCall(exchange, query.get("siteID"), query.get("partnerName"), query.get("token"), email + siteId)) {
                    if (email == null || !_members.containsKey(email)) {
                        synchError(exchange, "No member has this e-mail address.");
                    } else {
                        // No mail is sent; the answer only confirms that the address belongs to a
                        // member created since the server started.
                        answer(exchange, "RecoverCredentialsResult", "<messageText>The password has been sent.</messageText>");
                    }
                }
                break;
            }
            case "GetSFLoginAuthToken":
                if (path.length == 6 && checkCall(exchange, path[1], path[3], path[4], path[1] + path[2] + path[3] + path[5])) {
                    // Only members signed up through this server since it started are known, so a
                    // member ID from any other source is answered as unknown.
                    if (!isMemberId(path[2])) {
                        answer(exchange, "GetSFLoginAuthTokenResult", "<Status>FAILURE</Status><Message>Unknown member.</Message><StatusCode>1</StatusCode>");
                    } else {
                        String authToken = UUID.randomUUID().toString().replace("-", "");
                        _authTokens.add(authToken);
                        answer(exchange, "GetSFLoginAuthTokenResult", "<Status>SUCCESS</Status><Message>" + _site.getProperty("loginDomain") + "|" + authToken
                                + "</Message><StatusCode>0</StatusCode>");
                    }
                }
                break;
            case "login":
                // Removing the token makes each one good for a single sign-on, and it is not tied
                // to the member it was issued for.
                if (_authTokens.remove(String.valueOf(query.get("authToken"))) && query.get("returnUrl") != null) {
                    exchange.getResponseHeaders().set("Location", query.get("returnUrl"));
                    StubServer.send(exchange, 302, null, new byte[0]);
                } else {
                    StubServer.send(exchange, 403, null, new byte[0]);
                }
                break;
            default:
                File page = new File(_dir, rest + ".html");
                if (rest.isEmpty() || rest.contains("/") || !page.isFile()) {
                    StubServer.send(exchange, 404, null, new byte[0]);
                } else {
                    StubServer.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
                }
        }
    }

    private void createMember(HttpExchange exchange) throws IOException {
        Document body;
        try (InputStream in = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            body = factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            StubServer.send(exchange, 400, null, new byte[0]);
            return;
        }
        String email = text(body, "Email"), password = text(body, "Password");
        if (!checkCall(exchange, text(body, "SiteID"), text(body, "partnerCode"), text(body, "token"),
                text(body, "SiteID") + text(body, "UserName") + email + password + text(body, "timestamp"))) {
            return;
        }
        if (_members.containsKey(email)) {
            answer(exchange, "CreateUpdateMemberResult", "<Status>FAILURE</Status><MemberID>0</MemberID>"
                    + "<Message>A member with this e-mail address exists already.</Message><StatusCode>2</StatusCode>");
        } else {
            String memberId = String.valueOf(_nextMemberId.getAndIncrement());
            _members.put(email, new Member(memberId, password, text(body, "socialID")));
            answer(exchange, "CreateUpdateMemberResult", "<Status>SUCCESS</Status><MemberID>" + memberId + "</MemberID><Message></Message><StatusCode>0</StatusCode>");
        }
    }

    /**
     * True for a call of this site and partner with the right token for the input; otherwise
     * answers the SynchError.
     */
    private boolean checkCall(HttpExchange exchange, String siteId, String partner, String token, String input) throws IOException {
        if (!_site.getProperty("siteId").equals(siteId) || !_site.getProperty("partnerName").equals(partner)) {
            synchError(exchange, "Unknown site or partner.");
            return false;
        } else if (!md5(input + _site.getProperty("secret")).equals(token)) {
            synchError(exchange, "Invalid token.");
            return false;
        }
        return true;
    }

    private boolean isMemberId(String memberId) {
        for (Member member : _members.values()) {
            if (member.id.equals(memberId)) {
                return true;
            }
        }
        return false;
    }

    private static String md5(String input) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Document document, String localName) {
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    private static void synchError(HttpExchange exchange, String message) throws IOException {
        answer(exchange, "SynchError", "<messageText>" + message + "</messageText>");
    }

    private static void answer(HttpExchange exchange, String element, String content) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + element + " xmlns=\"" + NAMESPACE + "\">" + content + "</" + element + ">";
        StubServer.send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
