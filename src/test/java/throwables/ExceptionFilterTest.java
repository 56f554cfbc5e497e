package throwables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExceptionFilterTest {

    private static StackTraceElement frame(String className) {
        return new StackTraceElement(className, "run", className + ".java", 1);
    }

    private static Throwable failure() {
        IllegalStateException cause = new IllegalStateException("disk full");
        cause.setStackTrace(new StackTraceElement[]{frame("java.io.FileOutputStream"), frame("app.Store")});
        RuntimeException wrapper = new RuntimeException("save failed", cause);
        wrapper.setStackTrace(new StackTraceElement[]{frame("com.app.Main"), frame("com.apple.Main"), frame("java.lang.Thread")});
        return wrapper;
    }

    @Test
    public void excludeFilterDropsWholePackagesAtEveryLevelOfTheChain() {
        ThrowableInfo info = new PackageExcludeFilter("com.app | java").transform(new ThrowableAdapter(failure()));

        assertEquals("java.lang.RuntimeException", info.getClassName());
        assertEquals("save failed", info.getMessage());
        assertEquals(1, info.getStackTrace().size());
        assertEquals("com.apple.Main", info.getStackTrace().get(0).getClassName());
        assertEquals(1, info.getCause().getStackTrace().size());
        assertEquals("app.Store", info.getCause().getStackTrace().get(0).getClassName());
    }

    @Test
    public void includeFilterKeepsOnlyMatchingFrames() {
        ThrowableInfo info = new PackageIncludeFilter("com.app").transform(new ThrowableAdapter(failure()));

        assertEquals(1, info.getStackTrace().size());
        assertEquals("com.app.Main", info.getStackTrace().get(0).getClassName());
        assertTrue(info.getCause().getStackTrace().isEmpty());
    }

    @Test
    public void unwrapStopsAtTheFirstNonMatchingClassAndCauseFilterCutsTheChain() {
        ThrowableAdapter original = new ThrowableAdapter(failure());

        assertEquals("disk full", new CauseUnwrapFilter("java.lang.RuntimeException").transform(original).getMessage());
        assertSame(original, new CauseUnwrapFilter("java.lang.Error").transform(original));
        assertEquals("disk full", new CauseUnwrapFilter().transform(original).getMessage());

        ThrowableInfo pruned = new ExactClassCauseFilter().transform(original);
        assertNull(pruned.getCause());
        assertEquals("save failed", pruned.getMessage());
        assertFalse(pruned.getStackTrace().isEmpty());
    }
}
