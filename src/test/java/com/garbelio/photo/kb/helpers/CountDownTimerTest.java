/*
 * Checks the pausable CountDownTimer on the main looper: from 3000 ms with a 1000 ms step, ticks
 * come at 3000 and 2000, a pause at 1500 ms freezes the 1500 ms left, and resume ticks 1500 at
 * once and 500 a second later. onFinish then runs once, and a resume after finishing adds no tick
 * or finish.
 */
package com.garbelio.photo.kb.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimerTest {

    @Test
    public void ticksPausesResumesAndFinishesOnce() {
        List<Long> ticks = new ArrayList<>();
        int[] finishes = {0};
        CountDownTimer timer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                ticks.add(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                finishes[0]++;
            }
        }.start();
        advance(1500);
        timer.pause();
        advance(10_000);
        assertEquals(Arrays.asList(3000L, 2000L), ticks);
        assertEquals(0, finishes[0]);
        timer.resume();
        advance(1400);
        assertEquals(Arrays.asList(3000L, 2000L, 1500L, 500L), ticks);
        assertEquals(0, finishes[0]);
        // By now the timer has finished; the second resume below must not restart it.
        advance(10_000);
        timer.resume();
        advance(10_000);
        assertEquals(4, ticks.size());
        assertEquals(1, finishes[0]);
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
