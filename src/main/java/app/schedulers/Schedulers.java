/*
 * Creates the RxJava schedulers once, when this class loads, and hands the computation and IO ones
 * to callers. Each scheduler except trampoline is supplied by a Callable whose call() reads a
 * field of its own holder class, so RxJavaPlugins' init step decides whether that scheduler is
 * ever built: an init handler set before loading may return another scheduler without calling it.
 * The two accessors then pass the stored value through the plugin on-hooks on each call.
 */
package app.schedulers;

import io.reactivex.Scheduler;

import java.util.concurrent.Callable;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;

public final class Schedulers {

    static final Scheduler singleScheduler;
    static final Scheduler computationScheduler;
    static final Scheduler ioScheduler;
    static final Scheduler trampolineScheduler;

    static final Scheduler newThreadScheduler;

    static {
        // Each init call rejects a null Callable or a null scheduler result with
        // NullPointerException.
        singleScheduler = RxJavaPlugins.initSingleScheduler(new SingleSupplier());
        computationScheduler = RxJavaPlugins.initComputationScheduler(new ComputationSupplier());
        ioScheduler = RxJavaPlugins.initIoScheduler(new IoSupplier());
        // Trampoline takes the library singleton directly, so no init handler can replace it here.
        trampolineScheduler = TrampolineScheduler.instance();
        newThreadScheduler = RxJavaPlugins.initNewThreadScheduler(new NewThreadSupplier());
    }

    final static class SingleSupplier implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return SingleHolder.scheduler;
        }
    }

    /**
     * The JVM initializes a nested class on its first access, so building its scheduler is
     * deferred until SingleSupplier.call() runs.
     */
    static final class SingleHolder {
        static final Scheduler scheduler = new SingleScheduler();
    }

    final static class ComputationSupplier implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return ComputationHolder.scheduler;
        }
    }

    static final class ComputationHolder {
        static final Scheduler scheduler = new ComputationScheduler();
    }

    static final class NewThreadSupplier implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return NewThreadHolder.scheduler;
        }
    }

    static final class NewThreadHolder {
        static final Scheduler scheduler = new NewThreadScheduler();
    }

    static final class IoSupplier implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return IoHolder.scheduler;
        }
    }

    static final class IoHolder {
        static final Scheduler scheduler = new IoScheduler();
    }

    /**
     * Returns the shared computation scheduler, passed through the plugin hook.
     * @return the computation scheduler
     */
    public static Scheduler computation() {
        // Runs the computation on-hook on every call, so a handler installed after class load
        // still takes effect; without one the stored scheduler is returned.
        return RxJavaPlugins.onComputationScheduler(computationScheduler);
    }

    /**
     * Returns the shared IO scheduler, passed through the plugin hook.
     * @return the io scheduler
     */
    public static Scheduler io() {
        // Same hook pattern as computation(), using the IO handler.
        return RxJavaPlugins.onIoScheduler(ioScheduler);
    }

}
