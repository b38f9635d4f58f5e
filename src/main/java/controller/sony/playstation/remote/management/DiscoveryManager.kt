/*
 * Runs discovery rounds on a timer only while active is set and pause is not in effect, and
 * publishes the host list from each round. Every change to either flag goes through update, which
 * starts or stops the timer to match.
 */
package controller.sony.playstation.remote.management

import controller.sony.playstation.remote.chiaki.ChiakiNative
import controller.sony.playstation.remote.chiaki.DiscoveryHost
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.TimeUnit

/**
 * While active and not paused, runs a discovery round every second and publishes the consoles
 * that answered it.
 */
class DiscoveryManager {
    var active = false
        set(value) {
            field = value
            update()
        }
    private var paused = false
    private var rounds: Disposable? = null
    private val discoveryActiveSubject: Subject<Boolean> = BehaviorSubject.create()
    private val discoveredHostsSubject: Subject<List<DiscoveryHost>> =
        BehaviorSubject.create<List<DiscoveryHost>>().toSerialized()

    /** Emits each time discovery starts running. */
    val discoveryActive: Observable<Boolean> get() = discoveryActiveSubject

    val discoveredHosts: Observable<List<DiscoveryHost>> get() = discoveredHostsSubject

    fun pause() {
        // active is kept, so resume restarts discovery if it was active.
        paused = true
        update()
    }

    fun resume() {
        paused = false
        update()
    }

    fun dispose() {
        // This goes through active's setter, which stops the timer.
        active = false
    }

    private fun update() {
        val run = active && !paused
        // Nothing changes when the timer already matches run, so repeated calls neither restart
        // the timer nor start a second one.
        if (run == (rounds != null)) return
        rounds?.dispose()
        rounds = if (run) {
            // With an initial delay of 0 the first round runs at once, then once a second on
            // RxJava's computation scheduler.
            Observable.interval(0, ROUND_MILLIS, TimeUnit.MILLISECONDS)
                .map { ChiakiNative.discover() }
                .subscribe(discoveredHostsSubject::onNext, discoveredHostsSubject::onError)
        } else null
        // Only starts are announced; stopping emits nothing.
        if (run) discoveryActiveSubject.onNext(true)
    }

    companion object {
        private const val ROUND_MILLIS = 1000L
    }
}
