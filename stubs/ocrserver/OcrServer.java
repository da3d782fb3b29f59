/*
 * Stand-in for the remote OCR server that ocrgui calls: NOT the real server, a small replacement
 * written from ocrgui's and TSftp's calls. An FTP server (Apache FtpServer) on port 21 with one user
 * whose home is /home/ocrusers, and the HTTP servlet address /servlet/ocrserver_caller2 on
 * localhost:8080, which hands out that user (Content-Type FTPInfo) and OCRs an uploaded image with
 * Debian's tesseract (Content-Type OCRCommand), writing the text into /home/ocrusers/www.
 */
package ocrserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OcrServer
{
  public static final String FTP_HOST = "localhost";
  public static final int FTP_PORT = 21;
  public static final String FTP_LOGIN = "ocruser";
  public static final String FTP_PASSWORD = "ocrpass";
  public static final File FTP_HOME = new File("/home/ocrusers");
  public static final File WWW_DIR = new File(FTP_HOME, "www");
  public static final int HTTP_PORT = 8080;
  public static final String SERVLET_PATH = "/servlet/ocrserver_caller2";

  private FtpServer Ftp;
  private HttpServer Http;

  public static OcrServer start() throws Exception
  {
    WWW_DIR.mkdirs();
    OcrServer server = new OcrServer();

    FtpServerFactory ftpFactory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress());
    listener.setPort(FTP_PORT);
    ftpFactory.addListener("default", listener.createListener());
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    BaseUser user = new BaseUser();
    user.setName(FTP_LOGIN);
    user.setPassword(FTP_PASSWORD);
    user.setHomeDirectory(FTP_HOME.getPath());
    user.setAuthorities(Collections.singletonList(new WritePermission()));
    users.save(user);
    ftpFactory.setUserManager(users);
    server.Ftp = ftpFactory.createServer();
    server.Ftp.start();

    server.Http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 10);
    server.Http.createContext(SERVLET_PATH, server::handle);
    server.Http.start();
    System.out.println("OCR server replacement: FTP on port " + FTP_PORT + ", http://localhost:" + HTTP_PORT + SERVLET_PATH);
    return server;
  }

  public void stop()
  {
    Http.stop(0);
    Ftp.stop();
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    System.out.println(type + ": " + body);
    String answer;
    if ("FTPInfo".equals(type))
      answer = "FtpServer=" + FTP_HOST + "\nFtpLogin=" + FTP_LOGIN + "\nFtpPassword=" + FTP_PASSWORD + "\n";
    else if ("OCRCommand".equals(type))
      answer = ocr(URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8)) + "\n";
    else
      answer = "Remote OCRServer - Error: unknown request " + type + "\n";
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, out.length);
    OutputStream os = exchange.getResponseBody();
    os.write(out);
    os.close();
  }

  // params: NAME BValue=N BHeight=N Debug=1
  private String ocr(String params)
  {
    String name = params.trim().split(" ")[0];
    File image = new File(FTP_HOME, name);
    if (name.isEmpty() || !image.isFile())
      return "Remote OCRServer - Error: image file " + name + " was not uploaded.";
    int dot = name.indexOf('.');
    File text = new File(WWW_DIR, (dot == -1 ? name : name.substring(0, dot)) + "_ocr.txt");
    try
    {
      Process p = new ProcessBuilder("tesseract", image.getPath(), "stdout").redirectOutput(text).start();
      String[] errors = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim().split("\n");
      if (p.waitFor() != 0)
        return "Remote OCRServer - Error: OCR of " + name + " failed: " + errors[errors.length - 1];
    }
    catch (IOException | InterruptedException e)
    {
      return "Remote OCRServer - Error: cannot run tesseract: " + e.getMessage();
    }
    return "##FileName=" + text.getPath();
  }

  public static void main(String[] args) throws Exception
  {
    start();
  }
}
