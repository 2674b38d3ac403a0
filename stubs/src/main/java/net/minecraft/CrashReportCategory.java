// Stand-in for Minecraft's CrashReportCategory, not the real one: a named list of crash details.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashReportCategory {
    private final String title;
    private final Map<String, Object> entries = new LinkedHashMap<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    public CrashReportCategory setDetail(String name, Object detail) {
        entries.put(name, detail);
        return this;
    }
}
