import java.nio.file.*;
import java.util.*;

/**
 * Writes an AAR's R class from its R.txt (Debian's aapt cannot link the library's own resources).
 * Usage: java AarR.java R.txt package outputSourceDir
 */
public class AarR {
    public static void main(String[] args) throws Exception {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            String value = p[0].equals("int[]") ? "new int[] " + p[3] : p[3];
            types.computeIfAbsent(p[1], t -> new StringBuilder())
                    .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + args[1] + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            out.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        out.append("}\n");
        Path dir = Paths.get(args[2], args[1].split("\\."));
        Files.createDirectories(dir);
        Files.write(dir.resolve("R.java"), out.toString().getBytes());
    }
}
