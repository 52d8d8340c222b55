/*
 * Stand-in for the dental plan's REST server and for Google's geocoder, used by the start and the tests.
 * It serves http://127.0.0.1:<port>/rest/<Endpoint> (form POSTs, plus one GET of BenefitSummary that answers a PDF)
 * and /maps/api/geocode/json (reached through the JVM's HTTP proxy setting). Every answer is computed from the
 * accounts, providers and places in stubs/data.json and from the request; "sent" messages go to target/outbox.
 */
package standin;

import com.sun.net.httpserver.*;
import org.json.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final File OUTBOX = new File("target/outbox");
    private static final String BAD_LOGIN = "Invalid username or password";
    private static final List<String> ENDPOINTS = List.of("Authentication", "MemberInfo", "MemberBenefits",
            "BenefitSummary", "SendBenefitSummary", "SendBenefitDetails", "MemberIDCard", "FindDentist", "ProviderInfo");
    private static volatile JSONObject data;

    private StandInServer() { }

    /** An HTTP answer. */
    private record Reply(int code, String type, byte[] body) {
        static Reply json(int code, JSONObject o) {
            return new Reply(code, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private interface Route {
        Reply answer(HttpExchange ex) throws Exception;
    }

    /** Starts the stand-in on 127.0.0.1:port with the data of stubs/data.json; returns quietly if already running. */
    public static void start(int port) throws IOException {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            data = new JSONObject(Files.readString(new File("stubs/data.json").toPath(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("stubs/data.json: " + e.getMessage(), e);
        }
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/rest/", ex -> serve(ex, StandInServer::rest));
        // Only the address parameter is read, and a key or any other parameter is ignored.
        // Google's geocoder instead refuses a request without a valid key with status
        // REQUEST_DENIED.
        server.createContext("/maps/api/geocode/json", ex -> serve(ex, x -> geocode(params(x).getOrDefault("address", ""))));
        server.createContext("/", ex -> serve(ex, x -> Reply.json(404, fail("Not found: " + x.getRequestURI().getPath()))));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void serve(HttpExchange ex, Route route) throws IOException {
        Reply reply;
        try {
            reply = route.answer(ex);
        } catch (Exception e) {
            reply = Reply.json(500, fail(String.valueOf(e)));
        }
        try { // always with Content-Length
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.code(), reply.body().length);
            ex.getResponseBody().write(reply.body());
        } finally {
            ex.close();
        }
    }

    // ---- request parameters ----

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notEncoded) {
            return s;
        }
    }

    // ---- the plan's REST server ----

    private static Reply rest(HttpExchange ex) throws IOException, JSONException {
        String endpoint = ex.getRequestURI().getPath().replaceFirst("^.*?/rest/", "").replaceAll("/+$", "");
        if (!ENDPOINTS.contains(endpoint)) return Reply.json(404, fail("Unknown endpoint: " + endpoint));
        Map<String, String> p = params(ex);
        boolean get = "GET".equalsIgnoreCase(ex.getRequestMethod());
        JSONObject acc = null;
        for (JSONObject a : list(data.getJSONArray("Accounts"))) {
            if (a.getString("Username").equals(p.get("Username")) && a.getString("Password").equals(p.get("Password"))) acc = a;
        }
        if (acc == null) return Reply.json(get ? 403 : 200, fail(BAD_LOGIN));
        return switch (endpoint) {
            case "Authentication" -> ok(copy(acc, new JSONObject(), "EntityId", "ProgramId", "GroupSubType"));
            case "MemberInfo" -> memberInfo(acc, p.get("MemberID"));
            case "MemberBenefits" -> memberBenefits(acc, member(acc, p.get("MemberID")), p.get("NetworkType"));
            case "BenefitSummary" -> benefitSummary(acc, member(acc, p.get("MemberId")), p.get("NetworkType"), get);
            case "FindDentist" -> findDentist(p);
            case "ProviderInfo" -> providerInfo(p);
            default -> send(endpoint, acc, member(acc, p.get("MemberId")), p);
        };
    }

    private static Reply memberInfo(JSONObject acc, String memberId) throws JSONException {
        if (!acc.getString("EntityId").equals(memberId)) return failure("Unknown member");
        JSONArray members = new JSONArray();
        for (JSONObject m : list(acc.getJSONArray("Members"))) {
            members.put(copy(m, new JSONObject(), "MemberId", "MemberName", "MemberStatus", "EffectiveDate",
                    "Relation", "BPType", "CIN", "PCDProvName"));
        }
        return ok(copy(acc, new JSONObject(), "GroupId", "GroupName", "SubscriberName").put("Members", members));
    }

    private static Reply memberBenefits(JSONObject acc, JSONObject member, String network) throws JSONException {
        if (member == null) return failure("Unknown member");
        JSONArray rows = benefits(acc, network);
        if (rows == null) return failure("No benefits for this network");
        StringBuilder html = new StringBuilder("<h3>").append(esc(networkName(network))).append(" benefits for ")
                .append(esc(member.getString("MemberName"))).append("</h3><table><tr><th>Service</th><th>Coverage</th></tr>");
        for (int i = 0; i < rows.length(); i++) {
            html.append("<tr><td>").append(esc(rows.getJSONArray(i).getString(0))).append("</td><td>")
                    .append(esc(rows.getJSONArray(i).getString(1))).append("</td></tr>");
        }
        return ok(new JSONObject().put("Content", html.append("</table>").toString()));
    }

    private static Reply benefitSummary(JSONObject acc, JSONObject member, String network, boolean get) throws JSONException {
        if (member == null) return Reply.json(get ? 403 : 200, fail("Unknown member"));
        if (!get) return ok(new JSONObject().put("CopaySchdId", acc.getString("CopaySchdId")));
        return new Reply(200, "application/pdf", pdf("Benefit Summary", benefitLines(acc, member, network)));
    }

    /** SendBenefitSummary, SendBenefitDetails and MemberIDCard: writes one message file to OUTBOX. */
    private static Reply send(String endpoint, JSONObject acc, JSONObject member, Map<String, String> p) throws IOException, JSONException {
        if (member == null) return failure("Unknown member");
        String to = p.getOrDefault("SendDestination", "").trim();
        if (to.isEmpty()) return failure("No destination");
        String name = member.getString("MemberName"), network = p.get("NetworkType"), subject;
        List<String> body;
        if (endpoint.equals("MemberIDCard")) {
            subject = "Member ID Card";
            body = List.of("Group: " + acc.getString("GroupName"), "Group ID: " + acc.getString("GroupId"),
                    "Subscriber: " + acc.getString("SubscriberName"), "Member ID: " + member.optString("CIN", member.getString("MemberId")),
                    "Member: " + name, "Effective date: " + member.getString("EffectiveDate"),
                    "Eligible".equals(member.getString("MemberStatus")) ? "Eligible" : "Not eligible");
        } else {
            subject = endpoint.equals("SendBenefitSummary") ? "Benefit Summary" : "Benefit Details";
            if (benefits(acc, network) == null) return failure("No benefits for this network");
            body = benefitLines(acc, member, network);
        }
        String text = "To: " + to + "\nType: " + p.getOrDefault("SendType", "") + "\nSubject: " + subject + " for " + name
                + "\n\n" + String.join("\n", body) + "\n";
        Files.createDirectories(OUTBOX.toPath());
        Files.writeString(new File(OUTBOX, System.nanoTime() + "-" + endpoint + ".txt").toPath(), text, StandardCharsets.UTF_8);
        return ok(new JSONObject());
    }

    private static Reply findDentist(Map<String, String> p) throws JSONException {
        Double lat = number(p.get("Latitude")), lng = number(p.get("Longitude")), radius = number(p.get("Distance"));
        if (lat == null || lng == null) return failure("No location");
        if (radius == null) return failure("Invalid distance");
        String first = unquote(p.get("FirstName")), last = unquote(p.get("LastName")), spec = p.getOrDefault("Speciality", "");
        List<Map.Entry<Double, JSONObject>> found = new ArrayList<>();
        for (JSONObject d : list(data.getJSONArray("Providers"))) {
            double miles = haversine(lat, lng, d.getDouble("Lat"), d.getDouble("Lng"));
            if (holds(d.getJSONArray("Plans"), p.get("PlanId")) && (spec.isEmpty() || holds(d.getJSONArray("Specialties"), spec))
                    && miles <= radius && startsWith(d.getString("FirstName"), first) && startsWith(d.getString("LastName"), last)) {
                found.add(Map.entry(miles, d));
            }
        }
        found.sort(Map.Entry.comparingByKey());
        JSONArray providers = new JSONArray();
        for (Map.Entry<Double, JSONObject> f : found) {
            JSONObject o = copy(f.getValue(), new JSONObject(), "ProviderId", "OfficeId", "FirstName", "LastName", "City", "ReviewRate");
            providers.put(o.put("Distance", String.format(Locale.US, "%.1f", f.getKey())));
        }
        return ok(new JSONObject().put("Providers", providers));
    }

    private static Reply providerInfo(Map<String, String> p) throws JSONException {
        for (JSONObject d : list(data.getJSONArray("Providers"))) {
            if (d.getString("ProviderId").equals(p.get("ProviderId")) && d.getString("OfficeId").equals(p.get("OfficeId"))
                    && holds(d.getJSONArray("Plans"), p.get("PlanId"))) {
                StringJoiner specialties = new StringJoiner(", ");
                JSONArray codes = d.getJSONArray("Specialties");
                for (int i = 0; i < codes.length(); i++) {
                    specialties.add(data.getJSONObject("Specialties").optString(String.valueOf(codes.get(i)), "Specialty " + codes.get(i)));
                }
                String html = "<h3>Dr. " + esc(d.getString("FirstName") + " " + d.getString("LastName")) + "</h3>"
                        + "<p>" + esc(specialties.toString()) + "</p>"
                        + "<p>" + esc(d.getString("Address") + ", " + d.getString("City") + ", " + d.getString("State") + " " + d.getString("Zip")) + "</p>"
                        + "<p>Phone: " + esc(d.getString("Phone")) + "</p>";
                return ok(new JSONObject().put("Content", html));
            }
        }
        return failure("Dentist not found");
    }

    // ---- Google's geocoder ----

    private static Reply geocode(String address) throws JSONException {
        String q = normalise(address);
        // At most one result is ever returned: the first place in data.json whose zip or city
        // matches the normalised address by substring. Google's geocoder can return several
        // results for an ambiguous address.
        for (JSONObject pl : q.isEmpty() ? List.<JSONObject>of() : list(data.getJSONArray("Places"))) {
            String zip = pl.getString("Zip"), city = normalise(pl.getString("City"));
            String cityState = normalise(pl.getString("City") + ", " + pl.getString("State"));
            if (q.equals(zip) || q.contains(zip) || q.contains(city) || cityState.contains(q)) {
                JSONObject location = new JSONObject().put("lat", pl.getDouble("Lat")).put("lng", pl.getDouble("Lng"));
                // A result here carries only formatted_address and geometry.location. Google's
                // results also carry fields such as address_components, place_id, types, and
                // geometry.location_type and viewport.
                JSONObject result = new JSONObject().put("formatted_address", pl.getString("City") + ", " + pl.getString("State")
                        + " " + zip + ", USA").put("geometry", new JSONObject().put("location", location));
                return Reply.json(200, new JSONObject().put("status", "OK").put("results", new JSONArray().put(result)));
            }
        }
        return Reply.json(200, new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray()));
    }

    // ---- helpers ----

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("Status", "Failure").put("Message", message);
        } catch (JSONException e) { // checked in Android's org.json, never thrown for a string
            throw new IllegalStateException(e);
        }
    }

    private static Reply failure(String message) {
        return Reply.json(200, fail(message));
    }

    private static Reply ok(JSONObject o) throws JSONException {
        return Reply.json(200, o.put("Status", "Success"));
    }

    /** Copies the named fields that are present (and not null) in from; numbers become strings. */
    private static JSONObject copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
        for (String k : keys) {
            if (from.has(k) && !from.isNull(k)) to.put(k, String.valueOf(from.get(k)));
        }
        return to;
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static JSONObject member(JSONObject acc, String memberId) throws JSONException {
        for (JSONObject m : list(acc.getJSONArray("Members"))) {
            if (m.getString("MemberId").equals(memberId)) return m;
        }
        return null;
    }

    private static String networkName(String network) throws JSONException {
        return data.getJSONObject("Networks").optString(String.valueOf(network), "Network " + network);
    }

    private static JSONArray benefits(JSONObject acc, String network) throws JSONException {
        return acc.getJSONObject("Benefits").optJSONArray(String.valueOf(network));
    }

    /** Member, group and network, a blank line, then "service: coverage" per benefit of the network. */
    private static List<String> benefitLines(JSONObject acc, JSONObject member, String network) throws JSONException {
        JSONArray rows = benefits(acc, network);
        List<String> lines = new ArrayList<>(List.of("Member: " + member.getString("MemberName"),
                "Group: " + acc.getString("GroupName"), "Network: " + networkName(network), ""));
        if (rows == null) lines.add("No benefits for this network");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            lines.add(rows.getJSONArray(i).getString(0) + ": " + rows.getJSONArray(i).getString(1));
        }
        return lines;
    }

    private static boolean holds(JSONArray a, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            if (String.valueOf(a.get(i)).equals(value == null ? null : value.trim())) return true;
        }
        return false;
    }

    /** The number in s, or null when s is missing, not a number ("null") or not finite. */
    private static Double number(String s) {
        try {
            double d = Double.parseDouble(s == null ? "" : s.trim());
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String unquote(String s) {
        return s == null ? "" : s.trim().replaceAll("^\"+|\"+$", "").trim();
    }

    private static boolean startsWith(String name, String prefix) {
        return name.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String normalise(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", "").replaceAll("\\s+", " ").trim();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A one-page PDF 1.4 with a title and lines of Helvetica text. */
    private static byte[] pdf(String title, List<String> lines) {
        StringBuilder text = new StringBuilder("BT\n/F1 18 Tf\n72 740 Td\n(").append(pdfEsc(title)).append(") Tj\n/F1 11 Tf\n");
        for (String line : lines) text.append("0 -18 Td\n(").append(pdfEsc(line)).append(") Tj\n");
        String stream = text.append("ET\n").toString();
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "endstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Escapes a PDF string; characters outside Latin-1 become '?' so that byte offsets equal character offsets. */
    private static String pdfEsc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\');
            b.append(c < 32 || c > 255 ? '?' : c);
        }
        return b.toString();
    }
}
