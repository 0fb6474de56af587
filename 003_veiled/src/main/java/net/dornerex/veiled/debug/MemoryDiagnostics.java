/*
 * Formats JVM memory figures from platform MXBeans into text lines. When the veiled.debug.memory
 * system property was true at class load, logJvm logs them with a reason tag. jvmLines works
 * regardless of that flag.
 */
package net.dornerex.veiled.debug;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.Veiled;

/**
 * Optional heap, non-heap and buffer pool memory observations taken from
 * platform MXBeans. They are only logged when diagnostics are explicitly
 * enabled.
 */
public final class MemoryDiagnostics {
    /**
     * The property is read once at class initialization, so changing it later has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("veiled.debug.memory");

    private MemoryDiagnostics() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    public static List<String> jvmLines() {
        List<String> lines = new ArrayList<>();
        MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = bean.getHeapMemoryUsage();
        MemoryUsage nonHeap = bean.getNonHeapMemoryUsage();
        lines.add("heap used=" + bytes(heap.getUsed()) + ", committed=" + bytes(heap.getCommitted())
                + ", max=" + bytes(heap.getMax()));
        lines.add("non-heap used=" + bytes(nonHeap.getUsed())
                + ", committed=" + bytes(nonHeap.getCommitted()));
        // Adds one line for each buffer pool the platform reports.
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            lines.add("buffer " + pool.getName() + " count=" + pool.getCount()
                    + ", used=" + bytes(pool.getMemoryUsed())
                    + ", capacity=" + bytes(pool.getTotalCapacity()));
        }
        return List.copyOf(lines);
    }

    public static void logJvm(String reason) {
        if (!ENABLED) {
            return;
        }
        for (String line : jvmLines()) {
            Veiled.LOGGER.info("[MEM] {} {}", reason, line);
        }
    }

    /**
     * MXBeans report -1 for undefined values, such as an unset heap maximum, and this shows them
     * as n/a. For example, 1572864 bytes prints as 1.5 MiB, using the default locale's decimal
     * separator.
     */
    private static String bytes(long value) {
        return value < 0
                ? "n/a"
                : "%.1f MiB".formatted(value / 1_048_576.0);
    }
}
