/*
 * Runs TSftp transfers against a local FTP and HTTP server that is started fresh before each test
 * and stopped after it. Each test checks the result message that TSftp leaves in the static field
 * ocrgui.FTPMessage, and some also check the files on the server side. Function 1 is used to
 * upload and function 2 to download.
 */
package ocr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ocrserver.OcrServer;

class TSftpTest
{
  OcrServer Server;
  @TempDir
  Path Dir;

  @BeforeEach
  void startServer() throws Exception
  {
    Server = OcrServer.start();
  }

  @AfterEach
  void stopServer()
  {
    Server.stop();
  }

  /**
   * Clears ocrgui.FTPMessage first so a message left by an earlier transfer cannot pass an
   * assertion. Runs TSftp on its own thread and waits up to 30 seconds; if that thread has not
   * finished by then, the returned message may still be null.
   */
  static String transfer(int func, String password, String remote, String local) throws Exception
  {
    ocrgui.FTPMessage = null;
    TSftp tsftp = new TSftp();
    tsftp.setfunction((byte)func, OcrServer.FTP_HOST, OcrServer.FTP_LOGIN, password, remote, local);
    Thread t = new Thread(tsftp);
    t.start();
    t.join(30000);
    return ocrgui.FTPMessage;
  }

  @Test
  void uploadArrivesOnServer() throws Exception
  {
    byte[] data = new byte[300000];
    // The fixed seed 7 makes the uploaded bytes the same on every run.
    new Random(7).nextBytes(data);
    Path local = Files.write(Dir.resolve("scan.png"), data);
    File remote = new File(OcrServer.FTP_HOME, "tsftp_scan.png");
    // Deletes any copy left by an earlier run, so the byte comparison below checks only this
    // upload.
    remote.delete();
    assertEquals("Success", transfer(1, OcrServer.FTP_PASSWORD, remote.getName(), local.toString()));
    assertArrayEquals(data, Files.readAllBytes(remote.toPath()));
    // The upload is expected to leave the static progress value at 100.
    assertEquals(100, ocrgui.SunFTPProgress);
  }

  @Test
  void downloadFetchesTextAndRenamesItOnServer() throws Exception
  {
    File remote = new File(OcrServer.WWW_DIR, "tsftp_ocr.txt");
    File renamed = new File(OcrServer.WWW_DIR, "tsftp_ocr.txt0");
    // Removes any leftover renamed file, so assertTrue(renamed.exists()) proves that this download
    // did the rename.
    renamed.delete();
    Files.writeString(remote.toPath(), "first line\nsecond line\n");
    Path local = Dir.resolve("out.txt");
    // The remote name is relative to the FTP user's home, so "www/tsftp_ocr.txt" is the file in
    // WWW_DIR.
    assertEquals("Success", transfer(2, OcrServer.FTP_PASSWORD, "www/tsftp_ocr.txt", local.toString()));
    assertEquals("first line\nsecond line\n", Files.readString(local));
    assertFalse(remote.exists());
    assertTrue(renamed.exists());

    // The same download fails the second time because the first one renamed the file to
    // "tsftp_ocr.txt0".
    assertEquals("FTP Error: Unable to download OCR file from Server!",
        transfer(2, OcrServer.FTP_PASSWORD, "www/tsftp_ocr.txt", local.toString()));
  }

  @Test
  void refusedLoginOrNoServerGiveErrors() throws Exception
  {
    Path local = Files.writeString(Dir.resolve("scan.png"), "x");
    assertEquals("FTP Error: Unable to login to Server!", transfer(1, "wrong-pass", "refused.png", local.toString()));
    assertFalse(new File(OcrServer.FTP_HOME, "refused.png").exists());
    // With the server stopped, the connection itself fails, which gives the network error message
    // instead of the login error.
    Server.stop();
    assertEquals("FTP Error: Upload Failed. Please, check your network connection.",
        transfer(1, OcrServer.FTP_PASSWORD, "refused.png", local.toString()));
    // Restarts the server so that stopServer, which runs after this test, finds a running server
    // to stop.
    Server = OcrServer.start();
  }
}
