/*
 * Runs RefCompress end to end on small files in a JUnit temporary folder and checks both the bytes
 * it writes and what it prints. Successful runs call main in the same JVM with System.out
 * captured. Failing runs start a separate java process, so the exit status can be read without
 * ending the test JVM. Each output file begins with a 1024-byte header of 256 four-byte,
 * low-byte-first symbol counts, followed by the packed code bits.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs RefCompress as a user does, on files made in a temporary folder. */
public class RefCompressTest {

  @TempDir
  Path dir;

  /** Compress in to out through RefCompress.main and return what it printed. */
  private static String compress(Path in, Path out) throws Exception {
    PrintStream saved = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush sends everything main prints straight into the buffer. The finally block restores
    // the real stream even if main throws, so later tests don't write into this buffer.
    System.setOut(new PrintStream(printed, true));
    try {
      RefCompress.main(new String[] {in.toString(), out.toString()});
    } finally {
      System.setOut(saved);
    }
    return printed.toString();
  }

  @Test
  public void compressesToHeaderAndCodes() throws Exception {
    Path in = Files.write(dir.resolve("in"), "abbccc".getBytes(StandardCharsets.US_ASCII));
    Path out = dir.resolve("out");
    String printed = compress(in, out);
    byte[] expected = new byte[1026];
    expected['a' * 4] = 1;
    expected['b' * 4] = 2;
    expected['c' * 4] = 3;
    // The counts 1, 2 and 3 average 1.5 bits per symbol over 6 symbols, which is 9 bits in total.
    // Those bits fill the two bytes after the header.
    expected[1024] = (byte) 0xE8;
    expected[1025] = 0x01;
    assertArrayEquals(expected, Files.readAllBytes(out));
    assertTrue(printed.contains("Huffman code has average length 1.5 bits."), printed);
  }

  @Test
  public void degenerateInputs() throws Exception {
    byte[] same = new byte[300];
    Arrays.fill(same, (byte) 'x');
    Path out = dir.resolve("out");
    String printed = compress(Files.write(dir.resolve("same"), same), out);
    byte[] expected = new byte[1024];
    // The count 300 is 0x012C, stored low byte first. A single distinct symbol gets a zero-length
    // code, so no code bytes follow the header.
    expected['x' * 4] = 0x2C;
    expected['x' * 4 + 1] = 0x01;
    assertArrayEquals(expected, Files.readAllBytes(out));
    assertTrue(printed.contains("Huffman code has average length 0.0 bits."), printed);

    // The same out path is overwritten. Empty input gives an all-zero header with no code bytes
    // and no entropy line.
    printed = compress(Files.write(dir.resolve("empty"), new byte[0]), out);
    assertArrayEquals(new byte[1024], Files.readAllBytes(out));
    assertFalse(printed.contains("entropy"), printed);
  }

  /** Run RefCompress with args in a child java, check its status is 255 and stderr holds message. */
  private static void assertFails(String message, String... args) throws Exception {
    // Finds the directory the compiled RefCompress came from, so the child process runs the same
    // classes.
    String classes = Paths.get(RefCompress.class.getProtectionDomain().getCodeSource()
        .getLocation().toURI()).toString();
    List<String> command = new ArrayList<>(List.of(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", classes, "RefCompress"));
    command.addAll(List.of(args));
    // Stdout is discarded. Stderr is read to its end before waitFor, so the child can't stall on a
    // full pipe.
    Process process = new ProcessBuilder(command)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    String stderr = new String(process.getErrorStream().readAllBytes());
    assertEquals(255, process.waitFor(), stderr);
    assertTrue(stderr.contains(message), stderr);
  }

  @Test
  public void errorPathsExitWith255() throws Exception {
    String in = Files.write(dir.resolve("in"), new byte[] {1}).toString();
    String missing = dir.resolve("missing").toString();
    // The parent folder doesn't exist, so opening this path for writing fails.
    String unwritable = dir.resolve("no-such-folder").resolve("out").toString();
    assertFails("Usage:  java RefCompress infile outfile");
    assertFails("infile and outfile must be different files.", in, in);
    // The output path here is writable, so only the read failure can trigger.
    assertFails("Couldn't open " + missing + " for reading! Exiting...", missing, in + ".out");
    assertFails("Couldn't open " + unwritable + " for writing! Exiting...", in, unwritable);
  }
}
