// Replacement for the music site (www.xiami.com) and the mix site (8tracks.com) that the app
// fetches: a small local server that answers from catalog.json beside this file. It binds to
// 127.0.0.1 on a free port and becomes the JVM's HTTP proxy, so the app's own URLs reach it.
package sites;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SiteServer {

	static class Catalog { List<Artist> artists; List<Mix> mixes; }
	static class Artist { int id; String name, picture; List<Album> albums; }
	static class Album { int id; String title, logo; List<Song> songs; }
	static class Song { String title, location; }
	static class Mix { int id; String path, title, description, cover; List<Track> tracks; }
	static class Track { String name, performer, url; }

	static final int PAGE = 10;
	final Gson gson = new Gson();
	final Catalog catalog;
	/**
	 * Every artist picture, album logo and mix cover gets these same bytes, whereas the real sites
	 * serve a distinct image for each.
	 */
	final byte[] picture;
	final Map<String, int[]> sets = new HashMap<String, int[]>();
	final AtomicInteger tokens = new AtomicInteger();

	SiteServer() throws IOException {
		catalog = gson.fromJson(new FileReader("stubs/sites/catalog.json"), Catalog.class);
		picture = Files.readAllBytes(Paths.get("stubs/picture.png"));
	}

	/** Starts the server and points the JVM's HTTP proxy at it. */
	public static HttpServer start() throws IOException {
		final SiteServer site = new SiteServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = site.answer(exchange.getRequestHeaders().getFirst("Host"),
					exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
			send(exchange, body);
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		return server;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return map;
	}

	static void send(HttpExchange exchange, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	/** The answer to one request, or null for 404. */
	synchronized byte[] answer(String host, String path, Map<String, String> q) {
		String url = "http://" + host + path;
		for (Artist artist : catalog.artists) {
			if (url.equals(artist.picture))
				return picture;
			for (Album album : artist.albums) {
				if (url.equals(album.logo))
					return picture;
				for (Song song : album.songs)
					if (url.equals(song.location))
						return songBytes(url);
			}
		}
		for (Mix mix : catalog.mixes) {
			if (url.equals(mix.cover))
				return picture;
			for (Track track : mix.tracks)
				if (url.equals(track.url))
					return songBytes(url);
		}
		// Any host not ending in xiami.com is answered as the mix site, and an unmatched path
		// gives 404, where the real sites serve many more pages.
		String text = host.endsWith("xiami.com") ? music(path, q) : mixes(path, q);
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	/** A song file's bytes: its URL repeated to 40000 bytes. */
	static byte[] songBytes(String url) {
		byte[] bytes = new byte[40000];
		byte[] seed = url.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = seed[i % seed.length];
		return bytes;
	}

	static <T> List<T> page(List<T> all, String page) {
		int from = (Integer.parseInt(page) - 1) * PAGE;
		return all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size()));
	}

	List<Artist> artistsNamed(String key) {
		List<Artist> found = new ArrayList<Artist>();
		for (Artist artist : catalog.artists)
			if (artist.name.toLowerCase().contains(key.toLowerCase()))
				found.add(artist);
		return found;
	}

	/** The artist with this id, or the artist of the album with this id. */
	Artist artist(String id) {
		for (Artist artist : catalog.artists) {
			if (String.valueOf(artist.id).equals(id))
				return artist;
			for (Album album : artist.albums)
				if (String.valueOf(album.id).equals(id))
					return artist;
		}
		return null;
	}

	String music(String path, Map<String, String> q) {
		if (path.startsWith("/search/artist/page/")) {
			StringBuilder html = new StringBuilder("<html><body>\n");
			// Each result holds only the artist link, picture and name markup, far less than a
			// real search page.
			for (Artist a : page(artistsNamed(q.get("key")), path.substring(20)))
				html.append("<div class=\"artist100\"><a href=\"http://www.xiami.com/artist/").append(a.id)
						.append("\"><img src=\"").append(a.picture).append("\"></a>")
						.append("<p class=\"mah\"><a title=\"  ").append(a.name).append("   \">")
						.append(a.name).append("</a></p></div>\n");
			return html.append("</body></html>").toString();
		}
		List<Album> albums = new ArrayList<Album>();
		if (path.equals("/app/android/search-part") && "albums".equals(q.get("type"))) {
			for (Artist artist : catalog.artists)
				for (Album album : artist.albums)
					if (album.title.toLowerCase().contains(q.get("key").toLowerCase()))
						albums.add(album);
		} else if (path.equals("/app/android/artist-albums") && artist(q.get("id")) != null) {
			albums = artist(q.get("id")).albums;
		} else if (path.equals("/app/android/artist-songs") || path.equals("/app/android/album-songs")) {
			List<Map<String, String>> songs = new ArrayList<Map<String, String>>();
			for (Artist artist : catalog.artists)
				for (Album album : artist.albums)
					if (q.get("id").equals(String.valueOf(path.contains("artist") ? artist.id : album.id)))
						for (Song song : album.songs)
							songs.add(Map.of("title", song.title, "artist", artist.name, "location", song.location));
			return gson.toJson(Map.of("songs", songs));
		} else {
			return null;
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Album album : page(albums, q.get("page")))
			rows.add(Map.of("title", album.title, "album_id", album.id, "logo", album.logo));
		return gson.toJson(Map.of("albums", rows));
	}

	String mixes(String path, Map<String, String> q) {
		if (path.equals("/sets/new")) {
			String token = "" + (1000 + tokens.incrementAndGet());
			sets.put(token, null);
			return gson.toJson(Map.of("play_token", token));
		}
		if (path.startsWith("/sets/")) {
			String[] parts = path.split("/");
			Mix mix = null;
			for (Mix m : catalog.mixes)
				if (String.valueOf(m.id).equals(q.get("mix_id")))
					mix = m;
			if (parts.length != 4 || mix == null || !sets.containsKey(parts[2]))
				return null;
			int[] at = sets.get(parts[2]);
			int index = parts[3].equals("play") || at == null || at[0] != mix.id ? 0 : at[1] + 1;
			if (index >= mix.tracks.size())
				return null;
			sets.put(parts[2], new int[] { mix.id, index });
			Track track = mix.tracks.get(index);
			return gson.toJson(Map.of("set", Map.of("track", Map.of("name", track.name, "performer",
					track.performer, "track_file_stream_url", track.url), "at_end", index == mix.tracks.size() - 1)));
		}
		// The mix page carries only the description, og tags and mix_id markup, far less than a
		// real 8tracks mix page.
		for (Mix mix : catalog.mixes)
			if (path.equals("/" + mix.path))
				return "<html><head>\n<meta name=\"description\" content=\"" + mix.description + "\">\n"
						+ "<meta property=\"og:title\" content=\"" + mix.title + "\">\n"
						+ "<meta property=\"og:image\" content=\"" + mix.cover + "\">\n</head><body>\n"
						+ "<div id=\"mix_main\" data-mix_id=\"" + mix.id + "\">\n"
						+ "<div class=\"mix_art_wrapper\"><img src=\"" + mix.cover + "\"></div>\n</div></body></html>";
		return null;
	}
}
