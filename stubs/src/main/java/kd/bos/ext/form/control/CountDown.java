/*
 * Stand-in for the host platform's CountDown: keeps its duration; end() is the countdown running out.
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

/**
 * end() sets the duration to zero, then tells each listener the countdown ended, in the order they
 * were added.
 */
public class CountDown extends Control {

    private int duration;

    private final List<CountDownListener> listeners = new ArrayList<>();

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public void end() {
        duration = 0;
        listeners.forEach(listener -> listener.onCountDownEnd(new CountDownEvent(this)));
    }
}
