// Writes each library's R class with the app's resource ids, from aapt's R.txt: only the symbols that the
// library's own R.txt names, all final, so every R in the build shares one id space.
// Usage: java GenR.java <app R.txt> <dir of unzipped AARs> <generated source dir>
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class GenR {
    public static void main(String[] args) throws Exception {
        Map<String, String> app = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) app.put(p[1] + " " + p[2], line);
        }
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        int missing = 0;
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Path.of(args[1]))) {
            for (Path aar : aars) {
                Path rTxt = aar.resolve("R.txt"), manifest = aar.resolve("AndroidManifest.xml");
                if (!Files.exists(rTxt) || Files.size(rTxt) == 0 || !Files.exists(manifest)) continue;
                Matcher m = pkg.matcher(Files.readString(manifest));
                if (!m.find()) continue;
                String name = m.group(1);
                Map<String, StringBuilder> types = new TreeMap<>();
                for (String line : Files.readAllLines(rTxt)) {
                    String[] p = line.split(" ", 4);
                    if (p.length < 4) continue;
                    String mine = app.get(p[1] + " " + p[2]);
                    if (mine == null) {
                        missing++;
                        System.out.println("GenR: " + name + " " + p[1] + " " + p[2] + " not in the app");
                        continue;
                    }
                    String[] q = mine.split(" ", 4);
                    String type = q[0].equals("int[]") ? "int[]" : "int";
                    String value = type.equals("int[]") ? "new int[]" + q[3] : q[3];
                    types.computeIfAbsent(p[1], k -> new StringBuilder())
                            .append("    public static final ").append(type).append(' ').append(p[2])
                            .append(" = ").append(value).append(";\n");
                }
                StringBuilder out = new StringBuilder("package " + name + ";\n\npublic final class R {\n");
                for (Map.Entry<String, StringBuilder> e : types.entrySet())
                    out.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
                out.append("}\n");
                Path file = Path.of(args[2], name.replace('.', '/'), "R.java");
                String text = out.toString();
                if (Files.exists(file) && Files.readString(file).equals(text)) continue;
                Files.createDirectories(file.getParent());
                Files.writeString(file, text);
            }
        }
        if (missing > 0) System.out.println("GenR: " + missing + " library symbols missing from the app");
    }
}
