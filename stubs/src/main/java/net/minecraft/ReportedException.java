// Stand-in for Minecraft's ReportedException, not the real one: an unchecked exception carrying a crash report's title and cause.
package net.minecraft;

public class ReportedException extends RuntimeException {
    public ReportedException(CrashReport report) {
        super(report.getTitle(), report.getException());
    }
}
