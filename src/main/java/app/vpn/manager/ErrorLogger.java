package app.vpn.manager;

/**
 * Stateless error consumer that only prints the stack trace. One instance is shared.
 */
public final class ErrorLogger implements f.b.o.e_2<Throwable> {

    public static final ErrorLogger INSTANCE = new ErrorLogger();

    public ErrorLogger() {
    }

    @Override
    public final void accept(Throwable e) {
        e.printStackTrace();
    }
}
