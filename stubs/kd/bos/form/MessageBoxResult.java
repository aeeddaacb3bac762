// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form;

/** The button a user pressed; as on the platform, the OK button of an OK/OKCancel box answers Yes. */
public enum MessageBoxResult {
    Yes, No, Cancel
}
