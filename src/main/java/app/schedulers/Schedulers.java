package app.schedulers;

import f6.r_2;

import java.util.concurrent.Callable;

import a7.a_2;
import w6.b_2;
import w6.c_2;
import w6.d_2;
import w6.j_2;
import w6.k_2;

/**
 * Each scheduler comes from a supplier whose holder class is loaded only when call() runs, so the
 * constructor runs on first use.
 */
public final class Schedulers {

    static final r_2 mainScheduler;
    static final r_2 computationScheduler;
    static final r_2 ioScheduler;
    static final r_2 trampolineScheduler;

    static final r_2 singleScheduler;

    static {
        // Fields are assigned in this order; trampolineScheduler takes no supplier.
        mainScheduler = a_2.h(new MainSupplier());
        computationScheduler = a_2.e(new ComputationSupplier());
        ioScheduler = a_2.f(new IoSupplier());
        trampolineScheduler = k_2.d();
        singleScheduler = a_2.g(new SingleSupplier());
    }

    final static class MainSupplier implements Callable<r_2> {
        @Override
        public r_2 call() {
            // Reading the holder field triggers its one-time class initialization.
            return MainHolder.scheduler;
        }
    }

    /**
     * The JVM initializes a nested class on its first access, so building its scheduler is
     * deferred until MainSupplier.call() runs.
     */
    static final class MainHolder {
        static final r_2 scheduler = new j_2();
    }

    final static class ComputationSupplier implements Callable<r_2> {
        @Override
        public r_2 call() {
            return ComputationHolder.scheduler;
        }
    }

    static final class ComputationHolder {
        static final r_2 scheduler = new b_2();
    }

    static final class SingleSupplier implements Callable<r_2> {
        @Override
        public r_2 call() {
            return SingleHolder.scheduler;
        }
    }

    static final class SingleHolder {
        static final r_2 scheduler = new d_2();
    }

    static final class IoSupplier implements Callable<r_2> {
        @Override
        public r_2 call() {
            return IoHolder.scheduler;
        }
    }

    static final class IoHolder {
        static final r_2 scheduler = new c_2();
    }

    /**
     * Returns the shared computation scheduler, passed through the plugin hook.
     * @return the computation scheduler
     */
    public static r_2 computation() {
        return a_2.p(computationScheduler);
    }

    /**
     * Returns the shared IO scheduler, passed through the plugin hook.
     * @return the io scheduler
     */
    public static r_2 io() {
        return a_2.r(ioScheduler);
    }

}
