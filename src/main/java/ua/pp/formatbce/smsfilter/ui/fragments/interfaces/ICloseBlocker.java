/*
 * Declares blocksClose, a boolean telling whether the implementer blocks closing.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.interfaces;

public interface ICloseBlocker {

    boolean blocksClose();
}
