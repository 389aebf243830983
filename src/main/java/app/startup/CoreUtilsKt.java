/*
 * Collects startup initializers in a shared static list and runs them from last to first. It also
 * routes errors to a settable handler, does saturating counter arithmetic and offers small helpers
 * for strings, arrays, ranges, classes and results. resetInitializers must run before anything
 * uses the initializers field, because the field stays null until then. runAllAndClear drains
 * whatever list it is given, so the caller decides which list is run.
 */
package app.startup;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.util.ExceptionHelper;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.MissingBackpressureException;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.exceptions.UndeliverableException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Result;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.ranges.IntRange;
import kotlin.reflect.KClass;
import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

/**
 * Static helper methods.
 */

public class CoreUtilsKt {

    /**
     * Volatile so that a handler set on one thread is seen by the others. onError reads it once
     * into a local, so a change made at the same time cannot slip in between the null check and
     * the call.
     */
    public static volatile Consumer<? super Throwable> errorHandler;

    /** The internal list used to collect the initializers. */
    public static List<Initializer> initializers;

    // 重置集合
    public static final void resetInitializers() {
        // Assigns a new LinkedList rather than clearing the old one, so any reference to the
        // previous list keeps its contents.
        initializers = new LinkedList<Initializer>();
    }

    // 运行code
    public static final void runAllAndClear(Context ctx, List<Initializer> initializers) {
        // Starts at the last index, and an empty list gives -1, which skips the loop. With three
        // items the indexes run 2, 1, 0, so the item added last is initialized first. Removing
        // from the end never shifts the indexes that are still to come.
        int i = initializers.size() - 1;

        if (i >= 0) {
            while(true) {
                // Each item is removed before it is initialized, so if initialize throws, that
                // item is already gone and the earlier items stay in the list.
                Initializer initializer = initializers.remove(i);
                initializer.initialize(ctx);

                // Stops after index 0 is handled, so i never becomes negative.
                if (i == 0) {
                    break;
                }

                --i;
            }
        }
    }

    /**
     * Forwards an error to the error handler; if there is none or it fails, the error goes to the
     * current thread's uncaught exception handler. Errors that are not known bug types are wrapped
     * in an UndeliverableException.
     */
    public static void onError(Throwable error) {
        Consumer errorHandler = CoreUtilsKt.errorHandler;
        Throwable e = error;
        if (error == null) {
            e = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        } else {
            boolean isBug;
            // Only these six types are passed on as they are; any other error is wrapped before it
            // reaches a handler.
            if (!(error instanceof OnErrorNotImplementedException) && !(error instanceof MissingBackpressureException) && !(error instanceof IllegalStateException) && !(error instanceof NullPointerException) && !(error instanceof IllegalArgumentException) && !(error instanceof CompositeException)) {
                isBug = false;
            } else {
                isBug = true;
            }

            if (!isBug) {
                e = new UndeliverableException(error);
            }
        }

        if (errorHandler != null) {
            try {
                errorHandler.accept(e);
                return;
            } catch (Throwable handlerError) {
                handlerError.printStackTrace();
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, handlerError);
            }
        }

        e.printStackTrace();
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
    }

    /**
     * Assembly hook; returns the source unchanged.
     * @param <T> the value type of the sequence
     * @param source the source
     * @return the source
     */
    public static <T> Observable<T> onAssembly(Observable<T> source) {
        return source;
    }

    /**
     * When both operands are non-negative, a sum that overflows wraps to a negative number and is
     * clamped to Long.MAX_VALUE. For example, Long.MAX_VALUE + 1 returns Long.MAX_VALUE.
     */
    public static long addSaturated(long a, long b) {
        long u = a + b;
        return u >= 0L ? u : Long.MAX_VALUE;
    }

    /**
     * Retries the compare-and-set until no other thread changed the value in between. It returns
     * the value from before the add, and once the counter reaches Long.MAX_VALUE it stays there.
     */
    public static long getAndAddSaturated(AtomicLong atomicLong, long delta) {
        long current;
        do {
            current = atomicLong.get();
            if (current == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
        } while (!atomicLong.compareAndSet(current, addSaturated(current, delta)));
        return current;
    }

    /**
     * Calls the associated hook function.
     * @param f the hook function
     * @return the hook's return value
     */
    public static Scheduler callSchedulerSupplier(Callable<Scheduler> f) {
        try {
            Scheduler result = f.call();
            Objects.requireNonNull(result, "Scheduler Callable result can't be null");
            return result;
        } catch (Throwable e) {
            // A null result also ends up here as a NullPointerException. RxJava's wrapOrThrow
            // rethrows Errors, passes RuntimeExceptions through and wraps checked exceptions in a
            // RuntimeException.
            throw ExceptionHelper.wrapOrThrow(e);
        }
    }

    /**
     * Calculates the next power of two greater than or equal to x.
     *
     * @param x Value.
     * @return The next power of 2 from x inclusive
     */
    public static int nextPowerOfTwo(int x) {
        // Subtracting one first keeps exact powers unchanged. For 5, x - 1 = 4 has 29 leading
        // zeros, and 1 << 3 gives 8. For 8, x - 1 = 7 also gives 8. For 1, x - 1 = 0 has 32
        // leading zeros, so the result is 1.
        return 1 << 32 - Integer.numberOfLeadingZeros(x - 1);
    }

    /**
     * Check Throwable whether it is a fatal exception which must be rethrown.
     *
     * @param e Throwable to check
     */
    public static void rethrowIfFatal(Throwable e) {
        // VirtualMachineError covers cases such as OutOfMemoryError and StackOverflowError. Any
        // other throwable returns normally so the caller can handle it.
        if (e instanceof VirtualMachineError) {
            throw (VirtualMachineError)e;
        } else if (e instanceof ThreadDeath) {
            throw (ThreadDeath)e;
        } else if (e instanceof LinkageError) {
            throw (LinkageError)e;
        }
    }

    public static final <T> int collectionSizeOrDefault(Iterable<? extends T> iterableSize, int defaultSize){
        // Only a Collection has a size that can be read without iterating, so any other Iterable
        // gets the caller's estimate.
        return iterableSize instanceof Collection ? ((Collection<?>)iterableSize).size() : defaultSize;
    }

    /**
     * Returns `true` if [element] is found in the array.
     *
     */
    public static final <T> boolean containsElement(T[] array, T elem) {
        // A null element is matched by identity in its own loop, so equals is never called on
        // null.
        if (elem == null) {
            for (T item : array) {
                if (item == null) {
                    return true;
                }
            }
        } else {
            for (T item : array) {
                if (elem.equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final <T> void appendElement(Appendable appendable, T element, Function1<? super T, ? extends CharSequence> transform) throws IOException {
        // A given transform always wins. Without one, null and CharSequence values are appended
        // directly, a Character is appended as a single char, and anything else goes through
        // String.valueOf.
        if (transform != null) {
            appendable.append(transform.invoke(element));
        } else if (element == null ? true : element instanceof CharSequence) {
            appendable.append((CharSequence)element);
        } else if (element instanceof Character) {
            appendable.append(((Character)element).charValue());
        } else {
            appendable.append(String.valueOf(element));
        }
    }

    public static final <T> List<T> asList(T[] array){
        // The list has a fixed size and is backed by the array, so writes show through both ways
        // and add or remove throws.
        return Arrays.asList(array);
    }

    public static final <T> java.util.List<T> singletonList(T element){
        return Collections.singletonList(element);
    }

    public static boolean endsWithIgnoringCase(String str, String suffix, boolean ignoreCase, int mask) {
        // Bit 2 of the mask forces a case-sensitive match whatever ignoreCase says.
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }
        // Compares the tail of str at offset str.length() - suffix.length(). For "File.TXT" and
        // ".txt" the offset is 4 and the ignore-case match succeeds. A suffix longer than str
        // gives a negative offset, and regionMatches returns false.
        return !ignoreCase ? str.endsWith(suffix) : regionMatchesIgnoringCase(str, str.length() - suffix.length(), suffix, 0, suffix.length(), true);
    }

    public static final Void throwUnsupportedReference(){
        throw new UnsupportedOperationException("Not supported for local property reference.");
    }

    public static boolean startsWithIgnoringCase(String str, String prefix, boolean ignoreCase, int mask) {
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }
        return !ignoreCase ? str.startsWith(prefix) : regionMatchesIgnoringCase(str, 0, prefix, 0, prefix.length(), ignoreCase);
    }

    public static final boolean regionMatchesIgnoringCase(String str, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        return !ignoreCase ? str.regionMatches(thisOffset, other, otherOffset, length) : str.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    public static final boolean equalsChar(char ch, char other, boolean ignoreCase) {
        // Both upper- and lower-case forms are compared because some characters only match under
        // one of the two mappings.
        return !ignoreCase ? ch == other : (ch == other || Character.toUpperCase(ch) == Character.toUpperCase(other) || Character.toLowerCase(ch) == Character.toLowerCase(other));
    }

    public static final boolean equalsString(String str, String other, boolean ignoreCase) {
        return !ignoreCase ? str.equals(other) : str.equalsIgnoreCase(other);
    }

    public static String replaceString(String str, String oldValue, String newValue, boolean ignoreCase, int mask) {
        try {
            // Here bit 4 of the mask, not bit 2, forces a case-sensitive split.
            if ((mask & 4) != 0) {
                ignoreCase = false;
            }
            // split the string at every occurrence of oldValue and join the parts with newValue
            Sequence substrings = StringsKt.splitToSequence(str, new String[]{oldValue}, ignoreCase, 0);
            StringBuilder builder = new StringBuilder();
            Iterator iterator = substrings.iterator();
            // Writes newValue only between parts. For example, "a-b-c" with "-" replaced by "+"
            // splits into a, b and c, giving "a+b+c". A string with no match is a single part and
            // comes back unchanged.
            for (int count = 0; iterator.hasNext(); ++count) {
                Object element = iterator.next();
                if (count > 0) {
                    builder.append(newValue);
                }
                CoreUtilsKt.appendElement(builder, element, null);
            }
            return builder.toString();
        } catch (Throwable e) {
            // Rethrows the same throwable without wrapping it, so checked exceptions escape
            // undeclared.
            throw sneakyThrow(e);
        }
    }

    public static final int hashCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        // Sizes the table so that expectedSize fits under a 0.75 load factor. For example, 6 gives
        // (int)(6 / 0.75 + 1) = 9. Sizes below 3 just add 1, and sizes of 2^30 or more give
        // Integer.MAX_VALUE.
        return expectedSize >= 3 ? (expectedSize < 1073741824 ? (int)(expectedSize / 0.75F + 1.0F) : Integer.MAX_VALUE) : expectedSize + 1;
    }

    public static final int positiveModulo(int value, int other) {
        int rem = value % other;
        // Java's % keeps the sign of the dividend. With a positive divisor, -7 % 3 = -1 is shifted
        // to 2.
        return rem >= 0 ? rem : rem + other;
    }

    /**
     * 返回 KClass 对应的 Java 类，基本类型返回其包装类。
     *
     * @param kClass KClass<T> 类
     * @return java.lang.Class<T>
     */
    public static final <T> Class<T> javaObjectType(KClass<T> kClass) {
        // Reads the underlying JVM class through the Kotlin runtime's class container.
        Class jvmClass = ((ClassBasedDeclarationContainer)kClass).getJClass();
        if (!jvmClass.isPrimitive()) {
            return jvmClass;
        } else {
            String name = jvmClass.getName();
            // Each primitive name is swapped for its wrapper class. Non-primitive classes were
            // already returned above.
            switch(name) {
                case "boolean":
                    jvmClass = Boolean.class;
                    break;
                case "char":
                    jvmClass = Character.class;
                    break;
                case "byte":
                    jvmClass = Byte.class;
                    break;
                case "short":
                    jvmClass = Short.class;
                    break;
                case "int":
                    jvmClass = Integer.class;
                    break;
                case "float":
                    jvmClass = Float.class;
                    break;
                case "long":
                    jvmClass = Long.class;
                    break;
                case "double":
                    jvmClass = Double.class;
                    break;
                case "void":
                    jvmClass = Void.class;
            }

            return jvmClass;
        }
    }

    public static final IntRange untilRange(int from, int to) {
        // The end bound is exclusive, so untilRange(0, 3) covers 0..2. At Integer.MIN_VALUE, to -
        // 1 would overflow, so an empty range is returned instead. When from >= to, the IntRange
        // is empty on its own.
        return to <= Integer.MIN_VALUE ? IntRange.Companion.getEMPTY() : new IntRange(from, to - 1);
    }

    /**
     * Rethrows the exception if the given result is a [Result.Failure].
     */
    public static final void checkResult(Object result) {
        try {
            if (result instanceof Result.Failure) {
                // Any value that is not a Result.Failure passes through without effect.
                throw ((Result.Failure) result).exception;
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /** Rethrows the given throwable without declaring it.
     *
     * @param t The exception Object.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to the type parameter is erased at runtime, so the throwable is rethrown
        // unchanged without a checked-exception declaration. The RuntimeException return type lets
        // callers write throw sneakyThrow(e).
        throw (T)t;
    }
}
