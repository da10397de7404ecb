package usb;

/**
 * This interface defines all functions necessary to handle the
 * USB connection
 *
 */
public interface IUsbConnectionHandler {
    /**
     * Callback invoked when the USB connection handling has stopped.
     */
    public void onUsbStopped();

    /**
     * Reports an attempt to start while a looper is already running.
     */
    public void onErrorLooperRunningAlready();

    public void onDeviceNotFound();

}
