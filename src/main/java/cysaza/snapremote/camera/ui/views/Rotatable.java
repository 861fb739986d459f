/*
 * Empty marker interface implemented by both rotating views and their shared rotation helper.
 */
package cysaza.snapremote.camera.ui.views;

public interface Rotatable {
}
