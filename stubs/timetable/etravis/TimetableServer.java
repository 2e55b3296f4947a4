/*
 * Stand-in for the regional timetable web service (eTravisService.asmx and the etravis/mobile
 * notes), which can't be had here. It answers live departures at a stop (GetDepartures_RefByStation),
 * connections between two stops (GetTrips_RefByStations, direct or with one change) computed from
 * timetable.txt and the request, and serves appversioncontroll.xml and sbcmessage.xml as they are.
 * The app reaches it unchanged: start() points the JVM's http.proxyHost/http.proxyPort at this
 * server, so every http URL of the app (any host) arrives here with its absolute URI, and the path
 * decides the answer.
 */
package etravis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TimetableServer {
	private static final ZoneId ZONE = ZoneId.of("Europe/Zurich");
	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	private static final int CHANGE_MINUTES = 2;

	private final Path dir;
	// One entry per line and direction.
	private final List<Line> lines = new ArrayList<Line>();
	private final Map<String, String> names = new HashMap<String, String>();
	private HttpServer server;

	/** A line in one direction: stops in order, minutes from the first stop, start times (minutes after midnight). */
	private static class Line {
		String name;
		List<String> stops = new ArrayList<String>();
		List<Integer> minutes = new ArrayList<Integer>();
		List<Integer> starts = new ArrayList<Integer>();

		String terminal() { return stops.get(stops.size() - 1); }
	}

	/** One bus of a line, leaving its first stop at start. */
	private static class Run {
		final Line line;
		final LocalDateTime start;

		Run(Line line, LocalDateTime start) { this.line = line; this.start = start; }
		int index(String vdv) { return line.stops.indexOf(vdv); }
		LocalDateTime at(int i) { return start.plusMinutes(line.minutes.get(i)); }
	}

	/** A ride on one run from stop index from to stop index to. */
	private static class Leg {
		final Run run;
		final int from;
		final int to;

		Leg(Run run, int from, int to) { this.run = run; this.from = from; this.to = to; }
		LocalDateTime dep() { return run.at(from); }
		LocalDateTime arr() { return run.at(to); }
	}

	public TimetableServer(Path dir) {
		this.dir = dir;
		try {
			readTimetable(dir.resolve("timetable.txt"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Lines: "line NAME", "trips HH:mm HH:mm EVERY", "stop VDV MINUTES NAME"; # starts a comment.
	private void readTimetable(Path file) throws IOException {
		List<Line> forward = new ArrayList<Line>();
		Line cur = null;
		for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String s = raw.trim();
			if (s.isEmpty() || s.startsWith("#")) continue;
			String[] p = s.split("\\s+", 4);
			if (p[0].equals("line")) {
				cur = new Line();
				cur.name = s.substring(4).trim();
				forward.add(cur);
			} else if (p[0].equals("trips")) {
				int first = LocalTime.parse(p[1]).toSecondOfDay() / 60;
				int last = LocalTime.parse(p[2]).toSecondOfDay() / 60;
				for (int t = first; t <= last; t += Integer.parseInt(p[3])) cur.starts.add(t);
			} else if (p[0].equals("stop")) {
				cur.stops.add(p[1]);
				cur.minutes.add(Integer.parseInt(p[2]));
				names.putIfAbsent(p[1], p[3]);
			} else {
				throw new IOException("bad timetable line: " + raw);
			}
		}
		for (Line f : forward) {
			// The way back leaves the last stop at the same times, with the same gaps.
			Line b = new Line();
			b.name = f.name;
			b.starts = f.starts;
			int total = f.minutes.get(f.minutes.size() - 1);
			for (int i = f.stops.size() - 1; i >= 0; i--) {
				b.stops.add(f.stops.get(i));
				b.minutes.add(total - f.minutes.get(i));
			}
			lines.add(f);
			lines.add(b);
		}
	}

	public int start() {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", this::handle);
		server.start();
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "");
		return port;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			path = path == null ? "" : path.toLowerCase();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			LocalDateTime now = LocalDateTime.now(ZONE).withNano(0);
			if (path.endsWith("/appversioncontroll.xml") || path.endsWith("/sbcmessage.xml")) {
				Path file = dir.resolve(path.substring(path.lastIndexOf('/') + 1));
				if (Files.isRegularFile(file)) send(ex, 200, Files.readAllBytes(file));
				else send(ex, 404, null);
			} else if (path.endsWith("/etravisservice.asmx/getdepartures_refbystation")) {
				send(ex, 200, departures(q.get("stationIdVDV"), count(q, 10), now).getBytes(StandardCharsets.UTF_8));
			} else if (path.contains("/etravisservice.asmx/") && q.containsKey("fromStationIdVDV")) {
				send(ex, 200, trips(q, now).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, null);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, null);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	// Parameter names are matched case-insensitively.
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
		}
		return q;
	}

	private static int count(Map<String, String> q, int dflt) {
		try {
			return Math.max(1, Math.min(100, Integer.parseInt(q.get("trips"))));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	// Every run of every line that starts on one of the days from first to last.
	private List<Run> runs(LocalDate first, LocalDate last) {
		List<Run> runs = new ArrayList<Run>();
		for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
			for (Line l : lines) {
				for (int m : l.starts) runs.add(new Run(l, d.atStartOfDay().plusMinutes(m)));
			}
		}
		return runs;
	}

	private String departures(String stop, int n, LocalDateTime now) {
		List<Leg> found = new ArrayList<Leg>();
		LocalDateTime from = now.truncatedTo(ChronoUnit.MINUTES);
		for (Run r : runs(now.toLocalDate().minusDays(1), now.toLocalDate().plusDays(1))) {
			int i = r.index(stop);
			// A run that ends at the stop is no departure.
			if (i >= 0 && i < r.line.stops.size() - 1 && !r.at(i).isBefore(from)) {
				found.add(new Leg(r, i, r.line.stops.size() - 1));
			}
		}
		found.sort(Comparator.comparing(Leg::dep));
		StringBuilder sb = new StringBuilder(XML_HEAD).append("<ArrayOfDeparture>");
		for (Leg leg : found.subList(0, Math.min(n, found.size()))) {
			sb.append("<Departure>");
			departureFields(sb, leg, now);
			sb.append("</Departure>");
		}
		return sb.append("</ArrayOfDeparture>").toString();
	}

	private String trips(Map<String, String> q, LocalDateTime now) {
		String a = q.getOrDefault("fromStationIdVDV", "");
		String b = q.getOrDefault("toStationIdVDV", "");
		LocalDateTime t;
		try {
			t = LocalDateTime.parse(q.getOrDefault("departureTime", ""));
		} catch (RuntimeException e) {
			t = null;
		}
		List<Leg[]> found = new ArrayList<Leg[]>();
		if (t != null && !a.equals(b) && names.containsKey(a) && names.containsKey(b)) {
			found = connections(a, b, t, t.plusHours(24));
		}
		if (found.isEmpty()) return XML_HEAD + "<LineDirectionArray/>";
		found.sort(Comparator.comparing((Leg[] c) -> c[0].dep()).thenComparing(c -> c[c.length - 1].arr()));
		StringBuilder sb = new StringBuilder(XML_HEAD).append("<ArrayOfDeparture>");
		for (Leg[] c : found.subList(0, Math.min(count(q, 5), found.size()))) {
			sb.append("<Departure>");
			departureFields(sb, c[0], now);
			tag(sb, "ArrivalTime", c[c.length - 1].arr().format(FMT));
			tag(sb, "Change", String.valueOf(c.length - 1));
			sb.append("<DetailArray>");
			for (Leg leg : c) {
				String dep = leg.dep().format(FMT);
				String terminal = names.get(leg.run.line.terminal());
				sb.append("<Detail>");
				tag(sb, "Departure_Process_D", dep);
				tag(sb, "Departure_Planned_D", dep);
				tag(sb, "LineName_D", leg.run.line.name);
				tag(sb, "Departure_Station_D", names.get(leg.run.line.stops.get(leg.from)));
				tag(sb, "Direction_D", terminal);
				tag(sb, "TerminalStation_D", terminal);
				tag(sb, "ArrivalTime_D", leg.arr().format(FMT));
				tag(sb, "ArrivalStation_D", names.get(leg.run.line.stops.get(leg.to)));
				tag(sb, "TravelTime_D", String.valueOf(Duration.between(leg.dep(), leg.arr()).toMinutes()));
				tag(sb, "TimeDifferential_D", String.valueOf(Duration.between(now, leg.dep()).toMinutes()));
				sb.append("</Detail>");
			}
			sb.append("</DetailArray></Departure>");
		}
		return sb.append("</ArrayOfDeparture>").toString();
	}

	// Direct rides leaving a in [t, end) when one line serves a and b; otherwise rides with one change.
	private List<Leg[]> connections(String a, String b, LocalDateTime t, LocalDateTime end) {
		List<Leg[]> found = new ArrayList<Leg[]>();
		List<Run> runs = runs(t.toLocalDate().minusDays(1), t.toLocalDate().plusDays(2));
		boolean direct = false;
		for (Line l : lines) direct |= l.stops.contains(a) && l.stops.contains(b);
		for (Run r1 : runs) {
			int ia = r1.index(a);
			if (ia < 0 || r1.at(ia).isBefore(t) || !r1.at(ia).isBefore(end)) continue;
			if (direct) {
				int ib = r1.index(b);
				if (ib > ia) found.add(new Leg[] { new Leg(r1, ia, ib) });
				continue;
			}
			// For each stop after a, take the next run of another line from there to b; keep the earliest arrival.
			Leg[] best = null;
			for (int j = ia + 1; j < r1.line.stops.size(); j++) {
				String c = r1.line.stops.get(j);
				LocalDateTime ready = r1.at(j).plusMinutes(CHANGE_MINUTES);
				Leg next = null;
				for (Run r2 : runs) {
					int ic = r2.index(c);
					int ib = r2.index(b);
					if (r2.line.name.equals(r1.line.name) || ic < 0 || ib <= ic || r2.at(ic).isBefore(ready)) continue;
					if (next == null || r2.at(ic).isBefore(next.dep())) next = new Leg(r2, ic, ib);
				}
				if (next != null && (best == null || next.arr().isBefore(best[1].arr()))) {
					best = new Leg[] { new Leg(r1, ia, j), next };
				}
			}
			if (best != null) found.add(best);
		}
		// Drop a connection when another one leaves later (or as early) and arrives no later.
		List<Leg[]> kept = new ArrayList<Leg[]>();
		for (Leg[] c : found) {
			boolean worse = false;
			for (Leg[] o : found) {
				if (o == c) continue;
				boolean noEarlier = !o[0].dep().isBefore(c[0].dep());
				boolean noLater = !o[o.length - 1].arr().isAfter(c[c.length - 1].arr());
				boolean better = o[0].dep().isAfter(c[0].dep()) || o[o.length - 1].arr().isBefore(c[c.length - 1].arr());
				worse |= noEarlier && noLater && better;
			}
			if (!worse) kept.add(c);
		}
		return kept;
	}

	// The fields a live departure and a connection share; for a connection they describe its first leg.
	private void departureFields(StringBuilder sb, Leg leg, LocalDateTime now) {
		String dep = leg.dep().format(FMT);
		String terminal = names.get(leg.run.line.terminal());
		tag(sb, "LineName", leg.run.line.name);
		tag(sb, "TerminalStation", terminal);
		tag(sb, "Departure_Process", dep);
		tag(sb, "Departure_Planned", dep);
		tag(sb, "TimeDifferential", String.valueOf(Duration.between(now, leg.dep()).toMinutes()));
		tag(sb, "Direction", terminal);
	}

	private static void tag(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>');
		for (char ch : value.toCharArray()) {
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(ch);
			}
		}
		sb.append("</").append(name).append('>');
	}

	/** Serves the given folder (default stubs/timetable) until killed and prints the port. */
	public static void main(String[] args) {
		int port = new TimetableServer(Paths.get(args.length > 0 ? args[0] : "stubs/timetable")).start();
		System.out.println(port);
	}
}
