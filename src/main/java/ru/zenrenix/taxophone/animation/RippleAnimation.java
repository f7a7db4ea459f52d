/*
 * Plays a repeating ripple inside a container. Every 3700 ms, delivered on the main thread, one
 * wave view is added, and a second wave follows 400 ms later. Each wave grows and fades over 7
 * seconds, so waves from consecutive ticks overlap. stop ends the repeating schedule.
 */
package ru.zenrenix.taxophone.animation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class RippleAnimation {
    private ViewGroup container;

    private Subscription subscription;
    private Observable<Long> tickObservable;

    public RippleAnimation(ViewGroup container) {
        this.container = container;
    }

    private void playRipple() {
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        View waveView = layoutInflater.inflate(R.layout.layout_animation_ripple_wave, container, false);
        container.addView(waveView);

        // Each wave grows from 0 to 1000 px in both width and height while fading from 1 to 0, all
        // over 7000 ms. The wave is removed from the container when the height animator ends.
        ExpandAnimator heightAnimator = AnimationUtils.createAnimator(waveView, AnimationUtils.AnimatedProperty.HEIGHT, 0, 1000, 7000);
        ExpandAnimator widthAnimator = AnimationUtils.createAnimator(waveView, AnimationUtils.AnimatedProperty.WIDTH, 0, 1000, 7000);
        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(waveView, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 7000);

        heightAnimator.setEndListener(() -> container.removeView(waveView));
        heightAnimator.start();
        widthAnimator.start();
        expandAnimator.start();
    }

    public void start() {
        // interval emits its first tick only after one full 3700 ms period, so the first ripple is
        // not immediate after start.
        tickObservable = Observable
                .interval(3700, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread());

        subscription = tickObservable.subscribe(
                tick -> {
                    playRipple();
                    Observable
                            .timer(400, TimeUnit.MILLISECONDS)
                            .onBackpressureDrop()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    secondTick -> playRipple(),
                                    error -> AppLogger.getInstance().logError(error)
                            );
                },
                error -> AppLogger.getInstance().logError(error));
    }

    /**
     * Unsubscribing stops future ticks. Waves already added keep animating until their own height
     * animator removes them.
     */
    public void stop() {
        if (subscription != null) {
            subscription.unsubscribe();
        }

        if (tickObservable != null) {
            tickObservable = null;
        }
    }
}
