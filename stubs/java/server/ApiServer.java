/*
 * Stand-in for the app's API server (127.0.0.1:18110). The newest versions: the app's is property
 * soft_ver (1), image N's property image_ver or VER<N> of src/main/assets/ini.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

public class ApiServer implements HttpHandler
{
	private static HttpServer server;

	public static synchronized void start() throws IOException
	{
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18110), 0);
			server.createContext("/", new ApiServer());
			server.start();
		}
	}

	public void handle(HttpExchange ex) throws IOException
	{
		byte[] body = ex.getRequestURI().getPath().startsWith("/image")
			? Files.readAllBytes(Paths.get("stubs/image.png"))
			: versionCheck(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static byte[] versionCheck(String form) throws IOException
	{
		Properties sent = new Properties();
		sent.load(new StringReader(URLDecoder.decode(form.replace('&', '\n'), "UTF-8")));
		byte[] iniBytes = Files.readAllBytes(Paths.get("src/main/assets/ini"));
		Properties ini = new Properties();
		ini.load(new ByteArrayInputStream(iniBytes));
		String reply = "status=1000\nsoft_ver_result=" + System.getProperty("soft_ver", "1");
		try
		{
			reply += "\nini_file_inf=" + HexFormat.of().formatHex(
				MessageDigest.getInstance("SHA-256").digest(iniBytes));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
		for (int n = 1; n <= 5; n++)
		{
			String newest = System.getProperty("image_ver", ini.getProperty("VER" + n));
			if ("1".equals(sent.getProperty("force")) || Integer.parseInt(sent.getProperty(
				"image_ver" + n).substring(1)) < Integer.parseInt(newest.substring(1)))
			{
				reply += "\nimage" + n + "_dl_url=http://localhost:18110/image" + n +
					"\nimage" + n + "_ver=" + newest;
			}
		}
		return reply.getBytes("UTF-8");
	}
}
