/*
 * A stand-in for the exam server, which can't be had here: it serves what the app calls, text in
 * GBK, from the data beside it (users.txt, notice.html, paper.html, exampaper.js). Start it with
 *   java stubs/ExamServer.java [port] [answer folder]
 * from the project's folder; port 0 takes a free one. It prints the address it listens on first.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ExamServer {
	static final Charset GBK = Charset.forName("GBK");
	static final Path DATA = Paths.get("stubs");
	static final String PAPER = "/exam/paper.html";
	static final String DISPOSITION = "Content-Disposition: form-data; name=\"";
	// run id -> user
	static final Map<String, String> runs = new HashMap<String, String>();
	// user -> database
	static final Map<String, String> databases = new HashMap<String, String>();
	static Path answers;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		answers = Paths.get(args.length > 1 ? args[1]
				: System.getProperty("java.io.tmpdir") + "/exam-answers");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cgi-bin/login", ExamServer::login);
		server.createContext("/cgi-bin/loadhtml", ExamServer::loadhtml);
		server.createContext("/cgi-bin/postpaper", ExamServer::postPaper);
		server.createContext(PAPER, e -> reply(e, read("paper.html")));
		server.createContext("/exam/js/exampaper.js", e -> reply(e, read("exampaper.js")));
		server.start();
		System.out.println("exam server on 127.0.0.1:" + server.getAddress().getPort()
				+ ", answers kept in " + answers);
	}

	static String read(String name) throws IOException {
		return new String(Files.readAllBytes(DATA.resolve(name)), "UTF-8");
	}

	static void reply(HttpExchange e, String text) throws IOException {
		byte[] body = text.getBytes(GBK);
		e.getResponseHeaders().set("Content-Type", "text/html; charset=GBK");
		e.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
		OutputStream out = e.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The gb2312 form user, passwd, database: a user line that matches gets a new run id. */
	static synchronized void login(HttpExchange e) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(e.getRequestBody().readAllBytes(), GBK).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], GBK), URLDecoder.decode(kv[1], GBK));
		}
		String given = form.get("user") + " " + form.get("passwd") + " " + form.get("database");
		for (String line : read("users.txt").split("\n")) {
			if (line.trim().equals(given)) {
				String runid = UUID.randomUUID().toString().replace("-", "");
				runs.put(runid, form.get("user"));
				databases.put(form.get("user"), form.get("database"));
				e.getResponseHeaders().add("Set-Cookie", "run_id=" + runid + "; Path=/");
				reply(e, "<html><body>登录完成，Loading...</body></html>");
				return;
			}
		}
		reply(e, "<html><body>用户名密码错误</body></html>");
	}

	/**
	 * loadhtml?exam/PAGE+USER+RUNID+loadparam: the paper's page (title, notice, address) and the
	 * user's page.
	 */
	static synchronized void loadhtml(HttpExchange e) throws IOException {
		String[] q = e.getRequestURI().getRawQuery().split("\\+");
		String user = q.length > 2 && q[1].equals(runs.get(q[2])) ? q[1] : null;
		if (user == null)
			reply(e, "<html><body>请输入用户名及密码</body></html>");
		else if (q[0].equals("exam/txtexampaper"))
			reply(e, "<html><head><sid>" + databases.get(user) + " 期末考试</sid></head><body>"
					+ read("notice.html") + "<script>location='" + PAPER + "';</script></body></html>");
		else
			reply(e, "<html><body>考生：" + user + "<br>考试库：" + databases.get(user)
					+ "</body></html>");
	}

	/**
	 * The multipart paper, each part named by its Content-Disposition: each c2 is kept as answer c3
	 * of uid, when runid belongs to uid.
	 */
	static synchronized void postPaper(HttpExchange e) throws IOException {
		String body = new String(e.getRequestBody().readAllBytes(), GBK);
		Map<String, String> fields = new HashMap<String, String>();
		Map<String, String> kept = new HashMap<String, String>();
		for (String part : body.split("-----------------------------7da2137580612")) {
			int name = part.indexOf(DISPOSITION);
			int value = part.indexOf("\r\n\r\n");
			if (name == -1 || value == -1)
				continue;
			name += DISPOSITION.length();
			String key = part.substring(name, part.indexOf('"', name));
			fields.put(key, part.substring(value + 4, part.lastIndexOf("\r\n")));
			if (key.equals("c3"))
				kept.put(fields.get("c3"), fields.get("c2"));
		}
		String uid = fields.get("uid");
		if (uid == null || !uid.equals(runs.get(fields.get("runid")))) {
			reply(e, "<html><body>请输入用户名及密码</body></html>");
			return;
		}
		Path dir = answers.resolve(uid);
		Files.createDirectories(dir);
		for (Map.Entry<String, String> answer : kept.entrySet()) {
			Files.write(dir.resolve(answer.getKey() + ".txt"), answer.getValue().getBytes("UTF-8"));
			System.out.println("kept " + uid + " answer " + answer.getKey() + ": "
					+ answer.getValue().length() + " characters");
		}
		reply(e, "<html><body>交卷完成</body></html>");
	}
}
