/*
 * Fixes the behaviour of the CoreUtilsKt helpers by example: the run order and clearing in
 * runAllAndClear, and how onError routes errors between errorHandler and the thread's uncaught
 * handler. It also covers saturating, power-of-two and capacity arithmetic, case-aware string
 * matching and replacing, and small Kotlin interop helpers. The error test replaces both a static
 * handler and a per-thread handler, so it restores both in finally.
 */
package app.startup;

import static org.junit.Assert.*;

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

    /**
     * Builds an Initializer that logs its name when run and throws when the name is fails;
     * isEnabled is always false, yet the tests show runAllAndClear still runs it.
     */
    private static Initializer recording(List<String> log, String name) {
        return new Initializer() {
            public void initialize(Context ctx) {
                log.add(name);
                if (name.equals("fails")) {
                    throw new IllegalStateException(name);
                }
            }

            public boolean isEnabled() {
                return false;
            }
        };
    }

    @Test
    public void initializersRunLastFirstAndAFailureLeavesTheEarlierOnes() {
        List<String> log = new ArrayList<>();
        Initializer first = recording(log, "a");
        List<Initializer> list = new ArrayList<>(Arrays.asList(first, recording(log, "b")));
        // With [a, b] the log reads b then a, so the list is run from its end, and it is empty
        // afterwards.
        CoreUtilsKt.runAllAndClear(null, list);
        assertEquals(Arrays.asList("b", "a"), log);
        assertTrue(list.isEmpty());

        // With [a, fails, c] the log gains c then fails, and the throw stops the walk before a;
        // only a is left, so each entry is removed as it runs, including the one that threw.
        List<Initializer> failing = new ArrayList<>(Arrays.asList(first, recording(log, "fails"), recording(log, "c")));
        assertThrows(IllegalStateException.class, () -> CoreUtilsKt.runAllAndClear(null, failing));
        assertEquals(Arrays.asList("b", "a", "c", "fails"), log);
        assertEquals(Arrays.asList(first), failing);
    }

    @Test
    public void errorsAreWrappedUnlessBugsAndReachTheHandlerOrTheThread() {
        List<Throwable> handled = new ArrayList<>();
        List<Throwable> uncaught = new ArrayList<>();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler old = thread.getUncaughtExceptionHandler();
        // Captures what onError hands to the thread instead of letting it reach the default
        // handler; the old handler goes back in finally.
        thread.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        IOException io = new IOException("io");
        IllegalStateException bug = new IllegalStateException("bug");
        try {
            CoreUtilsKt.errorHandler = handled::add;
            // With a handler set, the checked IOException arrives wrapped in
            // UndeliverableException with io as its cause, the IllegalStateException arrives
            // unwrapped, and null becomes a NullPointerException.
            CoreUtilsKt.onError(io);
            CoreUtilsKt.onError(bug);
            CoreUtilsKt.onError(null);
            assertTrue(handled.get(0) instanceof UndeliverableException);
            assertSame(io, handled.get(0).getCause());
            assertSame(bug, handled.get(1));
            assertTrue(handled.get(2) instanceof NullPointerException);

            // When the handler throws, the thread's handler receives the handler's exception and
            // then the original bug; with no handler it receives bug alone, which gives the list
            // [handler, bug, bug].
            CoreUtilsKt.errorHandler = e -> {
                throw new IOException("handler");
            };
            CoreUtilsKt.onError(bug);
            CoreUtilsKt.errorHandler = null;
            CoreUtilsKt.onError(bug);
            assertEquals("handler", uncaught.get(0).getMessage());
            assertEquals(Arrays.asList(bug, bug), uncaught.subList(1, 3));
        } finally {
            CoreUtilsKt.errorHandler = null;
            thread.setUncaughtExceptionHandler(old);
        }

        // rethrowIfFatal throws OutOfMemoryError and LinkageError subclasses such as
        // NoClassDefFoundError, and lets an ordinary IOException pass.
        assertThrows(OutOfMemoryError.class, () -> CoreUtilsKt.rethrowIfFatal(new OutOfMemoryError()));
        assertThrows(LinkageError.class, () -> CoreUtilsKt.rethrowIfFatal(new NoClassDefFoundError()));
        CoreUtilsKt.rethrowIfFatal(io);
        Scheduler scheduler = Schedulers.io();
        // callSchedulerSupplier returns the supplied scheduler, rejects a null one with
        // NullPointerException, and wraps a thrown checked exception in a RuntimeException whose
        // cause is the original.
        assertSame(scheduler, CoreUtilsKt.callSchedulerSupplier(() -> scheduler));
        assertThrows(NullPointerException.class, () -> CoreUtilsKt.callSchedulerSupplier(() -> null));
        assertSame(io, assertThrows(RuntimeException.class, () -> CoreUtilsKt.callSchedulerSupplier(() -> {
            throw io;
        })).getCause());
        // checkResult lets a plain value through and rethrows the exception held in a Kotlin
        // failure result.
        CoreUtilsKt.checkResult("value");
        assertSame(io, assertThrows(IOException.class, () -> CoreUtilsKt.checkResult(ResultKt.createFailure(io))));
    }

    @Test
    public void numberHelpersEdgeCases() {
        // Adding 1 to Long.MAX_VALUE stays at the maximum instead of wrapping to negative.
        assertEquals(Long.MAX_VALUE, CoreUtilsKt.addSaturated(Long.MAX_VALUE, 1));
        AtomicLong counter = new AtomicLong(Long.MAX_VALUE - 1);
        // Starting from MAX - 1 and adding 5 returns the old value MAX - 1 and leaves MAX in the
        // counter, not MAX + 4.
        assertEquals(Long.MAX_VALUE - 1, CoreUtilsKt.getAndAddSaturated(counter, 5));
        assertEquals(Long.MAX_VALUE, counter.get());

        // 5 rounds up to 8 and 0 gives 1, while 2^30 + 1 needs 2^31, which does not fit in an int
        // and comes back as Integer.MIN_VALUE.
        assertEquals(8, CoreUtilsKt.nextPowerOfTwo(5));
        assertEquals(1, CoreUtilsKt.nextPowerOfTwo(0));
        assertEquals(Integer.MIN_VALUE, CoreUtilsKt.nextPowerOfTwo((1 << 30) + 1));
        // Negative sizes come back unchanged, 2 gives 3, 12 gives 17, and 2^30 is capped at
        // Integer.MAX_VALUE.
        assertEquals(-1, CoreUtilsKt.hashCapacity(-1));
        assertEquals(3, CoreUtilsKt.hashCapacity(2));
        assertEquals(17, CoreUtilsKt.hashCapacity(12));
        assertEquals(Integer.MAX_VALUE, CoreUtilsKt.hashCapacity(1 << 30));
        // -1 mod 5 gives 4 where Java's % gives -1, and a zero modulus throws ArithmeticException.
        assertEquals(4, CoreUtilsKt.positiveModulo(-1, 5));
        assertThrows(ArithmeticException.class, () -> CoreUtilsKt.positiveModulo(1, 0));
        // The end is excluded: 0 until 3 ends at 2, and an end of Integer.MIN_VALUE gives an empty
        // range rather than wrapping.
        assertEquals(2, CoreUtilsKt.untilRange(0, 3).getLast());
        assertTrue(CoreUtilsKt.untilRange(0, Integer.MIN_VALUE).isEmpty());
    }

    @Test
    public void stringHelpersFollowCaseAndMaskBits() {
        // The last int acts as a mask: with 2 the calls behave case-sensitively despite the true,
        // so the lowercase prefix and the uppercase suffix stop matching; a suffix longer than the
        // string never matches.
        assertTrue(CoreUtilsKt.startsWithIgnoringCase("Hello", "he", true, 0));
        assertFalse(CoreUtilsKt.startsWithIgnoringCase("Hello", "he", true, 2));
        assertTrue(CoreUtilsKt.endsWithIgnoringCase("Hello", "LO", true, 0));
        assertFalse(CoreUtilsKt.endsWithIgnoringCase("Hello", "LO", true, 2));
        assertFalse(CoreUtilsKt.endsWithIgnoringCase("lo", "Hello", true, 0));
        // With ignoreCase false, CD at index 2 does not match cd.
        assertFalse(CoreUtilsKt.regionMatchesIgnoringCase("abCD", 2, "cd", 0, 2, false));
        assertTrue(CoreUtilsKt.equalsChar('a', 'A', true));
        assertFalse(CoreUtilsKt.equalsChar('a', 'A', false));

        // Every occurrence is replaced; with ignoreCase true both A and a become dots, while mask
        // 4 drops the ignoreCase and only the lowercase a is replaced.
        assertEquals("a-b-c", CoreUtilsKt.replaceString("a, b, c", ", ", "-", false, 0));
        assertEquals("x.x.x", CoreUtilsKt.replaceString("xAxax", "a", ".", true, 0));
        assertEquals("xAx.x", CoreUtilsKt.replaceString("xAxax", "a", ".", true, 4));
        // With no match the input comes back unchanged.
        assertEquals("none", CoreUtilsKt.replaceString("none", "z", "-", false, 0));
    }

    @Test
    public void kotlinInteropHelpers() throws IOException {
        // The primitive int class maps to Integer, and reference classes stay as they are.
        assertEquals(Integer.class, CoreUtilsKt.javaObjectType(Reflection.getOrCreateKotlinClass(int.class)));
        assertEquals(String.class, CoreUtilsKt.javaObjectType(Reflection.getOrCreateKotlinClass(String.class)));
        // containsElement finds a null entry as well as ordinary values.
        assertTrue(CoreUtilsKt.containsElement(new String[]{"a", null}, null));
        assertTrue(CoreUtilsKt.containsElement(new String[]{"a", "b"}, "b"));

        StringBuilder out = new StringBuilder();
        // Chars and numbers are written as they are, and other values go through the transform
        // when one is given: c, 7 and s! give c7s!.
        CoreUtilsKt.appendElement(out, 'c', null);
        CoreUtilsKt.appendElement(out, 7, null);
        CoreUtilsKt.appendElement(out, "s", v -> v + "!");
        assertEquals("c7s!", out.toString());

        String[] array = {"a", "b"};
        // The list is a view over the array: a set writes through to array[0], but its size is
        // fixed, so add throws.
        List<String> view = CoreUtilsKt.asList(array);
        view.set(0, "z");
        assertEquals("z", array[0]);
        assertThrows(UnsupportedOperationException.class, () -> view.add("c"));
        // A real Collection reports its size, while a bare Iterable gets the default of 10.
        assertEquals(2, CoreUtilsKt.collectionSizeOrDefault(Arrays.asList(1, 2), 10));
        assertEquals(10, CoreUtilsKt.collectionSizeOrDefault(() -> Arrays.asList(1, 2).iterator(), 10));
    }
}
