/*
 * Lets a popover controller be registered, cleared with null, and rotated with the device.
 */
package com.ralrerix.android.ui.controller.transaction;

public interface IPopoverControllerRotationDelegate {
    void rotateDeviceForPopoverController();
    void setPopoverController(AbstractPopoverController aPopoverController);
}
