// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
