/*
 * Runs the jobs that end the program, each in a fresh JVM through ProgramRunner.run, and checks
 * the exit code and printed lines. Exit must end quietly with no dialog. Closing the window must
 * write the edited folder and browser path into the settings file found first on the class path,
 * and the next start must show them. When that file sits in a jar, closing must report a save
 * error and still exit with 0.
 */
package ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The jobs that end the program, each run in a JVM of its own.
class ProgramExitTest
{
  @TempDir
  Path Dir;

  @Test
  void exitEndsProgram() throws Exception
  {
    ProgramRunner.Result r = ProgramRunner.run(Dir, "exit");
    assertEquals(0, r.exitCode);
    assertTrue(r.output.contains("SETTINGS "), r.output);
    assertFalse(r.output.contains("DIALOG"), r.output);
  }

  @Test
  void closingSavesParametersIntoSettingsFileReadAndNextStartShowsThem() throws Exception
  {
    // Placed under ocr/ in the temp folder, which run puts first on the class path, so this copy
    // is the settings file the program reads and writes.
    Path settings = Files.createDirectories(Dir.resolve("ocr")).resolve("kanscanconfig.lic");
    try (InputStream in = ocrgui.class.getResourceAsStream("kanscanconfig.lic"))
    {
      Files.copy(in, settings);
    }
    Path folder = Files.createDirectories(Dir.resolve("scans"));
    // The arguments give the job, then the image folder and browser path to set through Options >
    // Parameters before the window closes.
    ProgramRunner.Result closed = ProgramRunner.run(Dir, "close", folder.toString(), "/usr/bin/browser-x");
    assertEquals(0, closed.exitCode);
    assertFalse(closed.output.contains("DIALOG"), closed.output);

    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(settings))
    {
      p.load(in);
    }
    assertEquals(folder.toString(), p.getProperty("image_folder"));
    assertEquals("/usr/bin/browser-x", p.getProperty("IE_path"));
    // A setting that was not edited, the server URL, must survive the save.
    assertEquals("http://localhost:8080/servlet/ocrserver_caller2", p.getProperty("ocr_server_url"));

    ProgramRunner.Result next = ProgramRunner.run(Dir, "exit");
    assertTrue(next.output.contains("SETTINGS " + folder + " /usr/bin/browser-x"), next.output);
  }

  @Test
  void closingTellsWhenSettingsFileInJarCannotBeSaved() throws Exception
  {
    Path jar = Dir.resolve("ocrgui.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
         InputStream in = ocrgui.class.getResourceAsStream("kanscanconfig.lic"))
    {
      out.putNextEntry(new JarEntry("ocr/kanscanconfig.lic"));
      // The jar holds only the settings file; the program's classes still come from the class path
      // entries after it.
      in.transferTo(out);
    }
    ProgramRunner.Result closed = ProgramRunner.run(jar, "close", Dir.toString(), "/usr/bin/browser-x");
    assertEquals(0, closed.exitCode);
    assertTrue(closed.output.contains("DIALOG Config Save Error"), closed.output);
  }
}
