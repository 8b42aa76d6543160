package net.norvonor.norvonor;

/**
 * Interface with one no-argument callback, norvonorFragmentShown, for implementers.
 */
public interface JFOnShow {
    void norvonorFragmentShown();
}
