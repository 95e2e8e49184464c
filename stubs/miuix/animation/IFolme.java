// Stand-in for the miuix animation library interface miuix.animation.IFolme: the animations of
// one view.
package miuix.animation;

public interface IFolme {
    ITouchStyle touch();
}
