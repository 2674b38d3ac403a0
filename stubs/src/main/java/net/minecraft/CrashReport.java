// Stand-in for Minecraft's CrashReport, not the real one: a title, a cause and named detail sections.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Only stores the title, cause and categories; nothing here reads the categories back.
 */
public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport forThrowable(Throwable cause, String description) {
        return new CrashReport(description, cause);
    }

    public CrashReportCategory addCategory(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        details.add(category);
        return category;
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }
}
