// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's settings: a tiny INI reader ({@code [section]}, {@code key = value}, whole-line
 * {@code #} or {@code ;} comments). Section and key lookups ignore case; keys keep their spelling
 * (container names are keys of {@code [Containers]}).
 */
public final class Settings {
    /** Name of the shipped settings file (stubs/standin.ini). */
    public static final String SHIPPED = "standin.ini";

    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
    private final String source;

    private Settings(String source) {
        this.source = source;
    }

    /**
     * Loads settings. {@code path == null}: the shipped standin.ini from the classpath, else
     * {@code stubs/standin.ini} in the working directory or above the class location. Otherwise {@code path} is a file, or failing that a classpath resource.
     */
    public static Settings load(String path) throws IOException {
        if (path != null) {
            File f = new File(path);
            if (f.isFile()) {
                return fromFile(f);
            }
            InputStream in = Settings.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
            if (in == null) {
                throw new IOException("settings not found: " + path);
            }
            return fromStream(in, "classpath:" + path);
        }
        InputStream in = Settings.class.getResourceAsStream("/" + SHIPPED);
        if (in != null) {
            return fromStream(in, "classpath:/" + SHIPPED);
        }
        File f = new File("stubs", SHIPPED);
        if (f.isFile()) {
            return fromFile(f);
        }
        try {
            File dir = new File(Settings.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (int i = 0; dir != null && i < 6; i++, dir = dir.getParentFile()) {
                f = new File(new File(dir, "stubs"), SHIPPED);
                if (f.isFile()) {
                    return fromFile(f);
                }
            }
        } catch (Exception ignored) {
            // no code source location
        }
        throw new IOException("settings not found: stubs/" + SHIPPED);
    }

    public static Settings parse(Reader reader, String source) throws IOException {
        Settings s = new Settings(source);
        BufferedReader br = new BufferedReader(reader);
        Map<String, String> current = s.section("");
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                current = s.section(line.substring(1, line.length() - 1).trim());
                continue;
            }
            int eq = line.indexOf('=');
            if (eq > 0) {
                current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return s;
    }

    private static Settings fromFile(File f) throws IOException {
        return fromStream(new FileInputStream(f), f.getPath());
    }

    private static Settings fromStream(InputStream in, String source) throws IOException {
        try {
            return parse(new InputStreamReader(in, "UTF-8"), source);
        } finally {
            in.close();
        }
    }

    private Map<String, String> section(String name) {
        String k = name.toLowerCase(Locale.ROOT);
        Map<String, String> m = sections.get(k);
        if (m == null) {
            m = new LinkedHashMap<String, String>();
            sections.put(k, m);
        }
        return m;
    }

    /** Entries of a section in file order (empty if absent); keys keep their spelling. */
    public Map<String, String> getSection(String name) {
        Map<String, String> m = sections.get(name.toLowerCase(Locale.ROOT));
        return m == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(m);
    }

    public String get(String section, String key) {
        Map<String, String> m = getSection(section);
        String v = m.get(key);
        if (v == null) {
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (e.getKey().equalsIgnoreCase(key)) {
                    return e.getValue();
                }
            }
        }
        return v;
    }

    public String get(String section, String key, String def) {
        String v = get(section, key);
        return v == null ? def : v;
    }

    /** Decimal or 0x-hex int. */
    public int getInt(String section, String key, int def) {
        String v = get(section, key);
        return v == null || v.isEmpty() ? def : parseInt(v);
    }

    /** Where these settings came from (file path or classpath resource). */
    public String getSource() {
        return source;
    }

    static int parseInt(String v) {
        v = v.trim();
        if (v.startsWith("0x") || v.startsWith("0X")) {
            return (int) Long.parseLong(v.substring(2), 16);
        }
        return Integer.parseInt(v);
    }
}
