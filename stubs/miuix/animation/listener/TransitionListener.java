// Stand-in for the miuix animation library class miuix.animation.listener.TransitionListener: the
// app only subclasses it and overrides none of its callbacks, so it carries none.
package miuix.animation.listener;

public class TransitionListener {
}
