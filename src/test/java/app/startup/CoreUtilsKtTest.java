package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.reactivex.Scheduler;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.schedulers.Schedulers;

import kotlin.ResultKt;
import kotlin.jvm.internal.Reflection;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CoreUtilsKtTest {

    private static Initializer recording(List<String> log, String name, boolean fails) {
        return new Initializer() {
            @Override
            public void initialize(Context ctx) {
                log.add(name);
                if (fails) {
                    throw new IllegalStateException(name);
                }
            }

            @Override
            public boolean isEnabled() {
                return false;
            }
        };
    }

    @Test
    public void initializersRunLastFirstAndLeaveTheListEmptyOrHoldingTheOnesBeforeAFailure() {
        List<String> log = new ArrayList<>();
        List<Initializer> list = new ArrayList<>(Arrays.asList(recording(log, "a", false), recording(log, "b", false)));
        CoreUtilsKt.runAllAndClear(null, list);
        assertEquals(Arrays.asList("b", "a"), log);
        assertTrue(list.isEmpty());

        log.clear();
        Initializer first = recording(log, "a", false);
        list = new ArrayList<>(Arrays.asList(first, recording(log, "b", true), recording(log, "c", false)));
        List<Initializer> failing = list;
        assertThrows(IllegalStateException.class, () -> CoreUtilsKt.runAllAndClear(null, failing));
        assertEquals(Arrays.asList("c", "b"), log);
        assertEquals(Arrays.asList(first), list);
    }

    @Test
    public void errorsAreWrappedUnlessKnownBugsAndReachTheHandlerOrTheThread() {
        List<Throwable> handled = new ArrayList<>();
        List<Throwable> uncaught = new ArrayList<>();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler old = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            CoreUtilsKt.errorHandler = handled::add;
            IOException io = new IOException("io");
            CoreUtilsKt.onError(io);
            IllegalStateException bug = new IllegalStateException("bug");
            CoreUtilsKt.onError(bug);
            CoreUtilsKt.onError(null);
            assertTrue(handled.get(0) instanceof UndeliverableException);
            assertSame(io, handled.get(0).getCause());
            assertSame(bug, handled.get(1));
            assertTrue(handled.get(2) instanceof NullPointerException);
            assertTrue(uncaught.isEmpty());

            CoreUtilsKt.errorHandler = e -> {
                throw new IOException("handler failed");
            };
            CoreUtilsKt.onError(bug);
            assertEquals("handler failed", uncaught.get(0).getMessage());
            assertSame(bug, uncaught.get(1));

            CoreUtilsKt.errorHandler = null;
            CoreUtilsKt.onError(bug);
            assertSame(bug, uncaught.get(2));
        } finally {
            CoreUtilsKt.errorHandler = null;
            thread.setUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void fatalErrorsAndFailuresAreRethrownAndCheckedExceptionsWrapped() {
        assertThrows(OutOfMemoryError.class, () -> CoreUtilsKt.rethrowIfFatal(new OutOfMemoryError()));
        assertThrows(LinkageError.class, () -> CoreUtilsKt.rethrowIfFatal(new NoClassDefFoundError()));
        CoreUtilsKt.rethrowIfFatal(new IOException());

        Scheduler io = Schedulers.io();
        assertSame(io, CoreUtilsKt.callSchedulerSupplier(() -> io));
        assertThrows(NullPointerException.class, () -> CoreUtilsKt.callSchedulerSupplier(() -> null));
        RuntimeException wrapped = assertThrows(RuntimeException.class,
                () -> CoreUtilsKt.callSchedulerSupplier(() -> { throw new IOException("checked"); }));
        assertTrue(wrapped.getCause() instanceof IOException);

        CoreUtilsKt.checkResult("value");
        assertThrows(IOException.class, () -> CoreUtilsKt.checkResult(ResultKt.createFailure(new IOException())));
    }

    @Test
    public void numberHelpersClampWrapAndRound() {
        assertEquals(5L, CoreUtilsKt.addSaturated(2, 3));
        assertEquals(Long.MAX_VALUE, CoreUtilsKt.addSaturated(Long.MAX_VALUE, 1));
        AtomicLong counter = new AtomicLong(Long.MAX_VALUE - 1);
        assertEquals(Long.MAX_VALUE - 1, CoreUtilsKt.getAndAddSaturated(counter, 5));
        assertEquals(Long.MAX_VALUE, CoreUtilsKt.getAndAddSaturated(counter, 5));
        assertEquals(Long.MAX_VALUE, counter.get());

        assertEquals(8, CoreUtilsKt.nextPowerOfTwo(5));
        assertEquals(8, CoreUtilsKt.nextPowerOfTwo(8));
        assertEquals(1, CoreUtilsKt.nextPowerOfTwo(0));
        assertEquals(Integer.MIN_VALUE, CoreUtilsKt.nextPowerOfTwo((1 << 30) + 1));

        assertEquals(-1, CoreUtilsKt.hashCapacity(-1));
        assertEquals(3, CoreUtilsKt.hashCapacity(2));
        assertEquals(17, CoreUtilsKt.hashCapacity(12));
        assertEquals(Integer.MAX_VALUE, CoreUtilsKt.hashCapacity(1 << 30));

        assertEquals(4, CoreUtilsKt.positiveModulo(-1, 5));
        assertEquals(2, CoreUtilsKt.positiveModulo(7, 5));
        assertThrows(ArithmeticException.class, () -> CoreUtilsKt.positiveModulo(1, 0));

        assertEquals(2, CoreUtilsKt.untilRange(0, 3).getLast());
        assertTrue(CoreUtilsKt.untilRange(0, Integer.MIN_VALUE).isEmpty());
    }

    @Test
    public void stringHelpersFollowCaseAndMaskBits() {
        assertTrue(CoreUtilsKt.startsWithIgnoringCase("Hello", "he", true, 0));
        assertFalse(CoreUtilsKt.startsWithIgnoringCase("Hello", "he", true, 2));
        assertTrue(CoreUtilsKt.endsWithIgnoringCase("Hello", "LO", true, 0));
        assertFalse(CoreUtilsKt.endsWithIgnoringCase("Hello", "LO", true, 2));
        assertFalse(CoreUtilsKt.endsWithIgnoringCase("lo", "Hello", true, 0));
        assertTrue(CoreUtilsKt.regionMatchesIgnoringCase("abCD", 2, "cd", 0, 2, true));
        assertFalse(CoreUtilsKt.regionMatchesIgnoringCase("abCD", 2, "cd", 0, 2, false));
        assertTrue(CoreUtilsKt.equalsChar('a', 'A', true));
        assertFalse(CoreUtilsKt.equalsChar('a', 'A', false));
        assertTrue(CoreUtilsKt.equalsString("VPN", "vpn", true));
        assertFalse(CoreUtilsKt.equalsString("VPN", "vpn", false));

        assertEquals("a-b-c", CoreUtilsKt.replaceString("a, b, c", ", ", "-", false, 0));
        assertEquals("x.x.x", CoreUtilsKt.replaceString("xAxax", "a", ".", true, 0));
        assertEquals("xAx.x", CoreUtilsKt.replaceString("xAxax", "a", ".", true, 4));
        assertEquals("none", CoreUtilsKt.replaceString("none", "z", "-", false, 0));
    }

    @Test
    public void kotlinInteropHelpers() {
        assertEquals(Integer.class, CoreUtilsKt.javaObjectType(Reflection.getOrCreateKotlinClass(int.class)));
        assertEquals(String.class, CoreUtilsKt.javaObjectType(Reflection.getOrCreateKotlinClass(String.class)));

        assertTrue(CoreUtilsKt.containsElement(new String[]{"a", null}, null));
        assertFalse(CoreUtilsKt.containsElement(new String[]{"a"}, null));
        assertTrue(CoreUtilsKt.containsElement(new String[]{"a", "b"}, "b"));

        StringBuilder out = new StringBuilder();
        try {
            CoreUtilsKt.appendElement(out, 'c', null);
            CoreUtilsKt.appendElement(out, 7, null);
            CoreUtilsKt.appendElement(out, "s", v -> v + "!");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        assertEquals("c7s!", out.toString());

        String[] array = {"a", "b"};
        List<String> view = CoreUtilsKt.asList(array);
        view.set(0, "z");
        assertEquals("z", array[0]);
        assertThrows(UnsupportedOperationException.class, () -> view.add("c"));
        assertThrows(UnsupportedOperationException.class, () -> CoreUtilsKt.singletonList("x").add("y"));

        assertEquals(2, CoreUtilsKt.collectionSizeOrDefault(Arrays.asList(1, 2), 10));
        assertEquals(10, CoreUtilsKt.collectionSizeOrDefault(() -> Arrays.asList(1, 2).iterator(), 10));
    }
}
