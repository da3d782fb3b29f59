/*
 * Thin FTP client over Apache Commons Net that gives connect, login, transfer-mode, upload,
 * download, rename and close calls on one connection. A connection must come from openServer, then
 * login, before any transfer; closeServer ends it. Uploads report progress as a percentage in the
 * static ocrgui.SunFTPProgress. They do this through a copy-stream listener that is set for each
 * upload and removed after it.
 */
package ocr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

public class SunFtpWrapper
{
  static final int FTP_PORT = 21;

  private FTPClient Client = new FTPClient();

  public void openServer(String host) throws IOException
  {
    Client.connect(host, FTP_PORT);
    // A refused greeting disconnects without throwing, so a caller can tell it from success only
    // through serverIsOpen.
    if (!FTPReply.isPositiveCompletion(Client.getReplyCode()))
    {
      System.out.println("FTP server refused connection: " + Client.getReplyString());
      Client.disconnect();
      return;
    }
    // Passive mode makes the client open the data connections rather than the server.
    Client.enterLocalPassiveMode();
  }

  public boolean serverIsOpen()
  {
    return Client.isConnected();
  }

  public void login(String user, String password) throws IOException
  {
    if (!Client.login(user, password))
      throw new IOException("FTP login refused: " + Client.getReplyString());
  }

  public String pwd() throws IOException
  {
    return Client.printWorkingDirectory();
  }

  public void binary() throws IOException
  {
    Client.setFileType(FTP.BINARY_FILE_TYPE);
  }

  public void ascii() throws IOException
  {
    Client.setFileType(FTP.ASCII_FILE_TYPE);
  }

  public void uploadFile(String localFile, String remoteFile) throws IOException
  {
    final long size = new File(localFile).length();
    ocrgui.SunFTPProgress = 0;
    Client.setCopyStreamListener(new CopyStreamAdapter()
    {
      @Override
      public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize)
      {
        // Percentage of the local file size, capped at 100 and cast to byte. An empty file counts
        // as 100 at once. Example: 1500 of 3000 bytes gives 50.
        ocrgui.SunFTPProgress = (byte)(size == 0 ? 100 : Math.min(100, totalBytesTransferred * 100 / size));
      }
    });
    InputStream in = new FileInputStream(localFile);
    try
    {
      if (!Client.storeFile(remoteFile, in))
        throw new IOException("FTP upload refused: " + Client.getReplyString());
      // Set to 100 after storeFile succeeds, whatever the last callback reported.
      ocrgui.SunFTPProgress = 100;
    }
    finally
    {
      in.close();
      // Removed so that later transfers do not report progress against this file's size.
      Client.setCopyStreamListener(null);
    }
  }

  public void downloadFile(String remoteFile, String localFile) throws IOException
  {
    OutputStream out = new FileOutputStream(localFile);
    try
    {
      if (!Client.retrieveFile(remoteFile, out))
        throw new IOException("FTP download refused: " + Client.getReplyString());
    }
    finally
    {
      out.close();
    }
  }

  public void renameFile(String from, String to) throws IOException
  {
    if (!Client.rename(from, to))
      throw new IOException("FTP rename refused: " + Client.getReplyString());
  }

  public void closeServer() throws IOException
  {
    if (!Client.isConnected())
      return;
    try
    {
      Client.logout();
    }
    catch (IOException e)
    {
      System.out.println("FTP logout: " + e.getMessage());
    }
    // Disconnects even when logout fails, so the socket is not left open.
    Client.disconnect();
  }
}
