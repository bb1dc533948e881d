package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for a company's chat server, the LivePerson-style REST protocol that the library's
 * chat.liveperson classes speak: accounts, their visits, chats and the chats' events, and an agent
 * side that takes chats, writes lines and ends chats. Accounts come from the data folder,
 * chat/<account>.json: {"api-key": key, "seconds-per-chat": an agent's time per chat, for the wait
 * estimate (120), "visit-seconds": the max-age a keep-alive gives a visit (600)}. Every client
 * request carries "Authorization: LivePerson appKey=<api-key>" (else 401); answers are JSON
 * objects whose links are absolute. PUT is a POST with "X-HTTP-Method-Override: PUT".
 * Client paths, below /api/account/<account>:
 *   GET  (none)                     the account's links: visit, chat-availability,
 *                                   chat-estimatedWaitTime, agent-session
 *   POST /visit                     <request>[<visitorId>n</visitorId>]</request>: 201 with Location
 *   GET  /visit/<v>                 the visit's links: self, chat-request, keep-alive, info,
 *                                   custom-variables
 *   PUT  /visit/<v>/keepAlive       Cache-Control: max-age=<visit-seconds>
 *   GET  /visit/<v>/info            {"info": {"visitorId": n}}
 *   PUT  /visit/<v>/customVariables <customVariables><customVariable><name/><value/>..., kept
 *   POST /visit/<v>/chat/request    <request> with skill, serviceQueue, maxWaitTime, agent,
 *                                   preChatLines/line, visitorId: a waiting chat, 201 with Location
 *   GET  /chat/availability         ?skill, agent, maxWaitTime: {"availability": bool}
 *   GET  /chat/estimatedWaitTime    ?skill: {"estimatedWaitTime": s}; {} with no agent online
 *   GET  /chat/<c>                  the chat: links (events, self, next, visit-session), info
 *                                   (state, agent) and every event
 *   GET  /chat/<c>/events?from=n    the chat's "next" link: links and the events from id n, no info
 *   POST /chat/<c>/events           <event type="line"><text>...</text></event>, the visitor's line
 * Agent side, for tests and runs by hand, below /agent/<account>, the agent named by ?agent=:
 *   POST /login[?skill=s], /logout  the agent comes online (for one skill, or every one) or leaves
 *   POST /accept                    takes the oldest waiting chat it may (skill, asked agent):
 *                                   "chatting"; 404 when there is none
 *   POST /say                       the body (UTF-8 text) as the agent's line in its chat
 *   POST /end                       ends the agent's chat
 *   GET  /chats                     every chat: id, state, skill, agent, visitorId,
 *                                   preChatLines, lines (by, text), customVariables of its visit
 * An agent online for the skill and not chatting makes a chat available at once (wait 0); with
 * all of them chatting the wait is seconds-per-chat * (waiting chats + 1) / their number, and a
 * chat asking for a maxWaitTime at least that long is available too.
 */
class ChatPaths {
    static final String API = "/api/account";
    static final String AGENT = "/agent";

    static class Visit {
        String id, account;
        long visitorId;
        final JSONObject customVariables = new JSONObject();
    }

    static class Chat {
        String id, account, state = "waiting", skill, askedAgent, agent;
        Visit visit;
        long visitorId;
        final List<String> preChatLines = new ArrayList<>();
        final JSONArray events = new JSONArray();
    }

    static class Agent {
        String name, skill;
        Chat chat;
    }

    private final StandInServer server;
    private final Map<String, Map<String, Agent>> agents = new HashMap<>();
    private final Map<String, Visit> visits = new HashMap<>();
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private long lastVisitorId = 1000;

    private ChatPaths(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        final ChatPaths paths = new ChatPaths(server);
        server.handle(API, true, exchange -> paths.serve(exchange, false));
        server.handle(AGENT, true, exchange -> paths.serve(exchange, true));
    }

    private synchronized void serve(HttpExchange exchange, boolean agentSide) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(Math.min(path.length(), (agentSide ? AGENT : API).length() + 1)).split("/");
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : exchange.getRequestMethod();
        Map<String, String> query = StandInServer.query(exchange);
        Map<String, String> record = new LinkedHashMap<>(query);
        record.put("method", method);
        record.put("path", path);
        server.record(agentSide ? AGENT : API, record);

        JSONObject account = account(parts[0]);
        String key = account == null ? null : "LivePerson appKey=" + account.optString("api-key");
        try {
            if (account == null)
                StandInServer.answer(exchange, 404, "text/plain", "no such account: " + parts[0]);
            else if (agentSide)
                agent(exchange, parts, method, query);
            else if (!key.equals(exchange.getRequestHeaders().getFirst("Authorization")))
                StandInServer.answer(exchange, 401, "text/plain", "wrong or no appKey");
            else
                client(exchange, account, parts, method, query);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject account(String id) throws IOException {
        File file = new File(server.dataDir, "chat/" + new File(id).getName() + ".json");
        try {
            return id.isEmpty() || !file.isFile() ? null : new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(file + ": " + e.getMessage());
        }
    }

    private void client(HttpExchange exchange, JSONObject account, String[] parts, String method, Map<String, String> query)
            throws IOException, JSONException {
        String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host")
                + API + "/" + parts[0];
        String what = parts.length == 1 ? "" : parts[1];
        Visit visit = "visit".equals(what) && parts.length > 2 ? visits.get(parts[2]) : null;
        Chat chat = "chat".equals(what) && parts.length > 2 ? chats.get(parts[2]) : null;
        if (visit != null && !visit.account.equals(parts[0]) || chat != null && !chat.account.equals(parts[0])) {
            visit = null;
            chat = null;
        }
        String request = parts.length + " " + method + " " + what + (parts.length > 3 ? " " + parts[3] : "");

        if (request.equals("1 GET ")) {
            json(exchange, 200, new JSONObject().put("account", new JSONObject().put("link", new JSONArray()
                    .put(link("visit", base + "/visit"))
                    .put(link("chat-availability", base + "/chat/availability"))
                    .put(link("chat-estimatedWaitTime", base + "/chat/estimatedWaitTime"))
                    .put(link("agent-session", base.replace(API, AGENT))))));
        } else if (request.equals("2 POST visit")) {
            Visit created = new Visit();
            created.id = "v" + (visits.size() + 1);
            created.account = parts[0];
            String known = element(new String(StandInServer.body(exchange), StandardCharsets.UTF_8), "visitorId");
            created.visitorId = known != null ? Long.parseLong(known) : ++lastVisitorId;
            visits.put(created.id, created);
            created(exchange, base + "/visit/" + created.id);
        } else if (visit != null && request.equals("3 GET visit")) {
            String self = base + "/visit/" + visit.id;
            json(exchange, 200, new JSONObject().put("visitId", new JSONObject().put("link", new JSONArray()
                    .put(link("self", self))
                    .put(link("chat-request", self + "/chat/request"))
                    .put(link("keep-alive", self + "/keepAlive"))
                    .put(link("info", self + "/info"))
                    .put(link("custom-variables", self + "/customVariables")))));
        } else if (visit != null && request.equals("4 PUT visit keepAlive")) {
            exchange.getResponseHeaders().set("Cache-Control", "max-age=" + account.optInt("visit-seconds", 600));
            json(exchange, 200, new JSONObject());
        } else if (visit != null && request.equals("4 GET visit info")) {
            json(exchange, 200, new JSONObject().put("info", new JSONObject().put("visitorId", visit.visitorId)));
        } else if (visit != null && request.equals("4 PUT visit customVariables")) {
            String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
            for (String variable : raw(body, "customVariable"))
                visit.customVariables.put(element(variable, "name"), element(variable, "value"));
            json(exchange, 200, new JSONObject());
        } else if (visit != null && request.equals("5 POST visit chat") && "request".equals(parts[4])) {
            String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
            Chat created = new Chat();
            created.id = "c" + (chats.size() + 1);
            created.account = parts[0];
            created.visit = visit;
            created.visitorId = Long.parseLong(element(body, "visitorId"));
            created.skill = element(body, "skill");
            created.askedAgent = element(body, "agent");
            List<String> lines = raw(body, "preChatLines");
            for (String line : lines.isEmpty() ? lines : raw(lines.get(0), "line"))
                created.preChatLines.add(unescape(line));
            chats.put(created.id, created);
            event(created, new JSONObject().put("@type", "state").put("state", "waiting"));
            created(exchange, base + "/chat/" + created.id);
        } else if (request.equals("3 GET chat") && "availability".equals(parts[2])) {
            Integer wait = estimate(parts[0], query.get("skill"), query.get("agent"));
            int maxWaitTime = Integer.parseInt(query.getOrDefault("maxWaitTime", "0"));
            json(exchange, 200, new JSONObject().put("availability", wait != null && (wait == 0 || maxWaitTime > 0 && wait <= maxWaitTime)));
        } else if (request.equals("3 GET chat") && "estimatedWaitTime".equals(parts[2])) {
            json(exchange, 200, new JSONObject().putOpt("estimatedWaitTime", estimate(parts[0], query.get("skill"), null)));
        } else if (chat != null && request.equals("3 GET chat")) {
            json(exchange, 200, chatDocument(base, chat, 1, true));
        } else if (chat != null && request.equals("4 GET chat events")) {
            json(exchange, 200, chatDocument(base, chat, Integer.parseInt(query.getOrDefault("from", "1")), false));
        } else if (chat != null && request.equals("4 POST chat events") && !"ended".equals(chat.state)) {
            String text = element(new String(StandInServer.body(exchange), StandardCharsets.UTF_8), "text");
            event(chat, new JSONObject().put("@type", "line").put("by", "you").put("text", text));
            json(exchange, 200, new JSONObject());
        } else {
            StandInServer.answer(exchange, 404, "text/plain", "no such resource: " + exchange.getRequestURI().getPath());
        }
    }

    private void agent(HttpExchange exchange, String[] parts, String method, Map<String, String> query) throws IOException, JSONException {
        String action = parts.length == 2 ? parts[1] : "";
        Map<String, Agent> online = agents.computeIfAbsent(parts[0], a -> new LinkedHashMap<>());
        String name = query.getOrDefault("agent", "");
        Agent agent = online.get(name);
        Chat chat = agent == null ? null : agent.chat;

        if ("GET".equals(method) && "chats".equals(action)) {
            JSONArray list = new JSONArray();
            for (Chat each : chats.values())
                if (each.account.equals(parts[0]))
                    list.put(describe(each));
            json(exchange, 200, new JSONObject().put("chats", list));
        } else if (!"POST".equals(method) || name.isEmpty()) {
            StandInServer.answer(exchange, 400, "text/plain", "POST with ?agent=<name>");
        } else if ("login".equals(action)) {
            Agent logged = new Agent();
            logged.name = name;
            logged.skill = query.get("skill");
            online.put(name, logged);
            json(exchange, 200, new JSONObject());
        } else if (agent != null && "logout".equals(action)) {
            if (chat != null)
                end(agent);
            online.remove(name);
            json(exchange, 200, new JSONObject());
        } else if (agent != null && chat == null && "accept".equals(action)) {
            for (Chat each : chats.values())
                if (each.account.equals(parts[0]) && "waiting".equals(each.state) && matches(agent, each.skill, each.askedAgent)) {
                    agent.chat = each;
                    each.agent = name;
                    each.state = "chatting";
                    event(each, new JSONObject().put("@type", "state").put("state", "chatting"));
                    json(exchange, 200, describe(each));
                    return;
                }
            StandInServer.answer(exchange, 404, "text/plain", "no waiting chat for " + name);
        } else if (chat != null && "say".equals(action)) {
            String text = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
            event(chat, new JSONObject().put("@type", "line").put("by", name).put("text", text));
            json(exchange, 200, describe(chat));
        } else if (chat != null && "end".equals(action)) {
            end(agent);
            json(exchange, 200, describe(chat));
        } else {
            StandInServer.answer(exchange, 409, "text/plain", agent == null ? name + " is not online" : "cannot " + action + " now");
        }
    }

    private void end(Agent agent) throws JSONException {
        agent.chat.state = "ended";
        event(agent.chat, new JSONObject().put("@type", "state").put("state", "ended"));
        agent.chat = null;
    }

    private static boolean matches(Agent agent, String skill, String name) {
        return (empty(skill) || empty(agent.skill) || skill.equals(agent.skill)) && (empty(name) || name.equals(agent.name));
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    /** Seconds until an agent may take a new chat: 0 with one free, null with none online. */
    private Integer estimate(String account, String skill, String name) throws IOException {
        int matching = 0;
        for (Agent agent : agents.getOrDefault(account, new HashMap<>()).values()) {
            if (!matches(agent, skill, name))
                continue;
            if (agent.chat == null)
                return 0;
            matching++;
        }
        if (matching == 0)
            return null;
        int waiting = 0;
        for (Chat chat : chats.values())
            if (chat.account.equals(account) && "waiting".equals(chat.state) && (empty(skill) || empty(chat.skill) || skill.equals(chat.skill)))
                waiting++;
        int perChat = account(account).optInt("seconds-per-chat", 120);
        return (perChat * (waiting + 1) + matching - 1) / matching;
    }

    private static void event(Chat chat, JSONObject event) throws JSONException {
        chat.events.put(event.put("@id", String.valueOf(chat.events.length() + 1)));
    }

    private static JSONObject chatDocument(String base, Chat chat, int from, boolean withInfo) throws JSONException {
        String self = base + "/chat/" + chat.id;
        JSONObject document = new JSONObject().put("link", new JSONArray()
                .put(link("self", self))
                .put(link("events", self + "/events"))
                .put(link("next", self + "/events?from=" + (chat.events.length() + 1)))
                .put(link("visit-session", base + "/visit/" + chat.visit.id)));
        if (withInfo)
            document.put("info", new JSONObject().put("state", chat.state).putOpt("agentName", chat.agent));
        JSONArray events = new JSONArray();
        for (int i = Math.max(from, 1) - 1; i < chat.events.length(); i++)
            events.put(chat.events.get(i));
        return new JSONObject().put("chat", document.put("events", new JSONObject().put("event", events)));
    }

    private static JSONObject describe(Chat chat) throws JSONException {
        JSONArray lines = new JSONArray();
        for (int i = 0; i < chat.events.length(); i++) {
            JSONObject event = chat.events.getJSONObject(i);
            if ("line".equals(event.getString("@type")))
                lines.put(new JSONObject().put("by", event.getString("by")).put("text", event.getString("text")));
        }
        return new JSONObject().put("id", chat.id).put("state", chat.state).putOpt("skill", chat.skill).putOpt("agent", chat.agent)
                .put("visitorId", chat.visitorId).put("preChatLines", new JSONArray(chat.preChatLines)).put("lines", lines)
                .put("customVariables", chat.visit.customVariables);
    }

    private static JSONObject link(String rel, String href) throws JSONException {
        return new JSONObject().put("@rel", rel).put("@href", href);
    }

    private static void created(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.answer(exchange, 201, "application/json", "{}");
    }

    private static void json(HttpExchange exchange, int code, JSONObject body) throws IOException {
        StandInServer.answer(exchange, code, "application/json", body.toString());
    }

    /** The inner text of each <name>...</name> element, as it is. */
    private static List<String> raw(String xml, String name) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        while (m.find())
            found.add(m.group(1));
        return found;
    }

    /** The text of the first <name> element, entities and character references decoded; null if none. */
    private static String element(String xml, String name) {
        List<String> found = raw(xml, name);
        return found.isEmpty() ? null : unescape(found.get(0));
    }

    private static String unescape(String text) {
        Matcher m = Pattern.compile("&(#[0-9]+|#x[0-9a-fA-F]+|lt|gt|amp|quot|apos);").matcher(text);
        StringBuilder plain = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String c = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&" : e.equals("quot") ? "\"" : e.equals("apos") ? "'"
                    : new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            m.appendReplacement(plain, Matcher.quoteReplacement(c));
        }
        return m.appendTail(plain).toString();
    }
}
