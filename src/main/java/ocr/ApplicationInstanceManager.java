/*
 * Keeps a second start of the program from running beside the first. A loopback server socket
 * serves both as a lock and as a one-line message channel. registerInstance tries to bind the
 * port. On success it starts a daemon thread that accepts connections and hands each matching
 * message to the listener stored by setApplicationInstanceListener. The listener is a static field
 * that is read each time a message arrives.
 */
package ocr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ApplicationInstanceManager
{
  //Only one instance runs on this machine: the first one holds a loopback port,
  //a later one tells it through that port and is refused.
  static final int INSTANCE_PORT = 44331;
  static final String NEW_INSTANCE_MSG = "ocrgui new instance";

  private static ApplicationInstanceListener InstanceListener = null;

  /**
   * Returns false only when the port was busy and the message reached its holder. Returns true
   * when this process got the port, and also when the port is busy but no connection to it could
   * be made, so the program then runs without the check.
   */
  public static boolean registerInstance()
  {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    final ServerSocket instanceSocket;
    try
    {
      instanceSocket = new ServerSocket(INSTANCE_PORT, 10, loopback);
    }
    catch (IOException e)
    {
      try
      {
        Socket client = new Socket(loopback, INSTANCE_PORT);
        Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
        out.write(NEW_INSTANCE_MSG + "\n");
        out.close();
        client.close();
        return false;
      }
      catch (IOException ce)
      {
        System.out.println("Instance port " + INSTANCE_PORT + " is taken by another program: " + ce.getMessage());
        return true;
      }
    }

    Thread listenThread = new Thread(new Runnable()
    {
      public void run()
      {
        while (true)
        {
          try
          {
            Socket client = instanceSocket.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            // Only the first line is read. A client that closes without sending gives null, which
            // fails the equals check and fires nothing.
            String msg = in.readLine();
            client.close();
            if (NEW_INSTANCE_MSG.equals(msg))
              fireNewInstance();
          }
          catch (IOException e)
          {
            System.out.println("Instance listener: " + e.getMessage());
          }
        }
      }
    }, "InstanceListener");
    // Daemon, so the endless accept loop does not keep the JVM alive once the program's other
    // threads end.
    listenThread.setDaemon(true);
    listenThread.start();
    return true;
  }

  public static void setApplicationInstanceListener(ApplicationInstanceListener listener)
  {
    InstanceListener = listener;
  }

  private static void fireNewInstance()
  {
    if (InstanceListener != null)
      InstanceListener.newInstanceCreated();
  }
}
